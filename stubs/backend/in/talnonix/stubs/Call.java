/*
 * Stands for one HTTP request as the backend sees it: method, path (host and any "/api" prefix
 * already dropped), query, form or JSON body, headers, and, for routes that need a session, the
 * account the Bearer token belongs to.
 */
package in.talnonix.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Call {

    final String method;
    final String path;
    final Map<String, String> query;
    /** Form fields, or the top-level fields of a JSON object body as text. */
    final Map<String, String> body;
    /** The parsed JSON body (JSONObject or JSONArray), or null for a form or empty body. */
    final Object json;
    final Map<String, List<String>> headers;
    final State state;

    /** Filled by the router from the route pattern, e.g. {id}. */
    final Map<String, String> pathParams = new HashMap<>();
    /** The signed-in account; set by the router for routes that need a session. */
    JSONObject account;
    /** The Bearer token of the request, or null. */
    String token;

    Call(String method, String path, Map<String, String> query, Map<String, String> body, Object json,
         Map<String, List<String>> headers, State state) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.json = json;
        this.headers = headers;
        this.state = state;
    }

    /** A body field, else a query parameter, else null. */
    String param(String name) {
        String value = body.get(name);
        return value != null ? value : query.get(name);
    }

    /** Like param, but null when the value is missing or blank. */
    String filled(String name) {
        String value = param(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    String pathParam(String name) {
        return pathParams.get(name);
    }

    /** A request header, matched without regard to case, or null. */
    String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** The token of an "Authorization: Bearer <token>" header, or null. */
    String bearerToken() {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = auth.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    /** The login id of the signed-in account. */
    String loginId() {
        return account.optString("login_id");
    }
}
