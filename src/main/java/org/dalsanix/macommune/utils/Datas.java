/*
 * Fetches commune data from the server with Retrofit and stores each list in shared preferences
 * through the matching MyPrefsManager save method. The constructor writes the endpoint and context
 * into static fields. Every later call, instance or static, therefore uses whatever the most
 * recent constructor received, and a Datas must be constructed before any static method runs or
 * they see a null endpoint and context. Instance methods start AsyncTask subclasses that make the
 * blocking service calls off the main thread with the user's stored commune. Static methods use
 * Retrofit's callback overloads with the argument they are given and show a connection toast on
 * failure. On success both paths hand the list to the same save method for that kind of data.
 */
package org.dalsanix.macommune.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.dalsanix.macommune.api.ActionDevService;
import org.dalsanix.macommune.api.ActualiteService;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.api.CommuneService;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Datas {

    /**
     * Static, so it is shared by all instances and the static methods. Each constructor call
     * replaces it, and a task not yet started reads the new value when it runs.
     */
    private static String ENDPOINT;
    /**
     * Used for every save and every failure toast. It holds the context from the latest
     * constructor call, which may be an activity or the messaging service.
     */
    private static Context context;

    /**
     * Writes instance arguments into static fields, so two Datas built with different endpoints
     * cannot coexist: the second overwrites the first for every request made afterwards.
     */
    public Datas (String endpoint, Context context) {
        ENDPOINT = endpoint;
        Datas.context = context;
    }

    /**
     * Refreshes five data sets, each task reading the stored commune once when it is launched.
     * Because execute() is used, on current Android versions the tasks queue on AsyncTask's shared
     * serial executor and run one after another in this order rather than in parallel.
     */
    public void execGet() {
        new InfosMaireTask().execute(MyPrefsManager.getUserCommune());
        new ActDevTask().execute(MyPrefsManager.getUserCommune());
        new ActualitesTask().execute(MyPrefsManager.getUserCommune());
        new SessionCommunaleTask().execute(MyPrefsManager.getUserCommune());
        new ArrondissementsTask().execute(MyPrefsManager.getUserCommune());
    }

    /**
     * Refreshes only the development actions for the stored commune. FcmMessagingService calls
     * this, and the two package-private methods below, when a notification of the matching type
     * arrives.
     */
    public void actDevTask (){
        new ActDevTask().execute(MyPrefsManager.getUserCommune());
    }

    /**
     * Package-private, unlike actDevTask, so only classes in this package can trigger a session
     * refresh this way.
     */
    void sessionTask (){
        new SessionCommunaleTask().execute(MyPrefsManager.getUserCommune());
    }

    void actuTask (){
        new ActualitesTask().execute(MyPrefsManager.getUserCommune());
    }

    //*************** MOT DU MAIRE **********************************************//
    private class InfosMaireTask extends AsyncTask<String, Void, ArrayList<MotMaire>> {
        /**
         * Runs on a background thread, where the blocking service call is allowed; params[0] is
         * the commune passed to execute. A new RestAdapter is built on every run, so a changed
         * ENDPOINT takes effect on the next task.
         */
        @Override
        protected ArrayList<MotMaire> doInBackground(String... params) {
            RestAdapter retrofitInfosMaire = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();

            InfosMaireService infosMaireService = retrofitInfosMaire.create(InfosMaireService.class);
            try {
                // The synchronous overload returns the parsed list directly, or throws
                // RetrofitError for a network failure, an HTTP error status or a body that cannot
                // be converted.
                ArrayList<MotMaire> infosMaire = infosMaireService.infoMaire(params[0]);

                return infosMaire;
            } catch (RetrofitError e) {
                // A failed fetch cancels the task, so nothing is saved and the stored list stays.
                cancel(false);
                return null;
            }
        }

        /**
         * Runs on the main thread, and only for tasks that were not cancelled, so every list that
         * reaches the save came from a successful call.
         */
        @Override
        protected void onPostExecute(ArrayList<MotMaire> maireItem) {
            super.onPostExecute(maireItem);

            MyPrefsManager.saveSharedPreferencesMaire(maireItem,context);

        }

    }

    //************************CONSEILS ARRONDISSEMENTS*****************
    private class ArrondissementsTask extends AsyncTask<String, Void, ArrayList<Categorie>>{
        /**
         * Same fetch-then-save pattern as InfosMaireTask, applied to the arrondissement list.
         * allArrondissements does the same work through a callback.
         */
        @Override
        protected ArrayList<Categorie> doInBackground(String... params) {
            RestAdapter retrofitAdapter = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();
            CategorieService categorieService = retrofitAdapter.create(CategorieService.class);
            try {
                ArrayList<Categorie> arrondissements = categorieService.listeArrondissements(params[0]);
                return arrondissements;
            } catch (RetrofitError e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // previously saved arrondissements are kept.
                cancel(false);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Categorie> arrondissements) {
            super.onPostExecute(arrondissements);

            //save arrondissements into shared preference
            MyPrefsManager.saveSharedPreferencesArr(arrondissements,context);

        }

    }

    //*************** ACTIONS DE DEVELOPPEMENT ***********************************//
    private class ActDevTask extends AsyncTask<String, Void, ArrayList<ActionDeveloppement>> {

        /**
         * Development actions for the given commune. listeActDevs uses the same save method, so
         * whichever of the two finishes last decides what is stored.
         */
        @Override
        protected ArrayList<ActionDeveloppement> doInBackground(String... params) {
            RestAdapter retrofitAdapter = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();

            ActionDevService actionDevService = retrofitAdapter.create(ActionDevService.class);
            try {
                ArrayList<ActionDeveloppement> actions = actionDevService.listActDevs(params[0]);

                return actions;
            } catch (RetrofitError e) {
                cancel(false);
                return null;
            }
        }
        // Call after actions get data
        @Override
        protected void onPostExecute(ArrayList<ActionDeveloppement> listItemActs) {
            super.onPostExecute(listItemActs);
            //save ActionsDev into shared preference
            MyPrefsManager.saveSharedPreferencesActsDev(listItemActs,context);
        }

    }

    //*************** SESSION COMMUNALE ******************************************//
    private class SessionCommunaleTask extends AsyncTask<String, Void, ArrayList<Session>> {

        /**
         * SessionService exposes listSession twice: as the blocking call used here and with a
         * callback, as used by allSessions.
         */
        @Override
        protected ArrayList<Session> doInBackground(String... params) {

            RestAdapter retrofitSessionCommunale = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();
            SessionService sessionServiceAPI = retrofitSessionCommunale.create(SessionService.class);

            try {
                ArrayList<Session> sessions = sessionServiceAPI.listSession(params[0]);

                return sessions;
            } catch (RetrofitError e) {
                cancel(false);
                return null;
            }
        }
        // Call after sessions communale get data
        @Override
        protected void onPostExecute(ArrayList<Session> sessions) {
            super.onPostExecute(sessions);
            //save sessions into shared preference
            MyPrefsManager.saveSharedPreferencesSessions(sessions,context);
        }

    }

    //*************** ACTUALITES *************************************************//
    private class ActualitesTask extends AsyncTask<String, Void, ArrayList<Actualite>>{
        /**
         * Returns the service result directly. On RetrofitError the task is cancelled, as in the
         * other tasks, and the stored actualites stay unchanged.
         */
        @Override
        protected ArrayList<Actualite> doInBackground(String... params)
        {
            RestAdapter retrofitActualites = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();
            ActualiteService actualiteServiceAPI = retrofitActualites.create(ActualiteService.class);

            try {
                return actualiteServiceAPI.listActualites(params[0]);
            } catch (RetrofitError e) {
                cancel(false);
                return null;
            }

        }

        @Override
        protected void onPostExecute(ArrayList<Actualite> actualites) {
            super.onPostExecute(actualites);
            //save Actualites into shared preference
            MyPrefsManager.saveSharedPreferencesActualites(actualites,context);
        }
    }

    /**
     * Retrofit 1 runs this request on its own executor and, on Android, delivers success or
     * failure on the main thread. The save and the toast therefore run there without an AsyncTask.
     */
    public static void  listeActDevs(String token){

        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        ActionDevService api = retrofitAdapter.create(ActionDevService.class);
        // The callback reads the static context when it fires. If another Datas was constructed
        // after the request started, that newer context is used.
        api.listActDev(token, new Callback<ArrayList<ActionDeveloppement>>() {
            @Override
            public void success(ArrayList<ActionDeveloppement> listItemActs, Response response) {
                //save ActionsDev into shared preference
                MyPrefsManager.saveSharedPreferencesActsDev(listItemActs,context);

            }
            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError gets the same short toast and leaves the stored list
                // untouched, whether it came from no network, an HTTP error status or an
                // unparseable body.
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callback counterpart of SessionCommunaleTask. It takes its argument directly instead of
     * reading the stored commune, and storage and failure handling match listeActDevs.
     */
    public static void allSessions(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        SessionService api = retrofitAdapter.create(SessionService.class);
        api.listSession(token, new Callback<ArrayList<Session>>() {
            @Override
            public void success(ArrayList<Session> sessions, Response response) {
                //save sessions into shared preference
                MyPrefsManager.saveSharedPreferencesSessions(sessions,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same pattern for actualites. The service method here is listeActualites, distinct from the
     * listActualites used by ActualitesTask.
     */
    public static void allActualites(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        ActualiteService api = retrofitAdapter.create(ActualiteService.class);
        api.listeActualites(token, new Callback<ArrayList<Actualite>>() {
            @Override
            public void success(ArrayList<Actualite> actualites, Response response) {
                //save actualites into shared preference
                MyPrefsManager.saveSharedPreferencesActualites(actualites,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Fetches the InfosUtiles list. No AsyncTask in this class stores it, so this is its only
     * refresh path here.
     */
    public static void allInfos(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        InfoUtileService api = retrofitAdapter.create(InfoUtileService.class);
        api.listInfos(token, new Callback<ArrayList<InfosUtiles>>() {
            @Override
            public void success(ArrayList<InfosUtiles> listeInfosU, Response response) {
                //save infos into shared preference
                MyPrefsManager.saveSharedPreferencesInfos(listeInfosU,context);
            }
            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the Membre list through MunicipaliteService.listEquipe; in this class only this
     * method saves it.
     */
    public static void allMembres(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        MunicipaliteService api = retrofitAdapter.create(MunicipaliteService.class);
        api.listEquipe(token, new Callback<ArrayList<Membre>>() {
            @Override
            public void success(ArrayList<Membre> listequipeMunicipale, Response response) {
                //save membres
                MyPrefsManager.saveSharedPreferencesMembres(listequipeMunicipale,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches SignalementModel entries and stores them. FcmMessagingService opens AllSignalements
     * for type 4 without calling this method.
     */
    public static void listeAllSignalements(String token){

        RestAdapter retrofitAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        // create the interface object
        SignalementApi api = retrofitAdapter.create(SignalementApi.class);

        api.listeSignalement(token, new Callback<ArrayList<SignalementModel>>() {
            @Override
            public void success(ArrayList<SignalementModel> listeInfos, Response response) {
                //save signalements into shared preference
                MyPrefsManager.saveSharedPreferencesSignalements(listeInfos,context);
            }
            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes no argument and does not depend on the stored commune, unlike the commune-scoped
     * fetches above.
     */
    public static void allCommunes(){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        CommuneService api = retrofitAdapter.create(CommuneService.class);
        api.listCommunes(new Callback<ArrayList<Commune>>() {

            @Override
            public void success(final ArrayList<Commune> listeCommunes, Response response) {

                //save communes into shared preference
                MyPrefsManager.saveSharedPreferencesCommunes(listeCommunes,context);

            }

            @Override
            public void failure(RetrofitError error) {

                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callback counterpart of ArrondissementsTask. Both paths save through
     * saveSharedPreferencesArr, so they overwrite each other's result.
     */
    public static void allArrondissements(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        CategorieService api = retrofitAdapter.create(CategorieService.class);
        api.listeArrondissements(token, new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> arrondissements, Response response) {
                //save arrondissements into shared preference
                MyPrefsManager.saveSharedPreferencesArr(arrondissements,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Action categories and the actualite categories below both arrive as Categorie lists, but
     * they are saved by separate methods.
     */
    public static void allActionsCategories(){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        CategorieService api = retrofitAdapter.create(CategorieService.class);
        api.listeCategories(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                //save action categories into shared preference
                MyPrefsManager.saveSharedPreferencesActionsCat(categorieArrayList,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses listeCategoriesActu, takes no argument, and stores the result apart from the action
     * categories.
     */
    public static void allActualitesCategories(){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        CategorieService api = retrofitAdapter.create(CategorieService.class);
        api.listeCategoriesActu(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                //save actualite categories into shared preference
                MyPrefsManager.saveSharedPreferencesActuCat(categorieArrayList,context);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callback counterpart of InfosMaireTask, saving through the same saveSharedPreferencesMaire
     * method.
     */
    public static void infoMaire(String token){
        RestAdapter retrofitAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();
        InfosMaireService api = retrofitAdapter.create(InfosMaireService.class);
        api.infoMaire(token, new Callback<ArrayList<MotMaire>>() {

            @Override
            public void success(final ArrayList<MotMaire> maireItem, Response response) {

                //save maire infos into shared preference
                MyPrefsManager.saveSharedPreferencesMaire(maireItem,context);

            }

            @Override
            public void failure(RetrofitError error) {

                Toast.makeText(context, "Problème de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
