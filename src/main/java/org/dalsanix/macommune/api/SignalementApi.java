/*
 * Retrofit calls to list reports (SignalementModel) for a query id, either blocking or through a
 * Callback, and to submit a new report. signaler posts a form-encoded body with message, user,
 * image, categorie, commune and filename. The image goes as a text field, and the raw Response is
 * passed to the Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.SignalementModel;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SignalementApi {

    @GET("/getSignalements.php")
    ArrayList<SignalementModel> listeSignalement(@Query("id") String id);

    @GET("/getSignalements.php")
    void listeSignalement(@Query("id") String id, Callback<ArrayList<SignalementModel>> cb);

    @FormUrlEncoded
    @POST("/signalement.php")
    void signaler(@Field("message") String message, @Field("user") int user, @Field("image") String image, @Field("categorie") String categorie, @Field("commune") String commune, @Field("filename") String filename, Callback<Response> callback);
}
