/*
 * Drives the sign-in screens under Robolectric against the in-process Backend: password reset,
 * Google sign-in, one-time-code sign-in, and the refresh or loss of an expired session. Each
 * screen is started through launch, which records its controller in the shared static OPEN list.
 * The next screen is reached through open, which drains the intents the current screen started
 * until one names the expected class, then launches that intent. closeAll runs after every test
 * here and in SignUpTest, so screens never outlive the test that opened them. The alert, code and
 * navigation helpers are package-visible so SignUpTest can reuse them.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import in.talnonix.android.talnonix.activities.BaseActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.EnterNumberForOtpActivity;
import in.talnonix.android.talnonix.activities.HomeActivity;
import in.talnonix.android.talnonix.activities.LoginActivity;
import in.talnonix.android.talnonix.activities.OtpVerificationActivity;
import in.talnonix.android.talnonix.models.ContactGroups;
import in.talnonix.android.talnonix.utilities.DBHandler;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;
import in.talnonix.stubs.Backend;

/** Forgot password, Google sign-in, one-time-code sign-in and keeping the session. */
public class SignInTest extends AppTest {

    /** Long enough for the login chain on a slow machine, short enough to wait out. */
    private static final long TOKEN_SECONDS = 15;

    /** Screens opened by this class's helpers, destroyed after each test. */
    static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /**
     * Application context, used to read the stored token and preferences and to reach the local
     * database.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Destroys the screens a test opened: a dashboard left alive stays registered with the
     * static Permissions, UserDetail and Agent listeners and would take the next test's answers.
     */
    @After
    public void closeScreens() {
        // The same teardown SignUpTest calls, since both classes share the static OPEN list.
        closeAll();
    }

    static void closeAll() {
        // Walks newest first, so a screen is torn down before the screen that started it.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = OPEN.get(i);
            // A screen the test already drove to destroyed is not taken through pause, stop and
            // destroy again.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // OPEN is static and outlives the test instance, so it is emptied for the next test.
        OPEN.clear();
    }

    /** Like next(), but skips started intents that name no screen and keeps the screen for closeAll. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // One-element array so the lambda can record the match while the variable stays
        // effectively final.
        Intent[] started = new Intent[1];
        await(screen.getSimpleName(), () -> {
            // Each poll drains every pending intent; intents with no component or for another
            // class are dropped, and if several match, the last one wins.
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = intent;
                }
            }
            // Once a match is stored it persists across polls, so a later empty drain still ends
            // the wait.
            return started[0] != null;
        });
        // Launching with the captured intent hands its extras to the new screen.
        return launch(screen, started[0]);
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible before the test
        // touches its views.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so closeAll destroys it after the test.
        OPEN.add(controller);
        return controller.get();
    }

    /**
     * Fills the login form with the id and password, submits it, and waits for the given landing
     * screen to be started.
     */
    static <T extends Activity> T logInAs(String id, String password, Class<T> lands) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.nameEditText, id);
        type(login, R.id.signinPasswordTextInputLayout, password);
        tap(login, R.id.submitButton);
        return open(login, lands);
    }

    @Test
    public void forgotPasswordSendsALinkToAKnownAddressAndShowsTheServerMessageOtherwise() {
        LoginActivity login = launch(LoginActivity.class, null);
        resetPassword(login, "owner@acme.example");
        // A registered address yields an alert with the success title; the unknown one below
        // produces only a toast carrying the server's message.
        await("link sent", () -> "Link sent successfully".equals(latestAlertTitle()));

        resetPassword(login, "nobody@acme.example");
        awaitToast("Email Id not registered");
    }

    @Test
    public void googleAccountWithOneLoginIdOpensTheDashboard() {
        LoginActivity login = launch(LoginActivity.class, null);
        // Feeds the result straight to the login screen with request code 1 and RESULT_OK, as if
        // the Google picker had returned this account.
        login.onActivityResult(1, Activity.RESULT_OK, googleResult("owner@acme.example"));
        DashboardActivity dashboard = open(login, DashboardActivity.class);
        // The drawer name fills in only after the profile request answers, so it is polled rather
        // than asserted at once.
        await("profile name", () -> "Asha Rao".equals(text(dashboard, R.id.drawerNameTextView)));
    }

    @Test
    public void googleAccountWithSeveralLoginIdsSignsInWithTheChosenOne() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.onActivityResult(1, Activity.RESULT_OK, googleResult("team@bright.example"));
        // An email tied to several login IDs produces a choice dialog whose title is a custom
        // view, not the plain title.
        AlertDialog choice = awaitAlert();
        assertEquals("Select Login ID", ((TextView) shadowOf(choice).getCustomTitleView()).getText().toString());
        // Picks the second login ID; the expected profile name belongs to that ID.
        shadowOf(choice).clickOnItem(1);
        DashboardActivity dashboard = open(login, DashboardActivity.class);
        await("profile name", () -> "Meera Iyer".equals(text(dashboard, R.id.drawerNameTextView)));
    }

    @Test
    public void googleAccountNotRegisteredIsRefused() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.onActivityResult(1, Activity.RESULT_OK, googleResult("stranger@example.com"));
        await("refusal", () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && "Email Id not registered with Acme Voice".equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        // A refused Google account leaves no access token stored.
        assertNull(StorageUtility.getAccessToken(context));
    }

    @Test
    public void oneTimeCodeForANumberWithOneLoginIdOpensTheDashboard() {
        OtpVerificationActivity otp = requestCode("9876543210");
        // The code is read back from Backend, which records the last code it sent.
        typeCode(otp, Backend.lastCodeSent());
        // The button with this id submits the entered code.
        tap(otp, R.id.enterPhoneNumberButton);
        DashboardActivity dashboard = open(otp, DashboardActivity.class);
        await("profile name", () -> "Asha Rao".equals(text(dashboard, R.id.drawerNameTextView)));
    }

    @Test
    public void oneTimeCodeForANumberWithSeveralLoginIdsSignsInWithTheChosenOne() {
        OtpVerificationActivity otp = requestCode("9123456780");
        typeCode(otp, Backend.lastCodeSent());
        tap(otp, R.id.enterPhoneNumberButton);
        shadowOf(awaitAlert()).clickOnItem(1);
        DashboardActivity dashboard = open(otp, DashboardActivity.class);
        await("profile name", () -> "Meera Iyer".equals(text(dashboard, R.id.drawerNameTextView)));
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndAResentCodeSignsIn() {
        OtpVerificationActivity otp = requestCode("9876543210");
        String first = Backend.lastCodeSent();
        // Chooses a code that cannot match the one sent: if "1111" was sent it types "2222",
        // otherwise "1111".
        typeCode(otp, first.equals("1111") ? "2222" : "1111");
        tap(otp, R.id.enterPhoneNumberButton);
        await("wrong code", () -> "Invalid OTP".equals(latestAlertMessage()));

        // Resend unlocks after its 30 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tap(otp, R.id.resendOtpImageView);
        await("a new code", () -> !first.equals(Backend.lastCodeSent()));
        // Remembered so the next refusal is detected as a new dialog, not by re-reading the old
        // message.
        AlertDialog firstRefusal = ShadowAlertDialog.getLatestAlertDialog();
        // The first code has been superseded by the resend and must now be refused.
        typeCode(otp, first);
        tap(otp, R.id.enterPhoneNumberButton);
        await("old code refused", () -> ShadowAlertDialog.getLatestAlertDialog() != firstRefusal);
        assertEquals("Invalid OTP", latestAlertMessage());

        // Only the newest code signs in.
        typeCode(otp, Backend.lastCodeSent());
        tap(otp, R.id.enterPhoneNumberButton);
        open(otp, DashboardActivity.class);
    }

    @Test
    public void requestAfterTheTokenExpiredIsParkedAndReplayedWithARefreshedToken() {
        // A short token lifetime lets waitPastExpiry finish within the test.
        Backend.setTokenLifetime(TOKEN_SECONDS);
        logInAs("acme.admin", "acme@2024", DashboardActivity.class);
        String first = StorageUtility.getAccessToken(context);
        long firstExp = waitPastExpiry();

        // Back in the app: the dashboard's requests find the token expired.
        reopen();
        // Requires a stored token that is present and differs from the first.
        await("a refreshed token", () -> StorageUtility.getAccessToken(context) != null
                && !first.equals(StorageUtility.getAccessToken(context)));
        String refreshed = StorageUtility.getAccessToken(context);
        // The refreshed session's expire_at must lie beyond the first one's.
        assertTrue(Long.parseLong(StorageUtility.getString("expire_at", context)) > firstExp);
        // After another second of main-looper work, the stored token must still be the refreshed
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(refreshed, StorageUtility.getAccessToken(context));
    }

    @Test
    public void refusedRefreshSaysSessionExpiredAndClearsEverything() {
        Backend.setTokenLifetime(TOKEN_SECONDS);
        logInAs("acme.admin", "acme@2024", DashboardActivity.class);
        // Seeds one contact-group row so the clearing of the local database on session loss can be
        // observed.
        DBHandler.getInstance(context).getWritableDatabase().execSQL("INSERT INTO " + ContactGroups.TABLE_NAME
                + " (" + ContactGroups.COLUMN_ID + ", " + ContactGroups.COLUMN_NAME + ") VALUES (1, 'Leads')");
        waitPastExpiry();
        Backend.reset(); // the server forgets its sessions, so it refuses the refresh

        DashboardActivity again = reopen();
        awaitToast("Session expired. Please log in again.");
        // After the toast, the dashboard hands over to the launcher screen.
        BaseActivity base = open(again, BaseActivity.class);
        assertNull(StorageUtility.getAccessToken(context));
        assertNull(StorageUtility.getString(StorageUtility.PROFILE, context));
        // The seeded contact-group row is gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(DBHandler.getInstance(context).getReadableDatabase(),
                ContactGroups.TABLE_NAME));
        // The dashboard's requests parked during the refresh are dropped, not kept for a later one.
        assertTrue(VolleySingletonUtility.INSTANCE.getRequestList().isEmpty());
        // With no token left, the launcher routes to the landing screen.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(base).getNextStartedActivity().getComponent().getClassName());
    }

    private static void resetPassword(LoginActivity login, String email) {
        tap(login, R.id.forgotPasswordTextView);
        // Assumes the forgot-password tap opened a dialog and that it is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.forgotPasswordTextInput)).setText(email);
        dialog.findViewById(R.id.submitButton).performClick();
    }

    /** The result Google's sign-in screen hands back: the account, with an ID token for the email. */
    private static Intent googleResult(String email) {
        // Builds a signed-in account whose ID token comes from Backend for this email and whose
        // expiry is one hour ahead, in epoch seconds (currentTimeMillis / 1000 + 3600).
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", Backend.googleIdToken(email), email,
                "User", "User", null, null, System.currentTimeMillis() / 1000 + 3600, "1", new HashSet<>());
        // The account is carried in the "googleSignInAccount" extra.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Login screen, "login with OTP", the number, Send: the code screen. */
    private static OtpVerificationActivity requestCode(String mobile) {
        LoginActivity login = launch(LoginActivity.class, null);
        tap(login, R.id.otpLoginTextView);
        // Each step waits for the next screen's intent before typing into it.
        EnterNumberForOtpActivity enter = open(login, EnterNumberForOtpActivity.class);
        type(enter, R.id.otpMobileNumberEditText, mobile);
        tap(enter, R.id.sendOtpButton);
        return open(enter, OtpVerificationActivity.class);
    }

    static void typeCode(Activity otp, String code) {
        // The code must have at least four characters or charAt throws; characters past the fourth
        // are ignored.
        int[] boxes = {R.id.firstDigitEditText, R.id.secondDigitEditText, R.id.thirdDigitEditText, R.id.fourthDigitEditText};
        for (int i = 0; i < boxes.length; i++) {
            type(otp, boxes[i], String.valueOf(code.charAt(i)));
        }
    }

    static AlertDialog awaitAlert() {
        // Any alert counts, including one left from an earlier step in the same test.
        await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestAlertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog with no title reads as the string "null", not null.
        return alert == null ? null : String.valueOf(shadowOf(alert).getTitle());
    }

    static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Waits until the stored token's exp has passed; answers that exp. */
    private long waitPastExpiry() {
        // expire_at is stored as decimal epoch seconds; if it is absent, parseLong throws
        // NumberFormatException.
        long exp = Long.parseLong(StorageUtility.getString("expire_at", context));
        // Strictly greater: with exp 1000, the wait ends once the clock reads 1001 seconds.
        await("the token to expire", () -> System.currentTimeMillis() / 1000 > exp);
        return exp;
    }

    /** The app opened again: the launcher routes a stored session to the dashboard. */
    private static DashboardActivity reopen() {
        // The launcher screen routes a stored session to the dashboard, which open then waits for.
        BaseActivity base = launch(BaseActivity.class, null);
        return open(base, DashboardActivity.class);
    }
}
