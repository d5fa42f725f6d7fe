/*
 * Stands for the backend's endpoints of live calls, click-to-call and call-broadcast campaigns:
 * hang-up and monitor/whisper/transfer of the account's live calls (api.cloudcall.example), the
 * click-to-call agents and caller IDs and the call itself (api.calldesk.example), and the broadcast
 * campaigns, their lists and destinations (api.telephony.example, api.callcenter.example). A change
 * to the live calls is pushed to the account's clients on the :3000 socket.
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.find;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveCallRoutes {

    private LiveCallRoutes() {
    }

    static void register(Router r) {
        r.session("POST", "/v1/call/hangup", LiveCallRoutes::hangup);
        r.session("POST", "/v1/call/options", LiveCallRoutes::options);
        r.session("GET", "/v1/destinations", LiveCallRoutes::destinations);
        r.session("POST", "/v1/click_to_call", LiveCallRoutes::clickToCall);
        r.session("GET", "/v1/broadcasts", LiveCallRoutes::broadcasts);
        r.session("GET", "/v1/broadcast/lists", LiveCallRoutes::lists);
        r.session("GET", "/v1/broadcast/{id}", LiveCallRoutes::broadcast);
        r.session("DELETE", "/v1/broadcast/{id}", LiveCallRoutes::deleteBroadcast);
        r.session("GET", "/v1/broadcast/{action}/{id}", LiveCallRoutes::broadcastAction);
        r.session("POST", "/v1/broadcast", LiveCallRoutes::addBroadcast);
    }

    /** The actions taken on one of the account's live calls: [{type, agent_id[, intercom]}], or null. */
    public static List<Map<String, String>> callActions(String loginId, String callId) {
        synchronized (Backend.LOCK) {
            JSONObject call = find(array(Backend.state().account(loginId), "live_calls"), "call_id", callId);
            if (call == null) {
                return null;
            }
            List<Map<String, String>> actions = new ArrayList<>();
            JSONArray list = array(call, "actions");
            for (int i = 0; i < list.length(); i++) {
                Map<String, String> action = new LinkedHashMap<>();
                JSONObject a = list.optJSONObject(i);
                for (java.util.Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    action.put(key, a.optString(key));
                }
                actions.add(action);
            }
            return actions;
        }
    }

    /** What the account owner sets on the web portal: one permission of a role, e.g. services.call_broadcast. */
    public static void setRolePermission(String role, String group, String name, boolean value) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().data.getJSONObject("roles").getJSONObject(role).getJSONObject(group).put(name, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    // ---------------------------------------------------------------- live calls

    /** Form call_id: ends the call, which leaves the list. */
    static Reply hangup(Call call) {
        JSONArray calls = array(call.account, "live_calls");
        int index = indexOf(calls, "call_id", call.filled("call_id"));
        if (index < 0) {
            return Reply.error(404, "No such live call");
        }
        calls.remove(index);
        LiveSockets.pushLiveCalls(call.loginId());
        return Reply.message("Call hung up");
    }

    /** Form type (1 monitor, 2 whisper, 4 transfer), call_id, agent_id and, to transfer, intercom. */
    static Reply options(Call call) throws Exception {
        JSONObject live = find(array(call.account, "live_calls"), "call_id", call.filled("call_id"));
        if (live == null) {
            return Reply.error(404, "No such live call");
        }
        String type = call.filled("type");
        if (!"1".equals(type) && !"2".equals(type) && !"4".equals(type)) {
            return Reply.error(422, "Unknown call option");
        }
        if (!"Answered".equals(live.optString("state"))) {
            return Reply.error(422, "The call is not answered yet");
        }
        String agentId = call.filled("agent_id");
        if (find(array(call.account, "agents"), "id", agentId) == null) {
            return Reply.error(422, "No such agent");
        }
        JSONObject action = new JSONObject().put("type", type).put("agent_id", agentId);
        if ("4".equals(type)) {
            if (call.filled("intercom") == null) {
                return Reply.error(422, "The agent has no intercom");
            }
            action.put("intercom", call.filled("intercom"));
        }
        if (!live.has("actions")) {
            live.put("actions", new JSONArray());
        }
        live.getJSONArray("actions").put(action);
        return Reply.message("Request sent");
    }

    // ---------------------------------------------------------------- click-to-call

    /**
     * type=click_to_call: {agents: [{id, name, number}], my_number: [{name, number}]};
     * type=broadcast: {list, time_group, my_number: [{name}], ivr, auto_attend}.
     */
    static Reply destinations(Call call) throws Exception {
        JSONObject account = call.account;
        JSONArray myNumbers = new JSONArray();
        JSONArray numbers = array(account, "numbers");
        for (int i = 0; i < numbers.length(); i++) {
            String did = numbers.getJSONObject(i).optString("did");
            myNumbers.put(new JSONObject().put("name", "+91" + did).put("number", did));
        }
        String type = call.filled("type");
        if ("click_to_call".equals(type)) {
            JSONArray agents = new JSONArray();
            JSONArray all = array(account, "agents");
            for (int i = 0; i < all.length(); i++) {
                JSONObject agent = all.getJSONObject(i);
                agents.put(new JSONObject().put("id", agent.optString("id"))
                        .put("name", agent.optString("name")).put("number", agent.optString("number")));
            }
            return Reply.ok(new JSONObject().put("agents", agents).put("my_number", myNumbers));
        }
        if ("broadcast".equals(type)) {
            JSONArray lists = new JSONArray();
            JSONArray all = array(account, "broadcast_lists");
            for (int i = 0; i < all.length(); i++) {
                JSONObject list = all.getJSONObject(i);
                lists.put(new JSONObject().put("id", list.getInt("id")).put("name", list.optString("name")));
            }
            return Reply.ok(new JSONObject().put("list", lists)
                    .put("time_group", idsAndNames(array(account, "timegroups")))
                    .put("my_number", myNumbers)
                    .put("ivr", idsAndNames(array(account, "ivrs")))
                    .put("auto_attend", idsAndNames(array(account, "auto_attendants"))));
        }
        return null;
    }

    /**
     * Form destination_number, agent_number, caller_id (a number as my_number lists it): rings the
     * agent, then the customer; the call joins the account's live calls.
     */
    static Reply clickToCall(Call call) throws Exception {
        String destination = call.filled("destination_number");
        int length = destination == null ? 0 : destination.length();
        if (destination == null || !destination.matches("[0-9]+")
                || !(length >= 10 && length <= 13 || length == 3 || length == 4)) {
            return Reply.error(422, "Invalid destination number");
        }
        JSONObject agent = null;
        JSONArray agents = array(call.account, "agents");
        for (int i = 0; i < agents.length() && call.filled("agent_number") != null; i++) {
            if (State.lastTenDigits(agents.getJSONObject(i).optString("number"))
                    .equals(State.lastTenDigits(call.filled("agent_number")))) {
                agent = agents.getJSONObject(i);
            }
        }
        if (agent == null) {
            return Reply.error(422, "No agent with this number");
        }
        JSONObject number = null;
        JSONArray numbers = array(call.account, "numbers");
        for (int i = 0; i < numbers.length() && call.filled("caller_id") != null; i++) {
            if (numbers.getJSONObject(i).optString("did").equals(call.filled("caller_id"))) {
                number = numbers.getJSONObject(i);
            }
        }
        if (number == null) {
            return Reply.error(422, "The caller ID is not one of your numbers");
        }
        int seq = call.account.optInt("live_call_seq", 0) + 1;
        call.account.put("live_call_seq", seq);
        if (!call.account.has("live_calls")) {
            call.account.put("live_calls", new JSONArray());
        }
        call.account.getJSONArray("live_calls").put(new JSONObject()
                .put("call_id", "c2c-" + seq)
                .put("did", number.optString("did"))
                .put("source", agent.optString("number"))
                .put("destination", destination)
                .put("sip_domain", call.loginId() + ".sip.example")
                .put("channel_id", "SIP/c2c-" + seq)
                .put("state", "Ringing")
                .put("call_time", "00:00:00")
                .put("direction", 2));
        LiveSockets.pushLiveCalls(call.loginId());
        return Reply.message("Call initiated");
    }

    // ---------------------------------------------------------------- broadcasts

    /** [{id, name, description, cuncurrent_limit, status, timeout, list_name, l_id}]. */
    static Reply broadcasts(Call call) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = array(call.account, "broadcasts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            JSONObject list = find(array(call.account, "broadcast_lists"), "id", b.optString("list_id"));
            out.put(new JSONObject()
                    .put("id", b.getInt("id"))
                    .put("name", b.optString("name"))
                    .put("description", b.optString("description"))
                    .put("cuncurrent_limit", b.optInt("cuncurrent_limit"))
                    .put("status", b.optInt("status"))
                    .put("timeout", b.optInt("timeout"))
                    .put("list_name", list == null ? "" : list.optString("name"))
                    .put("l_id", list == null ? JSONObject.NULL : list.getInt("id")));
        }
        return Reply.ok(out);
    }

    /** [{id, name, assigned_to}]: assigned_to is the broadcast that uses the list, or null. */
    static Reply lists(Call call) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = array(call.account, "broadcast_lists");
        for (int i = 0; i < all.length(); i++) {
            JSONObject list = all.getJSONObject(i);
            JSONObject user = find(array(call.account, "broadcasts"), "list_id", list.optString("id"));
            out.put(new JSONObject(list.toString())
                    .put("assigned_to", user == null ? JSONObject.NULL : user.getInt("id")));
        }
        return Reply.ok(out);
    }

    /** [{name, description, ..., list_id}]: the one campaign, as an array of one. */
    static Reply broadcast(Call call) throws Exception {
        JSONObject b = find(array(call.account, "broadcasts"), "id", call.pathParam("id"));
        if (b == null) {
            return Reply.error(404, "Broadcast not found");
        }
        JSONObject destination = destination(call.account, b.optString("destination"), b.optInt("destination_id"));
        return Reply.ok(new JSONArray().put(new JSONObject()
                .put("name", b.optString("name"))
                .put("description", b.optString("description"))
                .put("cuncurrent_limit", b.optInt("cuncurrent_limit"))
                .put("status", b.optInt("status"))
                .put("timeout", b.optInt("timeout"))
                .put("destination", destination == null ? "" : destination.optString("name"))
                .put("destination_id", b.optInt("destination_id"))
                .put("caller_id_number", b.optString("caller_id_number"))
                .put("start_date_time", b.optString("start_date_time"))
                .put("end_date_time", b.optString("end_date_time"))
                .put("number_of_retry", b.optInt("number_of_retry"))
                .put("retry_after_minutes", b.opt("retry_after_minutes"))
                .put("list_id", b.opt("list_id"))));
    }

    static Reply deleteBroadcast(Call call) {
        JSONArray all = array(call.account, "broadcasts");
        int index = indexOf(all, "id", call.pathParam("id"));
        if (index < 0) {
            return Reply.error(404, "Broadcast not found");
        }
        if (all.optJSONObject(index).optInt("status") == 1) {
            return Reply.error(422, "A running broadcast cannot be deleted");
        }
        all.remove(index);
        return Reply.message("Broadcast deleted");
    }

    /** start (0 -> 1 running), pause (running -> 2 paused), resume (paused -> running), end (-> 0, not running). */
    static Reply broadcastAction(Call call) throws Exception {
        JSONObject b = find(array(call.account, "broadcasts"), "id", call.pathParam("id"));
        if (b == null) {
            return Reply.error(404, "Broadcast not found");
        }
        int status = b.optInt("status");
        String action = call.pathParam("action");
        int next;
        if ("start".equals(action) && status == 0) {
            next = 1;
        } else if ("pause".equals(action) && status == 1) {
            next = 2;
        } else if ("resume".equals(action) && status == 2) {
            next = 1;
        } else if ("end".equals(action) && (status == 1 || status == 2)) {
            next = 0;
        } else if (!action.matches("start|pause|resume|end")) {
            return Reply.error(404, "Not found");
        } else {
            return Reply.error(422, "The broadcast cannot " + action + " now");
        }
        b.put("status", next);
        return Reply.message("Broadcast " + action + (action.endsWith("e") ? "d" : "ed"));
    }

    /**
     * Form name, description, phone_number_list, time_group, destination (ivr||id or
     * auto_attendant||id), timeout, concurrent_limit, number_of_retry, retry_after_minutes,
     * caller_id_number, start_date_time and end_date_time (yyyy-MM-dd HH:mm:ss).
     */
    static Reply addBroadcast(Call call) throws Exception {
        JSONObject account = call.account;
        String name = call.filled("name");
        String description = call.filled("description");
        if (name == null || description == null) {
            return Reply.error(422, "The name and description fields are required.");
        }
        JSONObject list = find(array(account, "broadcast_lists"), "id", call.filled("phone_number_list"));
        if (list == null) {
            return Reply.error(422, "Select a list");
        }
        if (find(array(account, "broadcasts"), "list_id", list.optString("id")) != null) {
            return Reply.error(422, "The list is used by another broadcast");
        }
        String timeGroup = call.filled("time_group");
        if (timeGroup != null && find(array(account, "timegroups"), "id", timeGroup) == null) {
            return Reply.error(422, "No such time group");
        }
        String[] dest = String.valueOf(call.filled("destination")).split("\\|\\|");
        JSONObject destination = dest.length == 2 && dest[1].matches("[0-9]+")
                ? destination(account, dest[0], Integer.parseInt(dest[1])) : null;
        if (destination == null) {
            return Reply.error(422, "Select a destination");
        }
        Integer timeout = number(call, "timeout", 40, 120);
        Integer limit = number(call, "concurrent_limit", 0, 10);
        Integer retries = number(call, "number_of_retry", 0, 5);
        Integer retryAfter = number(call, "retry_after_minutes", 0, Integer.MAX_VALUE);
        if (timeout == null || limit == null || retries == null || retryAfter == null) {
            return Reply.error(422, "Ring timeout 40-120, concurrent limit 0-10, retries 0-5, retry time 0 or more");
        }
        String callerId = call.filled("caller_id_number");
        boolean ours = false;
        JSONArray numbers = array(account, "numbers");
        for (int i = 0; i < numbers.length() && callerId != null; i++) {
            ours |= State.lastTenDigits(numbers.getJSONObject(i).optString("did")).equals(State.lastTenDigits(callerId));
        }
        if (!ours) {
            return Reply.error(422, "The caller ID is not one of your numbers");
        }
        String start = call.filled("start_date_time");
        String end = call.filled("end_date_time");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            if (start == null || end == null || !format.parse(start).before(format.parse(end))) {
                return Reply.error(422, "The start should be before the end");
            }
        } catch (ParseException e) {
            return Reply.error(422, "Dates are yyyy-MM-dd HH:mm:ss");
        }
        int id = call.state.newId(account, "broadcasts", 1);
        State.list(account, "broadcasts").put(new JSONObject()
                .put("id", id).put("name", name).put("description", description)
                .put("cuncurrent_limit", limit).put("status", 0).put("timeout", timeout)
                .put("list_id", list.getInt("id"))
                .put("time_group", timeGroup == null ? JSONObject.NULL : Integer.valueOf(timeGroup))
                .put("destination", dest[0]).put("destination_id", destination.getInt("id"))
                .put("caller_id_number", callerId)
                .put("start_date_time", start).put("end_date_time", end)
                .put("number_of_retry", retries).put("retry_after_minutes", retryAfter));
        return Reply.message("Broadcast created");
    }

    // ---------------------------------------------------------------- helpers

    /** The account's IVR (type ivr) or auto attendant (auto_attendant) with this id, or null. */
    private static JSONObject destination(JSONObject account, String type, int id) {
        String key = "ivr".equals(type) ? "ivrs" : "auto_attendant".equals(type) ? "auto_attendants" : null;
        return key == null ? null : find(array(account, key), "id", String.valueOf(id));
    }

    /** The form field as an int within [min, max], else null. */
    private static Integer number(Call call, String field, int min, int max) {
        try {
            int value = Integer.parseInt(call.filled(field));
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONArray idsAndNames(JSONArray items) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            out.put(new JSONObject().put("id", item.getInt("id")).put("name", item.optString("name")));
        }
        return out;
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object == null ? null : object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private static int indexOf(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length() && value != null; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return i;
            }
        }
        return -1;
    }

}
