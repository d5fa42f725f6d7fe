/*
 * Adds a SignupMobileVerifyFragment on a first start or finds the restored one, and wires the
 * Verify button to its verifyOtp. It implements SignupProgressListener so the fragment can lock
 * and unlock that button and close the screen.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.SignupMobileVerifyFragment;
import in.talnonix.android.talnonix.interfaces.SignupProgressListener;

/**
 * Hosts the sign-up mobile-verification step (SignupMobileVerifyFragment): the fragment sends the
 * code, the Verify button checks it, and the step closes once the number is verified.
 */
public class SignupMobileVerifyActivity extends AppCompatActivity implements SignupProgressListener {

    Button verifyButton;
    SignupMobileVerifyFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_mobile_verify);

        verifyButton = findViewById(R.id.signupMobileVerifyButton);

        // With saved state the fragment manager has already restored the fragment, so it is looked
        // up rather than replaced, and the field then points at the live instance that the button
        // calls.
        if (savedInstanceState == null) {
            fragment = new SignupMobileVerifyFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.signupMobileVerifyContainer, fragment)
                    .commit();
        } else {
            fragment = (SignupMobileVerifyFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.signupMobileVerifyContainer);
        }

        verifyButton.setOnClickListener(v -> fragment.verifyOtp());
    }

    @Override
    public void nextScreen() {
        finish();
    }

    /**
     * disableView and enableView only toggle the Verify button; the fragment decides when to call
     * them.
     */
    @Override
    public void disableView() {
        verifyButton.setEnabled(false);
    }

    @Override
    public void enableView() {
        verifyButton.setEnabled(true);
    }
}
