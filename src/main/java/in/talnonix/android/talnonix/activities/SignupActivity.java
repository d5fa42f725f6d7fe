/*
 * Runs a sign-up form for name, company, email, mobile number and state, where the mobile number
 * must first go through an OTP round trip before the form can be submitted. Tapping the verify
 * link posts the number to the OTP send endpoint, then sendSignUpData packs the returned id and
 * the form values into a map and hands it to OtpVerificationActivity, closing this screen.
 * onCreate refills the form from a "map" extra using the same keys sendSignUpData writes, and
 * submitting requires that map to hold "otp_id". signUp then posts the form with that id and
 * passes the response to LoginUtility.
 */
package in.talnonix.android.talnonix.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.LoginUtility;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;
import in.talnonix.android.talnonix.utilities.StateData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields shared by the anonymous listeners, so each listener sees the latest flags,
 * selected state and map rather than values captured when onCreate ran.
 */
public class SignupActivity extends AppCompatActivity {

    ConstraintLayout nameConstraintLayout;
    ConstraintLayout companyNameConstraintLayout;
    ConstraintLayout emailConstraintLayout;
    ConstraintLayout mobileNumberConstraintLayout;
    ConstraintLayout overlay;
    ConstraintLayout signUpButtonConstraintLayout;
    ConstraintLayout stateConstraintLayout;

    EditText fullNameEditText;
    EditText companyNameEditText;
    EditText emailEditText;
    EditText mobileNumberEditText;

    GradientDrawable nameGradientDrawable;
    GradientDrawable companyNameGradientDrawable;
    GradientDrawable emailGradientDrawable;
    GradientDrawable mobileNumberGradientDrawable;
    GradientDrawable stateNameGradientDrawable;

    TextView stateNameTextView;
    TextView verifyPhoneTextView;

    /**
     * Carries form values and OTP data between screens under fixed keys; it is null until it
     * arrives from the intent or sendOtp succeeds.
     */
    HashMap<String, String> hashMap;

    /**
     * Source string parsed by parseStateData into the two parallel state lists.
     */
    final String stateData = StateData.data;

    /**
     * Index-aligned with stateIdArray: position i holds the display name whose server id is at
     * position i of the other list.
     */
    List<String> stateNameArray;
    List<String> stateIdArray;

    /**
     * Index into stateNameArray and stateIdArray; -1 means no state chosen, which fails
     * validation.
     */
    int selectedState = -1;
    /**
     * Whole-form result of the last submit attempt, also read by the focus listeners to choose a
     * border colour when a field loses focus.
     */
    boolean validationFlag = true;
    /**
     * True while the typed number passes the mobile validator; the verify link ignores taps while
     * it is false.
     */
    boolean verifyMobileTextViewFlag = false;
    /**
     * True once the incoming map marks the number as OTP-verified; it turns the verify link into a
     * "Change" action.
     */
    boolean isMobileVerifiedFlag = false;

    /**
     * Only the sign-up error dialog is kept here, so onDestroy can dismiss it.
     */
    AlertDialog errorDialog = null;

    String TAG = "SignupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // setView must run first because setFocus reads the backgrounds of the views it looks up.
        setView();
        setFocus();

        fullNameEditText.requestFocus();

        // Parsed before the intent is read, since restoring "state" checks its index against
        // stateNameArray.size().
        parseStateData(stateData);

        Intent intent = getIntent();
        if (intent != null) {
            // The map travels as a Serializable extra, so it is cast back; a missing extra leaves
            // hashMap null and the form empty.
            hashMap = (HashMap) intent.getSerializableExtra("map");
            if (hashMap != null) {
                if (hashMap.get("full_name") != null) {
                    fullNameEditText.setText(hashMap.get("full_name"));
                }
                if (hashMap.get("company_name") != null) {
                    companyNameEditText.setText(hashMap.get("company_name"));
                }
                if (hashMap.get("email") != null) {
                    emailEditText.setText(hashMap.get("email"));
                }
                if (hashMap.get("state") != null) {
                    // "state" holds the list index written by sendSignUpData, not a server id; for
                    // example "4" shows stateNameArray.get(4) only if the list has at least five
                    // entries.
                    selectedState = Integer.valueOf(hashMap.get("state"));
                    if (selectedState > -1 && selectedState < stateNameArray.size()) {
                        stateNameTextView.setText(stateNameArray.get(selectedState));
                    }
                }
                if (hashMap.get("mobile_number") != null) {
                    mobileNumberEditText.setText(hashMap.get("mobile_number"));
                    // The verify link is only highlighted and enabled if the restored number
                    // passes the same validator the text watcher uses.
                    if (InputValidatorUtility.isValidMobileNumber(hashMap.get("mobile_number"))) {
                        verifyPhoneTextView.setTextColor(getResources().getColor(R.color.sky_blue));
                        verifyMobileTextViewFlag = true;
                    }
                }
                // Only the presence of the key is checked; its value is never read. The field is
                // then made read-only and the link relabelled so the verified number cannot be
                // edited without pressing "Change".
                if (hashMap.get("otp_verified") != null) {
                    isMobileVerifiedFlag = true;
                    mobileNumberEditText.setTextColor(getResources().getColor(R.color.light_grey));
                    mobileNumberEditText.setClickable(false);
                    mobileNumberEditText.setFocusable(false);
                    mobileNumberEditText.setFocusableInTouchMode(false);
                    verifyPhoneTextView.setText("Change");
                }
            }
        }

        // Requests SMS receive permission with request code 1 whenever it has not yet been
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);

        signUpButtonConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Offline taps stop here, before any field is validated or coloured.
                if (!NetworkingUtility.checkInternetConnection(SignupActivity.this)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SignupActivity.this)
                            .setTitle("No internet connection")
                            .setMessage("Please check your internet connection.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    return;
                }

                // Reset before the checks so a previously failed attempt does not block a
                // now-valid form. No check returns early, so every invalid field gets a red border
                // in the same pass.
                validationFlag = true;
                if (fullNameEditText.getText().toString().length() < 1) {
                    nameGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                } else {
                    nameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
                if (companyNameEditText.getText().toString().length() < 1) {
                    companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                } else {
                    companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
                if (!InputValidatorUtility.isValidMobileNumber(mobileNumberEditText.getText().toString())) {
                    mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                } else {
                    mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
                if (!InputValidatorUtility.isValidEmail(emailEditText.getText().toString())) {
                    emailGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                } else {
                    emailGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
                if (selectedState == -1) {
                    stateNameGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                } else {
                    stateNameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
                // Checked after the number itself, so a missing OTP id paints the mobile border
                // red even when the number is well formed. Only "otp_id" is required here;
                // isMobileVerifiedFlag is not consulted.
                if (hashMap == null || hashMap.get("otp_id") == null) {
                    mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    validationFlag = false;
                    Toast.makeText(getApplicationContext(), "Mobile number not verified", Toast.LENGTH_SHORT).show();
                } else {
                    mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }

                // signUp runs only if all six checks left the flag true.
                if (validationFlag) signUp();
            }
        });

        mobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated on every edit, so deleting one digit from a valid number greys the
                // link and disables verification again.
                if (InputValidatorUtility.isValidMobileNumber(editable.toString())) {
                    verifyPhoneTextView.setTextColor(getResources().getColor(R.color.sky_blue));
                    verifyMobileTextViewFlag = true;
                } else {
                    verifyPhoneTextView.setTextColor(getResources().getColor(R.color.light_grey));
                    verifyMobileTextViewFlag = false;
                }
            }
        });

        verifyPhoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps do nothing until the typed number is valid.
                if (!verifyMobileTextViewFlag) return;

                if (!NetworkingUtility.checkInternetConnection(SignupActivity.this)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SignupActivity.this)
                            .setTitle("No internet connection")
                            .setMessage("Please check your internet connection.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    return;
                }

                // In the verified state the tap only unlocks the field: it restores colour and
                // focusability, focuses it and puts the cursor after the last character, without
                // clearing the stored OTP id.
                if (isMobileVerifiedFlag) {
                    isMobileVerifiedFlag = false;
                    mobileNumberEditText.setTextColor(getResources().getColor(android.R.color.black));
                    mobileNumberEditText.setClickable(true);
                    mobileNumberEditText.setFocusable(true);
                    mobileNumberEditText.setFocusableInTouchMode(true);
                    verifyPhoneTextView.setText("Verify");
                    mobileNumberEditText.requestFocus();
                    mobileNumberEditText.setSelection(mobileNumberEditText.length());
                } else {
                    // For an unverified number the tap starts the OTP request.
                    sendOtp();
                }
            }
        });

        stateConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder stateBuilder = new AlertDialog.Builder(SignupActivity.this);
                stateBuilder.setTitle("Select State");
                stateBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The adapter is built over stateNameArray, so the position passed to the click
                // handler is directly an index into both state lists.
                ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_add_campaign_list, stateNameArray);
                stateBuilder.setAdapter(stateAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        stateNameTextView.setText(stateNameArray.get(position));
                        // Cancel leaves selectedState unchanged; picking an entry replaces it with
                        // the tapped position.
                        selectedState = position;
                    }
                });
                stateBuilder.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the sign-up error dialog here keeps it from outliving the activity window.
        if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
    }

    /**
     * Called after sendOtp has replaced hashMap with a fresh map holding only "otp_id", so the map
     * sent on holds that id plus these form values and "flag" set to "2". finish() removes this
     * screen, so the form survives only through this map.
     */
    void sendSignUpData() {
        hashMap.put("full_name", fullNameEditText.getText().toString());
        hashMap.put("company_name", companyNameEditText.getText().toString());
        hashMap.put("email", emailEditText.getText().toString());
        hashMap.put("mobile_number", mobileNumberEditText.getText().toString());
        hashMap.put("state", String.valueOf(selectedState));
        hashMap.put("flag", "2");

        Intent intent = new Intent(SignupActivity.this, OtpVerificationActivity.class);
        intent.putExtra("map", hashMap);
        startActivity(intent);
        finish();
    }

    /**
     * Looks up every view the listeners and validators use; the name field is stored as
     * fullNameEditText while its id is nameEditText.
     */
    void setView() {
        nameConstraintLayout = findViewById(R.id.nameConstraintLayout);
        companyNameConstraintLayout = findViewById(R.id.companyNameConstraintLayout);
        emailConstraintLayout = findViewById(R.id.emailConstraintLayout);
        mobileNumberConstraintLayout = findViewById(R.id.mobileNumberConstraintLayout);
        fullNameEditText = findViewById(R.id.nameEditText);
        companyNameEditText = findViewById(R.id.companyNameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        mobileNumberEditText = findViewById(R.id.mobileNumberEditText);
        signUpButtonConstraintLayout = findViewById(R.id.submitButton);
        stateConstraintLayout = findViewById(R.id.stateConstraintLayout);
        stateNameTextView = findViewById(R.id.stateNameTextView);
        verifyPhoneTextView = findViewById(R.id.verifyPhoneTextView);
        overlay = findViewById(R.id.signUpOverlay);
    }

    /**
     * Each field background is cast to GradientDrawable so its border can be recoloured; a
     * background of any other drawable type would throw here.
     */
    void setFocus() {
        nameGradientDrawable = (GradientDrawable) nameConstraintLayout.getBackground();
        companyNameGradientDrawable = (GradientDrawable) companyNameConstraintLayout.getBackground();
        emailGradientDrawable = (GradientDrawable) emailConstraintLayout.getBackground();
        mobileNumberGradientDrawable = (GradientDrawable) mobileNumberConstraintLayout.getBackground();
        stateNameGradientDrawable = (GradientDrawable) stateConstraintLayout.getBackground();

        fullNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Focus gives a blue border and raises the box to elevation 8; losing focus drops
                // it back to 0.
                if (b) {
                    nameGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
                    nameConstraintLayout.setElevation(8);
                } else {
                    nameConstraintLayout.clearAnimation();
                    nameConstraintLayout.setElevation(0);

                    // The colour depends on the whole-form flag from the last submit, not on this
                    // field's own content, so after a failed submit every field shows red when it
                    // loses focus until a later submit passes.
                    if (!validationFlag) {
                        nameGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    } else
                        nameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
            }
        });

        companyNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
                    companyNameConstraintLayout.setElevation(8);
                } else {
                    companyNameConstraintLayout.setElevation(0);

                    if (!validationFlag) {
                        companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    } else
                        companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    emailGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
                    emailConstraintLayout.setElevation(8);
                } else {
                    emailConstraintLayout.setElevation(0);

                    if (!validationFlag) {
                        emailGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    } else
                        emailGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
            }
        });

        mobileNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.sky_blue));
                    mobileNumberConstraintLayout.setElevation(8);
                } else {
                    mobileNumberConstraintLayout.setElevation(0);

                    if (!validationFlag) {
                        mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.colorError));
                    } else
                        mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
                }
            }
        });

        // Gives all five boxes a grey 3-pixel border before any interaction.
        nameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
        companyNameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
        emailGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
        mobileNumberGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
        stateNameGradientDrawable.setStroke(3, getResources().getColor(R.color.light_grey));
    }

    /**
     * Expects a JSON array of objects each having "name" and "id" strings, appending both in array
     * order so the two lists stay aligned. A parse failure is logged and the loop stops; if the
     * outer array itself cannot be parsed, both lists stay null.
     */
    void parseStateData(String data) {

        try {
            JSONArray jsonArray = new JSONArray(data);
            stateNameArray = new ArrayList<>();
            stateIdArray = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String stateName = jsonObject.getString("name");
                stateNameArray.add(stateName);
                stateIdArray.add(jsonObject.getString("id"));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "SignupActivity.parseStateData: Error occurred while parsing state details", e, true);
        }


    }

    void sendOtp() {
        // The overlay stays visible until the response or the error arrives.
        overlay.setVisibility(View.VISIBLE);

        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voice-platform.example");
        uriBuilder.setPath("/v1/otp/send");
        String url = uriBuilder.toString();

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                overlay.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    hashMap = new HashMap<>();
                    // The OTP id is read as an int and stored as a string; the new map drops any
                    // earlier entries, such as "otp_verified", before sendSignUpData refills it.
                    hashMap.put("otp_id", String.valueOf(jsonObject.getInt("id")));
                    sendSignUpData();
                } catch (JSONException e) {
                    Logger.error(TAG, "SignupActivity.parseStateData: Error occurred while parsing otp id", e, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                overlay.setVisibility(View.GONE);
                // Failures without an HTTP response, such as timeouts or no connection, only hide
                // the overlay and show nothing.
                if (SignupActivity.this == null || error == null || error.networkResponse == null) return;

                // Starts empty; if the body is missing or cannot be decoded, parsing "" throws
                // JSONException, which is logged and no dialog appears.
                String data = "";
                if (error.networkResponse.data != null) {
                    try {
                        data = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(TAG, "SignupActivity.sendOtp.onErrorResponse: Error occurred while parsing network response", e, true);
                    }
                }
                try {
                    // The error body is expected to be JSON with a "message" string, which becomes
                    // the dialog text.
                    JSONObject jsonObject = new JSONObject(data);
                    new AlertDialog.Builder(SignupActivity.this)
                            .setTitle("Error")
                            .setMessage(jsonObject.getString("message"))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } catch (JSONException e) {
                    Logger.error(TAG, "SignupActivity.sendOtp.onErrorResponse: Error occurred while creating alert", e, true);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobileNumberEditText.getText().toString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        // The first argument is the initial timeout in milliseconds, here 0; the retry count and
        // backoff multiplier are Volley's defaults.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new request queue is created for each call rather than shared between sendOtp and
        // signUp.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(sr);
    }

    void signUp() {
        // Shown over the form while the request is in flight; the error path hides it, and on
        // success the overlay is handed to LoginUtility.signUpLogin.
        overlay.setVisibility(View.VISIBLE);

        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voice-platform.example");
        uriBuilder.setPath("/v1/sign_up");
        String url = uriBuilder.toString();

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success handling, including the overlay and any navigation, is left to
                // LoginUtility.signUpLogin, which also receives this activity.
                LoginUtility.signUpLogin(response,overlay,SignupActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                overlay.setVisibility(View.GONE);
                // Like sendOtp, failures that carry no HTTP response produce no dialog.
                if (error == null || error.networkResponse == null) return;
                String data = null;
                if (error.networkResponse.data != null) {
                    try {
                        data = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(TAG, "SignupActivity.sendOtp.onErrorResponse: Error occurred while parsing network response", e, true);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Kept in errorDialog so onDestroy can dismiss it if the activity is destroyed
                    // while it shows.
                    errorDialog = new AlertDialog.Builder(SignupActivity.this)
                            .setTitle("Error")
                            .setMessage(jsonObject.getString("message"))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } catch (JSONException e) {
                    Logger.error(TAG, "SignupActivity.sendOtp.onErrorResponse: Error occurred while creating alert", e, true);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The mobile number is not sent; the server gets "otp_id" from the map instead.
                // "state" is mapped from the selected list index to its server id, so index 2
                // sends stateIdArray.get(2).
                Map<String, String> params = new HashMap<>();
                params.put("full_name", fullNameEditText.getText().toString());
                params.put("company_name", companyNameEditText.getText().toString());
                params.put("email", emailEditText.getText().toString());
                params.put("state", String.valueOf(stateIdArray.get(selectedState)));
                params.put("otp_id", hashMap.get("otp_id"));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        // Same policy as sendOtp: initial timeout 0 ms with default retries and backoff.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(sr);
    }
}
