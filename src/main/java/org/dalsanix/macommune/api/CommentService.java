/*
 * Retrofit calls to read comments, for an action or a session by id, and to post a new one. The
 * posting methods send a form-encoded body with fields commentaire, user and action or session;
 * the int values go as decimal text. The raw Response is passed to the Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Comment;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface CommentService {

    @GET("/getComments.php")
    ArrayList<Comment> listComments(@Query("id") String id);

    @GET("/getSessionComments.php")
    ArrayList<Comment> listSessionComments(@Query("id") String id);

    @FormUrlEncoded
    @POST("/postComment.php")
    void commenter(@Field("commentaire") String commentaire, @Field("user") int user, @Field("action") int action, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/postSessionComment.php")
    void commenterSession(@Field("commentaire") String commentaire, @Field("user") int user, @Field("session") int session, Callback<Response> callback);
}
