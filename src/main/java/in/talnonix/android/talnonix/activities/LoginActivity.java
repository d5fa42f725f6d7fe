/*
 * Runs the login screen and sends the user down one of three sign-in paths. An id and password are
 * checked locally and then handed to LoginUtility.loginWithId. A Google sign-in result returns
 * through onActivityResult, and its ID token goes to LoginUtility.loginWithGoogle. The OTP link
 * opens EnterNumberForOtpActivity. A bottom-anchored dialog collects an email into the shared
 * email field, and resetPassword then posts it with Volley. checkInput sets validationPassed, and
 * the focus listeners read it so that a failed field keeps its error border after losing focus.
 */
package in.talnonix.android.talnonix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.UserDetail;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.LoginUtility;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;
import in.talnonix.android.talnonix.utilities.StorageUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    final String TAG = "LoginActivity";
    EditText mUsernameTextInputLayout;
    EditText mPasswordTextInputLayout;
    ConstraintLayout mLoginButton;
    Intent intent;
    TextView mForgotPasswordTextView;
    TextView showPasswordTextView;
    TextView loginWithOtpTextView;
    ScrollView scrollView;
    /**
     * Backgrounds of the two input containers, changed in place through setStroke. Their border
     * colour shows state: light grey when idle, sky blue when focused, and the error colour after
     * a failed check.
     */
    GradientDrawable loginGradientDrawable;
    GradientDrawable passwordGradientDrawable;
    ConstraintLayout usernameConstraintLayout, passwordConstraintLayout;
    /**
     * True while the password is masked, so the next tap on the toggle reveals it.
     */
    boolean showPasswordFlag = true;
    /**
     * Result of the last checkInput call. It starts true so that borders fall back to grey on blur
     * before any submit attempt.
     */
    boolean validationPassed = true;
    /**
     * Set by the forgot-password dialog before resetPassword runs. resetPassword reads it later
     * through getParams, when Volley builds the request body.
     */
    String email = "";
    RelativeLayout overlay;
    SignInButton googleSignInButton;
    GoogleSignInClient mGoogleSignInClient;
    String idToken;
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result.
     */
    final int RC_SIGN_IN = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        scrollView = findViewById(R.id.scrollView);
        mUsernameTextInputLayout = findViewById(R.id.nameEditText);
        usernameConstraintLayout = findViewById(R.id.loginIDConstraintLayout);
        // The cast needs the layout to give this container a GradientDrawable background. Any
        // other drawable type throws ClassCastException in onCreate.
        loginGradientDrawable = (GradientDrawable) usernameConstraintLayout.getBackground();
        mPasswordTextInputLayout = findViewById(R.id.signinPasswordTextInputLayout);
        passwordConstraintLayout = findViewById(R.id.mobileNumberConstraintLayout);
        passwordGradientDrawable = (GradientDrawable) passwordConstraintLayout.getBackground();
        mLoginButton = findViewById(R.id.submitButton);
        mForgotPasswordTextView = findViewById(R.id.forgotPasswordTextView);
        loginWithOtpTextView = findViewById(R.id.otpLoginTextView);
        showPasswordTextView = findViewById(R.id.showPasswordTextView);
        googleSignInButton = findViewById(R.id.signInWithGoogleButton);
        overlay = findViewById(R.id.loginOverlay);
        // Build a GoogleSignInClient that requests an ID token and the user's email.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build());

        // Both fields start with the idle grey border at a width of 3.
        loginGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
        passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));

        // On focus the container gets elevation 8 and a blue border. On blur it goes back to grey
        // unless the last check failed. validationPassed covers both fields together, so a valid
        // username still turns red on blur if only the password failed.
        mUsernameTextInputLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                usernameConstraintLayout.setElevation(8);
                loginGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
            } else {
                usernameConstraintLayout.setElevation(0);
                if (!validationPassed)
                    loginGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                else
                    loginGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
            }
        });

        mPasswordTextInputLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                passwordConstraintLayout.setElevation(8);
                passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
            } else {
                passwordConstraintLayout.setElevation(0);
                if (!validationPassed)
                    passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                else
                    passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
            }
        });

        // Submit runs in a fixed order: connectivity check, local validation, hiding the keyboard,
        // then the LoginUtility call. Each failed step returns before the next one runs.
        mLoginButton.setOnClickListener(v -> {
            // Check user's internet connection before further operations
            if (!NetworkingUtility.checkInternetConnection(LoginActivity.this)) {

                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        })
                        .show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                return;
            }

            // checkInput has already painted the failing fields red, so returning here leaves them
            // marked.
            if (!checkInput())
                return;

            String username = mUsernameTextInputLayout.getText().toString();
            String password = mPasswordTextInputLayout.getText().toString();

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus. The guard avoids calling
            // getWindowToken on null.
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            LoginUtility.loginWithId(username, password, LoginActivity.this, overlay);
        });

        mForgotPasswordTextView.setOnClickListener((v) -> {
            // A new dialog is built on every tap. Its views are looked up on the dialog rather
            // than the activity, because they belong to the dialog's own layout.
            Dialog dialog = new Dialog(this, R.style.DialogNoMargin);
            dialog.setContentView(R.layout.activity_forgot_password);
            Button sendButton = dialog.findViewById(R.id.submitButton);
            GradientDrawable buttonBackground = (GradientDrawable) sendButton.getBackground();
            buttonBackground.setCornerRadius(15);
            TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
            TextView forgotPasswordTextInputLayout = dialog.findViewById(R.id.forgotPasswordTextInput);

            GradientDrawable gradientDrawable = (GradientDrawable) forgotPasswordTextInputLayout.getBackground();
            gradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
            // Works like the main fields' focus handling but does not keep errors. Only the send
            // button paints this border red, and refocusing turns it blue again.
            forgotPasswordTextInputLayout.setOnFocusChangeListener((v1, hasFocus) -> {
                if (hasFocus)
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
                else
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
            });

            cancelTextView.setOnClickListener(v1 -> dialog.dismiss());
            sendButton.setOnClickListener(v12 -> {
                // The email goes into the field rather than a local variable, because getParams in
                // resetPassword reads it later.
                email = forgotPasswordTextInputLayout.getText().toString();
                // An empty entry only marks the border red. The dialog stays open and no request
                // is sent.
                if (email.length() < 1) {
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    return;
                }
                if (!NetworkingUtility.checkInternetConnection(LoginActivity.this)) {

                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("No internet connection")
                            .setMessage("Please check your internet connection.")
                            .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                            })
                            .show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    return;
                }
                // resetPassword only queues an asynchronous request, so the dialog closes right
                // away while the overlay shows that the request is running.
                resetPassword();
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                dialog.dismiss();
            });
            // The dialog window is anchored to the bottom, spans the full width and wraps its
            // content in height.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        });

        loginWithOtpTextView.setOnClickListener((v) -> {
            Intent intent = new Intent(this, EnterNumberForOtpActivity.class);
            startActivity(intent);
        });

        // A null transformation shows the password as plain text, and PasswordTransformationMethod
        // masks it again. The label and flag change together so the next tap does the opposite.
        showPasswordTextView.setOnClickListener((v) -> {
            if (showPasswordFlag) {
                mPasswordTextInputLayout.setTransformationMethod(null);
                showPasswordTextView.setText("Hide");
                showPasswordFlag = false;
            } else {
                mPasswordTextInputLayout.setTransformationMethod(new PasswordTransformationMethod());
                showPasswordTextView.setText("Show");
                showPasswordFlag = true;
            }
            // Moves the cursor to the end after the transformation changes, so typing continues
            // after the existing text.
            if (mPasswordTextInputLayout.length() > 0) {
                mPasswordTextInputLayout.setSelection(mPasswordTextInputLayout.length());
            }
        });
        googleSignInButton.setOnClickListener(view -> signIn());


    }

    /**
     * Launches Google's sign-in UI. The outcome comes back in onActivityResult tagged with
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // Results with any other request code are left to the super call.
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. In that case only a
     * stack trace is printed and the user stays on this screen.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            idToken = account.getIdToken();

            Logger.debug(TAG, "handleSignInResult: Google sign-in succeeded");
            LoginUtility.loginWithGoogle(idToken, LoginActivity.this, overlay);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored email as a form field to the forgot-password endpoint. The overlay is shown
     * before the request and hidden by both the success and error callbacks.
     */
    public void resetPassword() {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.voiceapp.example").setPath("/v1/auth/forgot_password");
        String url = builder.toString();


        overlay.setVisibility(View.VISIBLE);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getApplicationContext() == null) return;

                    overlay.setVisibility(View.GONE);


                    // The success dialog is skipped when the activity is finishing, because a
                    // dialog needs a live window.
                    if (!isFinishing()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogStyle)
                                .setTitle("Link sent successfully")
                                .setMessage("Reset link has been sent to your Email ID.")
                                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                                })
                                .show();
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    }
                }, error -> {
            if (getApplicationContext() == null) return;


            overlay.setVisibility(View.GONE);

            // networkResponse is null when no HTTP response arrived, such as on a timeout, and
            // then nothing is shown. Otherwise the body is parsed as JSON and its "message" is
            // toasted. A body that is not JSON or has no "message" key is only logged.
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                String jsonError = new String(response.data);
                try {
                    JSONObject jsonObject = new JSONObject(jsonError);
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Logger.error(TAG, "LoginActivity.resetPassword.onError: Error occurred while parsing json", e, true);
                }
            }
        }) {
            // Volley calls this when it builds the body, so the email sent is whatever the field
            // holds at that moment.
            @Override
            protected  Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // In constructor order, the policy sets an initial timeout of 0 ms, a maximum of 1 retry
        // and a backoff multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));

        // Every call creates and starts its own request queue rather than sharing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Returns true only if the username is non-empty and the password is 6 to 30 characters and
     * passes InputValidatorUtility.isValidPassword. For example, "abc12" fails the length check at
     * 5 characters. A failing field gets the error border, while a passing field keeps whatever
     * border it already had.
     */
    private boolean checkInput() {
        String username = mUsernameTextInputLayout.getText().toString();
        String password = mPasswordTextInputLayout.getText().toString();

        // Reset first so that a failure from an earlier attempt does not carry over.
        validationPassed = true;

        if (username.length() < 1) {
            loginGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
            validationPassed = false;
        }

        if (password.length() < 6) {
            passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
            validationPassed = false;
        } else if (password.length() > 30) {
            passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
            validationPassed = false;
        } else if (!InputValidatorUtility.isValidPassword(password, 6, 30)) {
            passwordGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
            validationPassed = false;
        }
        return validationPassed;
    }

    /**
     * Sends a GET for the profile with a bearer token from StorageUtility. On success it copies
     * name, email, user_balance and contact_number into UserDetail, re-enables the buttons and
     * opens DashboardActivity. A parse failure is logged, but the dashboard still opens. On error
     * the buttons are only re-enabled.
     */
    private void getprofile() {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.voiceapp.example").setPath("/v1/profile");
        String url = builder.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject object = new JSONObject(response);
                        String name = object.getString("name");
                        String email = object.getString("email");
                        double balance = object.getDouble("user_balance");
                        String contact = object.getString("contact_number");
                        UserDetail mUserDetail = UserDetail.getInstance(null);
                        // The balance is converted with String.valueOf on a double, so 50 becomes
                        // "50.0".
                        mUserDetail.setUserDetails(name, email, String.valueOf(balance), contact, getApplicationContext());

                    } catch (Exception e) {
                        Logger.error(TAG, "LoginActivity.getProfile: Error fetching profile data", e, true);

                    }

                    intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    setViewEnabled(true);
                    startActivity(intent);


                }, error -> {


            setViewEnabled(true);


        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + StorageUtility.getAccessToken(getApplicationContext()));
                return headers;
            }
        };

        // Set retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Delegates to setButtonsEnabled, which toggles the login button and the forgot-password link
     * together.
     */
    private void setViewEnabled(boolean flag) {
        setButtonsEnabled(flag);
    }

    private void setButtonsEnabled(boolean flag) {
        mLoginButton.setEnabled(flag);
        mForgotPasswordTextView.setEnabled(flag);
    }

    /**
     * Back opens HomeActivity and finishes this screen, so it leads to Home instead of the
     * previous screen on the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }
}
