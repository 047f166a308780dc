/*
 * Retrofit calls to getActualites.php with query id for the Actualite list. listActualites blocks
 * and returns it; listeActualites delivers it through a Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Actualite;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ActualiteService {

    @GET("/getActualites.php")
    ArrayList<Actualite> listActualites(@Query("id") String id);

    @GET("/getActualites.php")
    void listeActualites(@Query("id") String id, Callback<ArrayList<Actualite>> cb);
}
