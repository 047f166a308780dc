/*
 * Robolectric tests of the start-up flow: SplashScreen, the Enregistrement registration form, and
 * the hand-off to MainActivity. firstLaunch builds the splash with no user registered and expects
 * it to start Enregistrement and finish. The tests check that incomplete input and server refusals
 * keep the form (assertNothingSent: progress bar hidden, nothing started, not finishing), that a
 * successful registration stores the user's fields in MyPrefsManager, and that a registered user
 * goes straight to MainActivity. choose selects a spinner position and idles the main looper so
 * the selection listener runs before the next click.
 */
package org.dalsanix.macommune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** First launch, registration and later launch, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // No user is registered here, so SplashScreen sees a first launch unless a test registers
        // one itself.
        TestSupport.backend();
    }

    /** A first launch: SplashScreen caches the communes and opens Enregistrement. */
    private static Enregistrement firstLaunch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Enregistrement screen = TestSupport.next(splash, Enregistrement.class);
        assertTrue(splash.isFinishing());
        return screen;
    }

    @Test
    public void firstLaunchCachesCommunesAndOpensEnregistrementListingThem() {
        Enregistrement screen = firstLaunch();

        List<Commune> cached = MyPrefsManager.listeCommunes(screen);
        assertEquals(2, cached.size());
        assertEquals("Cotonou", cached.get(0).getName());
        assertEquals("Porto-Novo", cached.get(1).getName());

        SpinnerAdapter spinner = ((Spinner) screen.findViewById(R.id.spinner)).getAdapter();
        // A prompt entry at position 0 comes before the two cached communes, giving 3 entries.
        assertEquals(3, spinner.getCount());
        assertEquals("Choisissez votre commune", spinner.getItem(0).toString());
        assertEquals("Cotonou", spinner.getItem(1).toString());
        assertEquals("Porto-Novo", spinner.getItem(2).toString());
    }

    @Test
    public void registrationRefusesIncompleteInputAndSendsNothing() {
        Enregistrement screen = firstLaunch();
        EditText nom = screen.findViewById(R.id.nom);
        EditText prenom = screen.findViewById(R.id.prenom);
        EditText numero = screen.findViewById(R.id.numero);
        View button = screen.findViewById(R.id.enregistrement);

        // Everything empty: one error per field and the commune toast.
        button.performClick();
        assertEquals("Veuillez entrer votre nom", nom.getError().toString());
        assertEquals("Veuillez entrer votre prenom", prenom.getError().toString());
        assertEquals("Veuillez entrer votre numero", numero.getError().toString());
        // The missing commune is reported by a toast, the empty fields by setError.
        assertEquals("Veuillez choisir votre commune", ShadowToast.getTextOfLatestToast());
        assertNothingSent(screen);

        // Fields filled but the placeholder still chosen: the toast alone.
        ShadowToast.reset();
        nom.setText("Hounkpè");
        prenom.setText("Rita");
        numero.setText("97000001");
        button.performClick();
        assertEquals("Veuillez choisir votre commune", ShadowToast.getTextOfLatestToast());
        assertNothingSent(screen);

        // A commune chosen but a number of 7 characters, then 8 that are not all digits.
        choose(screen, 1);
        // Both numbers fail: a valid one needs 8 characters, all digits, like the one built in the
        // successful registration.
        numero.setText("9700000");
        button.performClick();
        assertEquals("Téléphone invalide", numero.getError().toString());
        assertNothingSent(screen);
        numero.setText("9700000a");
        button.performClick();
        assertEquals("Téléphone invalide", numero.getError().toString());
        assertNothingSent(screen);
    }

    @Test
    public void registrationThatTheServerRefusesOrCannotLookUpKeepsTheScreen() {
        // A cached commune that the server no longer knows: it refuses, and finds no such user.
        MyPrefsManager.saveSharedPreferencesCommunes(new ArrayList<>(Collections.singletonList(new Commune(99, "Ancienne", "", ""))),
                RuntimeEnvironment.getApplication());
        Enregistrement screen = Robolectric.buildActivity(Enregistrement.class).setup().get();
        ((EditText) screen.findViewById(R.id.nom)).setText("Hounkpè");
        ((EditText) screen.findViewById(R.id.prenom)).setText("Rita");
        ((EditText) screen.findViewById(R.id.numero)).setText("97000002");
        choose(screen, 1);
        screen.findViewById(R.id.enregistrement).performClick();
        // The generic error toast is the last one shown; the refusal toast "Commune inconnue" came
        // before it.
        TestSupport.waitFor(() -> "Une erreur est survenue.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Commune inconnue"));
        assertNothingSent(screen);

        // The lookup itself fails.
        ShadowToast.reset();
        // Now the user lookup fails as well, and the form must still stay as it is.
        TestSupport.down("/getUser\\.php");
        screen.findViewById(R.id.enregistrement).performClick();
        TestSupport.waitFor(() -> "Une erreur est survenue.".equals(ShadowToast.getTextOfLatestToast()));
        assertNothingSent(screen);
    }

    @Test
    public void firstLaunchThatMissedTheCommunesListsThoseEnregistrementFetches() {
        // With the communes request failing, the splash has no communes to cache.
        TestSupport.down("/getCommune\\.php");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent[] started = new Intent[1];
        // The one-cell array lets the lambda store the started intent, since a captured local must
        // be effectively final.
        TestSupport.waitFor(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals("Problème de connexion", ShadowToast.getTextOfLatestToast());

        System.clearProperty("backend.down");
        // Built from the intent the splash started, Enregistrement fetches the communes itself
        // once requests succeed again, giving the prompt plus two entries.
        Enregistrement screen = Robolectric.buildActivity(Enregistrement.class, started[0]).setup().get();
        Spinner spinner = screen.findViewById(R.id.spinner);
        TestSupport.waitFor(() -> spinner.getCount() == 3);
        assertEquals("Porto-Novo", spinner.getItemAtPosition(2).toString());
    }

    @Test
    public void registrationSavesTheUserAndOpensMainActivity() {
        Enregistrement screen = firstLaunch();
        // floorMod keeps the remainder in 0..89999999 even for a negative nanoTime, so the number
        // always has 8 digits: 10000000..99999999.
        String number = String.valueOf(10000000 + Math.floorMod(System.nanoTime(), 90000000L));
        ((EditText) screen.findViewById(R.id.nom)).setText(" Hounkpè ");
        ((EditText) screen.findViewById(R.id.prenom)).setText("Rita");
        ((EditText) screen.findViewById(R.id.numero)).setText(number);
        // Position 2 is Porto-Novo, after the prompt and Cotonou.
        choose(screen, 2);
        screen.findViewById(R.id.enregistrement).performClick();

        TestSupport.next(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.showedToast("Enregistrement réussi"));
        MyPrefsManager prefs = new MyPrefsManager(screen);
        assertTrue(prefs.getUserId() > 0);
        // The name is stored trimmed and upper-cased; the first name is kept as typed.
        assertEquals("HOUNKPÈ", prefs.getUserNom());
        assertEquals("Rita", prefs.getUserPreNom());
        assertEquals(number, prefs.getUserNumero());
        // The commune id is stored as the string "2", and the logo is taken from the cached
        // commune.
        assertEquals("2", MyPrefsManager.getUserCommune());
        assertEquals("Porto-Novo", prefs.getUserNomCommune());
        assertEquals("logo_porto_novo.png", MyPrefsManager.getCommuneLogo());
        assertFalse(MyPrefsManager.isFirstTimeLaunch());
    }

    @Test
    public void laterLaunchGoesStraightToMainActivity() {
        TestSupport.registered(5, 1, "Cotonou");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        TestSupport.next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    private static void choose(Enregistrement screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(position);
        // Idling lets the spinner's selection callback run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNothingSent(Enregistrement screen) {
        // The progress bar shows only once a request is sent, so GONE means nothing went out.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
