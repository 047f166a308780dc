/*
 * Retrofit calls for the app user. getUser blocks and returns the UserApp list for an integer id.
 * register posts the new user's last name, first name, number and commune. update posts those
 * details plus the user's id, and names the last-name field nom rather than et_nom.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.UserApp;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface UserService {

    @GET("/getUser.php")
    ArrayList<UserApp> getUser(@Query("id") int id);

    @FormUrlEncoded
    @POST("/register.php")
    void register(@Field("et_nom") String et_nom, @Field("et_prenom") String et_prenom, @Field("et_numero") String et_numero, @Field("scommunes") String scommune, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/update.php")
    void update(@Field("nom") String nom, @Field("et_prenom") String et_prenom, @Field("et_numero") String et_numero, @Field("scommunes") String scommune, @Field("id") String id, Callback<Response> callback);
}
