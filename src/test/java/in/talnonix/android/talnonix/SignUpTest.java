/*
 * Exercises sign-up under Robolectric against the in-process Backend, reusing SignInTest's launch,
 * open, alert and code helpers. A flow starts at the landing screen with fillForm, which fills
 * every field and picks the first state. The mobile number is verified through the code screen,
 * which returns to a fresh sign-up screen before submitting. The same shared screen list is torn
 * down after each test through SignInTest.closeAll. A third test covers the separate sign-up
 * mobile-verification step and its six code boxes.
 */
package in.talnonix.android.talnonix;

import static in.talnonix.android.talnonix.SignInTest.launch;
import static in.talnonix.android.talnonix.SignInTest.open;
import static in.talnonix.android.talnonix.SignInTest.latestAlertMessage;
import static in.talnonix.android.talnonix.SignInTest.latestAlertTitle;
import static in.talnonix.android.talnonix.SignInTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.HomeActivity;
import in.talnonix.android.talnonix.activities.OtpVerificationActivity;
import in.talnonix.android.talnonix.activities.SignupActivity;
import in.talnonix.android.talnonix.activities.SignupMobileVerifyActivity;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.stubs.Backend;

/** Sign up with a verified mobile number, and the sign-up mobile-verification step. */
public class SignUpTest extends AppTest {

    /**
     * Application context, used to check that no access token was stored.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void closeScreens() {
        // Shares SignInTest's static screen list, so its teardown applies here too.
        SignInTest.closeAll();
    }

    @Test
    public void signUpWithAVerifiedNumberOpensTheDashboardAskingToVerifyTheEmail() {
        SignupActivity signup = fillForm("new.owner@example.com");
        // The verify link opens the code screen for the form's mobile number.
        tap(signup, R.id.verifyPhoneTextView);
        OtpVerificationActivity otp = open(signup, OtpVerificationActivity.class);
        typeCode(otp, Backend.lastCodeSent());
        tap(otp, R.id.enterPhoneNumberButton);
        // A verified code returns to a new sign-up screen, whose fields must still hold what was
        // typed.
        SignupActivity verified = open(otp, SignupActivity.class);
        // The verify link's text changes to "Change" once the number is verified.
        assertEquals("Change", text(verified, R.id.verifyPhoneTextView));
        assertEquals("Neha Kapoor", text(verified, R.id.nameEditText));

        tap(verified, R.id.submitButton);
        DashboardActivity dashboard = open(verified, DashboardActivity.class);
        // The dashboard opens with an alert asking to verify the email.
        assertEquals("Verify Email", latestAlertTitle());
        await("profile name", () -> "Neha Kapoor".equals(text(dashboard, R.id.drawerNameTextView)));
    }

    @Test
    public void formRefusesABadEmailAndTheServerRefusesANumberWhoseCodeWasNeverChecked() {
        SignupActivity signup = fillForm("not-an-email");
        tap(signup, R.id.verifyPhoneTextView);
        OtpVerificationActivity otp = open(signup, OtpVerificationActivity.class);
        // Leaves the code screen without entering a code, so the number stays unverified.
        otp.onBackPressed(); // back to the form without entering the code
        SignupActivity back = open(otp, SignupActivity.class);
        // The latest alert is still the state list from fillForm; any new alert would replace it.
        AlertDialog stateChoice = ShadowAlertDialog.getLatestAlertDialog();
        tap(back, R.id.submitButton);
        // Runs pending main-looper work so a refusal, if any, would already show.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The malformed email is rejected with no new alert, so the latest dialog is unchanged.
        assertSame(stateChoice, ShadowAlertDialog.getLatestAlertDialog());

        type(back, R.id.emailEditText, "new.owner@example.com");
        tap(back, R.id.submitButton);
        // A valid email gets past the form, so the server's answer arrives as a new alert.
        await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != stateChoice);
        assertEquals("Please verify your mobile number first.", latestAlertMessage());
        // The refusal leaves no access token stored.
        assertNull(StorageUtility.getAccessToken(context));
    }

    @Test
    public void mobileVerificationStepSendsACodeAndClosesOnceItIsVerified() {
        HomeActivity home = launch(HomeActivity.class, null);
        tap(home, R.id.homeVerifyMobileButton);
        SignupMobileVerifyActivity step = open(home, SignupMobileVerifyActivity.class);
        type(step, R.id.signupMobileEditText, "9000000002");
        tap(step, R.id.signupSendSmsOtpbutton);
        // The code boxes appear only after the send request answers, so their visibility is
        // polled.
        await("code boxes", () -> step.findViewById(R.id.signupEnterSmsOtpLinearLayout).getVisibility() == View.VISIBLE);

        String code = Backend.lastCodeSent();
        // This step takes six digits, unlike the four on the sign-in code screen.
        int[] boxes = {R.id.signupSmsOtpEditText1, R.id.signupSmsOtpEditText2, R.id.signupSmsOtpEditText3,
                R.id.signupSmsOtpEditText4, R.id.signupSmsOtpEditText5, R.id.signupSmsOtpEditText6};
        for (int i = 0; i < boxes.length; i++) {
            // The code from Backend must have at least six characters or charAt throws.
            type(step, boxes[i], String.valueOf(code.charAt(i)));
        }
        tap(step, R.id.signupMobileVerifyButton);
        // A verified number finishes the step screen.
        await("the step to close", step::isFinishing);
    }

    /** Landing screen, Sign up, and every field filled with the given email. */
    private static SignupActivity fillForm(String email) {
        HomeActivity home = launch(HomeActivity.class, null);
        tap(home, R.id.homeSignupButton);
        SignupActivity signup = open(home, SignupActivity.class);
        type(signup, R.id.nameEditText, "Neha Kapoor");
        type(signup, R.id.companyNameEditText, "Kapoor Traders");
        type(signup, R.id.emailEditText, email);
        type(signup, R.id.mobileNumberEditText, "9000000001");
        // The state field opens a list dialog; the first entry is chosen.
        tap(signup, R.id.stateConstraintLayout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return signup;
    }
}
