/*
 * Drives the SMS step of signup OTP verification on top of a shared OTP base fragment, supplying
 * the mobile-specific views, messages and user-detail flags through its overridden hooks. On
 * creation it starts a background fetch of an OTP UUID from the signup server. When RECEIVE_SMS is
 * already granted, it also registers a broadcast receiver whose listener pushes incoming message
 * text into the six OTP boxes. The send button validates the number and stores it on the shared
 * user detail. It then either sends the OTP at once or first fetches the UUID and sends from the
 * fetch's completion callback, and the receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package in.talnonix.android.talnonix.fragments;

import android.Manifest;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.abstracts.SignupOtpVerifyFragment;
import in.talnonix.android.talnonix.interfaces.SmsListener;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.SmsReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Mobile verification Fragment for signup.
 */
public class SignupMobileVerifyFragment extends SignupOtpVerifyFragment {

    /**
     * Stays null when RECEIVE_SMS was not granted in onCreate, and onDestroy relies on that null
     * to skip unregistering.
     */
    private SmsReceiver mSmsReceiver;
    private final String TAG = "SignupMobileVerifyFrag";

    public SignupMobileVerifyFragment() {
        super();
        // Marks this instance as the SMS variant through the mode field inherited from the base
        // class.
        mode = "sms";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The UUID prefetch below passes false, so it only stores a UUID and sends nothing; if it
        // fails, the user just sees the internet-error dialog.
        super.onCreate(savedInstanceState);

        // fetch and store OTP UUID if not already present
        fetchOtpUuid(false, null);

        // The receiver is created only when the permission is already granted; otherwise OTP entry
        // stays manual and mSmsReceiver remains null.
        if(PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) == PermissionChecker.PERMISSION_GRANTED) {
            // prepare SMS receiver
            mSmsReceiver = new SmsReceiver();
            // The listener forwards the raw message text, and setOtpValue decides whether it is
            // usable as an OTP.
            mSmsReceiver.bindListener(new SmsListener() {
                @Override
                public void messageReceived(String messageText) {
                    // read OTP from message
                    setOtpValue(messageText);
                }
            });

            // register SMS receiver
            getActivity().registerReceiver(mSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mSmsReceiver != null) {
            // Unregisters on the same activity used for registration in onCreate, tying the
            // receiver to the fragment's lifetime.
            getActivity().unregisterReceiver(mSmsReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited view fields used below must be set by the time the base call returns,
        // because they are dereferenced straight after it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // if phone present in user detail, set it
        if(!InputValidatorUtility.isNullOrEmpty(mUserDetail.getPhoneNumber())) {
            mDestination = mUserDetail.getPhoneNumber();
            mDestinationEditText.setText(mDestination);

            // if destination is already verified; show verification completed UI
            if(mUserDetail.isMobileVerified()) {
                setVerifiedUi();
            }
            // else if OTP is already sent; show OTP input UI
            else if(mUserDetail.getSmsOtpTimeSinceLastSent() > 0) {
                // A positive time since the last send means an OTP is already outstanding, so the
                // screen resumes at OTP entry instead of asking for the number again; zero or less
                // leaves the initial input UI.
                setOtpSentUi(mUserDetail.getSmsOtpTimeSinceLastSent(), mDestination);
            }
        }

        // attach listeners for buttons
        mSendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = mDestinationEditText.getText().toString();

                // if phone number is not valid
                if(!InputValidatorUtility.isValidMobileNumber(phoneNumber)) {
                    // On invalid input the field is re-enabled and nothing is stored or sent, so
                    // the user can correct the number and tap again.
                    mDestinationInputErrorTextView.setText("Please enter a valid 10 digit mobile number");
                    mDestinationInputErrorTextView.setVisibility(View.VISIBLE);
                    mDestinationEditText.setEnabled(true);
                    return;
                }

                // The view is disabled only after validation passes, so an invalid number never
                // locks the screen.
                mProgressListener.disableView();

                // store phone number
                mUserDetail.setPhoneNumber(phoneNumber);

                // if OTP UUID is empty; fetch and store it
                if(InputValidatorUtility.isNullOrEmpty(mUserDetail.getOtpUuid())) {
                    // Without a UUID the send is deferred: fetchOtpUuid(true, ...) calls sendOtp
                    // from onPostExecute once the fetch completes, which keeps the order UUID
                    // first, then OTP.
                    fetchOtpUuid(true, phoneNumber);
                }
                // else send OTP
                else {
                    sendOtp(phoneNumber);
                }
            }
        });

        // return generated view
        return view;
    }

    /**
     * Fetches and stores OTP UUID from API server.
     * @param shouldSendOtp any OTP should be sent after fetching and storing OTP UUID
     * @param destination destination of OTP to be sent to
     */
    private void fetchOtpUuid(final boolean shouldSendOtp, final String destination) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // network read stays off the UI thread while the dialog, the UUID store and sendOtp run on
        // it.
        AsyncTask<Void, Void, String> fetchOtpUuidAsyncTask = new AsyncTask<Void, Void, String>() {

            // Carries any exception from the background step to onPostExecute; a non-null value
            // suppresses both storing the UUID and sending the OTP.
            private Exception e = null;

            @Override
            protected String doInBackground(Void... unused) {
                // if OTP UUID is present; no need to fetch
                if(!InputValidatorUtility.isNullOrEmpty(mUserDetail.getOtpUuid())) {
                    // Returning the empty string is harmless here: onPostExecute stores only a
                    // non-empty UUID and still calls sendOtp when asked to.
                    return "";
                }
                String otp_uuid = "";
                HttpURLConnection otpUuidUrlConnection = null;
                try {
                    // download new OTP UUID
                    URL otpUuidUrl = new URL("https://signup.telephony.example/signup/api_otp_uuid.php");
                    otpUuidUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(otpUuidUrl.openConnection());

                    // read response
                    BufferedInputStream in = new BufferedInputStream(otpUuidUrlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder streamResponse = new StringBuilder();
                    String stream;
                    while ((stream = reader.readLine()) != null) {
                        streamResponse.append(stream);
                    }

                    String response = streamResponse.toString();

                    // parse JSON response
                    JSONObject jsonObject = new JSONObject(response);

                    // set OTP UUID
                    int code = jsonObject.getInt("code");
                    // Only a positive code yields a UUID; a code of 0 or below returns the empty
                    // string, which onPostExecute does not store, though sendOtp still runs if
                    // requested.
                    if(code > 0) {
                        otp_uuid = jsonObject.getString("otp_uuid");
                    }
                    return otp_uuid;
                }
                catch(Exception e) {
                    this.e = e;
                }
                finally {
                    // Disconnecting also releases the reader and stream, on every outcome.
                    if(otpUuidUrlConnection != null) {
                        otpUuidUrlConnection.disconnect();
                    }
                }
                // Reached only after an exception, when otp_uuid is still empty; the stored
                // exception makes onPostExecute skip the value anyway.
                return otp_uuid;
            }

            @Override
            protected void onPostExecute(String newOtpUuid) {
                if(e != null) {
                    AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, getActivity(), false);
                    Logger.error(TAG, "onPostExecute: " + e.getMessage(), null, false);
                }
                else {
                    // Re-checks that no UUID was stored in the meantime, so a fetch that finishes
                    // second (for example the onCreate prefetch and a button-triggered fetch
                    // overlapping) does not overwrite the first UUID.
                    if(InputValidatorUtility.isNullOrEmpty(mUserDetail.getOtpUuid()) && !InputValidatorUtility.isNullOrEmpty(newOtpUuid)) {
                        mUserDetail.setOtpUuid(newOtpUuid);
                    }

                    if(shouldSendOtp) {
                        sendOtp(destination);
                    }
                }
            }
        };

        // execute task
        fetchOtpUuidAsyncTask.execute();
    }

    /**
     * Sets OTP by inputting it into individual OTP Edit Text
     * @param messageText text of SMS received
     */
    private void setOtpValue(String messageText) {
        // Applies only a message whose whole text is six characters and numeric, and only while
        // the OTP input is showing; for example "482913" fills the boxes with 4, 8, 2, 9, 1, 3,
        // while "Your OTP is 482913" fails the length check and is ignored.
        if(messageText != null && InputValidatorUtility.isNumeric(messageText) && messageText.length() == 6 && mOtpInputLinearLayout.getVisibility() == View.VISIBLE) {
            hideSoftKeyBoard();
            mOtpEditText1.setText(String.valueOf(messageText.charAt(0)));
            mOtpEditText2.setText(String.valueOf(messageText.charAt(1)));
            mOtpEditText3.setText(String.valueOf(messageText.charAt(2)));
            mOtpEditText4.setText(String.valueOf(messageText.charAt(3)));
            mOtpEditText5.setText(String.valueOf(messageText.charAt(4)));
            mOtpEditText6.setText(String.valueOf(messageText.charAt(5)));
        }
    }

    @Override
    protected void attachViewReferences(View view) {
        // Binds this layout's mobile and SMS view IDs to the inherited fields that the send
        // listener, setOtpValue and the base logic work on.
        mUserIconImageView = view.findViewById(R.id.signupMobileUserImageView);
        mWelcomeUserLinearLayout = view.findViewById(R.id.signupSmsWelcomeUserLinearLayout);
        mWelcomeUserTextView = view.findViewById(R.id.signupSmsWelcomeUserTextView);
        mDestinationInputProvideTextView = view.findViewById(R.id.signupMobileProvideLabel);
        mDestinationInputLinearLayout = view.findViewById(R.id.signupMobileInputLinearLayout);
        mOtpWillSendLabel = view.findViewById(R.id.signupSmsWillSendLabel);

        mOtpEditText1 = view.findViewById(R.id.signupSmsOtpEditText1);
        mOtpEditText2 = view.findViewById(R.id.signupSmsOtpEditText2);
        mOtpEditText3 = view.findViewById(R.id.signupSmsOtpEditText3);
        mOtpEditText4 = view.findViewById(R.id.signupSmsOtpEditText4);
        mOtpEditText5 = view.findViewById(R.id.signupSmsOtpEditText5);
        mOtpEditText6 = view.findViewById(R.id.signupSmsOtpEditText6);

        mSendOtpButton = view.findViewById(R.id.signupSendSmsOtpbutton);
        mDestinationEditText = view.findViewById(R.id.signupMobileEditText);
        mDestinationInputErrorTextView = view.findViewById(R.id.signupMobileErrorTextView);
        mOtpSentTextView = view.findViewById(R.id.signupSmsSentTextView);

        mOtpInputLinearLayout = view.findViewById(R.id.signupEnterSmsOtpLinearLayout);

        mDestinationVerifiedImageView = view.findViewById(R.id.signupMobileVerifiedImageView);
        mDestinationVerifiedLinearLayout = view.findViewById(R.id.signupMobileVerifiedLinearLayout);
        mDestinationVerifiedTextView = view.findViewById(R.id.signupMobileVerifiedTextView);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_signup_mobile_verify, container, false);
    }

    @Override
    protected String getVerifiedText() {
        // The verified text comes from the stored phone number, not from the edit text's current
        // content.
        return mUserDetail.getPhoneNumber();
    }

    @Override
    protected void setInputValidationError() {
        mDestinationInputErrorTextView.setText("Please enter a valid 10 digit mobile number.");
    }

    @Override
    protected void setDestinationAlreadyExistsError() {
        mDestinationInputErrorTextView.setText("Phone number already exists. Please use a different number.");
    }

    @Override
    protected boolean isDestinationVerified() {
        return mUserDetail.isMobileVerified();
    }

    @Override
    protected void setDestinationVerified(boolean value) {
        // These setters write straight to the shared user detail, which onCreateView reads to pick
        // the verified or OTP-sent UI the next time the view is created.
        mUserDetail.setMobileVerified(value);
    }

    @Override
    protected void setOtpTimeSinceLastSent(int otpTimeSinceLastSent) {
        mUserDetail.setSmsOtpTimeSinceLastSent(otpTimeSinceLastSent);
    }
}
