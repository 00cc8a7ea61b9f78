/*
 * Gives out a Gson-backed Retrofit ApiStores over one shared OkHttpClient. Each call reads baseUrl
 * afresh, so setBaseUrl affects only ApiStores made after it.
 */
package com.lorvorio.onwardssdk.http;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClient {

    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    private static String baseUrl = "https://report-server.example/";

    /**
     * Points the reports at another server; the URL ends with "/".
     */
    public static void setBaseUrl(String url) {
        // If the URL's path lacks the trailing "/", Retrofit throws IllegalArgumentException at
        // the next getApiStores.
        baseUrl = url;
    }

    public static ApiStores getApiStores() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OK_HTTP_CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiStores.class);
    }
}
