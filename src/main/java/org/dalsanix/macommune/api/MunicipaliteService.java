/*
 * Retrofit calls to getEquipeMunicipale.php with query id for the Membre list. One listEquipe
 * overload blocks and returns it; the other uses a Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Membre;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MunicipaliteService {

    @GET("/getEquipeMunicipale.php")
    ArrayList<Membre> listEquipe(@Query("id") String id);

    @GET("/getEquipeMunicipale.php")
    void listEquipe(@Query("id") String id, Callback<ArrayList<Membre>> cb);
}
