/*
 * Robolectric tests of Accueil (the mayor's message), Actualites with its search, category and
 * date filters and DetailsActualite, AllSignalements (the reports list) and the Signalement report
 * form with a gallery or camera photo. Each test starts after backend() with a registered Cotonou
 * user (id 21) whose MyPrefsManager is kept in prefs; some tests register a Porto-Novo user to get
 * that commune's data. secondVisitToNews opens Actualites twice so the second screen starts from
 * cached categories. select picks a spinner entry by text, choosePhoto goes through the photo
 * dialog and returns the started intent, fill types the description and category and submits, jpeg
 * writes a small image and position finds a message's row.
 */
package org.dalsanix.macommune;

import static org.dalsanix.macommune.TestSupport.text;
import static android.app.Activity.RESULT_OK;
import static org.dalsanix.macommune.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.MotMaire;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mayor's message, the news, the reports and the report form, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsReportsTest {

    /**
     * Replaced when a test registers another user, since secondVisitToNews reads the cached
     * categories through it.
     */
    private MyPrefsManager prefs;

    @Before
    public void setUp() {
        backend();
        prefs = registered(21, 1, "Cotonou");
    }

    @Test
    public void mayorsMessageShowsTheCachedOneThenFetchesOnReturn() {
        // A cached message that must show before any fetch, its date written as "yyyy-MM-dd
        // HH:mm:ss".
        MyPrefsManager.saveSharedPreferencesMaire(new ArrayList<>(Collections.singletonList(new MotMaire(
                "Ancien maire", "Ancien discours", "maire_cotonou.png", "2015-03-02 08:00:00"))), RuntimeEnvironment.getApplication());
        ActivityController<Accueil> screen = Robolectric.buildActivity(Accueil.class).setup();
        Accueil accueil = screen.get();
        assertEquals("Ancien maire", text(accueil, R.id.textViewHead));
        assertEquals("Ancien discours", text(accueil, R.id.textViewDesc));
        // The date is shown as day/month/year: "2015-03-02 08:00:00" becomes "02/03/2015".
        assertEquals("02/03/2015", text(accueil, R.id.textViewDate));

        ImageView photo = accueil.findViewById(R.id.imageView);
        // The photo loads later, so the click waits until a drawable is set.
        waitFor(() -> photo.getDrawable() != null);
        photo.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the very same drawable object as the screen.
        assertSame(photo.getDrawable(), ((ImageView) dialog.findViewById(R.id.imageView)).getDrawable());

        // Returning to the screen through pause, stop, restart, start and resume must fetch and
        // replace the cached message.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> text(accueil, R.id.textViewHead).equals("Léhady Soglo"));
        assertTrue(text(accueil, R.id.textViewDesc).startsWith("Bienvenue sur l'application de la ville de Cotonou."));
        assertEquals("10/01/2017", text(accueil, R.id.textViewDate));
    }

    @Test
    public void mayorsMessageWithNothingCachedAndNoAnswerShowsNoInfo() {
        // With nothing cached and the request failing, the screen shows a placeholder and hides
        // its progress bar.
        down("/getInfosMaire\\.php");
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        waitFor(() -> "Aucune info disponible".equals(text(accueil, R.id.textViewDesc)));
        assertEquals(View.GONE, accueil.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void categoriesFetchedInPlaceOfOtherCachedOnesNameTheSpinnersEntries() {
        // The cached "Social" category differs from the fetched ones.
        MyPrefsManager.saveSharedPreferencesActuCat(new ArrayList<>(Collections.singletonList(new Categorie(3, "Social"))),
                RuntimeEnvironment.getApplication());
        Actualites news = Robolectric.buildActivity(Actualites.class).setup().get();
        Spinner categories = news.findViewById(R.id.sp);
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_refresh_layout);
        // Waiting for 4 spinner entries and the end of the refresh ensures the fetched categories
        // have replaced the cached one before "Économie" is picked by name.
        waitFor(() -> categories.getCount() == 4 && !swipe.isRefreshing());
        select(categories, "Économie");
        assertEquals(1, count(list(news)));
        assertEquals("Ouverture du nouveau marché", rowText(list(news), 0, R.id.textViewTitle));
    }

    @Test
    public void newsSearchOpensTheFoundNewsAndCategoryKeepsItsNews() {
        Actualites news = secondVisitToNews();
        RecyclerView list = news.findViewById(R.id.recyclerView);
        assertEquals(3, count(list));

        // An upper-case query finds the festival news, so search ignores case.
        search(news, "FESTIVAL");
        assertEquals(1, count(list));
        tap(list, 0);
        DetailsActualite details = next(news, DetailsActualite.class);
        assertEquals("FESTIVAL DES ARTS", text(details, R.id.txt_titre));
        assertTrue(text(details, R.id.txt_body).startsWith("Trois jours de musique"));
        // Unlike the mayor's message, the details show the date string unchanged.
        assertEquals("2017-04-15 08:00:00", text(details, R.id.txt_date));
        // The page title joins the section name and the news' category.
        assertEquals("Actualités - Culture", text(details, R.id.page_title));
        assertEquals(View.VISIBLE, details.findViewById(R.id.imageView).getVisibility());

        pullToRefresh(news, news::onRefresh);
        assertEquals(3, count(list));

        select(news.findViewById(R.id.sp), "Économie");
        assertEquals(1, count(list));
        assertEquals("Ouverture du nouveau marché", rowText(list, 0, R.id.textViewTitle));
    }

    @Test
    public void tapAfterSearchCategoryOrRefreshOpensTheShownRowAndSearchShowsOnScreen() {
        Actualites news = secondVisitToNews();
        RecyclerView list = news.findViewById(R.id.recyclerView);
        search(news, "festival");
        tap(list, 0);
        assertEquals("FESTIVAL DES ARTS", text(next(news, DetailsActualite.class), R.id.txt_titre));
        // An empty search restores all three news.
        search(news, "");
        assertEquals(3, count(list));

        select(news.findViewById(R.id.sp), "Économie");
        // The search starts from all news, not from the Économie filter: the vaccination campaign
        // is found although Économie holds only the market news.
        search(news, "campagne");
        tap(list, 0);
        assertEquals("CAMPAGNE DE VACCINATION", text(next(news, DetailsActualite.class), R.id.txt_titre));

        pullToRefresh(news, news::onRefresh);
        // After a refresh, row 1 is the festival again, as in the full list.
        tap(list, 1);
        assertEquals("FESTIVAL DES ARTS", text(next(news, DetailsActualite.class), R.id.txt_titre));
    }

    @Test
    public void dateFilterKeepsThatDaysNewsAndFiltersWithoutMatchToast() {
        // A Porto-Novo user replaces prefs, so secondVisitToNews waits on this user's categories.
        prefs = registered(22, 2, "Porto-Novo");
        Actualites news = secondVisitToNews();
        RecyclerView list = news.findViewById(R.id.recyclerView);

        select(news.findViewById(R.id.sp), "Social");
        // A category with no news only shows a toast, and the list keeps its two rows.
        assertEquals("Aucune actualité dans cette catégorie", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(list));

        pickDate(news, 2015, 0, 1);
        assertEquals("Aucune info pour cette date", ShadowToast.getTextOfLatestToast());

        // Exactly one news matches this date.
        pickDate(news, 2017, 1, 20);
        assertEquals(1, count(list));
        tap(list, 0);
        DetailsActualite details = next(news, DetailsActualite.class);
        assertEquals("RECENSEMENT DES COMMERÇANTS", text(details, R.id.txt_titre));
        assertEquals("Actualités - Économie", text(details, R.id.page_title));
    }

    @Test
    public void reportsShowTypeDateAnswerAndOpenInADialog() {
        AllSignalements reports = Robolectric.buildActivity(AllSignalements.class).setup().get();
        RecyclerView list = reports.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) > 0);

        assertEquals("Caniveau bouché devant l'école", rowText(list, 0, R.id.txtmessage));
        assertEquals("Assainissement", rowText(list, 0, R.id.typeSignalement));
        assertEquals("2017-04-03 08:15:00", rowText(list, 0, R.id.dateSignalement));
        // The answer is shown with an "R: " prefix.
        assertEquals("R: Curage prévu la semaine prochaine.", rowText(list, 0, R.id.reponse));
        // A report without a photo hides its image view.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imageSignalement).getVisibility());

        tap(list, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowReboundFromAnAnsweredReportWithoutPhotoShowsTheNextOnesPhotoAndNoAnswer() {
        registered(23, 2, "Porto-Novo");
        AllSignalements reports = Robolectric.buildActivity(AllSignalements.class).setup().get();
        RecyclerView list = reports.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 2);
        // The row view that showed an answered report without a photo is bound to the next report,
        // so its photo must become visible and its answer hidden rather than kept from before.
        View row = rebound(list, 1, 0);
        assertEquals("Lampadaire éteint route de Ouando", text(row, R.id.txtmessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageSignalement).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.reponseLayout).getVisibility());
    }

    @Test
    public void reportWithGalleryPhotoIsPostedAndListed() throws Exception {
        AllSignalements reports = Robolectric.buildActivity(AllSignalements.class).setup().get();
        RecyclerView before = reports.findViewById(R.id.recyclerView);
        waitFor(() -> count(before) > 0);
        reports.findViewById(R.id.fab).performClick();
        Signalement form = next(reports, Signalement.class);

        // Granted before the dialog so that the gallery choice can start its intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent gallery = choosePhoto(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery's result hands back a file Uri to the JPEG written by jpeg().
        shadowOf(form).receiveResult(gallery, RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));

        // nanoTime makes the message unique, so position finds this report among any posted
        // earlier.
        String message = "Lampadaire éteint " + System.nanoTime();
        fill(form, message, "Éclairage");
        // A sent report closes the form into a new AllSignalements screen.
        AllSignalements listed = next(form, AllSignalements.class);
        assertEquals("Signalement envoyé", ShadowToast.getTextOfLatestToast());

        RecyclerView list = listed.findViewById(R.id.recyclerView);
        waitFor(() -> position(list, message) >= 0);
        int row = position(list, message);
        assertEquals("Éclairage", rowText(list, row, R.id.typeSignalement));
        assertEquals(View.VISIBLE, row(list, row).findViewById(R.id.imageSignalement).getVisibility());
        tap(list, row);
        // The dialog's custom frame holds the photo as its first child.
        ImageView photo = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        waitFor(() -> photo.getDrawable() != null);

        // The list the form was opened from shows the report after a pull to refresh.
        pullToRefresh(reports, reports::onRefresh);
        // The original list only contains the new report after the pull to refresh.
        assertTrue(position(before, message) >= 0);
    }

    @Test
    public void reportFormRefusesMissingFieldsThenSendsTheCameraPhoto() {
        Signalement form = Robolectric.buildActivity(Signalement.class).setup().get();
        EditText description = form.findViewById(R.id.signalement_text);
        fill(form, "", "");
        assertEquals("Faites une description de votre problème", description.getError().toString());
        fill(form, "Nid de poule rue 12", "");
        assertEquals("Faites une description de votre problème", description.getError().toString());
        // Without both fields nothing is sent: no toast and no activity started.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = choosePhoto(form, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(form).receiveResult(camera, RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));

        fill(form, "Nid de poule rue 12", "Voirie");
        next(form, AllSignalements.class);
        assertEquals("Signalement envoyé", ShadowToast.getTextOfLatestToast());
    }

    /** The news screen on the user's second visit: the first one cached the categories. */
    private Actualites secondVisitToNews() {
        Actualites first = Robolectric.buildActivity(Actualites.class).setup().get();
        SwipeRefreshLayout firstSwipe = first.findViewById(R.id.swipe_refresh_layout);
        // Three fetched categories must be cached before the second screen opens.
        waitFor(() -> prefs.RetrieveSharedlisteActuCategories().size() == 3 && !firstSwipe.isRefreshing());
        Actualites news = Robolectric.buildActivity(Actualites.class).setup().get();
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_refresh_layout);
        waitFor(() -> !swipe.isRefreshing());
        return news;
    }

    private static void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // The loop does not stop at a match, so the last matching entry wins; with no match
            // the selection is left as it was.
            if (entry.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        // Idling delivers the selection listener before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the photo button, then the dialog's Galerie (positive) or Camera (negative) button. */
    private static Intent choosePhoto(Signalement form, int button) {
        form.findViewById(R.id.btnImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog's click is handed over through a message, so the looper must run before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(form).getNextStartedActivity();
    }

    private static void fill(Signalement form, String description, String category) {
        ((EditText) form.findViewById(R.id.signalement_text)).setText(description);
        ((EditText) form.findViewById(R.id.signalement_type)).setText(category);
        form.findViewById(R.id.signalement_button).performClick();
    }

    /** A small JPEG in the app's cache, as the gallery hands back. */
    private static File jpeg() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 16×16 bitmap compressed at quality 90 gives a valid, small JPEG.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int position(RecyclerView list, String message) {
        for (int i = 0; i < count(list); i++) {
            if (message.equals(rowText(list, i, R.id.txtmessage))) return i;
        }
        // -1 means the message is in no row.
        return -1;
    }
}
