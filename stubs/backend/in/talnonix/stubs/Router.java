/*
 * Stands for the backend's routing: one table from method and path pattern to handler, for every
 * host name (the host is ignored). Routes are either open (sign-in, sign-up, codes, refresh,
 * public checks) or need a live session: a known, unexpired Bearer token, else 401 with a
 * "message". Each area adds its routes in its own class (AuthRoutes, AccountRoutes, ...).
 */
package in.talnonix.stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Router {

    interface Handler {
        /** The answer, or null to leave the request to the next route that matches. */
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean needsSession;
        final Handler handler;

        Route(String method, String pattern, boolean needsSession, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** A route anyone may call, e.g. "POST", "/v1/auth/login". */
    void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** A route that needs a live session; the handler finds the account in call.account. */
    void session(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    Reply dispatch(Call call) throws Exception {
        String[] path = split(call.path);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!matches(route, path, call)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(call.method)) {
                continue;
            }
            if (route.needsSession) {
                call.token = call.bearerToken();
                State.Session session = call.state.session(call.token);
                if (session == null) {
                    return Reply.error(401, "Unauthenticated");
                }
                if (session.expired()) {
                    return Reply.error(401, "Token has expired");
                }
                JSONObject account = call.state.account(session.loginId);
                if (account == null) {
                    return Reply.error(401, "Unauthenticated");
                }
                call.account = account;
            }
            // A handler answers null for a request another area's route serves (e.g. another type).
            Reply reply = route.handler.handle(call);
            if (reply != null) {
                return reply;
            }
        }
        if (pathKnown) {
            return Reply.error(405, "Method not allowed");
        }
        return Reply.error(404, "Not found");
    }

    private static boolean matches(Route route, String[] path, Call call) {
        if (route.parts.length != path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            String part = route.parts[i];
            if (part.startsWith("{") && part.endsWith("}")) {
                continue;
            }
            if (!part.equals(path[i])) {
                return false;
            }
        }
        call.pathParams.clear();
        for (int i = 0; i < path.length; i++) {
            String part = route.parts[i];
            if (part.startsWith("{") && part.endsWith("}")) {
                call.pathParams.put(part.substring(1, part.length() - 1), path[i]);
            }
        }
        return true;
    }

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
