/*
 * Checks the municipal team, the useful contacts, the about screen and the form for changing one's
 * details. setUp calls backend() and registers user 31 of commune 1, keeping the returned
 * MyPrefsManager to read stored details back later. team() and contacts() first save a one-entry
 * list in the cache and then wait for three entries, so each test starts after the fetched list
 * has replaced the cached one. The form tests seed two communes with cacheCommunes, fill the
 * fields through fill and submit with the button or the valider menu item. They then follow the
 * start of MainActivity with next and read the stored details.
 */
package org.dalsanix.macommune;

import static org.dalsanix.macommune.TestSupport.text;
import static android.Manifest.permission.CALL_PHONE;
import static org.dalsanix.macommune.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.InfosUtiles;
import org.dalsanix.macommune.models.Membre;
import org.dalsanix.macommune.utils.ChooseCommune;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The municipal team, the useful contacts, the about screen and the change of details. */
@RunWith(RobolectricTestRunner.class)
public class TeamContactsTest {

    /**
     * The store that registered returned. It is read after a submit to check what the form saved,
     * and reassigned when a test registers another user.
     */
    private MyPrefsManager prefs;

    @Before
    public void setUp() {
        backend();
        prefs = registered(31, 1, "Cotonou");
    }

    @Test
    public void teamShowsItsMembersSearchesAndOpensAPhoto() {
        EquipeMunicipale team = team();
        RecyclerView list = team.findViewById(R.id.recyclerView);
        // The header names the commune of the registered user, and the first member is the mayor.
        assertEquals("Conseil municipal de Cotonou", text(team, R.id.equipe));
        assertEquals("Léhady Soglo", rowText(list, 0, R.id.membreNom));
        assertEquals("Maire", rowText(list, 0, R.id.membreFonc));

        // Searching by part of a name keeps only Awa Dossou.
        search(team, "awa");
        assertEquals(1, count(list));
        assertEquals("Awa Dossou", rowText(list, 0, R.id.membreNom));
        // Found by function; he has no photo, so tapping him opens nothing (not the first member's).
        search(team, "secrétaire");
        assertEquals(1, count(list));
        assertEquals("Paul Agossou", rowText(list, 0, R.id.membreNom));
        tap(list, 0);
        // No dialog has been shown yet in this test, so a photo dialog would be the latest one.
        assertNull(ShadowDialog.getLatestDialog());

        search(team, "");
        // With the search cleared, row 1 is a member who has a photo. The dialog opens at once,
        // but its image arrives later, hence the wait.
        tap(list, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView photo = dialog.findViewById(R.id.imageView);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void contactsSearchCallAndPullToRefresh() {
        InfoUtile infos = contacts();
        RecyclerView list = infos.findViewById(R.id.recyclerView);
        assertEquals("Sapeurs-pompiers", rowText(list, 0, R.id.textViewNom));
        // The first contact shows its number beside its name.
        assertEquals("118", rowText(list, 0, R.id.textViewPhone));

        search(infos, "MAIRIE");
        assertEquals(1, count(list));
        assertNull(infos.getCurrentFocus());  // the Snackbar hangs on the tapped row, not on a focus
        tap(list, 0);
        // The Snackbar text is the tapped service's name, and its action asks to call.
        assertEquals("Mairie, accueil", snackbar(infos, R.id.snackbar_text).getText().toString());
        snackbar(infos, R.id.snackbar_action).performClick();
        waitFor(() -> infos.getWindow().getDecorView().findViewById(R.id.snackbar_text) == null);
        // Without the permission, the action only requests CALL_PHONE.
        assertArrayEquals(new String[] {CALL_PHONE}, shadowOf(infos).getLastRequestedPermission().requestedPermissions);
        shadowOf(infos).getNextStartedActivity(); // the permission prompt, and no call
        assertNull(shadowOf(infos).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        // Once the permission is granted and the result arrives with request code 1, the screen
        // places the pending call: an ACTION_CALL to the Mairie's number.
        infos.onRequestPermissionsResult(1, new String[] {CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(infos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:21301000", call.getDataString());

        // Once granted, "Appeler" dials at once.
        assertEquals("tel:21301000", call(infos, list, "Mairie, accueil"));

        // After the pull to refresh all 3 contacts show again, although "MAIRIE" was the last
        // search.
        pullToRefresh(infos, infos::onRefresh);
        assertEquals(3, count(list));
    }

    @Test
    public void contactTapAfterSearchOrRefreshNamesAndCallsTheShownRow() {
        // Granting the permission first makes every "Appeler" dial at once, so call() finds the
        // call intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        InfoUtile infos = contacts();
        RecyclerView list = infos.findViewById(R.id.recyclerView);
        search(infos, "police");
        assertEquals("tel:117", call(infos, list, "Police"));
        search(infos, "");
        assertEquals(3, count(list));

        // The search is dropped by the refresh, so row 0 is Sapeurs-pompiers again and the call
        // dials 118.
        search(infos, "mairie");
        pullToRefresh(infos, infos::onRefresh);
        assertEquals("tel:118", call(infos, list, "Sapeurs-pompiers"));
    }

    @Test
    public void contactRowReboundShowsTheNumberAndOtherInfoThatAnEarlierEntryHid() {
        // Commune 2's contacts differ from commune 1's; the comment below lists the three that are
        // used.
        prefs = registered(32, 2, "Porto-Novo");
        // Sapeurs-pompiers has no other info, Service des eaux no number, Hôpital de zone both.
        View row = rebound(contacts().findViewById(R.id.recyclerView), 0, 2, 1);
        // The number and the other-info views that an earlier entry hid must both be visible
        // again, with "Urgences" shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewPhone).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewAutre).getVisibility());
        assertEquals("Urgences", text(row, R.id.textViewAutre));
    }

    @Test
    public void memberRowShownAgainForAMemberWithoutImageShowsNoPhoto() {
        EquipeMunicipale team = team();
        RecyclerView list = team.findViewById(R.id.recyclerView);
        search(team, "soglo");
        // The photo of the first matching member loads after the row is shown.
        ImageView photo = row(list, 0).findViewById(R.id.membreImage);
        waitFor(() -> photo.getDrawable() != null);
        search(team, "agossou");
        assertEquals("Paul Agossou", rowText(list, 0, R.id.membreNom));
        // settle lets any load still pending for the earlier photo finish before the check, so
        // Paul Agossou's row must stay without an image.
        settle();
        assertNull(((ImageView) row(list, 0).findViewById(R.id.membreImage)).getDrawable());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        Apropos about = Robolectric.buildActivity(Apropos.class).setup().get();
        assertEquals(about.getString(R.string.app_name), text(about, R.id.txt_app_name));
        assertEquals("Version 1.0 (1)", text(about, R.id.txt_version));
    }

    @Test
    public void changeOfDetailsStoresThemAndReopensHomeOnTheNewCommune() {
        // The communes fill the spinner. The cached contacts let the test check that a change of
        // commune clears them.
        cacheCommunes();
        cacheInfos();
        ChangerInfos form = Robolectric.buildActivity(ChangerInfos.class).setup().get();
        // The form opens on the details that setUp registered.
        assertEquals("DIALLO", text(form, R.id.nom));
        assertEquals("Awa", text(form, R.id.prenom));
        assertEquals("70112233", text(form, R.id.numero));

        // Spinner position 2 is Porto-Novo: position 0 is refused below as no commune, and 1 is
        // Cotonou.
        fill(form, "HOUNSOU", "Marc", "97000001", 2);
        form.findViewById(R.id.btnmodifier).performClick();
        MainActivity home = next(form, MainActivity.class);
        // The form finishes once MainActivity has been started.
        assertTrue(form.isFinishing());
        assertEquals("Porto-Novo", home.getTitle().toString());
        assertEquals("HOUNSOU", prefs.getUserNom());
        assertEquals("Marc", prefs.getUserPreNom());
        assertEquals("97000001", prefs.getUserNumero());
        // The commune is stored by its id as text, and the logo is taken from the cached commune.
        assertEquals("2", MyPrefsManager.getUserCommune());
        assertEquals("Porto-Novo", prefs.getUserNomCommune());
        assertEquals("logo_porto_novo.png", MyPrefsManager.getCommuneLogo());
        // The contacts cached for the previous commune are gone.
        assertTrue(MyPrefsManager.listInfosFromSharedPref(home).isEmpty());
    }

    @Test
    public void communeChosenFromTheActionBarIsSelectedAndSavedByModifier() {
        cacheCommunes();
        ChangerInfos form = Robolectric.buildActivity(ChangerInfos.class).setup().get();
        Spinner spinner = form.findViewById(R.id.modif_spinner);
        // The item lives in the toolbar's menu, which is read here through the view with id
        // action_bar.
        MenuItem item = ((Toolbar) form.findViewById(R.id.action_bar)).getMenu().findItem(R.id.choisir_commune);
        assertEquals("Rechercher une commune", item.getTitle().toString());
        form.onOptionsItemSelected(item);
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // A cancelled choice leaves the spinner on position 0.
        shadowOf(form).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(0, spinner.getSelectedItemPosition());

        // The chooser is built from the form's request. Typing "novo" leaves Porto-Novo as row 0,
        // and tapping it finishes the chooser with a result.
        ChooseCommune chooser = Robolectric.buildActivity(ChooseCommune.class, request).setup().get();
        ((EditText) chooser.findViewById(R.id.txt_recherche)).setText("novo");
        tap(list(chooser), 0);
        assertTrue(chooser.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Idling lets the form handle the result before the spinner is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Porto-Novo", spinner.getSelectedItem().toString());

        form.findViewById(R.id.btnmodifier).performClick();
        assertEquals("Porto-Novo", next(form, MainActivity.class).getTitle().toString());
        // The chosen commune is what the button saves.
        assertEquals("2", MyPrefsManager.getUserCommune());
    }

    @Test
    public void changeOfDetailsRefusesMissingFieldsAndStaysOpen() {
        cacheCommunes();
        ChangerInfos form = Robolectric.buildActivity(ChangerInfos.class).setup().get();
        // The cases are no name, no number, and spinner position 0 (no commune). All three give
        // the same toast, even the one without a number.
        String[][] refused = {{"", "97000001", "2"}, {"HOUNSOU", "", "2"}, {"HOUNSOU", "97000001", "0"}};
        for (String[] entry : refused) {
            // Resetting the toasts makes each pass check its own toast.
            ShadowToast.reset();
            fill(form, entry[0], "Marc", entry[1], Integer.parseInt(entry[2]));
            form.onOptionsItemSelected(new RoboMenuItem(R.id.valider));
            assertEquals("Veuillez renseigner votre nom et votre commune", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
            assertNull(shadowOf(form).getNextStartedActivity());
        }
        // None of the refused entries reached the store.
        assertEquals("DIALLO", prefs.getUserNom());

        // Position 1 is Cotonou, the commune already registered.
        fill(form, "HOUNSOU", "Marc", "97000001", 1);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.valider));
        next(form, MainActivity.class);
        assertEquals("HOUNSOU", prefs.getUserNom());
        // The commune is unchanged, so the stored logo stays.
        assertEquals("logo.png", MyPrefsManager.getCommuneLogo());
    }

    /** The team screen once its one fetch (an earlier visit cached a one-member team) has come back. */
    private static EquipeMunicipale team() {
        // One cached member with its own team name. The wait for 3 rows below shows that the
        // fetched team has replaced it.
        MyPrefsManager.saveSharedPreferencesMembres(new ArrayList<>(Arrays.asList(new Membre("Ancien", "Maire", null, null, null, null, "Ancienne équipe"))),
                RuntimeEnvironment.getApplication());
        EquipeMunicipale team = Robolectric.buildActivity(EquipeMunicipale.class).setup().get();
        waitFor(() -> count(team.findViewById(R.id.recyclerView)) == 3);
        return team;
    }

    /** Taps the row, checks the Snackbar names {@code service} and returns what "Appeler" dials. */
    private static String call(InfoUtile infos, RecyclerView list, String service) {
        // Always taps row 0, so the caller narrows or refreshes the list first.
        tap(list, 0);
        assertEquals(service, snackbar(infos, R.id.snackbar_text).getText().toString());
        snackbar(infos, R.id.snackbar_action).performClick();
        // The call starts only after the Snackbar has gone, so the wait comes before reading the
        // started activity.
        waitFor(() -> infos.getWindow().getDecorView().findViewById(R.id.snackbar_text) == null);
        // This needs CALL_PHONE already granted; otherwise no call is started and this line finds
        // no intent.
        return shadowOf(infos).getNextStartedActivity().getDataString();
    }

    /** The contacts screen once its one fetch (an earlier visit cached a list) has come back. */
    private static InfoUtile contacts() {
        cacheInfos();
        InfoUtile infos = Robolectric.buildActivity(InfoUtile.class).setup().get();
        RecyclerView list = infos.findViewById(R.id.recyclerView);
        SwipeRefreshLayout swipe = infos.findViewById(R.id.swipe_refresh_layout);
        // Three rows and a stopped indicator mean that the fetch has replaced the one cached
        // entry.
        waitFor(() -> count(list) == 3 && !swipe.isRefreshing());
        return infos;
    }

    private static void cacheInfos() {
        // A single cached contact, "Ancien", with number 100.
        MyPrefsManager.saveSharedPreferencesInfos(new ArrayList<>(Arrays.asList(new InfosUtiles("Ancien", "100", null))),
                RuntimeEnvironment.getApplication());
    }

    /** The communes as the first launch cached them. */
    private static void cacheCommunes() {
        MyPrefsManager.saveSharedPreferencesCommunes(new ArrayList<>(Arrays.asList(
                new Commune(1, "Cotonou", null, "logo_cotonou.png"),
                new Commune(2, "Porto-Novo", null, "logo_porto_novo.png"))), RuntimeEnvironment.getApplication());
    }

    private static void fill(ChangerInfos form, String nom, String prenom, String numero, int commune) {
        ((EditText) form.findViewById(R.id.nom)).setText(nom);
        ((EditText) form.findViewById(R.id.prenom)).setText(prenom);
        ((EditText) form.findViewById(R.id.numero)).setText(numero);
        ((Spinner) form.findViewById(R.id.modif_spinner)).setSelection(commune);
        // Idling lets the spinner's selection handler run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView snackbar(Activity screen, int id) {
        TextView view = screen.getWindow().getDecorView().findViewById(id);
        // The Snackbar sits in the window's decor view, so it is looked up there and must actually
        // be shown.
        assertTrue(view.isShown());
        return view;
    }
}
