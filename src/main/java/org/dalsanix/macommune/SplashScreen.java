/*
 * Startup screen that decides where a launch goes and pre-loads server data into shared
 * preferences. onCreate installs a process-wide crash handler, reads the API base URL from
 * resources, loads the stored preferences and fires the push-token upload. On a first launch it
 * fetches the commune list and moves to Enregistrement from inside that request's callback;
 * otherwise it goes straight to MainActivity. Each loader method builds its own Retrofit 1
 * RestAdapter against ENDPOINT and saves the returned list through one of MyPrefsManager's static
 * savers. On success a loader adds one to the shared fin_chargement counter; on failure it only
 * shows a toast.
 */
package org.dalsanix.macommune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dalsanix.macommune.api.ActionDevService;
import org.dalsanix.macommune.api.ActualiteService;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.api.CommuneService;
import org.dalsanix.macommune.api.Fcm_tokenAPI;
import org.dalsanix.macommune.api.InfoUtileService;
import org.dalsanix.macommune.api.InfosMaireService;
import org.dalsanix.macommune.api.MunicipaliteService;
import org.dalsanix.macommune.api.SessionService;
import org.dalsanix.macommune.api.SignalementApi;
import org.dalsanix.macommune.models.ActionDeveloppement;
import org.dalsanix.macommune.models.Actualite;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.InfosUtiles;
import org.dalsanix.macommune.models.Membre;
import org.dalsanix.macommune.models.MotMaire;
import org.dalsanix.macommune.models.Session;
import org.dalsanix.macommune.models.SignalementModel;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreen extends AppCompatActivity {

    /**
     * Base URL for every RestAdapter built here. It stays null until onCreate reads it from
     * resources, so no request may be built before that point.
     */
    String ENDPOINT = null;
    /**
     * Counts successful loader callbacks: ten methods add one on success and none on failure, and
     * nothing here resets it. If all ten succeed it reaches 10; if one of them fails it stops at
     * 9.
     */
    int fin_chargement = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else, so a crash later in startup, on this thread or on any
        // thread without its own handler, goes to MyThreadUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_splash_screen);

        // Must run before token() and allCommunes(), which build their RestAdapters from this
        // value.
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        // Loads the stored user, which the static MyPrefsManager calls below read.
        new MyPrefsManager(this);

        // Called before the first-launch check, so the token is uploaded on every launch. The
        // request runs asynchronously and does not hold up navigation.
        token();

        // Vérifier le premier lancement de l'application
        if (MyPrefsManager.isFirstTimeLaunch()) {
            // No navigation happens here: allCommunes starts Enregistrement from its callback, so
            // the splash stays on screen until the request finishes or fails.
            allCommunes();
        } else {
            Intent i = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(i);
            // finish() drops the splash from the back stack, so pressing back in MainActivity does
            // not return here.
            finish();
        }

    }

    /**
     * Uploads the push token saved under R.string.FCM_TOKEN in the R.string.FCM_PREF preferences
     * file. When no token is stored, the default passed to getString is sent as is.
     */
    private void token() {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        Fcm_tokenAPI api = restAdapter.create(Fcm_tokenAPI.class);

        SharedPreferences sharedPreferencesFCMToken = getApplicationContext().getSharedPreferences(getString(R.string.FCM_PREF), MODE_PRIVATE);
        String token_text = sharedPreferencesFCMToken.getString(getString(R.string.FCM_TOKEN), "");

        api.send_fcm_token(token_text, new retrofit.Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    // Only the first line of the reply is read, and it is then dropped. An
                    // IOException while reading is printed, not rethrown.
                    reader.readLine();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }

            // An upload failure is ignored without any message, unlike the loaders below.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Fetches the development actions of one commune and stores them with
     * saveSharedPreferencesActsDev. Retrofit 1 on Android delivers both callbacks on the main
     * thread, so the counter update and the toast need no extra synchronization.
     */
    private void listeActDevs(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        ActionDevService api = restAdapter.create(ActionDevService.class);

        api.listActDev(commune_id, new retrofit.Callback<ArrayList<ActionDeveloppement>>() {
            @Override
            public void success(ArrayList<ActionDeveloppement> listItemActs, Response response) {
                MyPrefsManager.saveSharedPreferencesActsDev(listItemActs, SplashScreen.this);
                // Incremented only after the save call has returned, so a failed request never
                // counts.
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure saves nothing and leaves fin_chargement unchanged, so any list stored
                // earlier stays in preferences untouched.
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern as listeActDevs, for the commune's sessions, saved with
     * saveSharedPreferencesSessions.
     */
    private void allSessions(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        SessionService api = restAdapter.create(SessionService.class);

        api.listSession(commune_id, new retrofit.Callback<ArrayList<Session>>() {
            @Override
            public void success(ArrayList<Session> sessions, Response response) {
                MyPrefsManager.saveSharedPreferencesSessions(sessions, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern, for the commune's Actualite items, saved with saveSharedPreferencesActualites.
     */
    private void allActualites(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        ActualiteService api = restAdapter.create(ActualiteService.class);

        api.listeActualites(commune_id, new retrofit.Callback<ArrayList<Actualite>>() {
            @Override
            public void success(ArrayList<Actualite> actualites, Response response) {
                MyPrefsManager.saveSharedPreferencesActualites(actualites, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern, for the commune's InfosUtiles entries, saved with saveSharedPreferencesInfos.
     */
    private void allInfos(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        InfoUtileService api = restAdapter.create(InfoUtileService.class);

        api.listInfos(commune_id, new retrofit.Callback<ArrayList<InfosUtiles>>() {
            @Override
            public void success(ArrayList<InfosUtiles> listeInfosU, Response response) {
                MyPrefsManager.saveSharedPreferencesInfos(listeInfosU, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern, for the commune's Membre list returned by listEquipe, saved with
     * saveSharedPreferencesMembres.
     */
    private void allMembres(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        MunicipaliteService api = restAdapter.create(MunicipaliteService.class);

        api.listEquipe(commune_id, new retrofit.Callback<ArrayList<Membre>>() {
            @Override
            public void success(ArrayList<Membre> listequipeMunicipale, Response response) {
                MyPrefsManager.saveSharedPreferencesMembres(listequipeMunicipale, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern, for the commune's SignalementModel list, saved with
     * saveSharedPreferencesSignalements.
     */
    private void listeAllSignalements(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        SignalementApi api = restAdapter.create(SignalementApi.class);

        api.listeSignalement(commune_id, new retrofit.Callback<ArrayList<SignalementModel>>() {
            @Override
            public void success(ArrayList<SignalementModel> listeInfos, Response response) {
                MyPrefsManager.saveSharedPreferencesSignalements(listeInfos, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the full commune list, with no commune id, and is the only loader here that navigates.
     * Success and failure both open Enregistrement and finish the splash, so a first launch moves
     * on even when the server cannot be reached; only success saves the list.
     */
    private void allCommunes() {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CommuneService api = restAdapter.create(CommuneService.class);

        api.listCommunes(new retrofit.Callback<ArrayList<Commune>>() {
            @Override
            public void success(ArrayList<Commune> listeCommunes, Response response) {
                MyPrefsManager.saveSharedPreferencesCommunes(listeCommunes, SplashScreen.this);
                Intent i = new Intent(SplashScreen.this, Enregistrement.class);
                startActivity(i);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // The toast is shown with the splash as its context just before finish(); a toast
                // stays on screen after the activity that showed it has finished.
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();

                Intent i = new Intent(SplashScreen.this, Enregistrement.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Fetches the commune's arrondissements through CategorieService and saves them with
     * saveSharedPreferencesArr, then counts the success.
     */
    private void allArrondissements(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CategorieService api = restAdapter.create(CategorieService.class);

        api.listeArrondissements(commune_id, new retrofit.Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> arrondissements, Response response) {

                // save to shared preferences
                MyPrefsManager.saveSharedPreferencesArr(arrondissements, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * These category lists do not depend on a commune.
     */
    private void allActionsCategories() {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        // A fresh RestAdapter is built for this call even though three methods here use
        // CategorieService; no adapter instance is shared between them.
        CategorieService api = restAdapter.create(CategorieService.class);

        api.listeCategories(new retrofit.Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {

                MyPrefsManager.saveSharedPreferencesActionsCat(categorieArrayList, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs no commune id, like allActionsCategories, but loads the news categories and saves them
     * with saveSharedPreferencesActuCat.
     */
    private void allActualitesCategories() {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CategorieService api = restAdapter.create(CategorieService.class);

        api.listeCategoriesActu(new retrofit.Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {

                MyPrefsManager.saveSharedPreferencesActuCat(categorieArrayList, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the MotMaire list for a commune and stores it with saveSharedPreferencesMaire; the
     * reply arrives as a list, not as a single object.
     */
    private void infoMaire(String commune_id) {
        // Instancie du service de l'API
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        InfosMaireService api = restAdapter.create(InfosMaireService.class);

        api.infoMaire(commune_id, new retrofit.Callback<ArrayList<MotMaire>>() {
            @Override
            public void success(ArrayList<MotMaire> maireItem, Response response) {
                MyPrefsManager.saveSharedPreferencesMaire(maireItem, SplashScreen.this);
                fin_chargement = fin_chargement + 1;
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SplashScreen.this, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
