/*
 * Exercises the push-message service and device-token handling under Robolectric against the local
 * test backend. Before each test, setUp starts the backend and stores a registered user of commune
 * 1. The tap helper hands the service a message shaped like a Firebase delivery, checks the
 * notification it posts, fires that notification's content intent and returns the activity intent
 * this starts. The tests compare that intent's target class for each message type and commune,
 * then wait for the background refresh the message triggers to fill the stored lists. The token
 * test keeps the main looper unidled and instead polls its message queue directly.
 */
package org.dalsanix.macommune.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.dalsanix.macommune.ActionDeveloppements;
import org.dalsanix.macommune.Actualites;
import org.dalsanix.macommune.AllSignalements;
import org.dalsanix.macommune.MainActivity;
import org.dalsanix.macommune.R;
import org.dalsanix.macommune.SessionCommunale;
import org.dalsanix.macommune.SplashScreen;
import org.dalsanix.macommune.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push messages (FcmMessagingService) and the device token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, fetched again in each setUp; it is the context for
     * MyPrefsManager and the source of notifications and started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs first so the backend is up, and clears the down and version properties so no
        // earlier test leaves endpoints failing.
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // User 7 of commune 1: messages carrying commune_id "1" count as the user's own commune,
        // and "2" counts as another commune.
        TestSupport.registered(7, 1, "Cotonou");
    }

    /** Hands the service a message as Firebase would deliver it, taps the notification, returns what it opens. */
    private Intent tap(String typeId, String communeId) throws Exception {
        // Each call builds and creates a fresh service; type_id and commune_id in the data decide
        // which screen the notification opens.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").addData("body", "b").addData("title", "Séance du 3 mai")
                        .addData("commune", "Cotonou").addData("type", "Session")
                        .addData("type_id", typeId).addData("commune_id", communeId).build());
        // Reads the notification posted under id 0, so each call checks the one most recently
        // posted under that id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Ma Commune", n.extras.getString(Notification.EXTRA_TITLE));
        // The body joins the type, the commune and the title with newlines, in that order.
        assertEquals("Session\nCotonou\nSéance du 3 mai", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo, n.getSmallIcon().getResId());
        // Sending the PendingIntent starts its activity; getNextStartedActivity then takes that
        // intent off the application's queue, so each tap consumes exactly one started intent.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messageWakingTheAppForItsCommuneOpensSessionsAndRefreshesThem() throws Exception {
        // An empty session list means the size check of 2 below can pass only after the refresh
        // has written fresh data.
        MyPrefsManager.saveSharedPreferencesSessions(new ArrayList<>(), app);
        // A process woken by the message: no screen has constructed MyPrefsManager.
        for (String field : new String[]{"pref", "_context", "editor"}) {
            // Nulls the static fields through reflection, so the service runs as it would in a
            // process where no screen has built MyPrefsManager.
            Field f = MyPrefsManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Type 1 for the user's own commune opens SessionCommunale.
        assertEquals(SessionCommunale.class.getName(), tap("1", "1").getComponent().getClassName());
        TestSupport.waitFor(() -> MyPrefsManager.listSessionsFromSharedPref(app).size() == 2);
        assertEquals("Session ordinaire de mars", MyPrefsManager.listSessionsFromSharedPref(app).get(0).getTitle());
    }

    @Test
    public void eachTypeOpensItsScreenAndAnotherCommuneAsksToChange() throws Exception {
        // Emptying the cached lists makes the sizes awaited below come only from the refreshes
        // these taps start.
        MyPrefsManager.effacer(app);
        // Types 2, 3 and 4 open ActionDeveloppements, Actualites and AllSignalements respectively.
        assertEquals(ActionDeveloppements.class.getName(), tap("2", "1").getComponent().getClassName());
        assertEquals(Actualites.class.getName(), tap("3", "1").getComponent().getClassName());
        assertEquals(AllSignalements.class.getName(), tap("4", "1").getComponent().getClassName());
        TestSupport.waitFor(() -> MyPrefsManager.listActionsDeveloppementFromSharedPref(app).size() == 3
                && MyPrefsManager.listActualitesFromSharedPref(app).size() == 3);
        assertEquals("Ouverture du nouveau marché", MyPrefsManager.listActualitesFromSharedPref(app).get(0).getTitle());

        // commune_id 2 differs from the stored commune 1, so the intent goes to MainActivity with
        // changerCommune set to 1 instead of to the sessions screen.
        Intent other = tap("1", "2");
        assertEquals(MainActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(1, other.getIntExtra("changerCommune", 0));
        Robolectric.buildActivity(MainActivity.class, other).setup();
        assertEquals("Vous devez d'abord changer votre commune.", ShadowToast.getTextOfLatestToast());

        // No type_id: notified all the same, with nothing to open.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").addData("title", "Sans type").addData("commune_id", "1").build());
        // A message without type_id still produces a notification whose text ends with its title,
        // but that notification has no content intent.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("\nSans type"));
        assertNull(n.contentIntent);
    }

    @Test
    public void newTokenIsPostedAtTheNextLaunch() throws Exception {
        // nanoTime makes the token new to the backend, so its first post must come from the app.
        String token = "token-" + System.nanoTime();
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken(token);
        // Only onCreate runs, so nothing idles the main looper: the answer to the app's post waits
        // there, and once it does the stand-in has taken the token.
        Robolectric.buildActivity(SplashScreen.class).create();
        // Uses the same 15 second bound as waitFor; if no answer turns up, the loop simply ends
        // and the assertion below decides the outcome.
        long end = System.currentTimeMillis() + 15000;
        while (!retrofitAnswerQueued() && System.currentTimeMillis() < end) Thread.sleep(10);
        // Posting the same token again must return the already-registered reply, which shows that
        // the app's own post reached the backend.
        assertEquals("Token déjà enregistré", postToken(token));
    }

    /** Whether a Retrofit callback (the answer to a request of the app) waits on the main looper. */
    private static boolean retrofitAnswerQueued() {
        // Walks the pending messages from the queue's private mMessages head along each message's
        // next field.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Holds the queue's lock so the chain does not change under the walk while background
        // threads post answers to it.
        synchronized (queue) {
            // A message counts if its Runnable's class name starts with "retrofit.", which marks a
            // callback posted by Retrofit.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("retrofit.")) return true;
        }
        return false;
    }

    /** Posts a token to the stand-in as the app does and returns its answer. */
    private static String postToken(String token) throws Exception {
        // Sends the request to the fcminsert.php endpoint of the local backend, the same one the
        // app uses for tokens.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18089/fcminsert.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // A form body of fcmtoken=<token>; the token holds only letters, digits and a dash, so
            // it needs no escaping.
            out.write(("fcmtoken=" + token).getBytes(StandardCharsets.UTF_8));
        }
        // Returns only the first line of the reply; an empty body fails the test through
        // assertTrue.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            assertTrue(s.hasNextLine());
            return s.nextLine();
        }
    }
}
