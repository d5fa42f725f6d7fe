/*
 * Stands for the sign-up service's mobile-verification scripts (signup.telephony.example and
 * manage1.signup-service.example, /signup/*.php) that SignupMobileVerifyFragment and
 * SignupOtpVerifyFragment call: an otp_uuid per verification, a 6-digit code sent to the
 * destination, and its check. Every answer is HTTP 200 with an integer "code": above 0 is
 * success, the negative values are the failures the fragments tell apart.
 */
package in.talnonix.stubs;

import org.json.JSONObject;

final class SignupServiceRoutes {

    /** How long a sent code may be checked. */
    private static final long CODE_LIFETIME_MILLIS = 15 * 60 * 1000L;
    /** How long before the same verification may send again. */
    private static final long RESEND_WAIT_MILLIS = 30 * 1000L;

    static void register(Router r) {
        r.open("GET", "/signup/api_otp_uuid.php", SignupServiceRoutes::otpUuid);
        r.open("POST", "/signup/api_send_otp.php", SignupServiceRoutes::sendOtp);
        r.open("POST", "/signup/api_verify_otp.php", SignupServiceRoutes::verifyOtp);
    }

    /** {"code": 1, "otp_uuid": a new verification id}. */
    static Reply otpUuid(Call call) throws Exception {
        return Reply.ok(new JSONObject().put("code", 1).put("otp_uuid", call.state.newSignupUuid()));
    }

    /**
     * Form otp_uuid, destination. -1 unknown uuid or not a 10 digit mobile number; -10 the number
     * belongs to an account; -20 this verification sent less than 30 s ago; -30 another
     * verification sent to this number within 15 minutes; 1 sent.
     */
    static Reply sendOtp(Call call) throws Exception {
        State.SignupCode signupCode = call.state.signupCodes.get(String.valueOf(call.param("otp_uuid")));
        String destination = call.filled("destination");
        if (signupCode == null || destination == null || !destination.matches("[6-9][0-9]{9}")) {
            return code(-1);
        }
        if (!call.state.accountsWithMobile(destination).isEmpty()) {
            return code(-10);
        }
        long now = System.currentTimeMillis();
        if (signupCode.code != null && now - signupCode.sentAtMillis < RESEND_WAIT_MILLIS) {
            return code(-20);
        }
        for (State.SignupCode other : call.state.signupCodes.values()) {
            if (other != signupCode && destination.equals(other.destination)
                    && now - other.sentAtMillis < CODE_LIFETIME_MILLIS) {
                return code(-30);
            }
        }
        call.state.sendCode(signupCode, destination);
        return code(1);
    }

    /**
     * Form mode, otp_uuid, otp_value. -1 unknown uuid or no code sent; -10 the code is older
     * than 15 minutes; -100 wrong code; 1 verified.
     */
    static Reply verifyOtp(Call call) throws Exception {
        State.SignupCode signupCode = call.state.signupCodes.get(String.valueOf(call.param("otp_uuid")));
        if (signupCode == null || signupCode.code == null) {
            return code(-1);
        }
        if (System.currentTimeMillis() - signupCode.sentAtMillis >= CODE_LIFETIME_MILLIS) {
            return code(-10);
        }
        if (!signupCode.code.equals(call.param("otp_value"))) {
            return code(-100);
        }
        return code(1);
    }

    private static Reply code(int code) throws Exception {
        return Reply.ok(new JSONObject().put("code", code));
    }
}
