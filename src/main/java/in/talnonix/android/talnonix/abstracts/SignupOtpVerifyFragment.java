/*
 * Runs a two-step signup check. The user enters a destination, asks for a one-time password, then
 * types it into six one-character boxes and submits it. Subclasses supply the layout and bind the
 * view fields, and they decide how the verified state, the errors and the countdown are stored or
 * shown. This class owns both network calls and the shared UI changes. sendOtp posts the shared
 * OTP id and the destination off the main thread, and on a positive code it locks the entry and
 * starts a 30-second resend countdown. verifyOtp moves on at once when the destination is already
 * verified, otherwise it posts the joined digits, and on a positive code it marks the destination
 * verified and advances through the hosting activity's SignupProgressListener.
 */
package in.talnonix.android.talnonix.abstracts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.interfaces.SignupProgressListener;
import in.talnonix.android.talnonix.models.SignupUserDetail;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must assign every protected view field in attachViewReferences, because onCreateView
 * and the listeners use them right after that call returns.
 */
public abstract class SignupOtpVerifyFragment extends Fragment {
	/**
	 * Fetched in onCreate from SignupUserDetail.getInstance(); both requests read the OTP id from
	 * it and the welcome text reads the first name.
	 */
	protected SignupUserDetail mUserDetail;
	/**
	 * The hosting activity, cast in onCreate; disableView, enableView and nextScreen are called on
	 * it around the requests.
	 */
	protected SignupProgressListener mProgressListener;

	//View components
	protected ImageView mUserIconImageView;
	protected LinearLayout mWelcomeUserLinearLayout;
	protected TextView mWelcomeUserTextView;
	protected TextView mDestinationInputProvideTextView;
	protected LinearLayout mDestinationInputLinearLayout;
	protected EditText mDestinationEditText;
	protected TextView mDestinationInputErrorTextView;
	protected TextView mOtpWillSendLabel;
	protected Button mSendOtpButton;
	protected TextView mOtpSentTextView;
	protected LinearLayout mOtpInputLinearLayout;
	protected EditText mOtpEditText1;
	protected EditText mOtpEditText2;
	protected EditText mOtpEditText3;
	protected EditText mOtpEditText4;
	protected EditText mOtpEditText5;
	protected EditText mOtpEditText6;
	protected TextView mDestinationVerifiedTextView;
	protected ImageView mDestinationVerifiedImageView;
	protected LinearLayout mDestinationVerifiedLinearLayout;

	/**
	 * Sent as "mode" in the verify request and compared with "sms" in OtpTextWatcher; subclasses
	 * must set it before any OTP box receives text, since equals is called on it.
	 */
	protected String mode;

	protected String mDestination;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserDetail = SignupUserDetail.getInstance();
		// The cast fails when the activity does not implement SignupProgressListener; the rethrow
		// keeps the exception type but names the activity in the message.
		try {
			mProgressListener = (SignupProgressListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement SignupProgressListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: the subclass inflates, then binds fields, and only then are listeners
		// attached, because addTextChangeListeners and the focus listener dereference the bound
		// fields.
		View v = inflateView(inflater, container);
		attachViewReferences(v);
		addTextChangeListeners(v);

		// Focusing the destination field hides an earlier send error; INVISIBLE keeps its space,
		// so the layout does not shift.
		mDestinationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mDestinationInputErrorTextView.setVisibility(View.INVISIBLE);
				}
			}
		});

		// With a null or empty first name the welcome text keeps whatever the layout set.
		if(!InputValidatorUtility.isNullOrEmpty(mUserDetail.getFirstName())) {
			mWelcomeUserTextView.setText(mUserDetail.getFirstName());
		}

		return v;
	}

	protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);
	protected abstract void attachViewReferences(View v);
	protected abstract boolean isDestinationVerified();
	protected abstract String getVerifiedText();
	protected abstract void setDestinationVerified(boolean verification);
	protected abstract void setOtpTimeSinceLastSent(int timeSinceLastSent);
	protected abstract void setDestinationAlreadyExistsError();
	protected abstract void setInputValidationError();

	/**
	 * Each watcher gets its own box and the fragment root, so it can look up the next box by id.
	 */
	protected void addTextChangeListeners(View v) {
		mOtpEditText1.addTextChangedListener(new OtpTextWatcher(mOtpEditText1, v));
		mOtpEditText2.addTextChangedListener(new OtpTextWatcher(mOtpEditText2, v));
		mOtpEditText3.addTextChangedListener(new OtpTextWatcher(mOtpEditText3, v));
		mOtpEditText4.addTextChangedListener(new OtpTextWatcher(mOtpEditText4, v));
		mOtpEditText5.addTextChangedListener(new OtpTextWatcher(mOtpEditText5, v));
		mOtpEditText6.addTextChangedListener(new OtpTextWatcher(mOtpEditText6, v));
	}

	protected void sendOtp(final String destination) {
		new AsyncTask<Void, Void, Integer>(){
			// Set when doInBackground throws; onPostExecute checks it first, so a network failure,
			// an HTTP error status or an unreadable body all show the internet error dialog
			// instead of the code handling.
			Exception e = null;
			@Override
			protected Integer doInBackground(Void... params) {
				String otpUuid = SignupOtpVerifyFragment.this.mUserDetail.getOtpUuid();
				URL url;
				int code = 0;
				HttpsURLConnection conn = null;
				try {
					// The JSON fields are turned into the request body by
					// NetworkingUtility.getPostDataString and written as UTF-8.
					url = new URL("https://manage1.signup-service.example/signup/api_send_otp.php");
					JSONObject postData = new JSONObject();
					postData.put("otp_uuid", otpUuid);
					postData.put("destination", destination);

					// Wrapped by Firebase Performance so the request is measured; connecting may
					// take up to 10 seconds and each read up to 20.
					conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(NetworkingUtility.getPostDataString(postData));

					// The body must be flushed and closed before getInputStream, which completes
					// the request and waits for the response.
					writer.flush();
					writer.close();
					os.close();

					//Queue up and read the data sent by the server
					InputStream in = new BufferedInputStream(conn.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
					StringBuilder result = new StringBuilder();
					String line = "";
					// readLine drops line separators, so the body is joined into one string before
					// being parsed as a single JSON object.
					while((line = bufferedReader.readLine()) != null) {
						result.append(line);
					}

					JSONObject jsonResponse = new JSONObject(result.toString());
					// getInt throws JSONException when "code" is missing or not numeric, which
					// lands in the catch and returns 0 with e set.
					code = jsonResponse.getInt("code");

					return code;
				} catch (Exception e) {
					this.e = e;
					return 0;
				} finally {
					// Disconnecting also releases the reader and streams, on every outcome.
					if (conn != null) conn.disconnect();
				}
			}

			@Override
			protected void onPostExecute(Integer code) {
				SignupOtpVerifyFragment.this.mProgressListener.enableView();
				if(e != null) {
					AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
				}
				else {
					// Example: code 5 shows the OTP boxes; -1 and -10 go to subclass errors; -20
					// and -30 get wait messages; 0 or any other value gets the generic server
					// message.
					if (code > 0) {
						SignupOtpVerifyFragment.this.mDestinationInputErrorTextView.setVisibility(View.INVISIBLE);
						// The countdown always starts from 30 seconds, whatever positive code the
						// server sent.
						int timeSinceLastSentInt = 30;

						SignupOtpVerifyFragment.this.setOtpSentUi(timeSinceLastSentInt, destination);
					} else {
						if (code == -1) {
							SignupOtpVerifyFragment.this.setInputValidationError();
						} else if (code == -10) {
							SignupOtpVerifyFragment.this.setDestinationAlreadyExistsError();
						} else if (code == -20) {
							SignupOtpVerifyFragment.this.mDestinationInputErrorTextView.setText("Please wait before sending the OTP again.");
						} else if (code == -30) {
							SignupOtpVerifyFragment.this.mDestinationInputErrorTextView.setText("OTP already sent within last 15 minutes. Please try again later.");
						}
						else {
							SignupOtpVerifyFragment.this.mDestinationInputErrorTextView.setText("Unable to communicate with server. Please try again later.");
						}
						// Made visible for every non-positive code, including the texts set by the
						// subclass callbacks.
						SignupOtpVerifyFragment.this.mDestinationInputErrorTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		}.execute();
	}

	protected void hideSoftKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() can be null even while the IME accepts text; there is nothing to hide
		// from then.
		if (imm.isAcceptingText() && getActivity().getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Locks the destination and the send button and shows the OTP boxes. It then ticks on a
	 * Handler bound to the calling thread, the main thread when called from onPostExecute. With
	 * 30, the first run shows "30s" and reports 29, the run at 1 reports 0, and one second later
	 * the button reads RESEND OTP and is enabled again.
	 */
	protected void setOtpSentUi(final int secondsSinceLastSent, String destination){

		hideSoftKeyBoard();

		mDestinationEditText.setText(destination);
		mDestinationEditText.setEnabled(false);
		mOtpInputLinearLayout.setVisibility(View.VISIBLE);
		mOtpSentTextView.setVisibility(View.VISIBLE);
		mSendOtpButton.setEnabled(false);

		final Handler handler = new Handler();
		handler.post(new Runnable() {
			// The counter lives in the Runnable, so each rescheduled run sees the value left by
			// the previous one.
			int seconds = secondsSinceLastSent;
			@Override
			public void run() {
				if (seconds > 0) {
					mSendOtpButton.setText("RESEND/EDIT IN " + seconds + "s");
					// Pre-decrement: the subclass receives the seconds remaining after this tick.
					setOtpTimeSinceLastSent(--seconds);
					handler.postDelayed(this, 1000);
				} else {
					mSendOtpButton.setText("RESEND OTP");
					mSendOtpButton.setEnabled(true);
					mDestinationEditText.setEnabled(true);
				}
			}
		});
	}

	public void verifyOtp(){
		
		// Once verified, no request is made and the flow advances directly.
		if(isDestinationVerified()) {
			mProgressListener.nextScreen();
		}

		else {
			// The six boxes are joined in order; the empty check rejects only when all six are
			// empty, so a partly filled code is still sent.
			final String otp = mOtpEditText1.getText().toString() + mOtpEditText2.getText().toString() + mOtpEditText3.getText().toString() + mOtpEditText4.getText().toString() + mOtpEditText5.getText().toString() + mOtpEditText6.getText().toString();
			if(InputValidatorUtility.isNullOrEmpty(otp)) {
				AlertUtilities.showDismissableDialog(R.string.error_signup_verification_incomplete_short, R.string.error_signup_verification_incomplete_long, R.string.button_dismiss, getActivity(), false);
			}
			else {
				new AsyncTask<Void, Void, JSONObject>() {
					Exception e = null;

					@Override
					protected void onPreExecute(){
						// The host's view stays disabled while the request runs; onPostExecute
						// re-enables it on every outcome.
						mProgressListener.disableView();
					}

					@Override
					protected JSONObject doInBackground(Void... params) {
						URL url;
						HttpsURLConnection conn = null;
						try {
							url = new URL("https://manage1.signup-service.example/signup/api_verify_otp.php");
							JSONObject postData = new JSONObject();
							postData.put("mode", mode);
							postData.put("otp_uuid", SignupOtpVerifyFragment.this.mUserDetail.getOtpUuid());
							postData.put("otp_value", otp);

							conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
							conn.setReadTimeout(20000);
							conn.setConnectTimeout(10000);
							conn.setRequestMethod("POST");
							conn.setDoInput(true);
							conn.setDoOutput(true);

							OutputStream os = conn.getOutputStream();
							BufferedWriter writer = new BufferedWriter(
									new OutputStreamWriter(os, "UTF-8"));
							writer.write(NetworkingUtility.getPostDataString(postData));

							writer.flush();
							writer.close();
							os.close();

							//Queue up and read the data sent by the server
							InputStream in = new BufferedInputStream(conn.getInputStream());
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
							StringBuilder result = new StringBuilder();
							String line = "";
							while((line = bufferedReader.readLine()) != null) {
								result.append(line);
							}

							// A body that is not a JSON object throws into the catch, which
							// returns null with e set.
							JSONObject verificationDetail = new JSONObject(result.toString());

							return verificationDetail;

						} catch (Exception e) {
							this.e = e;
							return null;
						} finally {
							if (conn != null) conn.disconnect();
						}
					}

					@Override
					protected void onPostExecute(JSONObject verificationDetail) {
						SignupOtpVerifyFragment.this.mProgressListener.enableView();
						if(verificationDetail == null || e != null) {
							AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
						}
						else {
							try {
								// Example: code 3 verifies and advances; -10 shows the expired
								// dialog; -100 shows the incorrect dialog; 0 or any other value,
								// or a missing code, shows the internet error dialog.
								int code = verificationDetail.getInt("code");
								if (code > 0) {
									// Recorded through the subclass before advancing, so a later
									// verifyOtp sees isDestinationVerified and skips the request.
									setDestinationVerified(true);
									mProgressListener.nextScreen();
								} else if (code == -10) {
									AlertUtilities.showDismissableDialog(R.string.error_signup_otp_expired_short, R.string.error_signup_otp_expired_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
								} else if(code == -100){
									AlertUtilities.showDismissableDialog(R.string.error_signup_otp_incorrect_short, R.string.error_signup_otp_incorrect_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
								} else {
									AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
								}
							} catch (JSONException e) {
								AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, SignupOtpVerifyFragment.this.getActivity(), false);
							}
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Hides every entry widget with INVISIBLE, which keeps their space, and shows the verified
	 * block with the subclass's text.
	 */
	protected void setVerifiedUi() {
		mUserIconImageView.setVisibility(View.INVISIBLE);
		mWelcomeUserLinearLayout.setVisibility(View.INVISIBLE);
		mDestinationInputProvideTextView.setVisibility(View.INVISIBLE);
		mDestinationInputLinearLayout.setVisibility(View.INVISIBLE);
		mDestinationInputErrorTextView.setVisibility(View.INVISIBLE);
		mOtpWillSendLabel.setVisibility(View.INVISIBLE);
		mSendOtpButton.setVisibility(View.INVISIBLE);
		mOtpSentTextView.setVisibility(View.INVISIBLE);
		mOtpInputLinearLayout.setVisibility(View.INVISIBLE);

		mDestinationVerifiedImageView.setVisibility(View.VISIBLE);
		mDestinationVerifiedTextView.setText(getVerifiedText());
		mDestinationVerifiedLinearLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves focus forward in sms mode when a box holds exactly one character. Typing "7" in box 1
	 * focuses box 2, but pasting "12" or deleting leaves focus where it is. Only the six sms box
	 * ids are matched; any other id falls through to default.
	 */
	private class OtpTextWatcher implements TextWatcher {

		View mView;
		View mFragmentView;
		private OtpTextWatcher(View v, View fv) {
			mView = v;
			mFragmentView = fv;
		}

		public void afterTextChanged(Editable s) {
			String text = s.toString();

			if(mode.equals("sms")) {
				switch (mView.getId()) {
					case R.id.signupSmsOtpEditText1: {
						if (text.length() == 1)
							mFragmentView.findViewById(R.id.signupSmsOtpEditText2).requestFocus();
						break;
					}
					case R.id.signupSmsOtpEditText2: {
						if (text.length() == 1)
							mFragmentView.findViewById(R.id.signupSmsOtpEditText3).requestFocus();
						break;
					}
					case R.id.signupSmsOtpEditText3: {
						if (text.length() == 1)
							mFragmentView.findViewById(R.id.signupSmsOtpEditText4).requestFocus();
						break;
					}
					case R.id.signupSmsOtpEditText4: {
						if (text.length() == 1)
							mFragmentView.findViewById(R.id.signupSmsOtpEditText5).requestFocus();
						break;
					}
					case R.id.signupSmsOtpEditText5: {
						if (text.length() == 1)
							mFragmentView.findViewById(R.id.signupSmsOtpEditText6).requestFocus();
						break;
					}
					// The last box has no successor, so no length changes focus here.
					case R.id.signupSmsOtpEditText6: {
						if (text.length() == 1) {

						} else {
							if (text.length() == 0) {

							} else {

							}
						}
						break;
					}
					default:
						break;
				}
			}
		}

		/**
		 * Required by TextWatcher; focus moves only from afterTextChanged.
		 */
		public void beforeTextChanged(CharSequence s, int start,
									  int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start,
								  int before, int count) {

		}
	}

}
