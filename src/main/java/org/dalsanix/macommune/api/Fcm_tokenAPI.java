/*
 * Retrofit call that posts a messaging token as form field fcmtoken to fcminsert.php and hands the
 * raw Response to the Callback.
 */
package org.dalsanix.macommune.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface Fcm_tokenAPI {

    @FormUrlEncoded
    @POST("/fcminsert.php")
    void send_fcm_token(@Field("fcmtoken") String fcmtoken, Callback<Response> callback);
}
