/*
 * Retrofit calls to getInfos.php with query id for the InfosUtiles list. One listInfos overload
 * uses a Callback; the other blocks and returns the list.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.InfosUtiles;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface InfoUtileService {

    @GET("/getInfos.php")
    void listInfos(@Query("id") String id, Callback<ArrayList<InfosUtiles>> cb);

    @GET("/getInfos.php")
    ArrayList<InfosUtiles> listInfos(@Query("id") String id);
}
