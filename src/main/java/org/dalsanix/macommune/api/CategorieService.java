/*
 * Retrofit calls whose replies are all decoded as a list of Categorie. They cover arrondissements
 * for an id, action and news categories, and the years offered for sessions, actions and
 * documents. The first three endpoints each have a blocking form that returns the list and a
 * Callback form. The year endpoints are Callback only.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Categorie;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface CategorieService {

    @GET("/getArrondissements.php")
    ArrayList<Categorie> listeArrondissements(@Query("id") String id);

    @GET("/getArrondissements.php")
    void listeArrondissements(@Query("id") String id, Callback<ArrayList<Categorie>> cb);


    @GET("/getActionsCategorie.php")
    ArrayList<Categorie> listeCategories();

    @GET("/getActionsCategorie.php")
    void listeCategories(Callback<ArrayList<Categorie>> cb);


    @GET("/getActualitesCategorie.php")
    ArrayList<Categorie> listeCategoriesActu();

    @GET("/getActualitesCategorie.php")
    void listeCategoriesActu(Callback<ArrayList<Categorie>> cb);


    @GET("/getSessionAnnees.php")
    void listSessionsAnnees(Callback<ArrayList<Categorie>> cb);


    @GET("/getAnnees.php")
    void listActDevAnnees(Callback<ArrayList<Categorie>> cb);


    /**
     * Of the year requests, only the document years one takes an id query.
     */
    @GET("/getDocumentAnnees.php")
    void listDocsAnnees(@Query("id") String id, Callback<ArrayList<Categorie>> cb);


}
