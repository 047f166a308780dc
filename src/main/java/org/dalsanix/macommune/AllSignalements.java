/*
 * Lists the commune's reports, showing the copy cached in preferences first and then reloading
 * from the web service on start and on pull-to-refresh, with each successful reply cached again.
 * Tapping a row opens a dialog with that report's image, loaded by Picasso from the endpoint base
 * URL. The floating button opens the Signalement screen. listeSignalements is the list whose
 * positions the tap handler reads, so it has to be the same list the adapter shows.
 */
package org.dalsanix.macommune;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.dalsanix.macommune.adapters.SignalementsAdapter;
import org.dalsanix.macommune.api.SignalementApi;
import org.dalsanix.macommune.models.SignalementModel;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AllSignalements extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    TextView noinfo;
    ProgressBar progressBar;
    private RecyclerView mrecyclerView;
    SignalementsAdapter mAdapter;
    SignalementApi api;
    ArrayList<SignalementModel> listeSignalements;
    /**
     * Filled from resources in onCreate and used both for the Retrofit adapter and, with a
     * trailing slash, as the image base URL.
     */
    String ENDPOINT = null;
    //Swipe Layout
    private SwipeRefreshLayout swipeRefreshLayout;
    //Swipe Layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_all_signalements);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MyPrefsManager prefs = new MyPrefsManager(this);
        this.setTitle(prefs.getUserNomCommune());
        // Everything after the title is inside this try. An exception is swallowed, so any later
        // step, such as the refresh listener, is simply not set up.
        try {
            ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();
            // A single API instance is built here and reused by every load.
            api = restAdapter.create(SignalementApi.class);
            ActionBar ab = getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            noinfo = (TextView) findViewById(R.id.txtnoinfo);
            mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            mrecyclerView.setItemAnimator(new DefaultItemAnimator());
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            mrecyclerView.setLayoutManager(mLayoutManager);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // FAB pour signaler un probleme
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AllSignalements.this, Signalement.class);
                    startActivity(i);
                }
            });
// Affichage pardefaut
            pardefaut();
            //rvItemClick
            mrecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position indexes listeSignalements, which pardefaut and each non-null reply
                    // set to the list given to the adapter.
                    String filename = listeSignalements.get(position).getImage();
                    // The image URL is the endpoint, a slash, then the stored file name.
                    String imageUrl = getResources().getString(R.string.ENDPOINT) + "/";
                    boiteImage(filename, imageUrl);
                }
            }));
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(AllSignalements.this);
            //Swipe Layout
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    listeAllSignalements(MyPrefsManager.getUserCommune());
                }
            });
        }catch (Exception e){
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signalement, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    // Se connecter au web service pour afficher tous les signalements sur la base de donnée
    private void listeAllSignalements(String id) {
        // On success the result is cached, then shown. An empty list shows the "no info" text in
        // place of the list, and a null list leaves the current adapter as it was.
        api.listeSignalement(id,new Callback<ArrayList<SignalementModel>>() {
            @Override
            public void success(final ArrayList<SignalementModel> listeInfos, Response response) {
                progressBar.setVisibility(View.GONE);
                //Enregistrement des informations dans les préférences
                MyPrefsManager.saveSharedPreferencesSignalements(listeInfos, AllSignalements.this);
                listeSignalements = listeInfos;
                //RecycleView
                if (listeSignalements != null) {
                    if (listeSignalements.size() == 0) {
                        noinfo.setVisibility(View.VISIBLE);
                        // Removing the adapter clears the old rows so that only the no-info text
                        // shows.
                        mrecyclerView.setAdapter(null);
                    } else {
                        noinfo.setVisibility(View.GONE);
                        mAdapter = new SignalementsAdapter(listeInfos, AllSignalements.this);
                        mrecyclerView.setAdapter(mAdapter);
                    }
                }
                //RecycleView
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // The indicator and progress bar are cleared before the toast, so a failed load
                // does not leave them spinning.
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(AllSignalements.this, "Problème de connexion", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void boiteImage(final String image, final String imageUrl) {
        final ImageView imageView = new ImageView(this);
        imageView.setMaxHeight(20);
        // With no file name, the dialog still opens, showing an empty view.
        if (image != null) {
            // Picasso loads asynchronously, so the image can appear after the dialog is already
            // shown.
            Picasso.with(AllSignalements.this).load(imageUrl+image).into(imageView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(AllSignalements.this);
        builder.setTitle(getString(R.string.app_name))
                .setView(imageView)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface DI, int id) {

                    }
                });
        AlertDialog imageDialog = builder.create();
        imageDialog.show();
    }

    public void pardefaut() {
        // The progress bar is hidden here, before any load, so it is not visible during the first
        // network request either.
        progressBar.setVisibility(View.GONE);
        // A null cache shows nothing until a network reply arrives.
        listeSignalements = MyPrefsManager.listSignalementsFromSharedPref(AllSignalements.this);
        if (listeSignalements != null) {
            if (listeSignalements.size() == 0) {
                listeAllSignalements(MyPrefsManager.getUserCommune());
            } else {
                mAdapter = new SignalementsAdapter(listeSignalements, AllSignalements.this);
                mrecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh reloads only the reports, through the same path as the first load.
        listeAllSignalements(MyPrefsManager.getUserCommune());
    }
}
