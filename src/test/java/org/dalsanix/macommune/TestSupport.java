package org.dalsanix.macommune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.dalsanix.macommune.utils.MyPrefsManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** What the tests share: the backend stand-in, waiting for the app, a registered user, taps. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in once for the whole run; the app's ENDPOINT points at it. */
    public static void backend() {
        BackendServer.ensureStarted();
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

    /** Waits for the activity that {@code from} starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** A finger's tap on row {@code position}, as RecyclerItemClickListener sees it. */
    public static void tap(RecyclerView list, int position) {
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
}
