/*
 * Stands for the two socket.io servers of the service (socket.io 1.x protocol, TLS):
 * :3100 (customer.voicedesk.example) pushes the signed-in agent's state to the dashboard,
 * :3000 (webservercustomer.voiceportal.example) pushes the account's live calls. A client
 * registers by emitting "userData" with its live-calls token (GET /v1/live_calls_token) and gets
 * a "data" event at once; it joins a room named by its login id, so later changes can be pushed
 * to every client of that account.
 */
package in.talnonix.stubs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveSockets {

    static final int AGENT_STATE_PORT = 3100;
    static final int LIVE_CALLS_PORT = 3000;

    private static SocketIOServer agentState;
    private static SocketIOServer liveCalls;

    static void start(String keystore, String password) throws Exception {
        agentState = server(AGENT_STATE_PORT, keystore, password);
        agentState.addEventListener("userData", String.class,
                (client, token, ack) -> register(client, token, LiveSockets::pushAgentState));
        liveCalls = server(LIVE_CALLS_PORT, keystore, password);
        liveCalls.addEventListener("userData", String.class,
                (client, token, ack) -> register(client, token, LiveSockets::pushLiveCalls));
        agentState.start();
        liveCalls.start();
    }

    private static SocketIOServer server(int port, String keystore, String password) throws Exception {
        Configuration config = new Configuration();
        config.setHostname(Backend.ADDRESS);
        config.setPort(port);
        // A run that starts soon after another must be able to bind while old connections linger.
        config.getSocketConfig().setReuseAddress(true);
        config.setKeyStoreFormat("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            config.setKeyStore(new ByteArrayInputStream(in.readAllBytes()));
        }
        config.setKeyStorePassword(password);
        // The library's default, TLSv1, is disabled in current JDKs.
        config.setSSLProtocol("TLSv1.2");
        return new SocketIOServer(config);
    }

    private interface Push {
        void to(String loginId);
    }

    /** A known live-calls token puts the client in its account's room and sends it "data". */
    private static void register(SocketIOClient client, String token, Push push) {
        String loginId;
        synchronized (Backend.LOCK) {
            loginId = token == null ? null : Backend.state().liveTokens.get(token);
        }
        if (loginId == null) {
            return;
        }
        client.joinRoom(loginId);
        push.to(loginId);
    }

    /** Sends {associated_agent, login_based_calling, agent_status} to the account's clients on :3100. */
    static void pushAgentState(String loginId) {
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (Backend.LOCK) {
            JSONObject account = Backend.state().account(loginId);
            if (account == null) {
                return;
            }
            String agentId = account.optString("associated_agent");
            data.put("associated_agent", agentId);
            data.put("login_based_calling", account.optInt("login_based_calling"));
            data.put("agent_status", agentStatus(account, agentId));
        }
        agentState.getRoomOperations(loginId).sendEvent("data", data);
    }

    /** The status of the account's agent with this id; 5 (offline) when there is none. */
    private static int agentStatus(JSONObject account, String agentId) {
        JSONArray agents = account.optJSONArray("agents");
        for (int i = 0; agents != null && i < agents.length(); i++) {
            JSONObject agent = agents.optJSONObject(i);
            if (agent.optString("id").equals(agentId)) {
                return agent.optInt("status", 5);
            }
        }
        return 5;
    }

    /**
     * Sends the account's live calls, [{call_id, did, source, destination, sip_domain,
     * channel_id, state, call_time, direction}], to its clients on :3000.
     */
    static void pushLiveCalls(String loginId) {
        Object calls;
        synchronized (Backend.LOCK) {
            JSONObject account = Backend.state().account(loginId);
            if (account == null) {
                return;
            }
            JSONArray list = account.optJSONArray("live_calls");
            calls = plain(list != null ? list : new JSONArray());
        }
        liveCalls.getRoomOperations(loginId).sendEvent("data", calls);
    }

    /** org.json values as Maps and Lists, which the server's JSON mapper writes. */
    static Object plain(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
