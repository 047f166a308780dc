package org.dalsanix.macommune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import org.dalsanix.macommune.api.UserService;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.BackendServer;

/** What the tests share: the backend stand-in, waiting for the app, a registered user, taps. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in once for the whole run (the app's ENDPOINT points at it), with
     * every endpoint answering as data.json says.
     */
    public static void backend() {
        BackendServer.ensureStarted();
        System.clearProperty("backend.down");
        System.clearProperty("backend.version");
    }

    /** From now on, the stand-in's endpoints whose path matches {@code paths} answer 503. */
    public static void down(String paths) {
        System.setProperty("backend.down", paths);
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The state that registration leaves: a stored user of the given commune, first launch done. */
    public static MyPrefsManager registered(int userId, int communeId, String communeName) {
        MyPrefsManager prefs = new MyPrefsManager(RuntimeEnvironment.getApplication());
        prefs.setUserInfo(userId, "DIALLO", "Awa", communeName, "logo.png", String.valueOf(communeId), "70112233");
        prefs.setFirstTimeLaunch(false);
        return prefs;
    }

    /**
     * As registered(), for a user the stand-in knows (needed where it checks the poster, e.g.
     * comments): registers a fresh number through the app's UserService and reads back its id.
     */
    public static MyPrefsManager registeredOnServer(int communeId, String communeName) {
        String numero = String.valueOf(90000000 + new Random().nextInt(10000000));
        UserService api = new RestAdapter.Builder()
                .setEndpoint(RuntimeEnvironment.getApplication().getString(R.string.ENDPOINT)).build()
                .create(UserService.class);
        final String[] answer = new String[1];
        api.register("DIALLO", "Awa", numero, String.valueOf(communeId), new Callback<Response>() {
            @Override public void success(Response r, Response response) { answer[0] = "ok"; }
            @Override public void failure(RetrofitError e) { answer[0] = e.toString(); }
        });
        waitFor(() -> answer[0] != null);
        assertEquals("ok", answer[0]);
        return registered(api.getUser(Integer.parseInt(numero)).get(0).getId(), communeId, communeName);
    }

    /** Row {@code position} as the list lays it out on screen (scrolled to it). */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    /**
     * One row that the list's adapter binds to each position in turn, as a scroll or a new filter
     * re-uses rows; returns its view.
     */
    @SuppressWarnings("unchecked")
    public static View rebound(RecyclerView list, int... positions) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        for (int position : positions) adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Waits for the activity that {@code from} starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * A finger's tap on row {@code position}, as RecyclerItemClickListener sees it; a user's taps lie
     * further apart than a double tap's.
     */
    public static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A details screen's comments: an empty one is refused with a toast and adds nothing; a new one
     * is posted and appended. Returns its text.
     */
    public static String commentOnce(Activity details) {
        RecyclerView comments = (RecyclerView) details.findViewById(R.id.mrecyclerView);
        waitFor(() -> comments.getAdapter() != null);
        int before = comments.getAdapter().getItemCount();
        details.findViewById(R.id.floatingActionButton).performClick();
        assertEquals("Commentaire vide.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, comments.getAdapter().getItemCount());

        String mine = "Commentaire " + System.nanoTime();
        ((EditText) details.findViewById(R.id.commentaire)).setText(mine);
        details.findViewById(R.id.floatingActionButton).performClick();
        waitFor(() -> "Commentaire ajouté".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, comments.getAdapter().getItemCount());
        assertEquals(mine, rowText(comments, before, R.id.textViewComment));
        return mine;
    }

    /** Opens the screen's search box in its action bar and types {@code text}, as the user does. */
    public static void search(Activity screen, String text) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of rows the list's adapter holds (0 before it has one). */
    public static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The text of TextView {@code id} in row {@code position} of the list. */
    public static String rowText(RecyclerView list, int position, int id) {
        return text(row(list, position), id);
    }

    /** As the swipe gesture: shows the spinner, calls the screen back, waits for the spinner to stop. */
    public static void pullToRefresh(Activity screen, Runnable onRefresh) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        onRefresh.run();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The screen's list, R.id.recyclerView. */
    public static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /** The text of TextView {@code id} on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of TextView {@code id} in a row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks that day in the date picker of the screen's action bar and confirms it. */
    public static void pickDate(Activity screen, int year, int month, int day) {
        shadowOf(screen).clickMenuItem(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets 100 ms of the main looper's time pass, as between two of the user's gestures. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
