/*
 * Shows the documents of the user's commune in a swipe-to-refresh list, with a spinner that
 * narrows the list to one year. onCreate binds the views and calls pardefaut, which shows the
 * cached list or, when the cache is empty, calls allDocuments to fetch it. A successful fetch
 * saves the list to preferences, replaces listeDocuments and rebuilds the adapter through
 * afficher. The spinner is filled from the year list already cached, while documentAnnees fetches
 * a new one into that cache for the next time the screen is built. Pull-to-refresh repeats both
 * fetches.
 */
package org.dalsanix.macommune;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.dalsanix.macommune.adapters.DocumentAdapter;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.api.DocumentService;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Document;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Liste les documents de la commune de l'utilisateur. La liste en cache est affichée d'abord; elle
 * est chargée du serveur quand le cache est vide et à chaque rafraîchissement. Le spinner filtre
 * par année.
 */
public class Documents extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mrecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    ProgressBar progressBar;
    TextView noinfo;
    /**
     * Base URL read from resources in onCreate; every fetch builds its RestAdapter from it.
     */
    String ENDPOINT = null;
    /**
     * The full, unfiltered list that the year filter searches; replaced by pardefaut and by each
     * successful fetch.
     */
    ArrayList<Document> listeDocuments;
    DocumentAdapter mAdapter;
    Spinner sp;
    ArrayList<Categorie> listAnnees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_documents);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        // Any exception during setup is only logged, so the screen can open partly built.
        try {
            ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
            ActionBar ab = getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            listeDocuments = new ArrayList<Document>();
            listAnnees = new ArrayList<Categorie>();
            noinfo = (TextView) findViewById(R.id.noinfo);
            mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            sp = (Spinner) findViewById(R.id.sp);
            // Set before pardefaut, which may start a fetch that uses it.
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);
            mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
            mrecyclerView.setItemAnimator(new DefaultItemAnimator());
            mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            pardefaut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // As in SessionCommunale, the spinner shows the years saved by an earlier run.
            documentAnnees();
            // Read in the same onCreate that started documentAnnees, before its callback can run
            // on the main thread.
            listAnnees = MyPrefsManager.RetrieveSharedlisteDocumentAnnees();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
            // The label takes position 0, so year i of listAnnees sits at spinner position i + 1.
            adapter.add("Trier par année");
            for (int i = 0; i < listAnnees.size(); i++) {
                adapter.add(listAnnees.get(i).getName());
            }
            sp.setAdapter(adapter);
            sp.setSelection(0);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Position 0 is the label, not a year.
                    if (position > 0) {
                        String annee = sp.getItemAtPosition(position).toString();
                        // Each choice filters the full listeDocuments, not the list currently
                        // shown, so switching years never narrows an already narrowed list.
                        ArrayList<Document> newList = new ArrayList<Document>();
                        for (Document document : listeDocuments) {
                            // A prefix test on the date text: it matches only when the date begins
                            // with the chosen year name, and documents with no date never match.
                            if (document.getDate() != null && document.getDate().startsWith(annee)) {
                                newList.add(document);
                            }
                        }
                        // An empty result leaves the current list on screen and only shows a
                        // toast.
                        if (newList.size() <= 0) {
                            Toast.makeText(Documents.this, "Aucune info trouvée", Toast.LENGTH_SHORT).show();
                        } else {
                            // Relies on mAdapter having been created by afficher.
                            mAdapter.setFilter(newList);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void allDocuments(final String id) {
        // The refresh indicator is turned on here, so the first load from pardefaut shows it too.
        swipeRefreshLayout.setRefreshing(true);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        DocumentService api = restAdapter.create(DocumentService.class);
        api.listDocs(id, new Callback<ArrayList<Document>>() {
            @Override
            public void success(ArrayList<Document> documents, Response response) {
                // Back to the label, since the new list is shown unfiltered.
                sp.setSelection(0);
                progressBar.setVisibility(View.GONE);
                // A null body is treated as an empty list, which afficher then reports through
                // noinfo.
                if (documents == null) {
                    documents = new ArrayList<Document>();
                }
                // Saved before display so that the next pardefaut finds it in the cache.
                MyPrefsManager.saveSharedPreferencesDocuments(documents, Documents.this);
                listeDocuments = documents;
                afficher();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the previous list stays on screen; only the indicators are turned
                // off.
                Toast.makeText(Documents.this, "Aucune connexion internet", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Shows the cached documents, or fetches them when the cache is empty.
     */
    public void pardefaut() {
        listeDocuments = MyPrefsManager.listDocumentsFromSharedPref(this);
        if (listeDocuments == null) {
            listeDocuments = new ArrayList<Document>();
        }
        // An empty cache counts as no cache, so a commune with no documents is fetched again each
        // time the screen opens.
        if (listeDocuments.size() == 0) {
            allDocuments(MyPrefsManager.getUserCommune());
        } else {
            progressBar.setVisibility(View.GONE);
            afficher();
        }
    }

    private void afficher() {
        mAdapter = new DocumentAdapter(listeDocuments, this);
        mrecyclerView.setAdapter(mAdapter);
        // Example: zero documents shows noinfo; one or more hides it.
        noinfo.setVisibility(listeDocuments.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only refreshes the cached year list; the spinner built in onCreate is not updated from here.
     */
    private void documentAnnees() {
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        final CategorieService api = restAdapter.create(CategorieService.class);
        api.listDocsAnnees(MyPrefsManager.getUserCommune(), new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                MyPrefsManager.saveSharedPreferencesDocumentAnnees(categorieArrayList, Documents.this);
            }

            @Override
            public void failure(RetrofitError error) {
                listAnnees = MyPrefsManager.RetrieveSharedlisteDocumentAnnees();
            }
        });
    }

    /**
     * Pull-to-refresh reloads both the documents and the cached year list.
     */
    @Override
    public void onRefresh() {
        // Both requests are asynchronous, so their callbacks may arrive in either order.
        allDocuments(MyPrefsManager.getUserCommune());
        documentAnnees();
    }
}
