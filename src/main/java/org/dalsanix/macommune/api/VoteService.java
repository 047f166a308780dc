/*
 * Retrofit call that posts a vote to postVote.php as form fields user, action and nbreLikes, sent
 * as decimal text, and passes the raw Response to the Callback.
 */
package org.dalsanix.macommune.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface VoteService {

    @FormUrlEncoded
    @POST("/postVote.php")
    void voter(@Field("user") int user, @Field("action") int action, @Field("nbreLikes") int nbreLikes, Callback<Response> callback);
}
