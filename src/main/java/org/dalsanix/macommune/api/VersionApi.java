/*
 * Retrofit call that fetches getVersion.php and hands the reply, decoded as a list of strings, to
 * the Callback.
 */
package org.dalsanix.macommune.api;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.GET;

public interface VersionApi {

    @GET("/getVersion.php")
    void listVersion(Callback<ArrayList<String>> cb);
}
