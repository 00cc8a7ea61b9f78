/*
 * Builds the Retrofit ApiStores that reports go through. Each call makes a new Retrofit, but all
 * of them share one OkHttpClient. The scalars converter is tried first, so String and primitive
 * bodies travel as plain text, and every other type goes to Gson.
 */
package com.lorvorio.onwardssdk.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpClient {

    /**
     * One client for every ApiStores built here, so they share its connection pool and threads.
     */
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    /**
     * serverUrl must end in "/", or Retrofit's baseUrl throws IllegalArgumentException.
     */
    public static ApiStores getApiStores(String serverUrl) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(OK_HTTP_CLIENT)
                // Callbacks run on the main looper, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiStores.class);
    }
}
