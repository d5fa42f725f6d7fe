/*
 * Checks the cold start with no stored token: the launcher screen routes to the landing screen,
 * whose login button opens the login screen and finishes the landing screen.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.talnonix.android.talnonix.activities.BaseActivity;
import in.talnonix.android.talnonix.activities.HomeActivity;
import in.talnonix.android.talnonix.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoTokenTheLandingScreenOpensLogin() {
        // No token is stored, so the launcher routes to the landing screen.
        Activity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Intent next = shadowOf(base).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // The landing screen is launched with the routed intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        home.findViewById(R.id.homeLoginButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Login's Back opens a new landing screen: this one does not stay beneath it.
        assertTrue(home.isFinishing());
    }
}
