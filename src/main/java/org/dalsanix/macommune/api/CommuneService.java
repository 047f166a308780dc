/*
 * Retrofit call that fetches the Commune list from getCommune.php, delivered only through a
 * Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Commune;

import retrofit.Callback;
import retrofit.http.GET;

public interface CommuneService {

    @GET("/getCommune.php")
    void listCommunes(Callback<ArrayList<Commune>> cb);
}
