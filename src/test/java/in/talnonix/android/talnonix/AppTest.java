package in.talnonix.android.talnonix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import in.talnonix.android.talnonix.activities.LoginActivity;
import in.talnonix.android.talnonix.models.Agent;
import in.talnonix.android.talnonix.models.LiveCallsToken;
import in.talnonix.android.talnonix.models.Permissions;
import in.talnonix.android.talnonix.models.UserDetail;
import in.talnonix.android.talnonix.utilities.AppUpdate;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;
import in.talnonix.stubs.Backend;

/** Runs the app's screens against the stand-in backend, as a user would: type, tap, read. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() {
        // Once per test class; resetBackend then clears its state before each test.
        Backend.start();
    }

    /** The screens a test opened: closed after it, so none stays registered for the next test. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    /**
     * Each test stands for a fresh start of the app's process: the app's static fetch flags and
     * listener lists, which outlive a test in this JVM, start empty again.
     */
    @Before
    public void freshProcess() throws Exception {
        // Only non-final static booleans are reset, since a final one cannot be set. Static
        // collections are cleared in place, so final ones are emptied too, and null ones are left
        // alone. Other static fields keep their values.
        for (Class<?> c : new Class<?>[]{Permissions.class, Agent.class, UserDetail.class, LiveCallsToken.class,
                AppUpdate.class, VolleySingletonUtility.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getType() == boolean.class && !Modifier.isFinal(f.getModifiers())) {
                    f.setBoolean(null, false);
                } else if (Collection.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                    ((Collection<?>) f.get(null)).clear();
                }
            }
        }
        // The app's one request queue outlives a test too: what an earlier test left in flight (with a
        // token the reset backend no longer knows) is dropped, not answered into this test.
        VolleySingletonUtility.getRequestQueue(ApplicationProvider.getApplicationContext()).cancelAll(request -> true);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // A test may already have closed a screen itself; this check keeps it from being
            // destroyed twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Opens a screen as the system would, with the intent it was started with (or none). */
    protected static <T extends Activity> T openScreen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        // setup runs create, start and resume and makes the window visible before the activity is
        // returned.
        return controller.setup().get();
    }

    /** Lets the main looper run (Volley answers arrive there) until the condition holds. */
    protected static void await(String what, BooleanSupplier done) {
        // Up to 20 s of real time, polling every 20 ms. Volley works on its own threads, so real
        // time has to pass between idles for answers to arrive.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked right after each idle, so even the first check sees what
            // the main looper had queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the activity starts the given screen, then opens it with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        return openScreen(screen, awaitStarted(from, screen.getName()));
    }

    /** Waits until the activity starts the screen of this class name, and returns its intent. */
    protected static Intent awaitStarted(Activity from, String className) {
        Intent[] started = new Intent[1];
        // The short class name keeps the timeout message readable.
        await(className.substring(className.lastIndexOf('.') + 1), () -> {
            // getNextStartedActivity removes the intent it returns, so intents for other screens
            // are used up and lost while waiting.
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(className)) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void awaitToast(String text) {
        // Before any toast this is the text "null", which never matches.
        await("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Logs in through the login screen and returns the screen it opens. */
    protected static <T extends Activity> T logIn(String id, String password, Class<T> lands) {
        LoginActivity login = openScreen(LoginActivity.class, null);
        type(login, R.id.nameEditText, id);
        type(login, R.id.signinPasswordTextInputLayout, password);
        tap(login, R.id.submitButton);
        return next(login, lands);
    }
}
