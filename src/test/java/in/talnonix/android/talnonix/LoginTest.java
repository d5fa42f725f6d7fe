/*
 * Tests the sign-in flow against the Backend routes. A correct ID and password stores a token, an
 * expiry and the permissions, then leads to the dashboard. A rejected password, a reply with no
 * tokens, or a form that fails its own checks stores no token. After each test,
 * SignInTest.closeAll is called.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import in.talnonix.android.talnonix.activities.BaseActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.LoginActivity;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.stubs.Backend;

public class LoginTest extends AppTest {

    /**
     * The application context reads the same StorageUtility store the activities write to, so the
     * token checks see what the login saved.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void closeScreens() {
        SignInTest.closeAll();
    }

    @Test
    public void rightPairStoresTheSessionAndOpensTheDashboardWithTheProfileName() {
        DashboardActivity dashboard = SignInTest.logInAs("acme.admin", "acme@2024", DashboardActivity.class);
        assertNotNull(StorageUtility.getAccessToken(context));
        assertNotNull(StorageUtility.getString("expire_at", context));
        assertNotNull(StorageUtility.getString(StorageUtility.PERMISSIONS, context));
        // The name is polled rather than asserted at once, since the drawer header text may be
        // filled after the dashboard is created.
        await("profile name", () -> "Asha Rao".equals(text(dashboard, R.id.drawerNameTextView)));

        // With the token stored, the launcher goes straight to the dashboard.
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The new BaseActivity starts no screen of its own choosing; the first started intent must
        // name DashboardActivity, proving the stored token alone decides the route.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(base).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrAnAnswerWithoutATokenShowsWhyAndHidesTheOverlay() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.nameEditText, "acme.admin");
        type(login, R.id.signinPasswordTextInputLayout, "wrong-password");
        tap(login, R.id.submitButton);
        awaitToast("Invalid credentials");
        assertNull(StorageUtility.getAccessToken(context));

        // The same LoginActivity is reused, so the ID field still holds acme.admin and only the
        // password is retyped. From here on, answers arrive without tokens.
        Backend.leaveOutTokens();
        type(login, R.id.signinPasswordTextInputLayout, "acme@2024");
        tap(login, R.id.submitButton);
        awaitToast("Unexpected response from the server. Please try again later.");
        // A hidden overlay means the form is usable again after the failure.
        assertEquals(View.GONE, login.findViewById(R.id.loginOverlay).getVisibility());
        assertNull(StorageUtility.getAccessToken(context));
    }

    @Test
    public void formRefusesAnEmptyIdOrAShortPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // First submit has an empty ID; the second has an ID but a three-character password.
        type(login, R.id.signinPasswordTextInputLayout, "acme@2024");
        tap(login, R.id.submitButton);
        type(login, R.id.nameEditText, "acme.admin");
        type(login, R.id.signinPasswordTextInputLayout, "abc");
        tap(login, R.id.submitButton);
        // Idling the main looper runs anything the taps posted, so a started screen would show up
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(StorageUtility.getAccessToken(context));
    }
}
