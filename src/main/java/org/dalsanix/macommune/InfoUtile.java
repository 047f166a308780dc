/*
 * Shows the current commune's useful contacts in a searchable list and lets the user call one
 * after tapping it. On creation the list is first filled from the copy cached in shared
 * preferences. A swipe-to-refresh spinner then starts and a network fetch replaces the list, and
 * each successful fetch rewrites the cache and builds a fresh adapter. Search text filters
 * listeInfos into listeInfos2 and hands that to the adapter. A tap stores the contact in numero
 * and offers a call action; if the call permission must be requested first,
 * onRequestPermissionsResult later dials that stored numero.
 */
package org.dalsanix.macommune;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.dalsanix.macommune.adapters.InfoUtileAdapter;
import org.dalsanix.macommune.api.InfoUtileService;
import org.dalsanix.macommune.models.InfosUtiles;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own listener for search text, permission results and pull-to-refresh.
 */
public class  InfoUtile extends AppCompatActivity implements SearchView.OnQueryTextListener, ActivityCompat.OnRequestPermissionsResultCallback, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mrecyclerView;
    /**
     * listeInfos is the full list from the cache or the server, and listeInfos2 holds the latest
     * filter result; the filter always reads listeInfos, so typing never narrows an already
     * narrowed list.
     */
    private ArrayList<InfosUtiles> listeInfos,listeInfos2;
    private InfoUtileAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    String ENDPOINT = null;

    /**
     * Starts at -1 and grows by one on every search text change.
     */
    int changementListe;
    /**
     * Number of the last tapped entry, kept in a field because the permission callback dials it
     * after the user answers the request.
     */
    String numero;
    ProgressBar progressBar;
    TextView noinfo;

    /**
     * The request code that isCallPermissionGranted passes to requestPermissions.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;

    private int mDialogType;
    String CALL_PHONE = android.Manifest.permission.CALL_PHONE;
    private String mRequestPermissions =  "Nous demandons l'autorisation de la caméra et de la galerie car il est absolument nécessaire que l'application exécute ses fonctionnalités.\n"
            + "Veuillez sélectionner \"Autorisation d'autorisation\" pour réessayer et \"Annuler\" pour quitter l'application.";
    private String mRequsetSettings =  "Vous avez refusé l'autorisation de la caméra et de la galerie pour l'application. Comme il est absolument nécessaire pour l'application à effectuer, vous devez l'activer dans les paramètres de votre appareil.\n"
            + "Veuillez sélectionner \"Accéder aux paramètres\" pour accéder aux paramètres de l'application sur votre appareil et \"Annuler\" pour quitter l'application.";
    private String mGrantPermissions = "Autoriser";
    private String mCancel = "Annuler";
    private String mGoToSettings = "Accéder aux paramètres";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is set for the whole process, so it also receives uncaught failures from
        // other threads.
        super.onCreate(savedInstanceState);        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_info_utile);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);

        try {
            changementListe = -1;

            listeInfos2= new ArrayList<InfosUtiles>();

            progressBar = (ProgressBar) findViewById(R.id.progressBarInfos);
            noinfo = (TextView) findViewById(R.id.noinfo);
            mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
            mrecyclerView.setItemAnimator(new DefaultItemAnimator());
            mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

            mrecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(InfoUtile.this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // The tapped position indexes the list the adapter currently shows.
                    InfosUtiles info = ((InfoUtileAdapter) mrecyclerView.getAdapter()).getItem(position);

                    numero = info.getContact();
                    String service = info.getNom();
                    // The bar stays until dismissed. Its call action dials at once only when the
                    // permission is already held; otherwise the dial happens in
                    // onRequestPermissionsResult.
                    Snackbar.make(view, service, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Appeler", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(isCallPermissionGranted() ){
                                        appeler(numero);
                                    }
                                }})
                            .show();
                }
            }));

            // Fills the list from the cache before the network fetch below, so saved entries show
            // immediately.
            pardefaut();

        }
        catch (Exception re){




        }

        // Retrieve the SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Setup refresh listener
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted so it runs once the layout is attached, which lets the spinner appear. The fetch
        // then runs on every creation, whatever the cache held.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                allInfos(MyPrefsManager.getUserCommune());
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.equipe, menu);

        // The search item's action view is the SearchView whose text changes drive
        // onQueryTextChange.
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchview = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchview.setOnQueryTextListener(this);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Consumed here, since the expanding SearchView handles the search item itself.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a tel: URI, so "0123" becomes tel:0123, and starts ACTION_CALL only when CALL_PHONE
     * is granted; otherwise it returns without any message.
     */
    public void appeler(String num) {

        String tel = "tel:"+num;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(tel));
        if (ActivityCompat.checkSelfPermission(InfoUtile.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }
    }


    private void allInfos(String id) {

        // A new adapter and service are built on every call, with the commune id passed as the
        // request parameter.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        InfoUtileService api = restAdapter.create(InfoUtileService.class);
        api.listInfos(id, new Callback<ArrayList<InfosUtiles>>() {

            @Override
            public void success(ArrayList<InfosUtiles> listeInfosU, Response response) {
                // Indicate that the refresh is complete by hiding the spinner
                swipeRefreshLayout.setRefreshing(false);
                // The progress bar is hidden only on success; a failure leaves it showing.
                progressBar.setVisibility(View.GONE);

                // populating shared preference
                MyPrefsManager.saveSharedPreferencesInfos(listeInfosU, InfoUtile.this);
                // listeInfos now refers to the server's list, which may be null.
                listeInfos = listeInfosU;

                // A null or empty reply shows the no-info text and keeps the current adapter. Only
                // a non-empty list gets a new adapter, which also drops any active filter.
                if (listeInfos!=null){
                    if (listeInfos.size()==0){
                        noinfo.setVisibility(View.VISIBLE);
                    } else {

                        mAdapter = new InfoUtileAdapter(listeInfos, InfoUtile.this);
                        mrecyclerView.setAdapter(mAdapter);

                    }
                }else{noinfo.setVisibility(View.VISIBLE);}

            }

            @Override
            public void failure(RetrofitError error) {

                // On failure listeInfos and the adapter stay as they were, so the previously shown
                // list keeps showing.
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(InfoUtile.this, "Problème de connexion", Toast.LENGTH_LONG).show();

            }

        });
    }



    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    /**
     * Case-insensitive substring match on the name, lowercased with the default locale. For
     * example, "mai" matches "Mairie", and empty text matches every entry. This requires mAdapter
     * to be set.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        changementListe++;

        final String text = newText.toLowerCase();

        // A new list is made on each change, so earlier results never carry into the next filter.
        listeInfos2 = new ArrayList<InfosUtiles>();
        // No list yet (a null cache or reply): nothing to filter.
        if (listeInfos == null) return true;

        for (InfosUtiles doc: listeInfos){

            final String nom = doc.getNom().toLowerCase();

            if (nom.contains(text)){
                listeInfos2.add(doc);
            }
        }
        mAdapter.setFilter(listeInfos2);
        return true;
    }

    /**
     * Loads the cached list and always builds an adapter from it, even when the list is null, so
     * mAdapter exists before any search. A non-empty cache is shown at once and hides the progress
     * bar. An empty cache triggers a server fetch. A null cache does nothing here and relies on
     * the fetch that onCreate posts.
     */
    void pardefaut(){

        listeInfos = MyPrefsManager.listInfosFromSharedPref(InfoUtile.this);
        mAdapter = new InfoUtileAdapter(listeInfos, this);
        if(listeInfos != null){

            if(listeInfos.size()==0){
                allInfos(MyPrefsManager.getUserCommune());

            }else{
                progressBar.setVisibility(View.GONE);
                mrecyclerView.setAdapter(mAdapter);

            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the same fetch, and allInfos's callbacks stop the spinner.
        allInfos(MyPrefsManager.getUserCommune());
    }



    /**
     * Returns true when CALL_PHONE is held. Otherwise it starts a request with
     * REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS and returns false.
     */
    public  boolean isCallPermissionGranted() {
        // From API 23 the permission must be held at run time, so it is checked on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG","Permission is granted");
                return true;
            } else {
                Log.v("TAG","Permission is revoked");
                // The request is asynchronous. The false return lets the caller skip dialing now,
                // and the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG","Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because a single permission is requested. The request code
        // is not checked, so any granted request dials the stored numero.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v("TAG","Permission: "+permissions[0]+ "was "+grantResults[0]);
            appeler(numero);
            //resume tasks needing this permission
        }
    }
}
