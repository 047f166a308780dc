/*
 * Retrofit calls to getSession.php with query id for the Session list. One listSession overload
 * blocks and returns it; the other uses a Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Session;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface SessionService {

    @GET("/getSession.php")
    ArrayList<Session> listSession(@Query("id") String id);

    @GET("/getSession.php")
    void listSession(@Query("id") String id, Callback<ArrayList<Session>> cb);
}
