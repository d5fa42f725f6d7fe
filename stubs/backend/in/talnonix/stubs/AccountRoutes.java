/*
 * Stands for the account service's endpoints for the signed-in user (api.acmevoice.example,
 * api.talnonix.in, api.cloudphone.example, api.voicedesk.example) and its public update check
 * (updates.example/api): the user's numbers, permissions by role, profile, the live-calls socket
 * token, feedback, and the app-update check.
 */
package in.talnonix.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {

    static void register(Router r) {
        r.session("GET", "/v1/my_number", AccountRoutes::myNumbers);
        r.session("GET", "/v2/permissions", AccountRoutes::permissions);
        r.session("GET", "/v1/profile", AccountRoutes::profile);
        r.session("GET", "/v1/live_calls_token", AccountRoutes::liveCallsToken);
        r.session("POST", "/v1/feedback", AccountRoutes::feedback);
        r.open("GET", "/v1/check_app_update/android/{version}", AccountRoutes::checkAppUpdate);
    }

    /** The account's numbers: [{id, did, alias, name, description, ..., sms_template}]. */
    static Reply myNumbers(Call call) {
        JSONArray numbers = call.account.optJSONArray("numbers");
        return Reply.ok(numbers != null ? numbers : new JSONArray());
    }

    /** The permissions of the account's role: {cdr, active_calls, services, ..., dashboard}. */
    static Reply permissions(Call call) {
        return Reply.ok(call.state.permissions(call.account));
    }

    static Reply profile(Call call) throws Exception {
        JSONObject a = call.account;
        return Reply.ok(new JSONObject()
                .put("name", a.optString("name"))
                .put("email", a.optString("email"))
                .put("user_balance", a.optDouble("balance", 0))
                .put("contact_number", a.optString("mobile"))
                .put("is_team_member", a.optBoolean("is_team_member")));
    }

    /**
     * {"data": token}: the token the app sends as "userData" on the live sockets; refused (403)
     * when the account's role may not view active calls.
     */
    static Reply liveCallsToken(Call call) throws Exception {
        JSONObject activeCalls = call.state.permissions(call.account).optJSONObject("active_calls");
        if (activeCalls == null || !activeCalls.optBoolean("view")) {
            return Reply.error(403, "You are not allowed to view active calls");
        }
        return Reply.ok(new JSONObject().put("data", call.state.newLiveToken(call.loginId())));
    }

    /** Form feedback_type, message, device_model and, for a problem report, module_name. */
    static Reply feedback(Call call) {
        String message = call.filled("message");
        String type = call.filled("feedback_type");
        if (message == null || type == null) {
            return Reply.error(422, "The feedback type and message fields are required.");
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("login_id", call.loginId());
        entry.put("feedback_type", type);
        entry.put("module_name", call.param("module_name"));
        entry.put("device_model", call.param("device_model"));
        entry.put("message", message);
        call.state.addFeedback(entry);
        return Reply.message("Feedback submitted successfully");
    }

    /**
     * {"latest": newest version code, "needsUpdate": the caller's version is below the lowest
     * one still supported}.
     */
    static Reply checkAppUpdate(Call call) throws Exception {
        int version;
        try {
            version = Integer.parseInt(call.pathParam("version"));
        } catch (NumberFormatException e) {
            return Reply.error(422, "Invalid version");
        }
        JSONObject update = call.state.data.optJSONObject("app_update");
        int latest = update == null ? version : update.optInt("latest", version);
        int minSupported = update == null ? 0 : update.optInt("min_supported", 0);
        return Reply.ok(new JSONObject().put("latest", latest).put("needsUpdate", version < minSupported));
    }
}
