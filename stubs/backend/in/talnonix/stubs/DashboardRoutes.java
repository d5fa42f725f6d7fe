/*
 * Stands for the backend's endpoints of the dashboard's statistics (api.dashboard.example), the
 * agents and their availability (api.voiceapp.example, api.telephony.example) and the number
 * settings (api.voiceapp.example): statistics computed from the account's call records and
 * billing figures, the agent list with its call counts, an agent's status, the destinations and
 * SMS templates a number can use, and a number's save.
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.find;
import static in.talnonix.stubs.State.idsAndNames;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardRoutes {

    /** Destination groups of a number: the app's key and the account's list that fills it. */
    private static final String[][] DESTINATION_GROUPS = {
            {"agent", "agents"}, {"voicemail", "voicemails"}, {"ivr", "ivrs"}, {"department", "departments"},
            {"time_condition", "timegroups"}, {"auto_attend", "auto_attendants"}, {"hangup", "hangups"}};

    private DashboardRoutes() {
    }

    static void register(Router r) {
        r.session("GET", "/v1/dashboard", DashboardRoutes::dashboard);
        r.session("GET", "/v1/agents", DashboardRoutes::agents);
        r.session("PUT", "/v1/agent/{id}", DashboardRoutes::agentStatus);
        r.session("GET", "/v1/destinations", DashboardRoutes::destinations);
        r.session("GET", "/v1/sms_templates", DashboardRoutes::smsTemplates);
        r.session("PUT", "/v1/my_number/{id}", DashboardRoutes::saveNumber);
    }

    /** The portal's administrator changes one permission of a role, e.g. ("owner", "dashboard", "view", false). */
    public static void setPermission(String role, String group, String name, boolean value) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().data.getJSONObject("roles").getJSONObject(role).getJSONObject(group).put(name, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The billing system holds this account's next billing date as this text, e.g. "null" for none. */
    public static void setNextBillingDate(String loginId, String date) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().account(loginId).getJSONObject("billing").put("next_billing_date", date);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The publisher releases a version: the newest version code and the lowest one still supported. */
    public static void publishAppVersion(int latest, int minSupported) {
        synchronized (Backend.LOCK) {
            try {
                Backend.state().data.put("app_update", new JSONObject().put("latest", latest).put("min_supported", minSupported));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Query interval (days, 1-30: today and that many days before it) and number (an alias or
     * did; empty for all). call_stats counts the account's call records ("call_records":
     * direction inbound | clicktocall | broadcast, status answered | missed, service, destination)
     * in that window; billing figures and user_numbers come from the account.
     */
    static Reply dashboard(Call call) throws Exception {
        int interval;
        try {
            interval = Integer.parseInt(call.param("interval"));
        } catch (NumberFormatException e) {
            return Reply.error(422, "The interval must be a number of days.");
        }
        if (interval < 1 || interval > 30) {
            return Reply.error(422, "The interval must be between 1 and 30 days.");
        }
        JSONObject account = call.account;
        String did = null;
        String number = call.filled("number");
        if (number != null) {
            JSONObject found = number(account, "alias", number);
            if (found == null) {
                found = number(account, "did", number);
            }
            if (found == null) {
                return Reply.error(404, "Number not found");
            }
            did = found.optString("did");
        }
        String from = LocalDate.now().minusDays(interval).toString();
        int missed = 0, answered = 0, c2c = 0, broadcast = 0, ivr = 0, deptOrAgent = 0, direct = 0;
        JSONArray records = callRecords(account);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.optString("date").compareTo(from) < 0 || (did != null && !did.equals(record.optString("destination")))) {
                continue;
            }
            boolean isAnswered = "answered".equals(record.optString("status"));
            String type = record.optString("direction");
            String service = record.optString("service").toLowerCase(Locale.ROOT);
            if ("clicktocall".equals(type)) {
                c2c += isAnswered ? 1 : 0;
            } else if ("broadcast".equals(type)) {
                broadcast += isAnswered ? 1 : 0;
            } else if (isAnswered) {
                answered++;
            } else {
                missed++;
                if (service.equals("ivr") || service.equals("auto attendant")) {
                    ivr++;
                } else if (service.equals("department") || service.equals("agent")) {
                    deptOrAgent++;
                } else {
                    direct++;
                }
            }
        }
        JSONObject stats = new JSONObject()
                .put("total_missed_calls", missed)
                .put("answered_by_agent_calls", answered)
                .put("c2c_connected_calls", c2c)
                .put("broadcast_connected_calls", broadcast)
                .put("dropped_on_ivr_or_auto", ivr)
                .put("dropped_on_dept_or_agent", deptOrAgent)
                .put("dropped_directly", direct);
        // The billing figures as BillingRoutes keeps them: "billing" and "due_charges".
        double due = 0;
        JSONArray charges = account.optJSONArray("due_charges");
        for (int i = 0; charges != null && i < charges.length(); i++) {
            JSONObject charge = charges.getJSONObject(i);
            if (!"paid".equals(charge.optString("payment_status"))) {
                due += charge.optDouble("open_amount", 0);
            }
        }
        JSONObject billing = account.optJSONObject("billing");
        JSONArray numbers = account.optJSONArray("numbers");
        return Reply.ok(new JSONObject()
                .put("call_stats", stats)
                .put("user_balance", account.optDouble("balance", 0))
                .put("due_charges", due)
                .put("sms_balance", billing == null ? 0 : billing.optInt("sms_balance"))
                .put("next_billing_date", billing == null || billing.isNull("next_billing_date")
                        ? JSONObject.NULL : billing.get("next_billing_date"))
                .put("user_numbers", numbers != null ? numbers : new JSONArray()));
    }

    /**
     * The account's agents: [{id, eid, name, follow_me_number, intercom, agent_cdr,
     * calls_answered, calls_missed, custom_status}], the counts from the agent's call records.
     */
    static Reply agents(Call call) throws Exception {
        JSONArray agents = call.account.optJSONArray("agents");
        JSONArray records = callRecords(call.account);
        JSONArray list = new JSONArray();
        for (int i = 0; agents != null && i < agents.length(); i++) {
            JSONObject agent = agents.getJSONObject(i);
            int[] counts = callCounts(records, "agent_id", agent.optString("id"));
            list.put(new JSONObject()
                    .put("id", agent.opt("id"))
                    .put("eid", agent.opt("id"))
                    .put("name", agent.optString("name"))
                    .put("follow_me_number", "+91" + State.lastTenDigits(agent.optString("number")))
                    .put("intercom", agent.isNull("intercom") ? JSONObject.NULL : agent.optString("intercom"))
                    .put("agent_cdr", agent.optBoolean("agent_cdr", true))
                    .put("calls_answered", counts[0])
                    .put("calls_missed", counts[1])
                    .put("custom_status", agent.optInt("status", 5)));
        }
        return Reply.ok(list);
    }

    /** Form custom_status (1 available .. 5 offline): sets the agent's status and pushes it on :3100. */
    static Reply agentStatus(Call call) throws Exception {
        if (call.param("custom_status") == null) {
            return null;
        }
        JSONObject agent = find(call.account.optJSONArray("agents"), "id", call.pathParam("id"));
        if (agent == null) {
            return Reply.error(404, "Agent not found");
        }
        int status;
        try {
            status = Integer.parseInt(call.param("custom_status"));
        } catch (NumberFormatException e) {
            return Reply.error(422, "The custom status field is required.");
        }
        if (status < 1 || status > 5) {
            return Reply.error(422, "Invalid status");
        }
        agent.put("status", status);
        LiveSockets.pushAgentState(call.loginId());
        return Reply.message("Agent status updated successfully");
    }

    /** {agent, voicemail, ivr, department, time_condition, auto_attend, hangup}: [{id, name}] each. */
    static Reply destinations(Call call) throws Exception {
        if (call.filled("type") != null) {
            return null;
        }
        JSONObject answer = new JSONObject();
        for (String[] group : DESTINATION_GROUPS) {
            answer.put(group[0], idsAndNames(group[1].equals("hangups") ? hangups() : call.account.optJSONArray(group[1])));
        }
        return Reply.ok(answer);
    }

    static Reply smsTemplates(Call call) {
        JSONArray templates = call.account.optJSONArray("sms_templates");
        return Reply.ok(templates != null ? templates : new JSONArray());
    }

    /**
     * Form name, description, destination ("key||id" of /v1/destinations) and sms_template
     * (template ids, comma separated): the number then routes to that destination.
     */
    static Reply saveNumber(Call call) throws Exception {
        JSONObject number = find(call.account.optJSONArray("numbers"), "id", call.pathParam("id"));
        if (number == null) {
            return Reply.error(404, "Number not found");
        }
        String[] destination = String.valueOf(call.param("destination")).split("\\|\\|", -1);
        JSONObject target = null;
        for (String[] group : DESTINATION_GROUPS) {
            if (destination.length == 2 && group[0].equals(destination[0])) {
                target = find(group[1].equals("hangups") ? hangups() : call.account.optJSONArray(group[1]), "id", destination[1]);
            }
        }
        if (target == null) {
            return Reply.error(422, "Invalid destination");
        }
        String templates = call.param("sms_template") == null ? "" : call.param("sms_template").trim();
        for (String id : templates.isEmpty() ? new String[0] : templates.split(",")) {
            if (find(call.account.optJSONArray("sms_templates"), "id", id) == null) {
                return Reply.error(422, "Invalid SMS template " + id);
            }
        }
        number.put("name", call.param("name") == null ? "" : call.param("name").trim())
                .put("description", call.param("description") == null ? "" : call.param("description").trim())
                .put("assigned_type", destination[0])
                .put("assigned_to_id", destination[1])
                .put("assigned_to", target.optString("name"))
                .put("sms_template", templates);
        return Reply.message("Number updated successfully");
    }

    /**
     * The account's call records, each with its "date" (yyyy-MM-dd) set from the seed's
     * "days_ago", as CallLogRoutes does.
     */
    static JSONArray callRecords(JSONObject account) throws Exception {
        JSONArray records = account.optJSONArray("call_records");
        if (records == null) {
            return new JSONArray();
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.has("days_ago")) {
                record.put("date", LocalDate.now().minusDays(record.getInt("days_ago")).toString());
            }
        }
        return records;
    }

    /** {answered, missed}: the call records whose key holds this id, by status. */
    static int[] callCounts(JSONArray records, String key, String id) throws Exception {
        int[] counts = new int[2];
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (id.equals(record.optString(key))) {
                counts["answered".equals(record.optString("status")) ? 0 : 1]++;
            }
        }
        return counts;
    }

    private static JSONObject number(JSONObject account, String field, String value) {
        JSONArray numbers = account.optJSONArray("numbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject number = numbers.optJSONObject(i);
            if (value.toLowerCase(Locale.ROOT).equals(number.optString(field).toLowerCase(Locale.ROOT))) {
                return number;
            }
        }
        return null;
    }

    private static JSONArray hangups() throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "hangup").put("name", "Hang up"));
    }
}
