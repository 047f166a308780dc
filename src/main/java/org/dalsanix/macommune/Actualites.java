/*
 * Shows the commune's news, first from the copy kept in preferences and then from a Retrofit
 * request that replaces the adapter and refreshes that cache. listeActualites holds the full list
 * from the last load. The category spinner, search field and date picker each build a filtered
 * list from it and hand it to the adapter's setFilter, so each filter starts again from the full
 * list rather than from the previous filter. A pull-to-refresh, and a first refresh posted once
 * the layout exists, reload the news. Tapping a row opens DetailsActualite with that news' fields
 * as extras.
 */
package org.dalsanix.macommune;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.dalsanix.macommune.adapters.ActualiteAdapter;
import org.dalsanix.macommune.api.ActualiteService;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.models.Actualite;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Actualites extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mrecyclerView;
    private ActualiteAdapter mAdapter;
    String ENDPOINT = null;
    ArrayList<Categorie> listCategories;
    /**
     * listeActualites is the unfiltered source that every filter reads; listeActualites2 holds the
     * last filtered result and is recreated by each filter action.
     */
    ArrayList<Actualite> listeActualites, listeActualites2;
    /**
     * Starts at -1 in onCreate. Each spinner selection, each search text change and each date with
     * at least one match adds one.
     */
    int changementListe;
    ProgressBar progressBar;
    /**
     * The picked day as formatted by dateFormatter, kept between onDateSet calls.
     */
    String ladate;
    TextView noinfo;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatePickerDialog datePick;
    private SimpleDateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default handler for every thread in the process, not only for this
        // activity's work.
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_actualite);
        MyPrefsManager prefs = new MyPrefsManager(this);
        this.setTitle(prefs.getUserNomCommune());
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // The same base URL is used for both the news and the category requests.
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        changementListe = -1;
        listeActualites = new ArrayList<>();
        listeActualites2 = new ArrayList<>();
        noinfo = (TextView) findViewById(R.id.noinfo);
        mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar4);
        mrecyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mrecyclerView.setLayoutManager(mLayoutManager);
        // This yyyy-MM-dd form is what the date filter looks for inside each news' date string.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        // Must come after dateFormatter is set, because the date listener formats with it; the
        // calendar menu item relies on datePick existing.
        setDateTimeField();
        final MyPrefsManager user = new MyPrefsManager(this);
        // Any exception in this block is swallowed, so the swipe layout set-up below still runs
        // even if the list or spinner set-up stops partway.
        try {
            // Needs noinfo and mrecyclerView already found. With an empty cache this also starts a
            // news request, in addition to the one posted at the end of onCreate.
            pardefaut();
            rvItemClick();
            Spinner spinner = (Spinner) findViewById(R.id.sp);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
            // This request answers later. The spinner below is built from the categories already
            // stored in preferences, and rebuilt from the reply.
            allActualitesCategories();
            listCategories = user.RetrieveSharedlisteActuCategories();
            // Position 0 is this prompt, so spinner position p maps to listCategories index p - 1;
            // for example, position 3 is the category at index 2.
            adapter.add("Trier par catégorie");
            for (int i = 0; i < listCategories.size(); i++) {
                adapter.add(listCategories.get(i).getName());
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    changementListe++;
                    listeActualites2 = new ArrayList<>();
                    // Position 0, which is also selected when the spinner is first set up, filters
                    // nothing and leaves the adapter as it is.
                    if (position > 0 && listeActualites != null) {
                        int categorie = listCategories.get(position - 1).getId();
                        for (int i = 0; i < listeActualites.size(); i++) {
                            if (listeActualites.get(i).getIdcat() == categorie) {
                                listeActualites2.add(listeActualites.get(i));
                            }
                        }
                        // With no match, the adapter keeps its previous contents and only the
                        // toast appears.
                        if (listeActualites2.size() <= 0) {
                            Toast.makeText(Actualites.this, "Aucune actualité dans cette catégorie", Toast.LENGTH_LONG).show();
                        } else {
                            mAdapter.setFilter(listeActualites2);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }catch (Exception e){
        }
        //Swipe Layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(Actualites.this);
        //Swipe Layout
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                allActualites(MyPrefsManager.getUserCommune());
            }
        });
    }
//On Item Click Recycle View

    private void rvItemClick() {
        mrecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row's news as shown, whatever category, search, date or refresh came before.
                Actualite actualite = ((ActualiteAdapter) mrecyclerView.getAdapter()).getItem(position);
                // These five extras are all the details screen is given; no identifier of the news
                // is passed.
                final Intent i = new Intent(Actualites.this, DetailsActualite.class);
                i.putExtra("title", actualite.getTitle());
                i.putExtra("body", actualite.getBody());
                i.putExtra("dateModification", actualite.getDateModification());
                i.putExtra("image", actualite.getImage());
                i.putExtra("categorie", actualite.getName());
                startActivity(i);
            }
        }));
    }

    //Action search

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actualite, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                changementListe++;
                // Lowercasing both the query and each title makes the match case-insensitive. An
                // empty query matches every title, which restores the full list.
                String l = newText.toLowerCase();
                listeActualites2 = new ArrayList<>();
                // No list yet (a null cache or reply): nothing to filter.
                if (listeActualites == null) return true;
                for (Actualite a : listeActualites) {
                    String titre = a.getTitle().toLowerCase();
                    if (titre.contains(l)) {
                        listeActualites2.add(a);
                    }
                }
                // The adapter gets the result even when it is empty, so a query that matches
                // nothing clears the visible list.
                mAdapter.setFilter(listeActualites2);
                return true;
            }
        });
        return true;
    }

    //Filtre date
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.calendar) {
            // datePick is built once by setDateTimeField in onCreate, so it exists before any menu
            // item can be chosen.
            datePick.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Service retrofit pour afficher tous les actualites de la base de donnée
    private void allActualites(String id) {
        // A new RestAdapter is built on every call; its callbacks update views directly.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        ActualiteService api = restAdapter.create(ActualiteService.class);
        api.listeActualites(id,new Callback<ArrayList<Actualite>>() {
            @Override
            public void success(final ArrayList<Actualite> actualites, Response response) {
                progressBar.setVisibility(View.GONE);

                // The reply is cached before it is shown, so the next start's pardefaut displays
                // it. A null or empty reply is saved as well.
                MyPrefsManager.saveSharedPreferencesActualites(actualites, Actualites.this);
                // The new adapter wraps the full reply, dropping any filter. It is attached only
                // when the reply has news, so an empty reply leaves the old adapter in place under
                // the no-info text.
                mAdapter = new ActualiteAdapter(actualites, Actualites.this);
                listeActualites = actualites;
                if (listeActualites != null) {
                    if (listeActualites.size() == 0) {
                        noinfo.setVisibility(View.VISIBLE);
                    } else {
                        noinfo.setVisibility(View.GONE);
                        mrecyclerView.setAdapter(mAdapter);
                    }
                } else {
                    noinfo.setVisibility(View.VISIBLE);
                }
                // The refresh indicator is stopped in both the success and the failure path.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the news categories, stores them in preferences and puts their names in the spinner.
     */
    private void allActualitesCategories() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        CategorieService api = restAdapter.create(CategorieService.class);
        api.listeCategoriesActu(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(final ArrayList<Categorie> categorieArrayList, Response response) {
                // Replaces the list that the spinner listener indexes, so later selections map to
                // the new categories.
                listCategories = categorieArrayList;
                MyPrefsManager.saveSharedPreferencesActuCat(categorieArrayList, Actualites.this);
                // The spinner's names follow the list that its positions now index.
                ArrayAdapter<String> noms = (ArrayAdapter<String>) ((Spinner) findViewById(R.id.sp)).getAdapter();
                // Without a spinner adapter or a reply, the names are left as they were while
                // listCategories has already changed.
                if (noms != null && categorieArrayList != null) {
                    noms.clear();
                    noms.add("Trier par catégorie");
                    for (Categorie c : categorieArrayList) noms.add(c.getName());
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(Actualites.this, "Connexion indisponible.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setDateTimeField() {
        // The dialog is built once, so it opens on the day the activity was created.
        Calendar newCalendar = Calendar.getInstance();
        datePick = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based, like Calendar's month field, so it is passed through
                // unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                ladate = dateFormatter.format(newDate.getTime());
                ArrayList<Actualite> newList = new ArrayList<Actualite>();
                if (listeActualites == null) return;
                for (Actualite gi : listeActualites) {
                    String cl = gi.getDate();
                    // This is a substring test, so a date string with a time after the day still
                    // matches the picked day.
                    if (cl.contains(ladate)) {
                        newList.add(gi);
                    }
                }
                if (newList.size() <= 0) {
                    Toast.makeText(Actualites.this, "Aucune info pour cette date", Toast.LENGTH_SHORT).show();
                } else {
                    // Only a date with matches bumps the counter and replaces listeActualites2.
                    changementListe++;
                    listeActualites2 = newList;
                    mAdapter.setFilter(newList);
                }
                // This runs in both branches, so a day without matches empties the visible list
                // while the toast shows.
                mAdapter.setFilter(newList);

            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Loads the cached news into a new adapter. A null cache only shows the no-info text, leaving
     * mAdapter wrapping null. An empty cache triggers a network load instead of showing an empty
     * list.
     */
    public void pardefaut() {
        listeActualites = MyPrefsManager.listActualitesFromSharedPref(Actualites.this);
        mAdapter = new ActualiteAdapter(listeActualites, Actualites.this);
        if (listeActualites != null) {
            if (listeActualites.size() == 0) {
                allActualites(MyPrefsManager.getUserCommune());
            } else {
                mrecyclerView.setAdapter(mAdapter);
            }
        } else {
            noinfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A refresh reloads the categories as well as the news, so the spinner names can change
     * without leaving the screen.
     */
    @Override
    public void onRefresh() {
        allActualites(MyPrefsManager.getUserCommune());
        allActualitesCategories();
    }
}
