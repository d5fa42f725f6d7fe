/*
 * Verifies a four-digit one-time code for either a sign-up or a sign-in flow, chosen by the "flag"
 * value in the "map" extra that launched the activity. onCreate binds the views, optionally hooks
 * an SMS listener that fills the digit boxes, wires focus movement between the boxes and starts a
 * 30-second countdown that gates resending. Submitting posts the code to a flow-specific endpoint.
 * A sign-up success returns to SignupActivity with the map marked verified. A sign-in success logs
 * in with the single returned login id, or lets the user pick one when several come back. The
 * shared fields (flag, otp id, map, resend gate) are set in onCreate and read by every later
 * request.
 */
package in.talnonix.android.talnonix.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.LoginUtility;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;
import in.talnonix.android.talnonix.utilities.SmsReceiver;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerificationActivity extends AppCompatActivity {

    EditText firstDigitEditText;
    EditText secondDigitEditText;
    EditText thirdDigitEditText;
    EditText fourthDigitEditText;

    TextView timerTextView;

    ImageView resendOtpImageView;

    ImageButton submitOtpButton;

    RelativeLayout overlay;

    SmsReceiver smsReceiver;

    /**
     * Extras from the launching intent; supplies "flag", "otp_id" and "mobile_number", and is
     * handed back to SignupActivity, with "otp_verified" added after a successful sign-up
     * verification.
     */
    HashMap<String, String> hashMap;

    /**
     * Resend gate: false while a countdown runs, set true by the timer's onFinish, and checked
     * first by the resend click handler.
     */
    boolean resetOtpFlag = false;

    /**
     * Counts resend taps that got past the countdown and connectivity checks; it is never reset
     * while this activity lives.
     */
    int resendOtpCount = 0;

    final int SIGN_UP_FLAG = 2;
    final int SIGN_IN_FLAG = 1;
    /**
     * Overwritten from the map's "flag" in onCreate; any value other than 2 is handled as sign-in
     * by every branch below.
     */
    int CURRENT_FLAG = SIGN_IN_FLAG;

    int otpId;

    /**
     * Set when an id is picked from the list so that the dismissal which follows the pick does not
     * send the user to LoginActivity.
     */
    boolean idSelectedFlag;

    /**
     * Kept as a field so onDestroy can dismiss the login-id chooser if it is still on screen.
     */
    AlertDialog multipleIdsAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        firstDigitEditText = findViewById(R.id.firstDigitEditText);
        secondDigitEditText = findViewById(R.id.secondDigitEditText);
        thirdDigitEditText = findViewById(R.id.thirdDigitEditText);
        fourthDigitEditText = findViewById(R.id.fourthDigitEditText);

        timerTextView = findViewById(R.id.timerTextView);

        resendOtpImageView = findViewById(R.id.resendOtpImageView);

        submitOtpButton = findViewById(R.id.enterPhoneNumberButton);

        overlay = findViewById(R.id.otpVerificationOverlay);

        // The receiver is created and registered only when RECEIVE_SMS is granted; otherwise
        // smsReceiver stays null, which onDestroy checks before unregistering.
        if(PermissionChecker.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PermissionChecker.PERMISSION_GRANTED){
            smsReceiver = new SmsReceiver();

            smsReceiver.bindListener(s -> {
                // Only a four-character string is spread across the boxes, e.g. "4821" gives '4',
                // '8', '2', '1'; each setText also fires the focus watchers from
                // changeCursorOnInput.
                if(s.length() == 4){
                    firstDigitEditText.setText(String.valueOf(s.charAt(0)));
                    secondDigitEditText.setText(String.valueOf(s.charAt(1)));
                    thirdDigitEditText.setText(String.valueOf(s.charAt(2)));
                    fourthDigitEditText.setText(String.valueOf(s.charAt(3)));
                }
            });

            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }

        Intent intent = getIntent();

        if(intent != null){
            // The extra must hold numeric "flag" and "otp_id" strings, since Integer.valueOf
            // throws NumberFormatException on anything else, including a missing key.
            hashMap = (HashMap<String, String>) intent.getSerializableExtra("map");

            CURRENT_FLAG = Integer.valueOf(hashMap.get("flag"));
            otpId = Integer.valueOf(hashMap.get("otp_id"));
        }

        changeCursorOnInput();

        // Starting the countdown here means resending is disabled for the first 30 seconds after
        // the screen opens.
        reverseCountdown();

        submitOtpButton.setOnClickListener(view -> {

            // Connectivity is checked before reading the digits, so an offline tap only shows the
            // dialog.
            if(!NetworkingUtility.checkInternetConnection(this)){
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Do nothing
                        })
                        .show();

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

                return;
            }

            // The concatenated code must be exactly four characters; with any box empty the tap
            // does nothing.
            if(getOtpEditText().length() == 4){
                verifyOtp();
            }

        });

        resendOtpImageView.setOnClickListener(view -> {

            // Taps during the countdown are ignored without feedback.
            if(!resetOtpFlag){
                return;
            }

            if(!NetworkingUtility.checkInternetConnection(this)){
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Do nothing
                        })
                        .show();

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

                return;
            }

            ++resendOtpCount;

            // The counter rises before this check, so accepted taps one to four resend and restart
            // the timer, while the fifth shows the limit alert. Its OK closes this screen and
            // opens SignupActivity.
            if(resendOtpCount > 4){
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle("Alert")
                        .setMessage("Maximum number of retry reached. Please try after some time.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            finish();
                            startActivity(new Intent(this, SignupActivity.class));
                        })
                        .show();

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
            else {
                resendOtp();

                reverseCountdown();
            }

        });
    }

    void verifyOtp(){

        // The overlay stays visible until the error handler, the chooser's dismiss listener or
        // LoginUtility hides it.
        overlay.setVisibility(View.VISIBLE);

        URIBuilder uriBuilder = new URIBuilder();

        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.provider.example");

        // Sign-up and sign-in use different verify endpoints on the same host.
        if(CURRENT_FLAG == SIGN_UP_FLAG){
            uriBuilder.setPath("/v1/otp/verify");
        }
        else {
            uriBuilder.setPath("/v1/auth/otp/verify");
        }

        String url = uriBuilder.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

            // For sign-up the response body is not read; any success response counts as verified.
            if(CURRENT_FLAG == SIGN_UP_FLAG){
                hashMap.put("otp_verified", "1");

                Intent intent = new Intent(this, SignupActivity.class);
                intent.putExtra("map", hashMap);

                startActivity(intent);

                finish();
            }
            else {
                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // One id logs in directly, several open a chooser, and an empty array takes
                    // neither branch.
                    JSONArray jsonArray = jsonObject.getJSONArray("login_ids");

                    if(jsonArray.length() == 1){
                        LoginUtility.loginWithOtp(String.valueOf(otpId), jsonArray.getString(0), this, overlay);
                    }
                    else if(jsonArray.length() > 1){

                        String items[] = new String[jsonArray.length()];

                        for(int i = 0; i < jsonArray.length(); ++i){
                            items[i] = jsonArray.getString(i);
                        }

                        // A custom title view is used so the heading can get its own padding,
                        // size, colour and bold face.
                        TextView textView = new TextView(getApplicationContext());
                        textView.setText("Select Login ID");
                        textView.setPadding(40, 40, 20, 0);
                        textView.setTextSize(20);
                        textView.setTextColor(Color.BLACK);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);

                        multipleIdsAlert = new AlertDialog.Builder(this)
                                .setCustomTitle(textView)
                                .setItems(items, (dialog, which) -> {
                                    // Selecting a list item also dismisses the dialog, so the flag
                                    // must be set before the dismiss listener runs.
                                    idSelectedFlag = true;

                                    String loginId = items[which];

                                    LoginUtility.loginWithOtp(String.valueOf(otpId), loginId, this, overlay);
                                })
                                .setOnDismissListener(dialog -> {
                                    // Dismissal without a selection, such as a back press, returns
                                    // to LoginActivity with the back stack above it cleared.
                                    overlay.setVisibility(View.GONE);

                                    if(idSelectedFlag){
                                        return;
                                    }

                                    Intent intent = new Intent(this, LoginActivity.class);

                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);

                                    finish();
                                })
                                .show();

                    }

                } catch(JSONException e) {
                    Logger.error("OtpVerificationActivity", "OtpVerificationActivity.verifyOtp.onResponse: Error occurred while parsing login ids", e, true);
                }
            }

        }, error -> {

            overlay.setVisibility(View.GONE);

            // Failures with no network response, such as timeouts, only hide the overlay and show
            // nothing.
            if(error == null){
                return;
            }

            if(error.networkResponse == null){
                return;
            }

            String responseBody = null;

            if(error.networkResponse.data!=null) {
                try {
                    responseBody = new String(error.networkResponse.data,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            JSONObject data = null;

            try {
                // The error body is expected to be JSON with a "message" string; a parse failure
                // or missing key is logged instead of shown.
                data = new JSONObject(responseBody);

                // The alert is skipped when the activity is already finishing, so no dialog is
                // attached to a closing window.
                if(!isFinishing()){
                    new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage(data.getString("message"))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // Do nothing
                            })
                            .show();
                }
            } catch(JSONException e) {
                Logger.error("OtpVerificationActivity", "OtpVerificationActivity.verifyOtp.onError: Error occurred while creating alert", e, true);
            }

        }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form fields are read when Volley builds the body, so the code sent is whatever
                // the four boxes hold at that moment.
                Map<String, String> map = new HashMap<>();

                map.put("id", String.valueOf(otpId));
                map.put("otp", getOtpEditText());
                map.put("mobile_number", hashMap.get("mobile_number"));

                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        // The retry policy sets a 10 s timeout while keeping Volley's default retry count and
        // backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes onto the app-wide Volley queue, which delivers the callbacks above on
        // the main thread.
        RequestQueue requestQueue = VolleySingletonUtility.getRequestQueue(this);

        requestQueue.add(stringRequest);
    }

    /**
     * Asks the server for a new code using only the stored otp id; sign-up uses the send endpoint
     * and sign-in the resend endpoint.
     */
    void resendOtp(){

        URIBuilder uriBuilder = new URIBuilder();

        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.provider.example");

        if(CURRENT_FLAG == SIGN_UP_FLAG){
            uriBuilder.setPath("/v1/otp/send");
        }
        else {
            uriBuilder.setPath("/v1/auth/otp/resend");
        }

        String url = uriBuilder.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

        }, error -> {

        }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();

                map.put("id", String.valueOf(otpId));

                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        // Same 10-second timeout and default retries as the verify request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = VolleySingletonUtility.getRequestQueue(this);

        requestQueue.add(stringRequest);

    }

    /**
     * Disables and greys the resend icon, then counts down 30 seconds in one-second ticks before
     * enabling it again.
     */
    void reverseCountdown(){

        resetOtpFlag = false;

        resendOtpImageView.setColorFilter(getResources().getColor(R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);

        new CountDownTimer(30000, 1000){

            @Override
            public void onTick(long l) {
                long secondsLeft = l / 1000;
                // Shows seconds as "0.SS"; e.g. 7400 ms left gives 7 and "0.07", while 15000 ms
                // gives "0.15".
                timerTextView.setText("0." + (secondsLeft > 9 ? secondsLeft : "0" + secondsLeft));
            }

            @Override
            public void onFinish() {

                // Reopening the resend gate here is the only way resend becomes possible again.
                resetOtpFlag = true;

                resendOtpImageView.setColorFilter(getResources().getColor(android.R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);

                timerTextView.setText("0.00");
            }
        }.start();
    }

    /**
     * A box reaching one character moves focus forward. A box becoming empty moves focus to the
     * previous box with the cursor at its end, so backspacing walks left across the boxes.
     */
    void changeCursorOnInput(){

        firstDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() == 1){
                    secondDigitEditText.requestFocus();
                }
            }
        });

        secondDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(editable.length() == 1){
                    thirdDigitEditText.requestFocus();
                }

                if(editable.length() == 0){
                    firstDigitEditText.requestFocus();

                    firstDigitEditText.setSelection(firstDigitEditText.length());
                }

            }
        });

        thirdDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(editable.length() == 1){
                    fourthDigitEditText.requestFocus();
                }

                if(editable.length() == 0){
                    secondDigitEditText.requestFocus();

                    secondDigitEditText.setSelection(secondDigitEditText.length());
                }

            }
        });

        fourthDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the cursor at the end of the last box whenever its text changes.
                fourthDigitEditText.setSelection(fourthDigitEditText.length());
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(editable.length() == 0){
                    thirdDigitEditText.requestFocus();

                    thirdDigitEditText.setSelection(thirdDigitEditText.length());
                }

                if(getOtpEditText().length() == 4){

                }

            }
        });

    }

    /**
     * Empty boxes add nothing, so "4", "", "2", "1" gives "421", of length 3, which the submit
     * check rejects.
     */
    String getOtpEditText(){

        String otp = "";

        otp += firstDigitEditText.getText().toString();
        otp += secondDigitEditText.getText().toString();
        otp += thirdDigitEditText.getText().toString();
        otp += fourthDigitEditText.getText().toString();

        return otp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only when onCreate registered the receiver, matching the permission check
        // there.
        if(smsReceiver != null){
            unregisterReceiver(smsReceiver);
        }

        // Dismissing the chooser here also runs its dismiss listener.
        if((multipleIdsAlert != null) && (multipleIdsAlert.isShowing())){
            multipleIdsAlert.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // In the sign-up flow, going back reopens SignupActivity with the same map.
        if(CURRENT_FLAG == SIGN_UP_FLAG){
            Intent intent = new Intent(this, SignupActivity.class);
            intent.putExtra("map", hashMap);

            startActivity(intent);
        }

        finish();
    }
}
