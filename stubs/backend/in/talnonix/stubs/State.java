/*
 * Stands for the backend's data: the accounts of stubs/seed.json (logins, profile, permissions by
 * role, numbers, agents, live calls), held in memory and changed by the requests, plus what the
 * service keeps while it runs: sessions (JWT access tokens with an exp claim), one-time codes
 * sent by SMS, live-calls socket tokens and feedback.
 */
package in.talnonix.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class State {

    static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 3600;

    /** A signed-in session: the account's login id and the token's exp (seconds). */
    static final class Session {
        final String loginId;
        final long exp;

        Session(String loginId, long exp) {
            this.loginId = loginId;
            this.exp = exp;
        }

        boolean expired() {
            return nowSeconds() >= exp;
        }
    }

    /** A one-time code sent by SMS to a mobile number, for signing in or for signing up. */
    static final class Otp {
        final int id;
        final String purpose;
        final String mobile;
        String code;
        long sentAtMillis;
        boolean verified;

        Otp(int id, String purpose, String mobile) {
            this.id = id;
            this.purpose = purpose;
            this.mobile = mobile;
        }
    }

    /** A code of the sign-up service, keyed by the otp_uuid it handed out. */
    static final class SignupCode {
        String destination;
        String code;
        long sentAtMillis;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    /** The whole seed, changed in place by the requests. */
    final JSONObject data;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Otp> otps = new HashMap<>();
    final Map<String, SignupCode> signupCodes = new HashMap<>();
    /** Live-calls socket token -> login id. */
    final Map<String, String> liveTokens = new HashMap<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    /** Paths the service is down for (Backend.unavailable). */
    List<String> unavailable = List.of();
    long tokenLifetimeSeconds = DEFAULT_TOKEN_LIFETIME_SECONDS;
    /** The last one-time code sent by SMS, as the user would read it. */
    String lastCodeSent;

    /** Per account and list key, the highest id given out, so that a deleted record's id is not given again. */
    private final Map<JSONObject, Map<String, Integer>> lastIds = new java.util.IdentityHashMap<>();
    private final byte[] signingKey = new byte[32];
    private int nextOtpId = 5001;
    private int nextTokenId = 1;

    private State(JSONObject data) {
        this.data = data;
        RANDOM.nextBytes(signingKey);
    }

    /**
     * Reads the seed, then each area's file in stubs/seed/ (by name): {"login id": {fields}} adds
     * those fields to that account.
     */
    static State load(Path seed) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
            Path areas = seed.resolveSibling("seed");
            // Keys two area files both give are lists of the same things: joined by id.
            Map<JSONObject, java.util.Set<String>> fromAreas = new java.util.IdentityHashMap<>();
            JSONArray all = data.getJSONArray("accounts");
            for (int i = 0; i < all.length(); i++) {
                fromAreas.put(all.getJSONObject(i), new java.util.HashSet<>());
            }
            if (Files.isDirectory(areas)) {
                try (java.util.stream.Stream<Path> files = Files.list(areas)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        JSONObject area = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                        JSONArray accounts = data.getJSONArray("accounts");
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject account = accounts.getJSONObject(i);
                            JSONObject extra = area.optJSONObject(account.getString("login_id"));
                            for (java.util.Iterator<String> keys = extra != null ? extra.keys() : java.util.Collections.emptyIterator(); keys.hasNext(); ) {
                                String key = keys.next();
                                Object earlier = fromAreas.get(account).contains(key) ? account.get(key) : null;
                                account.put(key, earlier instanceof JSONArray && extra.get(key) instanceof JSONArray
                                        ? union((JSONArray) earlier, extra.getJSONArray(key)) : extra.get(key));
                                fromAreas.get(account).add(key);
                            }
                        }
                    }
                }
            }
            return new State(data);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the backend seed " + seed.toAbsolutePath(), e);
        }
    }

    /** The account's list under this key, made empty and kept there when it has none yet. */
    static JSONArray list(JSONObject account, String key) throws JSONException {
        JSONArray list = account.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            account.put(key, list);
        }
        return list;
    }

    /** A new id for the account's list under this key: above every id it holds or held, and at least first. */
    int newId(JSONObject account, String key, int first) throws JSONException {
        Map<String, Integer> last = lastIds.computeIfAbsent(account, a -> new HashMap<>());
        int next = Math.max(first, last.getOrDefault(key, 0) + 1);
        JSONArray items = list(account, key);
        for (int i = 0; i < items.length(); i++) {
            next = Math.max(next, items.getJSONObject(i).optInt("id") + 1);
        }
        last.put(key, next);
        return next;
    }

    /** The first item whose key reads as this value, else null (also for no list or no value). */
    static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; items != null && value != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /** [{id, name}] of the given items (none for null). */
    static JSONArray idsAndNames(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            out.put(new JSONObject().put("id", item.opt("id")).put("name", item.optString("name")));
        }
        return out;
    }

    /** The items of both lists; an item of the second with an id the first has adds its fields to it. */
    private static JSONArray union(JSONArray first, JSONArray second) throws JSONException {
        JSONArray joined = new JSONArray(first.toString());
        outer:
        for (int i = 0; i < second.length(); i++) {
            JSONObject item = second.getJSONObject(i);
            for (int j = 0; j < joined.length(); j++) {
                JSONObject same = joined.getJSONObject(j);
                if (item.has("id") && String.valueOf(item.get("id")).equals(String.valueOf(same.opt("id")))) {
                    for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        same.put(key, item.get(key));
                    }
                    continue outer;
                }
            }
            joined.put(item);
        }
        return joined;
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- accounts

    JSONArray accounts() {
        return data.optJSONArray("accounts");
    }

    JSONObject account(String loginId) {
        if (loginId == null) {
            return null;
        }
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (loginId.equalsIgnoreCase(a.optString("login_id"))) {
                return a;
            }
        }
        return null;
    }

    List<JSONObject> accountsWithEmail(String email) {
        List<JSONObject> found = new ArrayList<>();
        if (email == null) {
            return found;
        }
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (email.trim().equalsIgnoreCase(a.optString("email"))) {
                found.add(a);
            }
        }
        return found;
    }

    List<JSONObject> accountsWithMobile(String mobile) {
        List<JSONObject> found = new ArrayList<>();
        String wanted = lastTenDigits(mobile);
        if (wanted.isEmpty()) {
            return found;
        }
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (wanted.equals(lastTenDigits(a.optString("mobile")))) {
                found.add(a);
            }
        }
        return found;
    }

    static List<String> loginIds(List<JSONObject> accounts) {
        List<String> ids = new ArrayList<>();
        for (JSONObject a : accounts) {
            ids.add(a.optString("login_id"));
        }
        return ids;
    }

    /** The permissions object of the account's role. */
    JSONObject permissions(JSONObject account) {
        JSONObject roles = data.optJSONObject("roles");
        JSONObject permissions = roles == null ? null : roles.optJSONObject(account.optString("role"));
        return permissions != null ? permissions : new JSONObject();
    }

    static String lastTenDigits(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // ---------------------------------------------------------------- sessions

    /**
     * Issues an access token for the login id: base64url(header).base64url(payload).signature
     * with claims sub, login_id, iat, exp (seconds) and jti, signed HS256 with this run's key.
     */
    String issueToken(String loginId) {
        long now = nowSeconds();
        long exp = now + tokenLifetimeSeconds;
        try {
            String header = B64.encodeToString(new JSONObject().put("alg", "HS256").put("typ", "JWT")
                    .toString().getBytes(StandardCharsets.UTF_8));
            String payload = B64.encodeToString(new JSONObject()
                    .put("sub", loginId)
                    .put("login_id", loginId)
                    .put("iat", now)
                    .put("exp", exp)
                    .put("jti", String.valueOf(nextTokenId++))
                    .toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String signature = B64.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII)));
            String token = header + "." + payload + "." + signature;
            sessions.put(token, new Session(loginId, exp));
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session of a token this backend issued and has not forgotten, expired or not; else null. */
    Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    void forget(String token) {
        sessions.remove(token);
    }

    /** {"access_token": ..., "token_type": "bearer", "expires_in": seconds} for a new token. */
    JSONObject tokenAnswer(String loginId) throws JSONException {
        return new JSONObject()
                .put("access_token", issueToken(loginId))
                .put("token_type", "bearer")
                .put("expires_in", tokenLifetimeSeconds);
    }

    // ---------------------------------------------------------------- one-time codes

    Otp newOtp(String purpose, String mobile) {
        Otp otp = new Otp(nextOtpId++, purpose, mobile);
        otps.put(otp.id, otp);
        sendCode(otp);
        return otp;
    }

    /** Makes a new 4-digit code for the request and "sends" it. */
    void sendCode(Otp otp) {
        otp.code = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
        otp.sentAtMillis = System.currentTimeMillis();
        otp.verified = false;
        lastCodeSent = otp.code;
    }

    /** The code request with this id and purpose, or null. */
    Otp otp(String id, String purpose) {
        try {
            Otp otp = otps.get(Integer.valueOf(id.trim()));
            return otp != null && otp.purpose.equals(purpose) ? otp : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    String newSignupUuid() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        signupCodes.put(uuid, new SignupCode());
        return uuid;
    }

    /** Makes a new 6-digit code of the sign-up service and "sends" it. */
    void sendCode(SignupCode signupCode, String destination) {
        signupCode.destination = destination;
        signupCode.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        signupCode.sentAtMillis = System.currentTimeMillis();
        lastCodeSent = signupCode.code;
    }

    // ---------------------------------------------------------------- live calls

    String newLiveToken(String loginId) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = B64.encodeToString(bytes);
        liveTokens.put(token, loginId);
        return token;
    }

    // ---------------------------------------------------------------- feedback

    void addFeedback(Map<String, String> entry) {
        feedback.add(new LinkedHashMap<>(entry));
    }
}
