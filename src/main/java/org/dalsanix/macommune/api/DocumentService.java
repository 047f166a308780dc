/*
 * Retrofit calls to getDocuments.php with query id for the Document list. The two listDocs
 * overloads either block and return it or deliver it through a Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import org.dalsanix.macommune.models.Document;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DocumentService {

    @GET("/getDocuments.php")
    ArrayList<Document> listDocs(@Query("id") String id);

    @GET("/getDocuments.php")
    void listDocs(@Query("id") String id, Callback<ArrayList<Document>> cb);
}
