/*
 * Home screen of the app: it shows the chosen commune's name, description and logo from cached
 * data, and opens the other sections from a navigation drawer. On creation it asks the server for
 * the latest version code and offers an update dialog if that code is newer. It also fetches the
 * commune's district list, only to store it in shared preferences. The description and logo come
 * from the cached commune list, matched on the user's stored commune id. Each navigation item
 * starts one activity, except quit, which shows the home screen and finishes this one.
 */
package org.dalsanix.macommune;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.api.VersionApi;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.MotMaire;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Base URL read from resources in onCreate; the network calls below need it set before they
     * build their adapters.
     */
    String ENDPOINT = null;
    MyPrefsManager manager;
    ArrayList<MotMaire> maireItem;
    private TextView textViewDesc, textViewInfos;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Prefix for logo files, built from the images endpoint plus images/commune_logo/; pardefaut
     * appends the logo file name.
     */
    String imageUrl;
    ScrollView scrollView;

    /**
     * Order matters here: ENDPOINT must be read before checkVersion and allArrondissements run,
     * and imageUrl and the views must be set before pardefaut uses them.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(new MyPrefsManager(this).getUserNomCommune());

        manager = new MyPrefsManager(this);
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();

        checkVersion();

        imageView = (ImageView) findViewById(R.id.imageView);
        textViewDesc = (TextView) findViewById(R.id.textViewDesc);
        textViewInfos = (TextView) findViewById(R.id.textViewInfos);
        TextView bienvenue_ville = (TextView) findViewById(R.id.bienvenue_ville);
        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        scrollView = (ScrollView) findViewById(R.id.mainscrollView);
        imageUrl = getResources().getString(R.string.IMAGES_ENDPOINT)+"images/commune_logo/";

        try {
            // Its result is only cached and is not read on this screen; a failure shows a short
            // toast.
            allArrondissements(MyPrefsManager.getUserCommune());
        } catch (Exception re) {
            re.printStackTrace();
        }

        pardefaut();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle must be registered and synced so the toolbar icon matches the drawer state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer header shows the commune name from preferences.
        View header = navigationView.getHeaderView(0);
        TextView commune = (TextView) header.findViewById(R.id.commune);
        commune.setText(manager.getUserNomCommune());

        bienvenue_ville.setText("Bienvenue à "+manager.getUserNomCommune());

        Bundle monBundle = getIntent().getExtras();

        if(monBundle != null){

            // getInt yields 0 when the extra is missing, so only an explicit 1 shows the notice
            // asking the user to change commune first.
            int changerCommune = monBundle.getInt("changerCommune");

            if (changerCommune == 1){
                Toast.makeText(MainActivity.this, "Vous devez d'abord changer votre commune.", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; the activity handles back only when the drawer is
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.acceuil) {
            Intent intent = new Intent(MainActivity.this, Accueil.class);
            startActivity(intent);
        }
        else if (id == R.id.sess_com) {

            Intent intent = new Intent(MainActivity.this, SessionCommunale.class);
            startActivity(intent);
        }

        else if(id == R.id.act_dev){

            Intent intent = new Intent(MainActivity.this, ActionDeveloppements.class);
            startActivity(intent);

        }
        else if(id == R.id.signalement){

            Intent intent = new Intent(MainActivity.this, AllSignalements.class);
            startActivity(intent);

        }
        else if (id == R.id.equip_muni) {
            Intent intent = new Intent(MainActivity.this, EquipeMunicipale.class);
            startActivity(intent);

        } else if(id == R.id.actu){
            Intent intent = new Intent(MainActivity.this, Actualites.class);
            startActivity(intent);
        }


        else if(id == R.id.info_utiles){
            Intent intent = new Intent(MainActivity.this, InfoUtile.class);
            startActivity(intent);
        }

        else if(id == R.id.propos){
            Intent intent = new Intent(MainActivity.this, Apropos.class);
            startActivity(intent);

        }
        else if(id == R.id.documents){
            Intent intent = new Intent(MainActivity.this, Documents.class);
            startActivity(intent);

        }

        else if(id == R.id.commune){
            Intent intent = new Intent(MainActivity.this, ChangerInfos.class);
            startActivity(intent);

        }
        else if(id == R.id.quitter){
            // Opens the launcher's home screen in a new task and finishes this activity; other
            // activities on the back stack are not finished here.
            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
            finish();
        }

        // The drawer closes after every selection, and returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    // liste de tous les arrondissements de la commune
    private void allArrondissements(String id) {

        // The commune id is the request parameter; on success the district list is written to
        // shared preferences for other screens.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CategorieService api = restAdapter.create(CategorieService.class);
        api.listeArrondissements(id,new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> arrondissements, Response response) {
                // populating shared preference
                MyPrefsManager.saveSharedPreferencesArr(arrondissements, MainActivity.this);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(MainActivity.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Matches each cached commune's id against the stored commune id parsed as an integer; for
     * example, a stored "7" selects the commune with id 7, whose info text and logo are then
     * shown. The progress bar is hidden only when the cached list is non-empty. Any exception,
     * such as a null cached list or a non-numeric stored id, is caught and printed, leaving the
     * views unchanged.
     */
    public void pardefaut(){

        try {


            ArrayList<Commune> list = MyPrefsManager.listeCommunes(MainActivity.this);

            if(list.size()>0){

                progressBar.setVisibility(View.GONE);
                for(Commune comm: list){
                    if(comm.getId() == Integer.valueOf(MyPrefsManager.getUserCommune())){
                        textViewInfos.setText(comm.getInfos());
                        if(comm.getLogo() != null){
                            imageView.setVisibility(View.VISIBLE);
                            // The logo loads asynchronously from imageUrl plus the file name, so
                            // logo "a.png" comes from .../images/commune_logo/a.png; without a
                            // logo the image view keeps its layout visibility.
                            Picasso.with(MainActivity.this).load(imageUrl+comm.getLogo()).into(imageView);
                        }
                    }
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for version strings and compares the first one with the installed
     * versionCode. For example, a reply of "12" against installed code 11 shows the update dialog,
     * while 11 or lower shows nothing. An empty reply or a non-numeric first entry returns
     * silently, and network failures are ignored.
     */
    public void checkVersion() {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        VersionApi api = restAdapter.create(VersionApi.class);
        api.listVersion(new Callback<ArrayList<String>>() {
            @Override
            public void success(ArrayList<String> versions, Response response) {

                int version;
                try {
                    version = Integer.valueOf(versions.get(0));
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    return;
                }

                try {
                    PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);

                    // Only a strictly greater server version triggers the dialog; an equal version
                    // needs no update.
                    if(version > pInfo.versionCode){
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Mise à jour")
                                .setMessage("Une nouvelle version de l'application est disponible.")
                                .setPositiveButton("Mettre à jour", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        playstore();
                                    }
                                })
                                .setNegativeButton(
                                        "Plus tard",
                                        new DialogInterface.OnClickListener() {
                                            // "Later" only dismisses the dialog; the check runs
                                            // again on the next creation.
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                    }




                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void failure(RetrofitError error) {

            }

        });
    }

    /**
     * Opens the app's store page through the market: scheme. When no installed app handles that
     * scheme, it falls back to the web page for the same package.
     */
    public void playstore() {

        final String appPkgName = getPackageName();

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPkgName));
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPkgName));
            startActivity(i);
        }



    }
}
