/*
 * Stands for the backend's HTTP answers: a status code and a JSON body. Errors carry the
 * {"message": ...} body the app shows in its alerts and toasts.
 */
package in.talnonix.stubs;

import org.json.JSONException;
import org.json.JSONObject;

final class Reply {

    final int status;
    final String body;

    private Reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** 200 with the JSON text of a JSONObject, JSONArray or other JSON value. */
    static Reply ok(Object json) {
        return new Reply(200, json.toString());
    }

    /** 200 with {"message": message}. */
    static Reply message(String message) {
        return error(200, message);
    }

    /** The given status with {"message": message}. */
    static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
