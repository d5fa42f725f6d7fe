package in.talnonix.android.talnonix.models;

/**
 * Details collected across the sign-up steps, shared through a single instance so each step sees
 * what the earlier ones stored.
 */
public class SignupUserDetail {

    /**
     * The instance is created on the first getInstance call and kept for the life of the process.
     * Nothing here clears it, so a later sign-up in the same process sees the earlier values.
     */
    private static SignupUserDetail sSignupUserDetail;

    private String firstName;
    private String phoneNumber;
    private String otpUuid;
    /**
     * This stays false until it is set after the code is verified.
     */
    private boolean mobileVerified;
    /**
     * Seconds left before the SMS code can be sent again; 0 when none is pending.
     */
    private int smsOtpTimeSinceLastSent;

    private SignupUserDetail() {
    }

    public static SignupUserDetail getInstance() {
        if (sSignupUserDetail == null) {
            sSignupUserDetail = new SignupUserDetail();
        }
        return sSignupUserDetail;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getOtpUuid() {
        return otpUuid;
    }

    public void setOtpUuid(String otpUuid) {
        this.otpUuid = otpUuid;
    }

    public boolean isMobileVerified() {
        return mobileVerified;
    }

    public void setMobileVerified(boolean mobileVerified) {
        this.mobileVerified = mobileVerified;
    }

    public int getSmsOtpTimeSinceLastSent() {
        return smsOtpTimeSinceLastSent;
    }

    /**
     * The value is stored as given; nothing here counts it down.
     */
    public void setSmsOtpTimeSinceLastSent(int smsOtpTimeSinceLastSent) {
        this.smsOtpTimeSinceLastSent = smsOtpTimeSinceLastSent;
    }
}
