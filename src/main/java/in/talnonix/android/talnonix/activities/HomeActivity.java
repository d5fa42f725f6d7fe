package in.talnonix.android.talnonix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.talnonix.android.talnonix.R;

/**
 * Landing screen for a user with no stored access token (BaseActivity sends them here); it
 * offers log in, sign up and the sign-up mobile-verification step.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Login answers Back with a new landing screen, so this one is not kept beneath it.
        findViewById(R.id.homeLoginButton).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        // Sign up and mobile verification open on top of this screen, which stays beneath them, so
        // Back returns here.
        findViewById(R.id.homeSignupButton).setOnClickListener(v ->
                startActivity(new Intent(this, SignupActivity.class)));

        findViewById(R.id.homeVerifyMobileButton).setOnClickListener(v ->
                startActivity(new Intent(this, SignupMobileVerifyActivity.class)));
    }
}
