/*
 * Keeps the app's local data in Android SharedPreferences, split over two stores. User fields (id,
 * names, commune, logo, number) and the first-launch flag go into a private named file through the
 * static pref and editor that the constructor fills. Lists of model objects are turned into JSON
 * arrays with Gson and stored in the default shared preferences, one key per list, by paired save
 * and list/Retrieve methods. A MyPrefsManager must be constructed before any method that reads
 * pref, editor or _context, including the Retrieve... methods that take no Context.
 */
package org.dalsanix.macommune.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.dalsanix.macommune.models.ActionDeveloppement;
import org.dalsanix.macommune.models.Actualite;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.Document;
import org.dalsanix.macommune.models.InfosUtiles;
import org.dalsanix.macommune.models.Membre;
import org.dalsanix.macommune.models.MotMaire;
import org.dalsanix.macommune.models.Session;
import org.dalsanix.macommune.models.SignalementModel;

/**
 * All fields holding state are static, so every instance and every static method share whatever
 * Context and preferences handle the most recent constructor call stored.
 */
@SuppressWarnings("WeakerAccess")
public class MyPrefsManager {
    // Sharedpref file name
    private static final String PREF_NAME = "CiviTech-Enregistrement";
    /**
     * Keys in the default shared preferences, each holding one JSON array; effacer resets the
     * first eight of them to an empty array.
     */
    private static final String TAG_ACTIONS = "actionsJson";
    private static final String TAG_SESSIONS = "sessionsJson";
    private static final String TAG_MUNI = "muniJson";
    private static final String TAG_ACTUALITES = "actualitesJson";
    private static final String TAG_INFO = "infoJson";
    private static final String TAG_MAIRE = "maireJson";
    private static final String TAG_DOCUMENT = "documentJson";
    private static final String TAG_SIGNALEMENT = "signalementJson";
    /**
     * Unlike the list keys, this flag lives in the named file, reached through pref and editor.
     */
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static String TAG_ACTIONS_CATEGORIES = "actionsCategorieJson";
    private static String TAG_ACTUALITES_CATEGORIES = "actualitesCategorieJson";
    private static String TAG_ARRONDISSEMENTS = "arrondissementsJson";
    /**
     * Year lists are stored as Categorie lists, each under its own key, so actions, sessions and
     * documents keep separate year filters.
     */
    private static final String TAG_ANNEES = "anneesJson";
    private static final String TAG_SESSION_ANNEES = "anneesSessionJson";
    private static final String TAG_DOCUMENT_ANNEES = "anneesDocumentJson";

    /**
     * Null until the first constructor call; static methods that use them directly throw
     * NullPointerException before then, except getUserCommune, which catches it.
     */
    static SharedPreferences pref;
    static SharedPreferences.Editor editor;
    static Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = 0;

    /**
     * Stores the context statically and opens one editor that every setter reuses, so each putX
     * followed by commit goes through this same editor; the apply here has no pending changes to
     * write.
     */
    @SuppressLint("CommitPrefEdits")
    public MyPrefsManager(Context context) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        editor.apply();
    }

    /**
     * Resets the action, session, member, news, info, mayor, document and report lists in the
     * default preferences to an empty JSON array; the category, year, district and commune lists
     * and the user fields in the named file are left as they are.
     */
    public static void effacer(Context context) {
        final ArrayList<Object> listeObject = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        // An empty ArrayList serializes to "[]", so readers later parse an empty list rather than
        // taking their empty-string branch.
        String json = gson.toJson(listeObject);
        prefsEditor.putString(TAG_ACTIONS, json);
        prefsEditor.putString(TAG_SESSIONS, json);
        prefsEditor.putString(TAG_MUNI, json);
        prefsEditor.putString(TAG_ACTUALITES, json);
        prefsEditor.putString(TAG_INFO, json);
        prefsEditor.putString(TAG_MAIRE, json);
        prefsEditor.putString(TAG_DOCUMENT, json);
        prefsEditor.putString(TAG_SIGNALEMENT, json);
        // commit writes synchronously, so the cleared lists are on disk before the method returns;
        // its boolean result is ignored.
        prefsEditor.commit();
    }

    /**
     * Writes through the shared editor, so the constructor must have run; passing false makes
     * isFirstTimeLaunch return false from then on.
     */
    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    /**
     * The commune id is stored under the key "commune", the same key setUserCommune writes and
     * getUserCommune reads, and its name under "nom_commune".
     */
    public void setUserInfo(int id, String nom, String prenom, String nom_commune, String logo, String id_commune, String numero) {
        editor.putInt("id", id);
        editor.putString("nom", nom);
        editor.putString("prenom", prenom);
        editor.putString("nom_commune", nom_commune);
        editor.putString("logo", logo);
        editor.putString("commune", id_commune);
        editor.putString("numero", numero);
        editor.commit();
    }

    /**
     * Replaces only the commune id and name, leaving the other user fields from setUserInfo as
     * they were.
     */
    static void setUserCommune(String id, String name) {
        editor.putString("commune", id);
        editor.putString("nom_commune", name);
        editor.commit();
    }

    public String getUserNomCommune() {
        return pref.getString("nom_commune", "");
    }

    /**
     * Returns 0 when no user id has been saved.
     */
    public int getUserId() {
        return pref.getInt("id", 0);
    }

    public String getUserNom() {
        return pref.getString("nom", "");
    }

    public String getUserPreNom() {
        return pref.getString("prenom", "");
    }

    /**
     * The catch covers the case where pref is still null because no instance was created; the
     * method then returns the empty default instead of failing.
     */
    public static String getUserCommune() {
        String retour = "";
        try {
            retour = pref.getString("commune", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retour;
    }

    public String getUserNumero() {
        return pref.getString("numero", "");
    }

    /**
     * Unlike the other string getters this one defaults to null, so callers must check for null
     * when no logo was saved.
     */
    public static String getCommuneLogo() {
        return pref.getString("logo", null);
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until
     * setFirstTimeLaunch(false) is committed.
     */
    public static boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    /**
     * Overwrites the whole stored action-category list with the JSON of the given list; saving
     * null stores the text "null".
     */
    public static void saveSharedPreferencesActionsCat(ArrayList<Categorie> listeCategories, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listeCategories);
        prefsEditor.putString(TAG_ACTIONS_CATEGORIES, json);
        prefsEditor.commit();
    }

    /**
     * Reads the default preferences through the static _context, so a MyPrefsManager must exist
     * first. A missing key yields the empty default and so an empty list; stored "null" text (from
     * saving a null list) makes Gson return null.
     */
    public static ArrayList<Categorie> RetrieveSharedlisteActionsCategories() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ACTIONS_CATEGORIES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
            // builds Categorie objects rather than maps; for a List type Gson builds an ArrayList,
            // which lets the unchecked assignment to ArrayList succeed.
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * An instance method, unlike the other Retrieve methods, but it still reads through the static
     * _context rather than anything tied to this instance.
     */
    public ArrayList<Categorie> RetrieveSharedlisteActuCategories() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ACTUALITES_CATEGORIES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Uses the literal key "communesJson", shared only with saveSharedPreferencesCommunes; effacer
     * does not clear it. Taking a Context, it works without a constructed instance.
     */
    public static ArrayList<Commune> listeCommunes(Context context) {
        ArrayList<Commune> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString("communesJson", "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Commune>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Stores the commune list under "communesJson", replacing any earlier list.
     */
    public static void saveSharedPreferencesCommunes(ArrayList<Commune> listeCommunes, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listeCommunes);
        prefsEditor.putString("communesJson", json);
        prefsEditor.commit();
    }

    /**
     * Overwrites the news-category list read back by RetrieveSharedlisteActuCategories.
     */
    public static void saveSharedPreferencesActuCat(ArrayList<Categorie> categorieArrayList, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(categorieArrayList);
        prefsEditor.putString(TAG_ACTUALITES_CATEGORIES, json);
        prefsEditor.commit();
    }

    /**
     * District entries are kept as Categorie objects, stored under TAG_ARRONDISSEMENTS.
     */
    public static void saveSharedPreferencesArr(ArrayList<Categorie> categorieArrayList, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(categorieArrayList);
        prefsEditor.putString(TAG_ARRONDISSEMENTS, json);
        prefsEditor.commit();
    }

    /**
     * Same lookup as the other Retrieve methods: empty key gives an empty list, and _context must
     * already be set.
     */
    public static ArrayList<Categorie> RetrieveSharedlisteArrondissement() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ARRONDISSEMENTS, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Stores the action list under TAG_ACTIONS, one of the keys effacer resets.
     */
    public static void saveSharedPreferencesActsDev(ArrayList<ActionDeveloppement> actionDeveloppements, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(actionDeveloppements);
        prefsEditor.putString(TAG_ACTIONS, json);
        prefsEditor.commit();
    }

    /**
     * Takes its own Context, so it does not depend on the constructor; after effacer it parses
     * "[]" and returns an empty list.
     */
    public static ArrayList<ActionDeveloppement> listActionsDeveloppementFromSharedPref(Context context) {
        ArrayList<ActionDeveloppement> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ACTIONS, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<ActionDeveloppement>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Replaces the stored news list under TAG_ACTUALITES.
     */
    public static void saveSharedPreferencesActualites(ArrayList<Actualite> actualites, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(actualites);
        prefsEditor.putString(TAG_ACTUALITES, json);
        prefsEditor.commit();
    }

    /**
     * Returns an empty list when the key was never written; otherwise the Actualite objects Gson
     * rebuilds from the stored JSON.
     */
    public static ArrayList<Actualite> listActualitesFromSharedPref(Context context) {
        ArrayList<Actualite> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ACTUALITES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Actualite>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Replaces the stored session list under TAG_SESSIONS.
     */
    public static void saveSharedPreferencesSessions(ArrayList<Session> sessions, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(sessions);
        prefsEditor.putString(TAG_SESSIONS, json);
        prefsEditor.commit();
    }

    /**
     * Missing key gives an empty list; stored "null" gives null.
     */
    public static ArrayList<Session> listSessionsFromSharedPref(Context context) {
        ArrayList<Session> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_SESSIONS, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Session>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * MotMaire entries are stored under TAG_MAIRE as a JSON array.
     */
    public static void saveSharedPreferencesMaire(ArrayList<MotMaire> maires, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(maires);
        prefsEditor.putString(TAG_MAIRE, json);
        prefsEditor.commit();
    }

    /**
     * Reads the list written by saveSharedPreferencesMaire, or an empty list if that key is
     * absent.
     */
    public static ArrayList<MotMaire> listMairesFromSharedPref(Context context) {
        ArrayList<MotMaire> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_MAIRE, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<MotMaire>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * InfosUtiles entries are stored under TAG_INFO.
     */
    public static void saveSharedPreferencesInfos(ArrayList<InfosUtiles> infos, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(infos);
        prefsEditor.putString(TAG_INFO, json);
        prefsEditor.commit();
    }

    /**
     * Reads back the InfosUtiles list, or an empty list when nothing has been saved.
     */
    public static ArrayList<InfosUtiles> listInfosFromSharedPref(Context context) {
        ArrayList<InfosUtiles> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_INFO, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<InfosUtiles>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Membre entries go under TAG_MUNI, the key listMembresFromSharedPref reads.
     */
    public static void saveSharedPreferencesMembres(ArrayList<Membre> membres, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(membres);
        prefsEditor.putString(TAG_MUNI, json);
        prefsEditor.commit();
    }

    /**
     * Missing key gives an empty list; after effacer the stored "[]" also yields an empty list.
     */
    public static ArrayList<Membre> listMembresFromSharedPref(Context context) {
        ArrayList<Membre> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_MUNI, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Membre>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Report entries are stored under TAG_SIGNALEMENT, replacing any earlier list.
     */
    public static void saveSharedPreferencesSignalements(ArrayList<SignalementModel> signalementModels, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(signalementModels);
        prefsEditor.putString(TAG_SIGNALEMENT, json);
        prefsEditor.commit();
    }

    /**
     * Rebuilds SignalementModel objects from the JSON saved by saveSharedPreferencesSignalements.
     */
    public static ArrayList<SignalementModel> listSignalementsFromSharedPref(Context context) {
        ArrayList<SignalementModel> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_SIGNALEMENT, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<SignalementModel>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Document entries go under TAG_DOCUMENT, one of the keys effacer resets.
     */
    public static void saveSharedPreferencesDocuments(ArrayList<Document> documents, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(documents);
        prefsEditor.putString(TAG_DOCUMENT, json);
        prefsEditor.commit();
    }

    /**
     * Returns the stored documents, or an empty list when the key is absent.
     */
    public static ArrayList<Document> listDocumentsFromSharedPref(Context context) {
        ArrayList<Document> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_DOCUMENT, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Document>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Despite the parameter name, this writes the action year list under TAG_ANNEES, which effacer
     * does not reset.
     */
    public static void saveSharedPreferencesActionsAnnees(ArrayList<Categorie> listeCategories, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listeCategories);
        prefsEditor.putString(TAG_ANNEES, json);
        prefsEditor.commit();
    }

    /**
     * Needs the static _context; returns the action years saved by
     * saveSharedPreferencesActionsAnnees, or an empty list.
     */
    public static ArrayList<Categorie> RetrieveSharedlisteActionsAnnees() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_ANNEES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Stores the session year list under TAG_SESSION_ANNEES.
     */
    public static void saveSharedPreferencesSessionAnnees(ArrayList<Categorie> categorieArrayList, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(categorieArrayList);
        prefsEditor.putString(TAG_SESSION_ANNEES, json);
        prefsEditor.commit();
    }

    /**
     * Reads the session years through _context; an absent key gives an empty list.
     */
    public static ArrayList<Categorie> RetrieveSharedlisteSessionAnnees() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_SESSION_ANNEES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }

    /**
     * Stores the document year list under TAG_DOCUMENT_ANNEES.
     */
    public static void saveSharedPreferencesDocumentAnnees(ArrayList<Categorie> categorieArrayList, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(categorieArrayList);
        prefsEditor.putString(TAG_DOCUMENT_ANNEES, json);
        prefsEditor.commit();
    }

    /**
     * Reads the document years through _context; an absent key gives an empty list.
     */
    public static ArrayList<Categorie> RetrieveSharedlisteDocumentAnnees() {
        ArrayList<Categorie> result = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        Gson gson = new Gson();
        String json = mPrefs.getString(TAG_DOCUMENT_ANNEES, "");
        if (json.isEmpty()) {
            result = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<Categorie>>() {
            }.getType();
            result = gson.fromJson(json, type);
        }
        return result;
    }
}
