/*
 * Runs SplashScreen and then follows every activity it starts. The main looper is advanced 10 ms
 * at a time, each newly started activity is built from its intent, and the run ends once 5 seconds
 * pass with no new start. The visible texts of the screen it lands on are then printed.
 */
package org.dalsanix.macommune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: SplashScreen, then each activity it starts, and prints the
 * screen it lands on. Not a test: the default run leaves it out (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity current = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The 5 s quiet window restarts at each new activity, so the loop ends only after 5 s in
        // which nothing new was started.
        long quietUntil = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives other threads time to run, in addition to idling the main
            // looper.
            Thread.sleep(10);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents without a component name no class, so they are passed over.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                quietUntil = System.currentTimeMillis() + 5000;
            }
        }
        StringBuilder screen = new StringBuilder("Screen: " + current.getClass().getSimpleName() + "\n");
        texts(current.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("  ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
