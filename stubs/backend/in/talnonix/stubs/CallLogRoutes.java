/*
 * Stands for the backend's endpoints of the call records (portal.example/api), their filter
 * lookups and blocked numbers (api.callcenter.example, api.voiceapp.example) and call notes
 * (api.telephony.example), over each account's "call_records". A record has the fields
 * the app reads (id, client_number, description, service, time, call_duration, direction =
 * inbound | clicktocall | broadcast, answered_seconds, status = answered | missed, recording_url,
 * contact_details, notes) plus what the filters match: destination (did), agent_id,
 * department_id, ivr_id. The seed gives each record "days_ago"; its "date" is that many days
 * before today. blocked_number_id comes from the account's "blocked_numbers".
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.find;
import static in.talnonix.stubs.State.idsAndNames;
import static in.talnonix.stubs.State.list;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallLogRoutes {

    private static final int NOTES_PAGE_SIZE = 10;

    static void register(Router r) {
        r.session("GET", "/v1/call/records", CallLogRoutes::records);
        r.session("GET", "/v1/ivrs", CallLogRoutes::ivrs);
        r.session("GET", "/v1/agents/groups", CallLogRoutes::agentGroups);
        r.session("POST", "/v1/blocked_number", CallLogRoutes::block);
        r.session("DELETE", "/v1/blocked_number/{id}", CallLogRoutes::unblock);
        r.session("GET", "/v1/call/notes/{number}", CallLogRoutes::notes);
        r.session("POST", "/v1/call/note/{id}", CallLogRoutes::saveNote);
        r.session("PUT", "/v1/call/note/{id}", CallLogRoutes::saveNote);
        r.session("DELETE", "/v1/call/note/{id}", CallLogRoutes::deleteNote);
    }

    /** Takes the call-log permission from the account's user, as its owner would on the web portal. */
    public static void revokeCallLogs(String loginId) throws Exception {
        synchronized (Backend.LOCK) {
            Backend.state().account(loginId).put("cdr_revoked", true);
        }
    }

    /** Writes a note on every call of that number, as the account's user would on the web portal. */
    public static void noteEveryCall(String loginId, String number, String message) throws Exception {
        synchronized (Backend.LOCK) {
            for (JSONObject record : records(Backend.state().account(loginId))) {
                if (record.optString("client_number").equals(number)) {
                    record.put("notes", new JSONObject().put("message", message));
                }
            }
        }
    }

    /**
     * {"results": [record]}: the records of the query's kind (direction) that match every filter
     * given, newest first, page by limit.
     */
    static Reply records(Call call) throws Exception {
        JSONObject cdr = call.state.permissions(call.account).optJSONObject("cdr");
        if (cdr == null || !cdr.optBoolean("view") || call.account.optBoolean("cdr_revoked")) {
            return Reply.error(403, "Call logs permission revoked");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records(call.account)) {
            if (matches(record, call)) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((JSONObject o) -> stamp(o)).reversed());
        int limit = number(call.filled("limit"), 50);
        int page = number(call.filled("page"), 1);
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * limit; i >= 0 && i < found.size() && i < page * limit; i++) {
            JSONObject record = found.get(i);
            JSONObject answer = new JSONObject(record.toString());
            answer.remove("days_ago");
            answer.put("contact_details", record.opt("contact_details") != null ? record.get("contact_details") : "");
            answer.put("recording_url", record.opt("recording_url") != null ? record.get("recording_url") : JSONObject.NULL);
            answer.put("notes", record.opt("notes") != null ? record.get("notes") : JSONObject.NULL);
            Object blocked = blockedId(call.account, record.optString("client_number"));
            answer.put("blocked_number_id", blocked != null ? blocked : JSONObject.NULL);
            results.put(answer);
        }
        return Reply.ok(new JSONObject().put("results", results));
    }

    private static boolean matches(JSONObject record, Call call) {
        String stamp = stamp(record);
        String from = call.filled("from_date");
        String to = call.filled("to_date");
        if (from != null && stamp.compareTo(from) < 0 || to != null && stamp.compareTo(to) > 0) {
            return false;
        }
        // A kind (inbound, clicktocall, broadcast) or the filter's Call type, where outbound means
        // every kind but inbound.
        String direction = call.filled("direction");
        boolean outbound = "outbound".equals(direction) && !record.optString("direction").equals("inbound");
        if (direction != null && !outbound && !direction.equals(record.optString("direction"))) {
            return false;
        }
        if (!inList(call.filled("destination"), record.optString("destination"))
                || !inList(call.filled("services"), record.optString("service"))) {
            return false;
        }
        String callerId = call.filled("callerid");
        if (callerId != null && !record.optString("client_number").contains(callerId)) {
            return false;
        }
        String duration = call.filled("duration");
        if (duration != null && !compare(record.optInt("call_duration"), call.filled("operator"), number(duration, 0))) {
            return false;
        }
        String callType = call.filled("call_type");
        if (callType != null && !callType.equals("answered".equals(record.optString("status")) ? "c" : "m")) {
            return false;
        }
        String notes = call.filled("notes");
        if (notes != null && !notes.equals(record.optJSONObject("notes") != null ? "yes" : "no")) {
            return false;
        }
        return matchesAgents(record, call)
                && inList(call.filled("department[]"), record.optString("department_id"))
                && inList(call.filled("ivr[]"), record.optString("ivr_id"));
    }

    /** agents[] holds "agent||<id>" and "agent_group||<id>" values; the record's agent must be one of them. */
    private static boolean matchesAgents(JSONObject record, Call call) {
        String agents = call.filled("agents[]");
        if (agents == null) {
            return true;
        }
        String agent = record.optString("agent_id");
        for (String value : agents.split(",")) {
            String[] kindAndId = value.trim().split("\\|\\|");
            if (kindAndId.length == 2 && kindAndId[0].equals("agent") && kindAndId[1].equals(agent)) {
                return true;
            }
            if (kindAndId.length == 2 && kindAndId[0].equals("agent_group")) {
                JSONObject group = find(call.account.optJSONArray("agent_groups"), "id", kindAndId[1]);
                if (group != null && group.optJSONArray("agents").toString().contains("\"" + agent + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }


    static Reply ivrs(Call call) throws Exception {
        return Reply.ok(new JSONObject().put("ivrs", idsAndNames(call.account.optJSONArray("ivrs"))));
    }

    /** {"results": [{id, name}], "size": n}: one page of the account's agent groups. */
    static Reply agentGroups(Call call) throws Exception {
        JSONArray groups = idsAndNames(call.account.optJSONArray("agent_groups"));
        int limit = number(call.filled("limit"), 100);
        int page = number(call.filled("page"), 1);
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * limit; i >= 0 && i < groups.length() && i < page * limit; i++) {
            results.put(groups.get(i));
        }
        return Reply.ok(new JSONObject().put("results", results).put("size", results.length()));
    }

    /** Form block_key, src_number: adds the number to the account's blocked numbers. */
    static Reply block(Call call) throws Exception {
        String number = call.filled("src_number");
        if (number == null || State.lastTenDigits(number).length() < 10) {
            return Reply.error(422, "The src number field is required.");
        }
        JSONArray blocked = list(call.account, "blocked_numbers");
        Object id = blockedId(call.account, number);
        if (id == null) {
            id = call.state.newId(call.account, "blocked_numbers", 1);
            blocked.put(new JSONObject().put("id", id).put("src_number", number)
                    .put("block_key", call.param("block_key")));
        }
        return Reply.ok(new JSONObject().put("message", "Number blocked").put("id", id));
    }

    static Reply unblock(Call call) throws Exception {
        JSONArray blocked = list(call.account, "blocked_numbers");
        for (int i = 0; i < blocked.length(); i++) {
            if (blocked.getJSONObject(i).optString("id").equals(call.pathParam("id"))) {
                blocked.remove(i);
                return Reply.message("Number unblocked");
            }
        }
        return Reply.error(404, "Blocked number not found");
    }

    /**
     * {"results": [{_id, calldate: {$date: {$numberLong}}, call_hint, notes: {message, name}}]}:
     * the notes on the caller's records, newest call first, NOTES_PAGE_SIZE a page.
     */
    static Reply notes(Call call) throws Exception {
        String number = State.lastTenDigits(call.pathParam("number"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records(call.account)) {
            if (record.optJSONObject("notes") != null && State.lastTenDigits(record.optString("client_number")).equals(number)) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((JSONObject o) -> stamp(o)).reversed());
        int page = number(call.filled("page"), 1);
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * NOTES_PAGE_SIZE; i >= 0 && i < found.size() && i < page * NOTES_PAGE_SIZE; i++) {
            JSONObject record = found.get(i);
            JSONObject contact = record.optJSONObject("contact_details");
            long millis = java.sql.Timestamp.valueOf(stamp(record)).getTime();
            results.put(new JSONObject()
                    .put("_id", record.optString("id"))
                    .put("calldate", new JSONObject().put("$date", new JSONObject().put("$numberLong", String.valueOf(millis))))
                    .put("call_hint", record.optString("direction"))
                    .put("notes", new JSONObject()
                            .put("message", record.getJSONObject("notes").optString("message"))
                            .put("name", contact != null ? contact.opt("field_1") : JSONObject.NULL)));
        }
        return Reply.ok(new JSONObject().put("results", results));
    }

    /** Form message: sets the note of the record (POST adds, PUT replaces). */
    static Reply saveNote(Call call) throws Exception {
        JSONObject record = find(list(call.account, "call_records"), "id", call.pathParam("id"));
        String message = call.filled("message");
        if (record == null) {
            return Reply.error(404, "Call record not found");
        }
        if (message == null) {
            return Reply.error(422, "The message field is required.");
        }
        record.put("notes", new JSONObject().put("message", message));
        return Reply.message("Note saved");
    }

    static Reply deleteNote(Call call) throws Exception {
        JSONObject record = find(list(call.account, "call_records"), "id", call.pathParam("id"));
        if (record == null || record.optJSONObject("notes") == null) {
            return Reply.error(404, "Note not found");
        }
        record.remove("notes");
        return Reply.message("Note deleted");
    }

    // ---------------------------------------------------------------- helpers

    /** The account's call records, each with its "date" set from "days_ago". */
    private static List<JSONObject> records(JSONObject account) throws Exception {
        JSONArray records = list(account, "call_records");
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.has("days_ago")) {
                record.put("date", LocalDate.now().minusDays(record.getInt("days_ago")).toString());
            }
            all.add(record);
        }
        return all;
    }

    /** "yyyy-MM-dd HH:mm:ss" of the record, comparable as text with the query's dates. */
    private static String stamp(JSONObject record) {
        return record.optString("date") + " " + record.optString("time");
    }

    /** The id of the blocked-number entry for this number, or null. */
    private static Object blockedId(JSONObject account, String number) {
        JSONArray blocked = account.optJSONArray("blocked_numbers");
        String digits = State.lastTenDigits(number);
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            JSONObject entry = blocked.optJSONObject(i);
            if (!digits.isEmpty() && digits.equals(State.lastTenDigits(entry.optString("src_number")))) {
                return entry.opt("id");
            }
        }
        return null;
    }

    /** True when no list is given, or the value is one of its comma-separated items. */
    private static boolean inList(String list, String value) {
        if (list == null) {
            return true;
        }
        for (String item : list.split(",")) {
            if (item.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(int value, String operator, int limit) {
        switch (operator == null ? "=" : operator) {
            case ">": return value > limit;
            case "<": return value < limit;
            case ">=": return value >= limit;
            case "<=": return value <= limit;
            case "!=": return value != limit;
            default: return value == limit;
        }
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
