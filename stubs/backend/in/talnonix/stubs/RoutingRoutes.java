/*
 * Stands for the backend's endpoints of departments, agents and time groups, on
 * api.provider.example, api.talnonix.in, api.voiceapp.example, api.callcenter.example and
 * api.telephony.example: the department list, its save (POST/PUT, JSON) and delete; the
 * destinations (type=department), SMS templates and recordings the department form picks from;
 * the agents and their add and edit (form); the time groups, their add (JSON) and delete.
 * A department is saved under one set of names and listed under another (sticky_agent.enable ->
 * enabled, is_myqueue -> use_as_queue, department_sms -> missed_call_sms_id, ...).
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.list;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoutingRoutes {

    private static final List<String> STRATEGIES =
            Arrays.asList("simultaneous", "order_by", "random", "round_robin", "longest_wait");

    static void register(Router r) {
        r.session("GET", "/v1/departments", RoutingRoutes::departments);
        r.session("POST", "/v1/department", RoutingRoutes::addDepartment);
        r.session("PUT", "/v1/department/{id}", RoutingRoutes::editDepartment);
        r.session("DELETE", "/v1/department/{id}", RoutingRoutes::deleteDepartment);
        r.session("GET", "/v1/destinations", RoutingRoutes::destinations);
        r.session("GET", "/v1/recordings", RoutingRoutes::recordings);
        r.session("POST", "/v1/agent", RoutingRoutes::addAgent);
        r.session("PUT", "/v1/agent/{id}", RoutingRoutes::editAgent);
        r.session("GET", "/v1/timegroups", RoutingRoutes::timeGroups);
        r.session("POST", "/v1/timegroup", RoutingRoutes::addTimeGroup);
        r.session("DELETE", "/v1/timegroup/{id}", RoutingRoutes::deleteTimeGroup);
    }

    /**
     * What the account's administrator does on the web portal: takes the departments permission
     * away from a role, so its users' next department request is refused with 403.
     */
    public static void revokeDepartments(String role) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().data.getJSONObject("roles").getJSONObject(role)
                        .getJSONObject("services").put("departments", false);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** What the account's administrator does on the web portal: deletes every agent of the account. */
    public static void removeAgents(String loginId) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().account(loginId).put("agents", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static int indexOf(JSONArray list, String idKey, String id) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString(idKey).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean departmentsAllowed(Call call) {
        JSONObject services = call.state.permissions(call.account).optJSONObject("services");
        return services != null && services.optBoolean("departments");
    }

    // ---------------------------------------------------------------- departments

    /** The departments as listed: id, name, ..., agents [{eid, name, timeout}], counts of their call records. */
    static Reply departments(Call call) throws Exception {
        if (!departmentsAllowed(call)) {
            return Reply.error(403, "You do not have permission to view departments");
        }
        JSONArray departments = list(call.account, "departments");
        JSONArray records = DashboardRoutes.callRecords(call.account);
        JSONArray listed = new JSONArray();
        for (int i = 0; i < departments.length(); i++) {
            JSONObject department = new JSONObject(departments.getJSONObject(i).toString());
            int[] counts = DashboardRoutes.callCounts(records, "department_id", department.optString("id"));
            listed.put(department.put("calls_answered", counts[0]).put("calls_missed", counts[1]));
        }
        return Reply.ok(listed);
    }

    static Reply addDepartment(Call call) throws JSONException {
        if (!departmentsAllowed(call)) {
            return Reply.error(403, "You do not have permission to add departments");
        }
        JSONArray departments = list(call.account, "departments");
        JSONObject department = new JSONObject()
                .put("id", String.valueOf(call.state.newId(call.account, "departments", 301)));
        String error = fillDepartment(call, department);
        if (error != null) {
            return Reply.error(422, error);
        }
        departments.put(department);
        return Reply.ok(new JSONObject().put("message", "Department created successfully")
                .put("id", department.getString("id")));
    }

    static Reply editDepartment(Call call) throws JSONException {
        if (!departmentsAllowed(call)) {
            return Reply.error(403, "You do not have permission to edit departments");
        }
        JSONArray departments = list(call.account, "departments");
        int at = indexOf(departments, "id", call.pathParam("id"));
        if (at < 0) {
            return Reply.error(404, "Department not found");
        }
        JSONObject department = new JSONObject(departments.getJSONObject(at).toString());
        String error = fillDepartment(call, department);
        if (error != null) {
            return Reply.error(422, error);
        }
        departments.put(at, department);
        return Reply.ok(new JSONObject().put("message", "Department updated successfully"));
    }

    static Reply deleteDepartment(Call call) throws JSONException {
        if (!departmentsAllowed(call)) {
            return Reply.error(403, "You do not have permission to delete departments");
        }
        JSONArray departments = list(call.account, "departments");
        int at = indexOf(departments, "id", call.pathParam("id"));
        if (at < 0) {
            return Reply.error(404, "Department not found");
        }
        departments.remove(at);
        return Reply.message("Department deleted successfully");
    }

    /**
     * Reads a department save (the JSON body) into the listed form; returns an error message, or
     * null when the body was taken.
     */
    private static String fillDepartment(Call call, JSONObject department) throws JSONException {
        JSONObject body = call.json instanceof JSONObject ? (JSONObject) call.json : new JSONObject();
        String name = body.optString("name").trim();
        String description = body.optString("description").trim();
        if (name.isEmpty() || description.isEmpty()) {
            return "The name and description fields are required.";
        }
        String strategy = body.optString("ring_strategy");
        if (!STRATEGIES.contains(strategy)) {
            return "The selected ring strategy is invalid.";
        }
        JSONArray sentAgents = body.optJSONArray("agents");
        if (sentAgents == null || sentAgents.length() == 0) {
            return "At least one agent is required.";
        }
        JSONArray known = list(call.account, "agents");
        JSONArray agents = new JSONArray();
        for (int i = 0; i < sentAgents.length(); i++) {
            JSONObject sent = sentAgents.getJSONObject(i);
            int at = indexOf(known, "id", sent.optString("id"));
            if (at < 0) {
                return "The selected agent is invalid.";
            }
            agents.put(new JSONObject().put("eid", sent.getString("id"))
                    .put("name", known.getJSONObject(at).optString("name"))
                    .put("timeout", sent.optInt("timeout", 30)));
        }
        JSONObject sticky = new JSONObject().put("enabled", false).put("time_period", "").put("format", "h");
        JSONObject sentSticky = body.optJSONObject("sticky_agent");
        if (sentSticky != null && sentSticky.optInt("enable") == 1) {
            String time = sentSticky.optString("time");
            if (!time.matches("[0-9]+[hd]")) {
                return "The sticky agent time is invalid.";
            }
            String format = time.substring(time.length() - 1);
            int period = Integer.parseInt(time.substring(0, time.length() - 1));
            if (period == 0 || period > (format.equals("d") ? 10 : 240)) {
                return "Sticky agent can be for at most 10 days or 240 hours.";
            }
            sticky.put("enabled", true).put("time_period", String.valueOf(period)).put("format", format);
        }
        boolean queue = body.optInt("is_myqueue") == 1;
        if (queue && !body.has("music_on_hold")) {
            return "Music on hold is required for a queue.";
        }
        boolean transcription = "on".equals(body.optString("transcription"));
        department.put("name", name)
                .put("description", description)
                .put("ring_strategy", strategy)
                .put("timeout_dest_type", body.optString("timeout_dest_type", "hangup"))
                .put("timeout_destination", body.optString("timeout_destination", "hangup"))
                .put("sticky_agent", sticky)
                .put("use_as_queue", queue)
                .put("queue_timeout", queue ? body.optString("queue_timeout") : "")
                .put("failover_music", queue ? body.opt("failover_music") : null)
                .put("music_on_hold", body.opt("music_on_hold"))
                .put("failover_missed_call_sms_id", body.opt("failover_missed_call_sms"))
                .put("missed_call_sms_id", body.opt("department_sms"))
                .put("transcription", new JSONObject().put("enabled", transcription)
                        .put("language", transcription ? body.optString("language", "english") : "english")
                        .put("agent_time", transcription ? body.optString("transcribe_agent_time") : ""))
                .put("agents", agents);
        // org.json drops null values; the list gives them as JSON null.
        for (String key : new String[] {"failover_music", "music_on_hold", "failover_missed_call_sms_id", "missed_call_sms_id"}) {
            if (!department.has(key)) {
                department.put(key, JSONObject.NULL);
            }
        }
        return null;
    }

    /**
     * For type=department, what a department's timeout can go to, each [{id, name}] (agents,
     * departments and time groups from the account, the rest from its destinations), plus its
     * music_on_hold.
     */
    static Reply destinations(Call call) throws JSONException {
        if (!"department".equals(call.param("type"))) {
            return Reply.error(422, "The selected type is invalid.");
        }
        JSONObject own = call.account.optJSONObject("destinations");
        JSONObject answer = new JSONObject();
        for (String key : new String[] {"voicemail", "ivr", "auto_attend", "custom_dial_plan", "api_dial_plan", "music_on_hold"}) {
            JSONArray items = own == null ? null : own.optJSONArray(key);
            answer.put(key, items != null ? items : new JSONArray());
        }
        answer.put("agent", pick(list(call.account, "agents"), "id"));
        answer.put("department", pick(list(call.account, "departments"), "id"));
        answer.put("time_condition", pick(list(call.account, "timegroups"), "id"));
        answer.put("hangup", new JSONArray().put(new JSONObject().put("id", "hangup").put("name", "Hangup")));
        return Reply.ok(answer);
    }

    private static JSONArray pick(JSONArray items, String idKey) throws JSONException {
        JSONArray picked = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            picked.put(new JSONObject().put("id", item.optString(idKey)).put("name", item.optString("name")));
        }
        return picked;
    }

    /** The account's uploaded recordings: [{id, name}]. */
    static Reply recordings(Call call) throws JSONException {
        return Reply.ok(list(call.account, "recordings"));
    }

    // ---------------------------------------------------------------- agents

    /** Form name and follow_me_number (ten digits). */
    static Reply addAgent(Call call) throws JSONException {
        JSONArray agents = list(call.account, "agents");
        String error = agentError(call, agents, null);
        if (error != null) {
            return Reply.error(422, error);
        }
        String id = String.valueOf(call.state.newId(call.account, "agents", 101));
        agents.put(new JSONObject().put("id", id).put("name", call.filled("name"))
                .put("number", call.filled("follow_me_number")).put("status", 5));
        return Reply.ok(new JSONObject().put("message", "Agent created successfully").put("eid", id));
    }

    static Reply editAgent(Call call) throws JSONException {
        JSONArray agents = list(call.account, "agents");
        String id = call.pathParam("id");
        int at = indexOf(agents, "id", id);
        if (at < 0) {
            return Reply.error(404, "Agent not found");
        }
        String error = agentError(call, agents, id);
        if (error != null) {
            return Reply.error(422, error);
        }
        agents.getJSONObject(at).put("name", call.filled("name")).put("number", call.filled("follow_me_number"));
        return Reply.ok(new JSONObject().put("message", "Agent updated successfully"));
    }

    private static String agentError(Call call, JSONArray agents, String id) {
        String name = call.filled("name");
        String number = call.filled("follow_me_number");
        if (name == null || number == null) {
            return "The name and follow me number fields are required.";
        }
        if (!number.matches("[6-9][0-9]{9}")) {
            return "The follow me number must be a valid mobile number.";
        }
        for (int i = 0; i < agents.length(); i++) {
            JSONObject other = agents.optJSONObject(i);
            if (!other.optString("id").equals(id) && State.lastTenDigits(other.optString("number")).equals(number)) {
                return "The follow me number has already been taken.";
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- time groups

    /** [{id, name, conditions: ["from-to,days,dates,months" or "*,days,dates,months"]}], newest first. */
    static Reply timeGroups(Call call) throws JSONException {
        return Reply.ok(list(call.account, "timegroups"));
    }

    /**
     * JSON name and the arrays from_time, to_time, days, dates, months, one entry per condition
     * ("*" for any); answers {"timegroup_id"}.
     */
    static Reply addTimeGroup(Call call) throws JSONException {
        JSONObject body = call.json instanceof JSONObject ? (JSONObject) call.json : new JSONObject();
        String name = body.optString("name").trim();
        JSONArray from = body.optJSONArray("from_time");
        JSONArray to = body.optJSONArray("to_time");
        JSONArray days = body.optJSONArray("days");
        JSONArray dates = body.optJSONArray("dates");
        JSONArray months = body.optJSONArray("months");
        if (name.isEmpty() || from == null || from.length() == 0) {
            return Reply.error(422, "The name and at least one condition are required.");
        }
        int count = from.length();
        if (to == null || days == null || dates == null || months == null || to.length() != count
                || days.length() != count || dates.length() != count || months.length() != count) {
            return Reply.error(422, "Every condition needs a from time, to time, days, dates and months.");
        }
        JSONArray conditions = new JSONArray();
        for (int i = 0; i < count; i++) {
            String start = from.getString(i);
            String end = to.getString(i);
            if (start.equals("*") != end.equals("*")
                    || !start.equals("*") && (!start.matches("\\d\\d:\\d\\d") || !end.matches("\\d\\d:\\d\\d") || end.compareTo(start) <= 0)) {
                return Reply.error(422, "The end time must be after the start time.");
            }
            conditions.put((start.equals("*") ? "*" : start + "-" + end) + ","
                    + days.getString(i).replace(",", "|") + ","
                    + dates.getString(i).replace(",", "|") + ","
                    + months.getString(i).replace(",", "|"));
        }
        JSONArray groups = list(call.account, "timegroups");
        int id = call.state.newId(call.account, "timegroups", 901);
        JSONArray newestFirst = new JSONArray().put(new JSONObject().put("id", id).put("name", name).put("conditions", conditions));
        for (int i = 0; i < groups.length(); i++) {
            newestFirst.put(groups.get(i));
        }
        call.account.put("timegroups", newestFirst);
        return Reply.ok(new JSONObject().put("message", "Time group created successfully").put("timegroup_id", id));
    }

    static Reply deleteTimeGroup(Call call) throws JSONException {
        JSONArray groups = list(call.account, "timegroups");
        int at = indexOf(groups, "id", call.pathParam("id"));
        if (at < 0) {
            return Reply.error(404, "Time group not found");
        }
        groups.remove(at);
        return Reply.message("Time group deleted successfully");
    }
}
