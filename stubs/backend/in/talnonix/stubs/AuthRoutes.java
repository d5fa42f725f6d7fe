/*
 * Stands for the account service's sign-in and sign-up endpoints (api.acmevoice.example,
 * api.provider.example, api.voiceapp.example, api.voice-platform.example, api.voicedesk.example):
 * login with ID and password, Google sign-in, sign-in with a one-time code, forgot password,
 * token refresh and logout, and sign-up with a verified mobile number.
 */
package in.talnonix.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthRoutes {

    private static final String LOGIN = "login";
    private static final String SIGN_UP = "signup";

    static void register(Router r) {
        r.open("POST", "/v1/auth/login", AuthRoutes::login);
        r.open("POST", "/v1/auth/google_sign_in", AuthRoutes::googleSignIn);
        r.open("POST", "/v1/auth/forgot_password", AuthRoutes::forgotPassword);
        r.open("POST", "/v1/auth/otp/send", AuthRoutes::loginOtpSend);
        r.open("POST", "/v1/auth/otp/resend", AuthRoutes::loginOtpResend);
        r.open("POST", "/v1/auth/otp/verify", AuthRoutes::loginOtpVerify);
        r.open("POST", "/v1/auth/otp/login", AuthRoutes::loginOtpLogin);
        // The refresh call carries the old, possibly expired, token: it checks it itself.
        r.open("POST", "/v1/auth/refresh", AuthRoutes::refresh);
        r.session("POST", "/v1/auth/logout", AuthRoutes::logout);
        r.open("POST", "/v1/otp/send", AuthRoutes::signupOtpSend);
        r.open("POST", "/v1/otp/verify", AuthRoutes::signupOtpVerify);
        r.open("POST", "/v1/sign_up", AuthRoutes::signUp);
    }

    /** Form email (a login id, or an email that names one account) and password. */
    static Reply login(Call call) throws Exception {
        String user = call.filled("email");
        String password = call.param("password");
        if (user == null || password == null || password.isEmpty()) {
            return Reply.error(422, "The email and password fields are required.");
        }
        JSONObject account = call.state.account(user);
        if (account == null) {
            List<JSONObject> byEmail = call.state.accountsWithEmail(user);
            if (byEmail.size() == 1) {
                account = byEmail.get(0);
            }
        }
        if (account == null || account.isNull("password") || !password.equals(account.optString("password"))) {
            return Reply.error(401, "Invalid credentials");
        }
        return Reply.ok(call.state.tokenAnswer(account.optString("login_id")));
    }

    /**
     * Form platform, id_token (a Google ID token; its payload's email claim names the user) and,
     * on the second request, login_id. One account for the email: a token. Several and no
     * login_id: "login_ids", comma separated, for the user to choose from.
     */
    static Reply googleSignIn(Call call) throws Exception {
        String email = googleEmail(call.filled("id_token"));
        if (email == null) {
            return Reply.error(422, "Invalid Google ID token");
        }
        List<JSONObject> accounts = call.state.accountsWithEmail(email);
        if (accounts.isEmpty()) {
            return Reply.error(401, "Email Id not registered");
        }
        String loginId = call.filled("login_id");
        if (loginId != null) {
            for (JSONObject account : accounts) {
                if (loginId.equalsIgnoreCase(account.optString("login_id"))) {
                    return Reply.ok(call.state.tokenAnswer(account.optString("login_id")));
                }
            }
            return Reply.error(401, "Invalid login id for this Google account");
        }
        if (accounts.size() == 1) {
            return Reply.ok(call.state.tokenAnswer(accounts.get(0).optString("login_id")));
        }
        return Reply.ok(new JSONObject().put("login_ids", String.join(",", State.loginIds(accounts))));
    }

    /** The email claim of a JWT-shaped Google ID token, or null. */
    private static String googleEmail(String idToken) {
        if (idToken == null) {
            return null;
        }
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            // Only the payload is read: the signature, issuer, audience and expiry go unchecked,
            // unlike Google's own ID token verification, which rejects a token that fails any of
            // them. So any JWT-shaped text whose payload carries an email claim signs in here.
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String email = new JSONObject(payload).optString("email");
            return email.isEmpty() ? null : email;
        } catch (Exception e) {
            return null;
        }
    }

    /** Form email: a registered email gets a reset link. */
    static Reply forgotPassword(Call call) {
        String email = call.filled("email");
        if (email == null) {
            return Reply.error(422, "The email field is required.");
        }
        if (call.state.accountsWithEmail(email).isEmpty()) {
            return Reply.error(404, "Email Id not registered");
        }
        return Reply.message("Reset link has been sent to your Email ID.");
    }

    /** Form mobile_number of a registered account: sends a code, answers its request "id". */
    static Reply loginOtpSend(Call call) throws Exception {
        String mobile = call.filled("mobile_number");
        if (mobile == null) {
            return Reply.error(422, "The mobile number field is required.");
        }
        if (call.state.accountsWithMobile(mobile).isEmpty()) {
            return Reply.error(404, "Mobile number not registered");
        }
        State.Otp otp = call.state.newOtp(LOGIN, mobile);
        return Reply.ok(new JSONObject().put("id", otp.id).put("message", "OTP sent successfully"));
    }

    /** Form id: sends a new code for the same request. */
    static Reply loginOtpResend(Call call) {
        State.Otp otp = call.state.otp(String.valueOf(call.param("id")), LOGIN);
        if (otp == null) {
            return Reply.error(404, "Invalid OTP request");
        }
        call.state.sendCode(otp);
        return Reply.message("OTP sent successfully");
    }

    /** Form id, otp, mobile_number: the right code answers the login ids of that number. */
    static Reply loginOtpVerify(Call call) throws Exception {
        State.Otp otp = call.state.otp(String.valueOf(call.param("id")), LOGIN);
        if (otp == null) {
            return Reply.error(404, "Invalid OTP request");
        }
        String mobile = call.param("mobile_number");
        if (mobile != null && !State.lastTenDigits(mobile).equals(State.lastTenDigits(otp.mobile))) {
            return Reply.error(422, "Mobile number does not match the OTP request");
        }
        if (!otp.code.equals(call.param("otp"))) {
            return Reply.error(422, "Invalid OTP");
        }
        otp.verified = true;
        List<String> ids = State.loginIds(call.state.accountsWithMobile(otp.mobile));
        return Reply.ok(new JSONObject().put("login_ids", new JSONArray(ids)));
    }

    /** Form id (a verified code request) and login_id (one of its number's accounts): a token. */
    static Reply loginOtpLogin(Call call) throws Exception {
        State.Otp otp = call.state.otp(String.valueOf(call.param("id")), LOGIN);
        if (otp == null || !otp.verified) {
            return Reply.error(401, "OTP not verified");
        }
        String loginId = call.filled("login_id");
        for (JSONObject account : call.state.accountsWithMobile(otp.mobile)) {
            if (account.optString("login_id").equalsIgnoreCase(loginId)) {
                call.state.otps.remove(otp.id);
                return Reply.ok(call.state.tokenAnswer(account.optString("login_id")));
            }
        }
        return Reply.error(401, "Invalid login id");
    }

    /** Bearer: a token this backend issued and still knows, expired or not. Answers a new one. */
    static Reply refresh(Call call) throws Exception {
        String token = call.bearerToken();
        State.Session session = call.state.session(token);
        if (session == null || call.state.account(session.loginId) == null) {
            return Reply.error(401, "Session expired. Please log in again.");
        }
        call.state.forget(token);
        return Reply.ok(call.state.tokenAnswer(session.loginId));
    }

    static Reply logout(Call call) {
        call.state.forget(call.token);
        return Reply.message("Logged out successfully");
    }

    /**
     * Sign-up number check. Form mobile_number: a new code request for an unregistered number.
     * Form id alone (the resend of the code screen): a new code for that request.
     */
    static Reply signupOtpSend(Call call) throws Exception {
        String mobile = call.filled("mobile_number");
        if (mobile == null) {
            State.Otp otp = call.state.otp(String.valueOf(call.param("id")), SIGN_UP);
            if (otp == null) {
                return Reply.error(422, "The mobile number field is required.");
            }
            call.state.sendCode(otp);
            return Reply.ok(new JSONObject().put("id", otp.id).put("message", "OTP sent successfully"));
        }
        if (!mobile.matches("[6-9][0-9]{9}")) {
            return Reply.error(422, "Please enter a valid 10 digit mobile number.");
        }
        if (!call.state.accountsWithMobile(mobile).isEmpty()) {
            return Reply.error(422, "Mobile number is already registered.");
        }
        State.Otp otp = call.state.newOtp(SIGN_UP, mobile);
        return Reply.ok(new JSONObject().put("id", otp.id).put("message", "OTP sent successfully"));
    }

    /** Form id, otp, mobile_number: marks the sign-up code request verified. */
    static Reply signupOtpVerify(Call call) {
        State.Otp otp = call.state.otp(String.valueOf(call.param("id")), SIGN_UP);
        if (otp == null) {
            return Reply.error(404, "Invalid OTP request");
        }
        String mobile = call.param("mobile_number");
        if (mobile != null && !State.lastTenDigits(mobile).equals(State.lastTenDigits(otp.mobile))) {
            return Reply.error(422, "Mobile number does not match the OTP request");
        }
        if (!otp.code.equals(call.param("otp"))) {
            return Reply.error(422, "Invalid OTP");
        }
        otp.verified = true;
        return Reply.message("Mobile number verified successfully");
    }

    /**
     * Form full_name, company_name, email, state, otp_id (a verified sign-up code request, whose
     * number becomes the account's). Creates the account and answers its access token.
     */
    static Reply signUp(Call call) throws Exception {
        String[][] required = {{"full_name", "full name"}, {"company_name", "company name"},
                {"email", "email"}, {"state", "state"}, {"otp_id", "otp id"}};
        for (String[] field : required) {
            if (call.filled(field[0]) == null) {
                return Reply.error(422, "The " + field[1] + " field is required.");
            }
        }
        State.Otp otp = call.state.otp(call.param("otp_id"), SIGN_UP);
        if (otp == null || !otp.verified) {
            return Reply.error(422, "Please verify your mobile number first.");
        }
        String email = call.filled("email");
        if (!call.state.accountsWithEmail(email).isEmpty()) {
            return Reply.error(422, "The email has already been taken.");
        }
        if (!call.state.accountsWithMobile(otp.mobile).isEmpty()) {
            return Reply.error(422, "Mobile number is already registered.");
        }
        String loginId = newLoginId(call.state, email);
        JSONObject account = new JSONObject()
                .put("login_id", loginId)
                .put("password", JSONObject.NULL)
                .put("email", email)
                .put("name", call.filled("full_name"))
                .put("company_name", call.filled("company_name"))
                .put("mobile", otp.mobile)
                .put("state", call.filled("state"))
                .put("client_id", nextClientId(call.state))
                .put("role", "owner")
                .put("is_team_member", false)
                .put("balance", 0)
                .put("associated_agent", "")
                .put("login_based_calling", 0)
                .put("numbers", new JSONArray())
                .put("sms_templates", new JSONArray())
                .put("agents", new JSONArray())
                .put("live_calls", new JSONArray());
        call.state.accounts().put(account);
        call.state.otps.remove(otp.id);
        return Reply.ok(call.state.tokenAnswer(loginId)
                .put("message", "Signed up successfully. Please verify your email."));
    }

    /** The email's local part, made unique with a number when taken. */
    private static String newLoginId(State state, String email) {
        String base = email.split("@")[0].toLowerCase().replaceAll("[^a-z0-9._]", "");
        if (base.isEmpty()) {
            base = "user";
        }
        String loginId = base;
        for (int n = 2; state.account(loginId) != null; n++) {
            loginId = base + n;
        }
        return loginId;
    }

    private static int nextClientId(State state) {
        int max = 1000;
        JSONArray accounts = state.accounts();
        for (int i = 0; i < accounts.length(); i++) {
            max = Math.max(max, accounts.optJSONObject(i).optInt("client_id"));
        }
        return max + 1;
    }
}
