package in.talnonix.android.talnonix.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * One agent of the account, as listed on the agents and dashboard screens. The static part fetches
 * the agent list into storage and changes the logged-in agent's availability, reporting to the
 * registered listeners.
 */
public class Agent {

    public static final String TAG = "models.Agent";

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs.
     */
    public interface LifeCycleListener {
        /**
         * The agent list has been stored under StorageUtility.AGENTS.
         */
        default void fetchSuccess() {}

        /**
         * The status change was accepted; status is the status_value that was sent.
         */
        default void statusUpdateSuccess(int status) {}

        default void statusUpdateError() {}
    }

    /**
     * Availability of an agent: status_value is the number the server uses (custom_status,
     * agent_status), status the label shown to the user.
     */
    public enum AgentStatus {
        AVAILABLE(1, "Available"),
        BUSY(2, "Busy"),
        BLOCKED(3, "Blocked"),
        DISABLED(4, "Disabled"),
        OFFLINE(5, "Offline");

        /**
         * The value sent and stored as status, from 1 (AVAILABLE) to 5 (OFFLINE).
         */
        public final int status_value;
        public final String status;

        AgentStatus(int status_value, String status) {
            this.status_value = status_value;
            this.status = status;
        }
    }

    /**
     * Keeps fetches from overlapping. It is cleared on both success and error, so a failure does
     * not block later fetches.
     */
    private static boolean isFetching = false;
    private static final ArrayList<LifeCycleListener> listeners = new ArrayList<>();

    /**
     * A listener is kept once even when registered again, so one unregisterListener removes it.
     */
    public static void registerListener(LifeCycleListener listener) {
        // contains uses equals, so an equal listener is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(LifeCycleListener listener) {
        // Removing a listener that is not registered does nothing.
        listeners.remove(listener);
    }

    /**
     * Fetches the agent list and stores the response, a JSON array, under StorageUtility.AGENTS,
     * then calls fetchSuccess on the listeners. A call while a fetch is running, or without a
     * context, does nothing.
     */
    public static void fetch(final Context context) {
        if (context == null || isFetching) {
            return;
        }
        isFetching = true;

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.voiceapp.example").setPath("/v1/agents");
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Cleared before the listeners run, so one of them may start another fetch.
                isFetching = false;
                // Stored before the listeners are told, so fetchSuccess can read the new list.
                StorageUtility.setString(StorageUtility.AGENTS, response, context);
                // A copy is iterated, so a listener may unregister itself from its callback.
                for (LifeCycleListener listener : new ArrayList<>(listeners)) {
                    listener.fetchSuccess();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // No listener is told of a failed fetch; fetchSuccess simply does not come.
                isFetching = false;
            }
        });
    }

    /**
     * Sets the availability of an agent.
     * @param agentId       Id of the agent, used in the path
     * @param status        An AgentStatus status_value, sent as custom_status
     */
    public static void changeStatus(Context context, String agentId, final int status) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.telephony.example").setPath("/v1/agent/" + agentId);

        Map<String, String> params = new HashMap<>();
        // Sent as a decimal string; for example, BUSY becomes "2".
        params.put("custom_status", String.valueOf(status));

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.PUT, context, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                for (LifeCycleListener listener : new ArrayList<>(listeners)) {
                    // Passes back the status that was sent, not one read from the response.
                    listener.statusUpdateSuccess(status);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                for (LifeCycleListener listener : new ArrayList<>(listeners)) {
                    listener.statusUpdateError();
                }
            }
        });
    }

    private String name;
    private String number;
    private String eid;
    private int calls_answered;
    private int call_missed;
    /**
     * An AgentStatus status_value.
     */
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public int getCalls_answered() {
        return calls_answered;
    }

    public void setCalls_answered(int calls_answered) {
        this.calls_answered = calls_answered;
    }

    public int getCall_missed() {
        return call_missed;
    }

    public void setCall_missed(int call_missed) {
        this.call_missed = call_missed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
