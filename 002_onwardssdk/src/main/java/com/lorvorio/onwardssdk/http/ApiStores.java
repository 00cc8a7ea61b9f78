/*
 * Retrofit service with one endpoint, which posts a ReportBean as the request body to "video".
 */
package com.lorvorio.onwardssdk.http;

import com.lorvorio.onwardssdk.bean.NormalBean;
import com.lorvorio.onwardssdk.bean.ReportBean;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiStores {

    @POST("video")
    Call<NormalBean> sendReport(@Body ReportBean reportBean);

}
