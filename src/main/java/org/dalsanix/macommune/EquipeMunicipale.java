/*
 * Shows the municipal team of the user's commune in a searchable list. onCreate first shows the
 * member list cached in preferences through pardefaut, then posts allMembres on the refresh
 * layout, which fetches the list for the commune id saved at registration. Each success saves the
 * list back to preferences and swaps in a new adapter, and pulling to refresh repeats the fetch.
 * Search text filters the current list by name or function, and tapping a row that has an image
 * opens a dialog that loads it with Picasso.
 */
package org.dalsanix.macommune;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.dalsanix.macommune.adapters.EquipeMuniAdapter;
import org.dalsanix.macommune.api.MunicipaliteService;
import org.dalsanix.macommune.models.Membre;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EquipeMunicipale extends AppCompatActivity implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shown when the server returns an empty team.
     */
    TextView noinfo;

    private RecyclerView mrecyclerView;

    private TextView equipe;

    private ProgressBar progressBar;

    /**
     * Current full list, from the cache or the last fetch; the search builds a new list from it.
     */
    ArrayList<Membre> listeMembres = new ArrayList<>();
    /**
     * Rebuilt on each load; the search hands its filtered list to this adapter.
     */
    private EquipeMuniAdapter mAdapter;

    String ENDPOINT = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout mShimmerViewContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_equipe_municipale);

        MyPrefsManager myPrefsManager = new MyPrefsManager(EquipeMunicipale.this);
        setTitle(myPrefsManager.getUserNomCommune());

        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();

        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);

        equipe = (TextView) findViewById(R.id.equipe);

        noinfo = (TextView) findViewById(R.id.noinfo);
        mrecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));

        mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        progressBar = (ProgressBar) findViewById(R.id.progressBarEquipe);

        mrecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The dialog opens only when the member has a non-empty image name.
                // IMAGES_ENDPOINT must end with "/" for the joined URL to be valid.
                // The row's member as shown, so after a search it comes from the filtered list.
                Membre membre = ((EquipeMuniAdapter) mrecyclerView.getAdapter()).getItem(position);
                String image = membre.getImage();
                String imageUrl = getResources().getString(R.string.IMAGES_ENDPOINT) + "images/membre_image/";
                String nom = membre.getNom();
                String presentation = membre.getPresentation();
                if (image != null && !image.isEmpty()) {
                    boiteMembre(image, imageUrl, nom, presentation);
                }

            }
        }));

        mrecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs before swipeRefreshLayout is found. A fetch started here touches it only in its
        // callbacks, which Retrofit delivers on the main thread after onCreate returns.
        pardefaut();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting delays the fetch until the layout is attached. It runs whatever the cache held,
        // so the server's list replaces a cached one.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                allMembres(MyPrefsManager.getUserCommune());
            }
        });

        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The shimmer placeholder animates while the screen is visible; allMembres stops and hides
        // it on a successful load.
        mShimmerViewContainer.startShimmerAnimation();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.equipe, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchview = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchview.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Consumes the search item so that opening the search view does nothing more; other items
        // go to the default handling.
        return item.getItemId() == R.id.action_search || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Case-insensitive substring match on name or function. An empty query matches every
        // member and so restores the full list; "mai" keeps a member whose function is "Maire".
        String s = newText.toLowerCase();
        ArrayList<Membre> newList = new ArrayList<>();
        // No list yet (a null cache or reply): nothing to filter.
        if (listeMembres == null) return true;

        for (Membre equipeMuni : listeMembres) {
            String nom = equipeMuni.getNom().toLowerCase();
            String fonction = equipeMuni.getFonction().toLowerCase();
            if (nom.contains(s) || fonction.contains(s)) {
                newList.add(equipeMuni);
            }
        }
        mAdapter.setFilter(newList);
        return true;
    }


    /**
     * Fetches the team for the given commune id; the refresh indicator is cleared on both success
     * and failure.
     */
    private void allMembres(String id) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        MunicipaliteService api = restAdapter.create(MunicipaliteService.class);
        api.listEquipe(id, new Callback<ArrayList<Membre>>() {
            @Override
            public void success(ArrayList<Membre> listequipeMunicipale, Response response) {

                progressBar.setVisibility(View.GONE);
                // Saved before display so that pardefaut shows this list on the next visit.
                MyPrefsManager.saveSharedPreferencesMembres(listequipeMunicipale, EquipeMunicipale.this);

                // listeMembres becomes the server list itself.
                listeMembres = listequipeMunicipale;
                mAdapter = new EquipeMuniAdapter(listeMembres, EquipeMunicipale.this);
                if (listeMembres != null) {
                    // An empty team shows noinfo and leaves the previous adapter on the list. A
                    // non-empty team gets the new adapter, and the first member's team name
                    // becomes the heading.
                    if (listeMembres.size() == 0) {
                        noinfo.setVisibility(View.VISIBLE);
                    } else {
                        mrecyclerView.setAdapter(mAdapter);
                        equipe.setText(listequipeMunicipale.get(0).getEquipe());
                    }
                }
                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                mrecyclerView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(EquipeMunicipale.this, "Problème de connexion", Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Shows a dialog whose image view loads imageUrl followed by image, for example the member
     * folder URL plus "photo.jpg".
     */
    private void boiteMembre(String image, String imageUrl, String nom, String presentation) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_image_dialog);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);

        if (image != null) {
            Picasso.with(this).load(imageUrl + image).into(imageView);
        }

        dialog.show();
    }

    /**
     * Shows the cached list at once when it has members. An empty cache starts a fetch instead,
     * and a null one leaves the progress bar showing until the posted fetch answers.
     */
    void pardefaut() {
        listeMembres = MyPrefsManager.listMembresFromSharedPref(this);
        mAdapter = new EquipeMuniAdapter(listeMembres, this);

        if (listeMembres != null) {
            if (listeMembres.size() == 0) {
                allMembres(MyPrefsManager.getUserCommune());
            } else {
                progressBar.setVisibility(View.GONE);
                mrecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh fetches again with the commune id saved at registration.
        allMembres(MyPrefsManager.getUserCommune());
    }
}
