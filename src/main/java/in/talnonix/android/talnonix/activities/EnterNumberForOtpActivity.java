/*
 * Checks connectivity and the number's format on each button press, then posts the number as a
 * form field and waits for the reply behind a full-screen overlay. Both callbacks drop the
 * overlay. On success the reply's integer "id" is packed with the number into the "map" extra for
 * the next screen, and an error that carries a body shows the server's "message".
 */
package in.talnonix.android.talnonix.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of signing in with a one-time code: asks the server to send a code to the typed
 * mobile number, then opens OtpVerificationActivity in sign-in mode (flag "1") with the returned
 * OTP id. No one is logged in yet, so the request goes out without a token.
 */
public class EnterNumberForOtpActivity extends AppCompatActivity {

    final String TAG = "EnterNumberForOtpActivity";

    EditText mobileNumberEditText;
    Button sendOtpButton;
    RelativeLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_number_for_otp);

        mobileNumberEditText = findViewById(R.id.otpMobileNumberEditText);
        sendOtpButton = findViewById(R.id.sendOtpButton);
        overlay = findViewById(R.id.enterNumberOverlay);

        sendOtpButton.setOnClickListener(v -> {
            // Connectivity is checked before the number, so an offline user gets the dialog even
            // when the input is bad.
            if (!NetworkingUtility.checkInternetConnection(this)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        })
                        .show();
                // getButton returns the button only once the dialog is shown, so the color is set
                // after show().
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                return;
            }

            String mobileNumber = mobileNumberEditText.getText().toString();
            // Failing input only marks the field and sends nothing; the rule itself lives in
            // InputValidatorUtility.
            if (!InputValidatorUtility.isValidMobileNumber(mobileNumber)) {
                mobileNumberEditText.setError("Please enter a valid 10 digit mobile number");
                return;
            }

            sendOtp(mobileNumber);
        });
    }

    /**
     * Posts the number to the sign-in send path (beside otp/verify and otp/resend, which
     * OtpVerificationActivity uses) and reads the OTP "id" from the reply.
     */
    void sendOtp(String mobileNumber) {
        // The overlay goes up before the request is queued and stays until a callback runs, which
        // is the only place it is hidden.
        overlay.setVisibility(View.VISIBLE);

        // Only scheme, host and path are set, because the number travels in the form body from
        // getParams, not in the query.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.provider.example");
        uriBuilder.setPath("/v1/auth/otp/send");
        String url = uriBuilder.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // The reply can arrive after the user has left, so returning early keeps a closing
            // activity from touching its views or opening the next screen.
            if (isFinishing()) return;
            overlay.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("flag", "1");
                // getInt throws JSONException when "id" is missing or cannot be turned into an
                // int; then no screen opens and the error is only logged.
                hashMap.put("otp_id", String.valueOf(jsonObject.getInt("id")));
                hashMap.put("mobile_number", mobileNumber);

                Intent intent = new Intent(this, OtpVerificationActivity.class);
                // HashMap is Serializable, so the whole map travels as one extra that the next
                // activity reads back by the key "map".
                intent.putExtra("map", hashMap);
                startActivity(intent);
            } catch (JSONException e) {
                Logger.error(TAG, "EnterNumberForOtpActivity.sendOtp: Error occurred while parsing otp id", e, true);
            }
        }, error -> {
            if (isFinishing()) return;
            overlay.setVisibility(View.GONE);
            // As in SignupActivity.sendOtp, a message is shown only when the server sent a body.
            if (error == null || error.networkResponse == null || error.networkResponse.data == null) return;
            try {
                // A body that is not JSON or lacks "message" is logged instead of shown, and the
                // user then sees no dialog.
                String data = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(jsonObject.getString("message"))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        })
                        .show();
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.error(TAG, "EnterNumberForOtpActivity.sendOtp.onErrorResponse: Error occurred while reading error response", e, true);
            }
        }) {
            // Volley calls getParams to build the form-encoded body of this POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobileNumber);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        // A 10 s timeout with one retry, as VolleySingletonUtility uses for ordinary requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 2.0f));

        // Each send creates its own queue holding this one request, and nothing here cancels it
        // when the activity finishes, which is why both callbacks check isFinishing first.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
