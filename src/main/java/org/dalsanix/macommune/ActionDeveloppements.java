/*
 * Lists development actions for the user's commune, with a title search in the action bar, a
 * spinner that filters by sector, district or year, and pull-to-refresh. pardefaut shows the list
 * stored through MyPrefsManager, and listeActDevs fetches it from ENDPOINT, saves it and installs
 * a new adapter; onCreate runs both, posting the fetch so the refresh indicator shows.
 * listeActions holds the full list, and both the spinner and the search copy matching rows into
 * listeActions2, which goes to the adapter through setFilter. filterBox rebuilds the spinner
 * entries for a chosen criterion, and the spinner's header text then decides which field tri
 * compares. Tapping a row opens DetailsActDev with that action's fields as extras.
 */
package org.dalsanix.macommune;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.dalsanix.macommune.adapters.ActDevAdapter;
import org.dalsanix.macommune.api.ActionDevService;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.models.ActionDeveloppement;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActionDeveloppements extends AppCompatActivity implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mrecyclerView;
    private ActDevAdapter adapter;
    ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    Spinner spinner;
    /**
     * critere_tri holds the value tri returned for the row being tested; changementListe starts at
     * -1 and goes up by one on each spinner selection and search keystroke.
     */
    int critere_tri, changementListe;
    /**
     * listeActions is the full list from storage or the last reply; listeActions2 is rebuilt on
     * every filter and holds the subset shown.
     */
    ArrayList<ActionDeveloppement> listeActions, listeActions2;
    /**
     * listCategories holds the spinner choices after the header, in the same order, so spinner
     * position p maps to listCategories.get(p - 1).
     */
    ArrayList<Categorie> listCategories, listAnnees, listAnnee;
    TextView txtNbreActions, txtEntete, noinfo;
    ArrayAdapter<String> triadapter;
    MyPrefsManager user;
    String ENDPOINT = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_action_developpement);

        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        changementListe = -1;
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar.
        if(ab!=null)
            ab.setDisplayHomeAsUpEnabled(true);
        spinner = (Spinner) findViewById(R.id.sp);
        noinfo = (TextView) findViewById(R.id.noinfo);
        txtNbreActions = (TextView) findViewById(R.id.txtNbreActions);
        txtEntete = (TextView) findViewById(R.id.entete);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        user = new MyPrefsManager(this);
        listeActions = new ArrayList<>();
        listeActions2 = new ArrayList<>();
        listAnnee = new ArrayList<>();
        listAnnees = new ArrayList<>();

        //recyclerview qui va afficher la liste des actions
        mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Fills the list from storage before the touch listener and spinner are set up; an empty
        // stored list starts a fetch instead.
        pardefaut();

        mrecyclerView.addOnItemTouchListener( new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The row's action as shown, whatever filter, search or refresh came before.
                    ActionDeveloppement action = ((ActDevAdapter) mrecyclerView.getAdapter()).getItem(position);
                    Intent i = new Intent(ActionDeveloppements.this, DetailsActDev.class);
                    i.putExtra("action_id", action.getId());
                    i.putExtra("description", action.getDescription());
                    i.putExtra("localisation", action.getLocalisation());
                    i.putExtra("title", action.getTitle());
                    i.putExtra("budget", action.getBudget());
                    i.putExtra("financement", action.getSourcefinancement());
                    i.putExtra("annee", action.getExercice());
                    i.putExtra("suivi", action.getDate_suivi());
                    i.putExtra("avancement", action.getAvancement());
                    i.putExtra("image", action.getImage());
                    i.putExtra("nbreLikes", action.getNbreLikes());
                    // This number comes from the user's preferences, not from the action.
                    i.putExtra("numero", user.getUserNumero());
                    i.putExtra("creationDate", action.getDate());
                    startActivity(i);
                }catch (Exception e){}
            }
        }));

        try {
            triadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
            // Both requests are asynchronous, so the Retrieve calls right after them read what
            // earlier runs saved, not these replies; if listCategories comes back null, the loop
            // below throws and the catch at the end skips the spinner setup.
            allActionsCategories();
            listCategories = MyPrefsManager.RetrieveSharedlisteActionsCategories();
            allActionsExercices();
            listAnnees = MyPrefsManager.RetrieveSharedlisteActionsAnnees();
            // Position 0 is this header, not a category; the listener acts only on positions above
            // 0, so the first real category sits at position 1.
            triadapter.add("Trier par secteur");
            for (int i = 0; i < listCategories.size(); i++)
                triadapter.add(listCategories.get(i).getName());
            spinner.setAdapter(triadapter);
            spinner.setSelection(0);

            //action suite  à la selection d'un elet du spinner
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        changementListe += 1;
                        listeActions2 = new ArrayList<>();
                        if (spinner.getItemAtPosition(position) != null) {
                            // The header at position 0 carries the criterion set by filterBox:
                            // "Trier par arrondissement" makes each row go through tri("ARR", i).
                            String item0 = spinner.getItemAtPosition(0).toString();
                            if (position > 0) {
                                // With the header at 0, picking position 3 compares rows against
                                // the id of the third entry in listCategories.
                                int categorie = listCategories.get(position - 1).getId();
                                for (int i = 0; i < listeActions.size(); i++) {
                                    if(item0.contains("secteur"))
                                        critere_tri = tri("CAT", i);
                                    else if (item0.contains("arrondissement"))
                                        critere_tri = tri("ARR", i);
                                    else if (item0.contains("année")) {
                                        critere_tri = tri("ANNEE", i);
                                        // setTextAlignment exists only from API 17, hence the
                                        // version check.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                            spinner.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    }
                                    //comparer le crtierede tri au id de la catégorie sélectionnée dans le spinner
                                    if (critere_tri == categorie)
                                        listeActions2.add(listeActions.get(i));
                                }

                                //si la liste de tri est nulle
                                if (listeActions2.size() <= 0) {
                                    txtNbreActions.setVisibility(View.GONE);
                                    // On no match the adapter keeps showing its previous list, and
                                    // only the toast reports the empty result.
                                    Toast.makeText(ActionDeveloppements.this, "Aucune action trouvée", Toast.LENGTH_LONG).show();
                                } else {
                                    //si la liste de tri n'est pas vide
                                    adapter.setFilter(listeActions2);
                                    txtNbreActions.setVisibility(View.VISIBLE);
                                    txtNbreActions.setText(String.valueOf(listeActions2.size()) + " actions");
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        //pour le swipeRefreshLayout
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // post defers the work until the layout is attached, so setRefreshing(true) shows on first
        // display; the fetch runs at every start, even after pardefaut showed stored data.
        swipeRefreshLayout.post(new Runnable(){
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                listeActDevs(MyPrefsManager.getUserCommune());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_dev, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchview = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchview.setQueryHint("Recherche par titre");
        searchview.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            // The count is hidden because the criterion, and so the filtered set, is about to
            // change.
            txtNbreActions.setVisibility(View.GONE);
            filterBox();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        changementListe += 1;
        // Both sides are lowercased, so matching ignores case: "eau" matches a title containing
        // "EAU".
        newText = newText.toLowerCase();
        listeActions2 = new ArrayList<>();
        // No list yet (an empty cache before the first reply, or a null one): nothing to filter.
        if (listeActions == null || adapter == null) return true;
        for (ActionDeveloppement actDev : listeActions){
            String nom = actDev.getTitle().toLowerCase();
            if (nom.contains(newText)){
                listeActions2.add(actDev);
            }
        }
        txtNbreActions.setVisibility(View.VISIBLE);
        // Only the number is shown here, e.g. "3", unlike the spinner path, which appends "
        // actions".
        txtNbreActions.setText(String.valueOf(listeActions2.size()));
        // An empty query matches every title, so clearing the search shows the full list again.
        adapter.setFilter(listeActions2);
        return true;
    }

    /**
     * On success the reply is saved and becomes both the adapter's list and listeActions, which
     * drops any active filter or search; on failure the list on screen stays as it was.
     */
    private void listeActDevs(String id) {

        //Create an adapter for retrofit with base url
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        ActionDevService api = restAdapter.create(ActionDevService.class);

        api.listActDev(id, new Callback<ArrayList<ActionDeveloppement>>() {
            @Override
            public void success(ArrayList<ActionDeveloppement> listItemActs, Response response) {
                progressBar.setVisibility(View.GONE);
                MyPrefsManager.saveSharedPreferencesActsDev(listItemActs, ActionDeveloppements.this);
                // Resets the spinner to its header so it no longer names a filter that the new,
                // unfiltered list does not follow.
                spinner.setSelection(0);

                adapter = new ActDevAdapter(listItemActs, ActionDeveloppements.this);
                mrecyclerView.setAdapter(adapter);
                listeActions = listItemActs;
                if(listItemActs!=null) {
                    if (listItemActs.size() == 0) {
                        // noinfo is shown for an empty or a null reply.
                        noinfo.setVisibility(View.VISIBLE);
                    }
                }else
                    noinfo.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only the indicators are cleared; the list on screen and what is stored stay
                // unchanged.
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //liste des catégories pour une action de dveloppement
    private void allActionsCategories() {
        //Create an adapter for retrofit with base url
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        // The saved sector list is read again only when onCreate runs or when filterBox picks
        // "secteur".
        CategorieService api = restAdapter.create(CategorieService.class);

        api.listeCategories(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                MyPrefsManager.saveSharedPreferencesActionsCat(categorieArrayList, ActionDeveloppements.this);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only this lookup reports a lost connection; the other requests fail silently or
                // just stop the indicators.
                Toast.makeText(ActionDeveloppements.this, "Connexion indisponible.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void allActionsExercices() {
        //Create an adapter for retrofit with base url
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        CategorieService api = restAdapter.create(CategorieService.class);

        api.listActDevAnnees(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                // The year list is saved only when non-null, so a null reply keeps the previous
                // one.
                if (categorieArrayList != null)
                    MyPrefsManager.saveSharedPreferencesActionsAnnees(categorieArrayList, ActionDeveloppements.this);
            }

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    //menu du filtre
    public void filterBox() {
        // Offers three criteria; picking one rebuilds the spinner with that criterion's text as
        // the header, which onItemSelected later reads to choose the field tri compares.
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Critère de tri");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Trier par secteur");
        arrayAdapter.add("Trier par arrondissement");
        arrayAdapter.add("Trier par année");

        builderSingle.setNegativeButton("Annuler",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                AlertDialog.Builder builderInner = new AlertDialog.Builder(
                        ActionDeveloppements.this);
                builderInner.setMessage(strName);

                triadapter = new ArrayAdapter<String>(ActionDeveloppements.this, android.R.layout.simple_spinner_dropdown_item);
                assert strName != null;
                // These texts must match those tested in onItemSelected, since the criterion
                // travels only through the header text.
                if (strName.contains("secteur"))
                    listCategories = MyPrefsManager.RetrieveSharedlisteActionsCategories();
                else if (strName.contains("arrondissement"))
                    listCategories = MyPrefsManager.RetrieveSharedlisteArrondissement();
                else if (strName.contains("année")) {
                    // Each year's id equals its label, so tri("ANNEE") works: an exercice of
                    // "2015" parses to 2015 and matches Categorie(2015, "2015").
                    if (listAnnees != null) {
                        listCategories = new ArrayList<>();
                        listCategories.add(new Categorie(2017, "2017"));
                        listCategories.add(new Categorie(2016, "2016"));
                        listCategories.add(new Categorie(2015, "2015"));
                        listCategories.add(new Categorie(2014, "2014"));
                        listCategories.add(new Categorie(2013, "2013"));
                        listCategories.add(new Categorie(2012, "2012"));
                        listCategories.add(new Categorie(2011, "2011"));
                    }
                }
                triadapter.add(strName);
                // If the chosen list is null, the spinner keeps its old entries and header.
                if (listCategories != null) {
                    for (int i = 0; i < listCategories.size(); i++)
                        triadapter.add(listCategories.get(i).getName());
                    spinner.setAdapter(triadapter);
                    // A fresh adapter at the header position applies no filter until the user
                    // picks an entry.
                    spinner.setSelection(0);
                }
            }
        });
        builderSingle.show();
    }

    @Override
    public void onRefresh() {
        // Refetches the actions and both lookup lists; the spinner is rebuilt from the new lookups
        // only when filterBox runs again.
        listeActDevs(MyPrefsManager.getUserCommune());
        allActionsCategories();
        allActionsExercices();
    }

    /**
     * Returns the field of row i of listeActions that the criterion names, and 0 for an unknown
     * criterion; "ANNEE" uses Integer.parseInt, so a non-numeric exercice throws
     * NumberFormatException, which the catch in onItemSelected absorbs.
     */
    public int tri(String critere, int i) {
        int retour = 0;

        switch (critere) {
            case "CAT":
                retour = listeActions.get(i).getIdcat();
                break;
            case "ARR":
                retour = listeActions.get(i).getIdArr();
                break;
            case "ANNEE":
                retour = Integer.parseInt(listeActions.get(i).getExercice());
                break;
        }

        return retour;
    }

    public void pardefaut(){
        // An empty stored list leads to a fetch, a non-empty one is shown without a request, and a
        // null one leaves the list blank.
        if (MyPrefsManager.listActionsDeveloppementFromSharedPref(this) != null
                && MyPrefsManager.listActionsDeveloppementFromSharedPref(this).size() == 0)
            listeActDevs(MyPrefsManager.getUserCommune());
        else {
            progressBar.setVisibility(View.GONE);
            listeActions = MyPrefsManager.listActionsDeveloppementFromSharedPref(this);
            if (listeActions != null) {
                adapter = new ActDevAdapter(listeActions, this);
                mrecyclerView.setAdapter(adapter);
                // Shows the stored count, e.g. "Actions et Développement : 12"; a later reply in
                // listeActDevs does not update this header.
                txtEntete.setText("Actions et Développement : "+listeActions.size());
            }
        }
    }
}
