/*
 * Retrofit calls to getInfosMaire.php with query id for a MotMaire list. One infoMaire overload
 * uses a Callback; the other blocks and returns the list.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.MotMaire;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface InfosMaireService {

    @GET("/getInfosMaire.php")
    void infoMaire(@Query("id") String id, Callback<ArrayList<MotMaire>> cb);

    @GET("/getInfosMaire.php")
    ArrayList<MotMaire> infoMaire(@Query("id") String id);
}
