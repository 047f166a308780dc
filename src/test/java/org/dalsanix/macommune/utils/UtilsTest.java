/*
 * Tests the app's utility classes under Robolectric: the commune chooser, the Datas loaders,
 * MyPrefsManager storage, the ActionsDao store, InternetConnexion and MyDownloder. setUp starts
 * the local backend before each test. Loaders point either at that backend or at port 1 of
 * localhost, where no server answers, to exercise failures. Loaders write to shared preferences
 * from background work, so tests poll with waitFor until the expected list sizes appear and only
 * then check entries. Stored lists outlive a single call, so tests clear them with effacer or save
 * empty lists before waiting on sizes.
 */
package org.dalsanix.macommune.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.TestSupport;
import org.dalsanix.macommune.localDatabase.ActionsDao;
import org.dalsanix.macommune.models.ActionDeveloppement;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.Document;
import org.dalsanix.macommune.models.Session;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app's library classes: commune chooser, data refresh, preferences, local store, connectivity, downloader. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Base address of the local backend that TestSupport.backend starts; Datas and MyDownloder
     * receive it directly.
     */
    private static final String ENDPOINT = "http://localhost:18089";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.backend();
        // The Robolectric application, used as the context for every helper under test.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void chooserReturnsTheCommuneTappedInTheSearchResults() {
        // Three communes become the chooser's full, unfiltered list.
        MyPrefsManager.saveSharedPreferencesCommunes(new ArrayList<>(Arrays.asList(new Commune(1, "Cotonou", "", ""),
                new Commune(2, "Porto-Novo", "", ""), new Commune(3, "Abomey-Calavi", "", ""))), app);
        // setup() runs the whole lifecycle, so the adapter already holds the three communes.
        ChooseCommune chooser = Robolectric.buildActivity(ChooseCommune.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) chooser.findViewById(R.id.txt_recherche)).setText("NOVO");
        assertEquals(1, list.getAdapter().getItemCount());
        TestSupport.tap(list, 0);
        // Row 0 still shows Porto-Novo, so the tap resolved against the filtered list, not the
        // original position 0.
        assertEquals("Porto-Novo", ((TextView) list.getLayoutManager().findViewByPosition(0)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("Porto-Novo", shadowOf(chooser).getResultIntent().getStringExtra("commune"));
        // The result carries the commune's name, and its id as a string.
        assertEquals("2", shadowOf(chooser).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void execGetStoresTheUsersCommuneLists() {
        // A user of commune 2, so execGet loads that commune's lists.
        TestSupport.registered(7, 2, "Porto-Novo");
        MyPrefsManager.effacer(app);
        // The arrondissement list is emptied separately, so its size check also waits for fresh
        // data.
        MyPrefsManager.saveSharedPreferencesArr(new ArrayList<>(), app);
        new Datas(ENDPOINT, app).execGet();
        // execGet fills five lists in the background; the test waits until all of them have their
        // expected sizes.
        TestSupport.waitFor(() -> MyPrefsManager.listMairesFromSharedPref(app).size() == 1
                && MyPrefsManager.listActionsDeveloppementFromSharedPref(app).size() == 2
                && MyPrefsManager.listActualitesFromSharedPref(app).size() == 2
                && MyPrefsManager.listSessionsFromSharedPref(app).size() == 2
                && MyPrefsManager.RetrieveSharedlisteArrondissement().size() == 2);
        assertEquals("Emmanuel Zossou", MyPrefsManager.listMairesFromSharedPref(app).get(0).getName());
        assertEquals("Éclairage public", MyPrefsManager.listActionsDeveloppementFromSharedPref(app).get(0).getTitle());
        assertEquals("Session ordinaire de juin", MyPrefsManager.listSessionsFromSharedPref(app).get(0).getTitle());
        assertEquals("3e arrondissement", MyPrefsManager.RetrieveSharedlisteArrondissement().get(1).getName());
    }

    @Test
    public void refreshesThatFindNoServerKeepTheStoredListsAndThrowNothing() {
        TestSupport.registered(7, 1, "Cotonou");
        MyPrefsManager.saveSharedPreferencesSessions(new ArrayList<>(Arrays.asList(new Session("9", "Séance gardée", "", "", "", "", ""))), app);
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Exceptions on background threads reach the default handler, not the test thread;
        // collecting them here lets the test assert that none occurred.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // Nothing answers on port 1, so every request made by these loaders fails.
            Datas datas = new Datas("http://localhost:1", app);
            datas.execGet();
            datas.actDevTask();
            datas.sessionTask();
            datas.actuTask();
            AtomicBoolean done = new AtomicBoolean();
            // Because the serial executor runs tasks one at a time in submission order, done
            // becomes true only after the loaders' tasks have finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));  // runs after the tasks above
            TestSupport.waitFor(done::get);
            // Lets callbacks those tasks posted to the main looper run before the checks.
            TestSupport.settle();
        } finally {
            // Restored in finally so later tests keep the original handler even when waitFor
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), thrown);
        // The failed refreshes left the stored session in place.
        assertEquals("Séance gardée", MyPrefsManager.listSessionsFromSharedPref(app).get(0).getTitle());
    }

    @Test
    public void staticLoadersStoreTheirListsAndAFailedFetchKeepsTheOldOne() {
        TestSupport.registered(7, 1, "Cotonou");
        MyPrefsManager.effacer(app);
        MyPrefsManager.saveSharedPreferencesArr(new ArrayList<>(), app);
        // The instance itself is unused; the static loaders below use the endpoint and context
        // given here.
        new Datas(ENDPOINT, app);
        Datas.listeActDevs("1");
        Datas.allSessions("1");
        Datas.allActualites("1");
        Datas.allInfos("1");
        Datas.allMembres("1");
        Datas.listeAllSignalements("1");
        Datas.allArrondissements("1");
        Datas.infoMaire("1");
        Datas.allCommunes();
        Datas.allActionsCategories();
        Datas.allActualitesCategories();
        // Needed because RetrieveSharedlisteActuCategories is an instance method, unlike the other
        // readers.
        MyPrefsManager prefs = new MyPrefsManager(app);
        TestSupport.waitFor(() -> MyPrefsManager.listActionsDeveloppementFromSharedPref(app).size() == 3
                && MyPrefsManager.listSessionsFromSharedPref(app).size() == 2
                && MyPrefsManager.listActualitesFromSharedPref(app).size() == 3
                && MyPrefsManager.listInfosFromSharedPref(app).size() == 3
                && MyPrefsManager.listMembresFromSharedPref(app).size() == 3
                && !MyPrefsManager.listSignalementsFromSharedPref(app).isEmpty()
                && MyPrefsManager.RetrieveSharedlisteArrondissement().size() == 3
                && MyPrefsManager.listMairesFromSharedPref(app).size() == 1
                && MyPrefsManager.listeCommunes(app).size() == 2
                && MyPrefsManager.RetrieveSharedlisteActionsCategories().size() == 4
                && prefs.RetrieveSharedlisteActuCategories().size() == 3);
        assertEquals("Léhady Soglo", MyPrefsManager.listMembresFromSharedPref(app).get(0).getNom());
        assertEquals("Santé", MyPrefsManager.RetrieveSharedlisteActionsCategories().get(1).getName());

        ArrayList<Session> kept = new ArrayList<>(Arrays.asList(new Session("9", "Séance gardée", "", "", "", "", "")));
        MyPrefsManager.saveSharedPreferencesSessions(kept, app);
        // Switches the static loaders to an address with no server, so the next fetch fails.
        new Datas("http://localhost:1", app);
        Datas.allSessions("1");
        // A failed fetch shows the connection-problem toast and does not overwrite the stored
        // list.
        TestSupport.waitFor(() -> "Problème de connexion".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Séance gardée", MyPrefsManager.listSessionsFromSharedPref(app).get(0).getTitle());
    }

    @Test
    public void preferencesKeepTheUserAndEffacerEmptiesOnlyTheCachedLists() {
        new MyPrefsManager(app).setUserInfo(12, "HOUNSOU", "Marc", "Porto-Novo", "logo_porto_novo.png", "2", "97000000");
        MyPrefsManager prefs = new MyPrefsManager(app);
        // Still true for a fresh store until setFirstTimeLaunch(false) is called.
        assertTrue(MyPrefsManager.isFirstTimeLaunch());
        prefs.setFirstTimeLaunch(false);
        MyPrefsManager.saveSharedPreferencesDocuments(new ArrayList<>(Arrays.asList(new Document("Budget", "", "b.pdf", "2017"))), app);
        MyPrefsManager.saveSharedPreferencesCommunes(new ArrayList<>(Arrays.asList(new Commune(2, "Porto-Novo", "", ""))), app);
        MyPrefsManager.saveSharedPreferencesActuCat(new ArrayList<>(Arrays.asList(new Categorie(1, "Culture"))), app);
        assertEquals("Budget", MyPrefsManager.listDocumentsFromSharedPref(app).get(0).getTitle());

        // The checks below show that effacer empties documents and sessions but keeps communes,
        // news categories, the user and the first-launch flag.
        MyPrefsManager.effacer(app);
        prefs = new MyPrefsManager(app);
        assertEquals(0, MyPrefsManager.listDocumentsFromSharedPref(app).size());
        assertEquals(0, MyPrefsManager.listSessionsFromSharedPref(app).size());
        assertEquals("Porto-Novo", MyPrefsManager.listeCommunes(app).get(0).getName());
        assertEquals("Culture", prefs.RetrieveSharedlisteActuCategories().get(0).getName());
        assertFalse(MyPrefsManager.isFirstTimeLaunch());
        assertEquals(12, prefs.getUserId());
        assertEquals("HOUNSOU Marc", prefs.getUserNom() + " " + prefs.getUserPreNom());
        assertEquals("Porto-Novo", prefs.getUserNomCommune());
        // The commune id comes back as a string from a static getter.
        assertEquals("2", MyPrefsManager.getUserCommune());
        assertEquals("97000000", prefs.getUserNumero());
    }

    private static ActionDeveloppement action(String title) {
        // Builds a minimal action whose title may be null, so the store's rejection of a missing
        // title can be tested.
        return new ActionDeveloppement("1", title, "d", "100", "lieu", "2017", "FADeC", null, null, "Routes", null, null, 3, 2, 0);
    }

    @Test
    public void actionsStoreAddsUpdatesAndDeletesRows() {
        ActionsDao dao = new ActionsDao(app).open();
        // ajouter returns the new row id, which maj and delUn take as an int.
        long first = dao.ajouter(action("Forage"));
        dao.ajouter(action("Marché"));
        // A null title is refused with -1 and adds no row, so two rows remain.
        assertEquals(-1, dao.ajouter(action(null)));
        dao.maj((int) first, action("Forage réparé"));
        Cursor rows = dao.selectionnerTout();
        assertEquals(2, rows.getCount());
        // Read without moveToFirst, so selectionnerTout returns its cursor already on the first
        // row.
        assertEquals("Forage réparé", rows.getString(rows.getColumnIndex(ActionsDao.ACTION_TITLE)));
        rows.close();
        dao.delUn((int) first);
        rows = dao.selectionnerTout();
        assertEquals("Marché", rows.getString(rows.getColumnIndex(ActionsDao.ACTION_TITLE)));
        assertEquals(1, rows.getCount());
        rows.close();
        // True while rows exist to delete and false once the table is empty.
        assertTrue(dao.supprimerTout());
        assertFalse(dao.supprimerTout());
        dao.close();
    }

    @Test
    public void connectivityFollowsTheActiveNetworkAndErreurOffersThreeButtons() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected.
        assertTrue(InternetConnexion.isConnected(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(InternetConnexion.isConnected(app));
        // A missing active network also counts as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(InternetConnexion.isConnected(app));

        // erreur needs a live activity to show its dialog.
        InternetConnexion.erreur(Robolectric.buildActivity(ChooseCommune.class).setup().get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Impossible de se connecter. Vérifiez vos paramètres réseau.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Recommencer", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Continuer", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Quitter", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral Quitter button dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloaderSavesUnderMaCommuneWithProgressAndToastsAMissingFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Ma_Commune");
        // mkdirs must create the folder, which shows it did not exist before this test.
        assertTrue(folder.mkdirs());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog progress = new ProgressDialog(activity);
        // Shows the progress dialog at once and hides it when the download ends.
        new MyDownloder(progress, "budget.pdf", activity).telecharger(ENDPOINT + "/files/document_file/budget_2017.pdf");
        assertTrue(progress.isShowing());
        TestSupport.waitFor(() -> !progress.isShowing());
        // The saved file must match the bytes the backend serves from its stubs folder.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/static/files/document_file/budget_2017.pdf").toPath()),
                Files.readAllBytes(new File(folder, "budget.pdf").toPath())));

        new MyDownloder(progress, "absent.pdf", activity).telecharger(ENDPOINT + "/files/document_file/absent.pdf");
        TestSupport.waitFor(() -> !progress.isShowing());
        // A missing file leaves the HTTP reason as a toast and creates no file.
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "absent.pdf").exists());
    }
}
