/*
 * Robolectric tests of MainActivity: its title, header and commune info, the districts it caches,
 * the update prompt driven by the server's version, the changerCommune extra, the drawer's
 * navigation, and list screens that have nothing usable cached. setUp writes a registered
 * Porto-Novo user (id 12, commune 2) and both communes into MyPrefsManager, so each test starts
 * MainActivity past registration. home builds and sets up MainActivity with the given intent, or
 * Robolectric's default one when it is null. Results that arrive later, such as the cached
 * districts or the update dialog, are awaited with TestSupport.waitFor.
 */
package org.dalsanix.macommune;

import static org.dalsanix.macommune.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen (MainActivity), its drawer and the list screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The home screen's info text must equal this cached value for commune 2 exactly.
     */
    private static final String INFOS_PORTO_NOVO = "Capitale administrative, 264 000 habitants, 5 arrondissements.";

    @Before
    public void setUp() {
        TestSupport.backend();
        // What the first launch left: a user of Porto-Novo and the cached communes.
        TestSupport.registered(12, 2, "Porto-Novo");
        MyPrefsManager.saveSharedPreferencesCommunes(new ArrayList<>(Arrays.asList(
                new Commune(1, "Cotonou", "Capitale économique, 679 000 habitants, 13 arrondissements.", "logo_cotonou.png"),
                new Commune(2, "Porto-Novo", INFOS_PORTO_NOVO, "logo_porto_novo.png"))),
                RuntimeEnvironment.getApplication());
    }

    private static MainActivity home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void homeShowsTheCommuneCachesItsArrondissementsAndOffersTheUpdate() {
        MainActivity home = home(null);

        // Title, welcome text and drawer header all take the registered commune's name.
        assertEquals("Porto-Novo", home.getTitle().toString());
        assertEquals("Bienvenue à Porto-Novo", text(home, R.id.bienvenue_ville));
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Porto-Novo", ((TextView) nav.getHeaderView(0).findViewById(R.id.commune)).getText().toString());
        assertEquals(INFOS_PORTO_NOVO, text(home, R.id.textViewInfos));
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageView).getVisibility());
        // Once the info is shown the logo is visible and the progress bar is gone.
        assertEquals(View.GONE, home.findViewById(R.id.progressBar5).getVisibility());

        // Porto-Novo has two districts, cached in this order.
        TestSupport.waitFor(() -> MyPrefsManager.RetrieveSharedlisteArrondissement().size() == 2);
        List<Categorie> arrondissements = MyPrefsManager.RetrieveSharedlisteArrondissement();
        assertEquals("1er arrondissement", arrondissements.get(0).getName());
        assertEquals("3e arrondissement", arrondissements.get(1).getName());

        // The stand-in answers version 2, above the app's versionCode 1.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mise à jour", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Mettre à jour", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click over through a message

        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the Play Store market URI for the app's own package.
        assertEquals("market://details?id=org.dalsanix.macommune", store.getDataString());
    }

    @Test
    public void versionThatIsNotAWholeNumberOffersNoUpdate() {
        // A version of "2.0" does not parse as a whole number, and no update dialog may follow.
        System.setProperty("backend.version", "2.0");
        home(null);
        TestSupport.waitFor(() -> MyPrefsManager.RetrieveSharedlisteArrondissement().size() == 2);
        // After the districts arrive, a further second of polling gives the version answer time to
        // come in before checking that no dialog appeared.
        long end = System.currentTimeMillis() + 1000;  // time for the version's answer too
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void listScreensWithNoListYetSearchAndFilterWithoutCrashing() {
        // Lists that the server once answered with null, and no answer now; actions were never cached.
        Application app = RuntimeEnvironment.getApplication();
        // Null lists are cached as if the server had once answered null.
        MyPrefsManager.saveSharedPreferencesSessions(null, app);
        MyPrefsManager.saveSharedPreferencesActualites(null, app);
        MyPrefsManager.saveSharedPreferencesMembres(null, app);
        MyPrefsManager.saveSharedPreferencesInfos(null, app);
        // Years and news categories get one entry each, so each spinner has a position 1 to
        // select.
        MyPrefsManager.saveSharedPreferencesSessionAnnees(new ArrayList<>(Collections.singletonList(new Categorie(2017, "2017"))), app);
        MyPrefsManager.saveSharedPreferencesActuCat(new ArrayList<>(Collections.singletonList(new Categorie(1, "Culture"))), app);
        // The pattern ".*" makes every request fail, so each screen works only from the cache
        // above.
        TestSupport.down(".*");
        for (Class<? extends Activity> type : Arrays.asList(SessionCommunale.class, Actualites.class,
                ActionDeveloppements.class, EquipeMunicipale.class, InfoUtile.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            TestSupport.search(screen, "a");
            if (type == SessionCommunale.class || type == Actualites.class) {
                TestSupport.pickDate(screen, 2017, 2, 15);
                ((Spinner) screen.findViewById(R.id.sp)).setSelection(1);
                TestSupport.settle();
            }
            // The screen's class name is the assertion message, so a failure shows which screen
            // listed rows.
            assertEquals(type.getSimpleName(), 0, TestSupport.count(TestSupport.list(screen)));
        }
    }

    @Test
    public void changerCommuneExtraShowsItsToast() {
        home(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("changerCommune", 1));

        assertEquals("Vous devez d'abord changer votre commune.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndQuitterGoesHome() {
        MainActivity home = home(null);
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: item i must start screens[i].
        int[] items = {R.id.acceuil, R.id.sess_com, R.id.act_dev, R.id.signalement, R.id.equip_muni,
                R.id.actu, R.id.info_utiles, R.id.propos, R.id.documents, R.id.commune};
        Class<?>[] screens = {Accueil.class, SessionCommunale.class, ActionDeveloppements.class,
                AllSignalements.class, EquipeMunicipale.class, Actualites.class, InfoUtile.class,
                Apropos.class, Documents.class, ChangerInfos.class};
        for (int i = 0; i < items.length; i++) {
            // Each item's selection must be reported as handled.
            assertTrue(home.onNavigationItemSelected(menu.findItem(items[i])));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // quitter starts the launcher's home screen and finishes MainActivity.
        home.onNavigationItemSelected(menu.findItem(R.id.quitter));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }
}
