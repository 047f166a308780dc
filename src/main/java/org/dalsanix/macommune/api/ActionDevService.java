/*
 * Retrofit calls to getActDev.php with query id, returning ActionDeveloppement items. listActDev
 * delivers them through a Callback, while listActDevs blocks the calling thread until they arrive.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.ActionDeveloppement;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ActionDevService {
    @GET("/getActDev.php")
    void listActDev(@Query("id") String id, Callback<ArrayList<ActionDeveloppement>> cb);


    @GET("/getActDev.php")
    ArrayList<ActionDeveloppement> listActDevs(@Query("id") String id);
}
