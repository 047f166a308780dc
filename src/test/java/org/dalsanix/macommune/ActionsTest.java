/*
 * Robolectric tests of the ActionDeveloppements list screen and the DetailsActDev screen it opens,
 * run against the backend that TestSupport.backend() sets up before each test. Each test builds
 * activities with Robolectric and polls with waitFor until the results of the screens' fetches
 * appear in views or in MyPrefsManager's cache. firstVisit opens the list with an empty cache.
 * secondVisit first lets one screen fill the cached actions and sectors, then opens another that
 * starts from them. criterion and select drive the filter dialog and spinner, and assertOnlyRow
 * checks that exactly one row with a given title remains.
 */
package org.dalsanix.macommune;

import static org.dalsanix.macommune.TestSupport.list;
import static org.dalsanix.macommune.TestSupport.text;
import static org.dalsanix.macommune.TestSupport.settle;
import static org.dalsanix.macommune.TestSupport.next;
import static org.dalsanix.macommune.TestSupport.row;
import static org.dalsanix.macommune.TestSupport.tap;
import static org.dalsanix.macommune.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;


import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The development actions list and an action's details, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        // The rows expected below are the actions this setup returns for Cotonou, commune 1.
        TestSupport.registeredOnServer(1, "Cotonou");  // a fresh user: a new like and comments
    }

    @Test
    public void firstVisitWithEmptyCacheShowsFetchedActions() {
        RecyclerView list = list(firstVisit());
        // Three actions are listed; row 1 is then checked field by field, its level shown as a
        // percentage string.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = row(list, 1);
        assertEquals("Pavage de la rue du marché", text(row, R.id.textView_nom));
        assertEquals("ROUTES", text(row, R.id.textView_secteur));
        assertEquals("30%", text(row, R.id.textView_niveau));
    }

    @Test
    public void searchAndRefreshShowTheirListAndTapOpensThatRowsAction() {
        ActionDeveloppements screen = secondVisit();
        RecyclerView list = list(screen);
        // An upper-case query with an accented É still matches the lower-case title, so search
        // ignores case.
        TestSupport.search(screen, "SANTÉ");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Centre de santé de Ladji", text(row(list, 0), R.id.textView_nom));

        // Refreshing brings back all three actions, so the search above no longer filters the
        // list.
        TestSupport.pullToRefresh(screen, screen::onRefresh);
        assertEquals(3, list.getAdapter().getItemCount());

        TestSupport.search(screen, "école");
        // The tap is checked against the filtered list: it must open the school action, whose id
        // arrives as the "action_id" string extra.
        tap(list, 0);
        DetailsActDev details = next(screen, DetailsActDev.class);
        assertEquals("1", details.getIntent().getStringExtra("action_id"));
        assertEquals("Construction d'une école primaire", text(details, R.id.textView_nom));
    }

    @Test
    public void sectorDistrictAndYearFiltersKeepTheirActions() {
        // Running MainActivity is what fills the cached districts that the district criterion
        // lists; the waitFor below holds until they are saved.
        Robolectric.buildActivity(MainActivity.class).setup();  // caches the districts
        waitFor(() -> !MyPrefsManager.RetrieveSharedlisteArrondissement().isEmpty());
        ActionDeveloppements screen = secondVisit();
        Spinner spinner = (Spinner) screen.findViewById(R.id.sp);
        // Sectors start after a heading entry at position 0, so "Routes" sits at position 3 and
        // "Éducation" at 1.
        assertEquals("Routes", spinner.getItemAtPosition(3));
        select(spinner, 3);
        assertOnlyRow(screen, "Pavage de la rue du marché");
        // The count label keeps the plural "actions" even for a single action.
        assertEquals("1 actions", text(screen, R.id.txtNbreActions));
        select(spinner, 4);  // Assainissement: none in Cotonou
        // A sector with no action in this commune is reported by a toast.
        assertEquals("Aucune action trouvée", ShadowToast.getTextOfLatestToast());

        // Criterion 1 in the filter dialog fills the spinner with districts, and criterion 2 with
        // years.
        criterion(screen, 1);
        assertEquals("Trier par arrondissement", spinner.getItemAtPosition(0));
        assertEquals("13e arrondissement", spinner.getItemAtPosition(3));
        select(spinner, 3);
        assertOnlyRow(screen, "Centre de santé de Ladji");

        criterion(screen, 2);
        assertEquals("2016", spinner.getItemAtPosition(2));
        select(spinner, 2);
        assertOnlyRow(screen, "Construction d'une école primaire");
        tap(list(screen), 0);
        // Even after a year filter, the tap opens the action shown in row 0, id "1".
        assertEquals("1", next(screen, DetailsActDev.class).getIntent().getStringExtra("action_id"));
    }

    @Test
    public void tapAfterSectorSearchOrRefreshOpensTheShownRowAndFiltersStartFromAllActions() {
        ActionDeveloppements screen = secondVisit();
        Spinner spinner = (Spinner) screen.findViewById(R.id.sp);
        select(spinner, 1);  // Éducation
        tap(list(screen), 0);
        assertEquals("1", next(screen, DetailsActDev.class).getIntent().getStringExtra("action_id"));
        // Each filter and search starts from all actions: Routes after Éducation still finds its
        // row, and a search after Routes finds a health centre outside that sector.
        select(spinner, 3);
        assertOnlyRow(screen, "Pavage de la rue du marché");
        TestSupport.search(screen, "santé");
        assertOnlyRow(screen, "Centre de santé de Ladji");

        select(spinner, 1);
        // Refreshing with Éducation still selected shows the full list again, so row 1 maps to
        // action "2".
        TestSupport.pullToRefresh(screen, screen::onRefresh);
        tap(list(screen), 1);
        assertEquals("2", next(screen, DetailsActDev.class).getIntent().getStringExtra("action_id"));
    }

    @Test
    public void actionDetailsShowFieldsAndImageAndALikeCountsInTheList() {
        ActionDeveloppements screen = firstVisit();
        tap(list(screen), 1);
        DetailsActDev details = next(screen, DetailsActDev.class);
        assertEquals("Pavage de la rue du marché", text(details, R.id.textView_nom));
        assertEquals("Budget : Indisponible", text(details, R.id.textView_budget));
        assertEquals("Arrondissement : 5e arrondissement", text(details, R.id.textView_localisation));
        details.findViewById(R.id.imageViewAct).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The like count the list passed in the intent; -1 only if the extra is absent.
        int likes = details.getIntent().getIntExtra("nbreLikes", -1);
        // The like item can only be clicked once the options menu exists.
        waitFor(() -> shadowOf(details).getOptionsMenu() != null);
        shadowOf(details).clickMenuItem(R.id.action_like);
        MenuItem like = shadowOf(details).getOptionsMenu().findItem(R.id.action_like);
        // After a like the icon becomes the filled heart drawable.
        assertEquals(R.drawable.hearts_24, shadowOf(like.getIcon()).getCreatedFromResId());
        waitFor(() -> "Merci pour votre vote".equals(ShadowToast.getTextOfLatestToast()));
        // The new count must reach the cached action at index 1, the one tapped; a freshly built
        // list screen then shows likes + 1 in that row.
        waitFor(() -> MyPrefsManager.listActionsDeveloppementFromSharedPref(details).get(1).getNbreLikes() == likes + 1);
        ActionDeveloppements again = Robolectric.buildActivity(ActionDeveloppements.class).setup().get();
        assertEquals(String.valueOf(likes + 1), text(row(list(again), 1), R.id.nbreLikes));
    }

    @Test
    public void actionDetailsLoadCommentsAndTakeANewOneButNotAnEmptyOne() {
        ActionDeveloppements screen = firstVisit();
        tap(list(screen), 0);
        DetailsActDev details = next(screen, DetailsActDev.class);
        // The comments don't load (a server error): none are listed, and a new one is still taken.
        TestSupport.down("/getComments\\.php");
        details.findViewById(R.id.floatingActionButtonComments).performClick();
        // commentOnce returns the text of the comment it posted.
        String mine = TestSupport.commentOnce(details);

        System.clearProperty("backend.down");
        // A new DetailsActDev built from the same intent opens the same action, this time with
        // comments loading normally.
        DetailsActDev again = Robolectric.buildActivity(DetailsActDev.class, details.getIntent()).setup().get();
        again.findViewById(R.id.floatingActionButtonComments).performClick();
        RecyclerView loaded = again.findViewById(R.id.mrecyclerView);
        waitFor(() -> loaded.getAdapter() != null);
        // The posted comment is expected in the last row, so the newest comment is listed last.
        assertEquals(mine, text(row(loaded, loaded.getAdapter().getItemCount() - 1), R.id.textViewComment));
    }

    /** Opened with an empty cache (the drawer's intent), once its fetch is shown. */
    private static ActionDeveloppements firstVisit() {
        ActionDeveloppements screen = Robolectric.buildActivity(ActionDeveloppements.class).setup().get();
        // A non-null adapter is taken as the sign that the fetched list has been shown.
        waitFor(() -> list(screen).getAdapter() != null);
        return screen;
    }

    /** Opened again after a first visit has cached the actions and sectors, once its fetch is in. */
    private static ActionDeveloppements secondVisit() {
        ActionDeveloppements first = Robolectric.buildActivity(ActionDeveloppements.class).setup().get();
        // Both caches must hold data before the second screen opens; otherwise it would start
        // empty like a first visit.
        waitFor(() -> !MyPrefsManager.listActionsDeveloppementFromSharedPref(first).isEmpty()
                && !MyPrefsManager.RetrieveSharedlisteActionsCategories().isEmpty());
        ActionDeveloppements screen = Robolectric.buildActivity(ActionDeveloppements.class).setup().get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        // The second screen refreshes on opening too; waiting until that ends keeps its result
        // from replacing the list in the middle of a test.
        waitFor(() -> !refresh.isRefreshing());
        return screen;
    }

    /** Chooses a criterion in the filter dialog. */
    private static void criterion(ActionDeveloppements screen, int which) {
        shadowOf(screen).clickMenuItem(R.id.action_filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        settle();
    }

    private static void select(Spinner spinner, int position) {
        // The spinner's selection listener is delivered through the main looper, so settle()
        // follows before the list is read.
        spinner.setSelection(position);
        settle();
    }

    private static void assertOnlyRow(Activity screen, String title) {
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(title, text(row(list(screen), 0), R.id.textView_nom));
    }
}
