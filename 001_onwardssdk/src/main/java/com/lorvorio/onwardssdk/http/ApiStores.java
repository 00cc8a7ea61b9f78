/*
 * Retrofit service with two POSTs to the base path, one for player reports and one for crash
 * reports, each returning the response body as a String.
 */
package com.lorvorio.onwardssdk.http;

import com.lorvorio.onwardssdk.bean.report.CrashReport;
import com.lorvorio.onwardssdk.bean.report.PlayerReport;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiStores {

    @POST("/")
    Call<String> sendPlayerReport(@Body PlayerReport body);

    @POST("/")
    Call<String> sendCrashReport(@Body CrashReport body);
}
