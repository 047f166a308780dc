/*
 * Drives the sessions list, the session details and the documents list under Robolectric, after
 * setUp calls TestSupport.backend() and registers a user of commune 1, Cotonou. Each test builds a
 * screen and waits, through open and fetched, until the refresh indicator has stopped and the list
 * has an adapter. It then searches, filters by year or date, or taps a row, and checks the title
 * on the DetailsSession that opens. Downloads go through clickDownload, which confirms the dialog,
 * and then assertDownloaded, which compares the saved file byte for byte with the file under
 * stubs/static/files.
 */
package org.dalsanix.macommune;

import static org.dalsanix.macommune.TestSupport.list;
import static org.dalsanix.macommune.TestSupport.text;
import static org.dalsanix.macommune.TestSupport.settle;
import static org.dalsanix.macommune.TestSupport.next;
import static org.dalsanix.macommune.TestSupport.pickDate;
import static org.dalsanix.macommune.TestSupport.row;
import static org.dalsanix.macommune.TestSupport.tap;
import static org.dalsanix.macommune.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sessions, their details and files, and the commune's documents, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        // Every test starts from this registration; the rebinding test replaces it with a user of
        // commune 2.
        TestSupport.registeredOnServer(1, "Cotonou");
    }

    @Test
    public void sessionsShowCacheSearchRefreshAndOpenTappedRow() {
        open(SessionCommunale.class);  // first visit: the fetched list, saved in the cache
        // This build does not go through open, so the count of 2 checked at once comes from the
        // sessions cached by the first visit; fetched then lets this screen's own fetch finish
        // before the search.
        SessionCommunale screen = Robolectric.buildActivity(SessionCommunale.class).setup().get();
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        fetched(screen);

        // The search ignores case and keeps the accent: "BUDGÉT" leaves only "Session budgétaire".
        TestSupport.search(screen, "BUDGÉT");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Session budgétaire", text(row(list, 0), R.id.textView_title));

        // The refresh brings back both rows even though the search text is still set.
        screen.onRefresh();
        fetched(screen);
        assertEquals(2, list.getAdapter().getItemCount());

        TestSupport.search(screen, "ordinaire");
        // Row 0 here is the filtered row, so the tap must open "Session ordinaire de mars" and not
        // the first session of the full list.
        tap(list, 0);
        DetailsSession details = next(screen, DetailsSession.class);
        assertEquals("Session ordinaire de mars", text(details, R.id.textView_title));
    }

    @Test
    public void tapAfterSearchOrRefreshOpensTheShownRowAndLeavesTheFullListToSearch() {
        open(SessionCommunale.class);  // caches the sessions, so the next visit fetches once
        SessionCommunale screen = open(SessionCommunale.class);
        RecyclerView list = list(screen);
        TestSupport.search(screen, "budgét");
        tap(list, 0);
        assertEquals("Session budgétaire", text(next(screen, DetailsSession.class), R.id.textView_title));
        // An empty search restores both rows, so the earlier filter did not shrink the list being
        // searched.
        TestSupport.search(screen, "");
        assertEquals(2, list.getAdapter().getItemCount());

        TestSupport.search(screen, "budgét");
        // After the refresh the full list is shown again, so row 0 is the March session and not
        // the budget one the search had kept.
        screen.onRefresh();
        fetched(screen);
        tap(list, 0);
        assertEquals("Session ordinaire de mars", text(next(screen, DetailsSession.class), R.id.textView_title));
    }

    @Test
    public void rowReboundFromASessionWithoutFileShowsTheNextOnesFileAndButton() {
        TestSupport.registered(41, 2, "Porto-Novo");
        // Commune 2's sessions include one without a file. Once the same row view is bound to a
        // session that has one, both the file label and its icon must be visible again.
        View row = TestSupport.rebound(list(open(SessionCommunale.class)), 1, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView_file).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgfile).getVisibility());
    }

    @Test
    public void yearFilterKeepsThatYearAndTapOpensFilteredSession() {
        open(SessionCommunale.class);  // caches the years of getSessionAnnees.php
        SessionCommunale screen = open(SessionCommunale.class);
        Spinner years = (Spinner) screen.findViewById(R.id.sp);
        // Position 2 of the year spinner reads "2016". Selecting it leaves the single 2016
        // session; settle lets the selection handler run first.
        assertEquals("2016", years.getItemAtPosition(2));
        years.setSelection(2);
        settle();
        assertEquals(1, list(screen).getAdapter().getItemCount());

        tap(list(screen), 0);
        DetailsSession details = next(screen, DetailsSession.class);
        assertEquals("Session budgétaire", text(details, R.id.textView_title));
    }

    @Test
    public void dateFilterKeepsThatDayAndTapOpensFilteredSession() {
        SessionCommunale screen = open(SessionCommunale.class);
        // Months count from 0, which is why the pick of 2016, 10, 20 below finds the session filed
        // as session_2016_11_20.pdf. No session falls on 1 January 2016, so a toast says so and
        // both rows stay.
        pickDate(screen, 2016, 0, 1);
        assertEquals("Aucune info pour cette date", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(screen).getAdapter().getItemCount());

        pickDate(screen, 2016, 10, 20);
        assertEquals(1, list(screen).getAdapter().getItemCount());
        tap(list(screen), 0);
        DetailsSession details = next(screen, DetailsSession.class);
        assertEquals("Session budgétaire", text(details, R.id.textView_title));
    }

    @Test
    public void sessionDetailsShowCommentsTakeANewOneAndDownloadTheFile() throws Exception {
        SessionCommunale screen = open(SessionCommunale.class);
        tap(list(screen), 0);
        DetailsSession details = next(screen, DetailsSession.class);
        assertEquals("Vote du compte administratif 2016.", text(details, R.id.textView_body));
        assertEquals("session_2017_03_15.pdf (1 Ko)", text(details, R.id.textView_file));
        // commentOnce returns the text it posted, which is checked against what a second screen
        // loads.
        String mine = TestSupport.commentOnce(details);

        // A new DetailsSession built from the same intent must load the posted comment back, as
        // the last row of its comment list.
        DetailsSession again = Robolectric.buildActivity(DetailsSession.class, details.getIntent()).setup().get();
        RecyclerView loaded = (RecyclerView) again.findViewById(R.id.mrecyclerView);
        waitFor(() -> loaded.getAdapter() != null);
        assertEquals(mine, text(row(loaded, loaded.getAdapter().getItemCount() - 1), R.id.textViewComment));

        details.findViewById(R.id.btnTelecharger).performClick();
        // The details button downloads the file served under session_file.
        assertDownloaded("session_file/session_2017_03_15.pdf");
    }

    @Test
    public void sessionRowFileButtonDownloadsTheRowsFile() throws Exception {
        SessionCommunale screen = open(SessionCommunale.class);
        // Row 1's file icon opens a dialog titled with that row's file name, and not row 0's.
        row(list(screen), 1).findViewById(R.id.imgfile).performClick();
        clickDownload("session_2016_11_20.pdf");
        assertDownloaded("session_file/session_2016_11_20.pdf");
    }

    @Test
    public void documentsShowYearFilterAndRowDownload() throws Exception {
        open(Documents.class);  // fetches the documents and caches their years
        Documents screen = Robolectric.buildActivity(Documents.class).setup().get();
        RecyclerView list = list(screen);
        // As with sessions, this second build shows the cached two rows at once.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Budget primitif 2017", text(row(list, 0), R.id.textView_title));

        Spinner years = (Spinner) screen.findViewById(R.id.sp);
        assertEquals("2016", years.getItemAtPosition(2));
        // Position 2 is "2016"; after settle only the council minutes remain.
        years.setSelection(2);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Procès-verbal du conseil", text(row(list, 0), R.id.textView_title));

        row(list, 0).findViewById(R.id.imgfile).performClick();
        clickDownload("pv_conseil_2016.pdf");
        assertDownloaded("document_file/pv_conseil_2016.pdf");
    }

    /** Opens the screen as the drawer does and waits until its fetch (and year list) are in. */
    private static <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        fetched(screen);
        // Any type other than SessionCommunale waits on the document years, so open suits these
        // two screens only.
        waitFor(() -> type == SessionCommunale.class
                ? !MyPrefsManager.RetrieveSharedlisteSessionAnnees().isEmpty()
                : !MyPrefsManager.RetrieveSharedlisteDocumentAnnees().isEmpty());
        return screen;
    }

    private static void fetched(Activity screen) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        // Waits for both conditions: the refresh indicator has stopped and the list has an
        // adapter.
        waitFor(() -> !refresh.isRefreshing() && list(screen).getAdapter() != null);
    }

    private static void clickDownload(String file) {
        // Reads the latest dialog, so it must run right after the click that opened it. The title
        // must be the file name and the positive button must read "Télécharger".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(file, ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        Button download = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Télécharger", download.getText());
        download.performClick();
    }

    /** The toast names the saved path; the file there holds the stand-in's bytes. */
    private static void assertDownloaded(String served) throws Exception {
        // Waits until a toast exists that is no longer the progress toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && !"Téléchargement en cours...".equals(ShadowToast.getTextOfLatestToast()));
        String toast = ShadowToast.getTextOfLatestToast();
        String prefix = "Fichier sauvegardé dans ";
        assertTrue(toast, toast.startsWith(prefix));
        // The path is whatever follows the prefix in the toast.
        File saved = new File(toast.substring(prefix.length()));
        // served is a path relative to stubs/static/files, such as
        // session_file/session_2016_11_20.pdf; only its last part must match the saved file's
        // name.
        assertEquals(new File(served).getName(), saved.getName());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/static/files", served)), Files.readAllBytes(saved.toPath()));
    }
}
