/*
 * Stands for the backend's endpoints of contacts and contact groups, on every host the
 * app names for them (api.cloudphone.example, api.telephony.example, api.cloudcall.example,
 * api.callcenter.example): the group and contact lists the app syncs page by page (only what
 * changed after updated_after, deleted entries included), adding, changing and deleting contacts
 * and groups, and the broadcast lists a group can take its fields from. Kept in the account's
 * "contact_groups", "contacts" and "broadcast_lists"; a deleted entry keeps its deleted_at.
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.find;
import static in.talnonix.stubs.State.list;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactRoutes {

    /** The five fields every group starts with; custom ones follow as field_5, field_6, ... */
    static final String[] GENERAL_FIELDS = {"Phone Number", "Name", "Email Id", "Address", "Company Name"};
    private static final int MAX_FIELDS = 16;
    private static final DateTimeFormatter UPDATED_AFTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    static void register(Router r) {
        // The fixed paths first: "/v1/contact/group" would also match "/v1/contact/{id}".
        r.session("GET", "/v1/contact/groups", ContactRoutes::groups);
        r.session("POST", "/v1/contact/group", ContactRoutes::addGroup);
        r.session("PUT", "/v1/contact/group/{id}", ContactRoutes::updateGroup);
        r.session("DELETE", "/v1/contact/group/{id}", ContactRoutes::deleteGroup);
        r.session("GET", "/v1/contacts", ContactRoutes::contacts);
        r.session("POST", "/v1/contact/{groupId}", ContactRoutes::addContact);
        r.session("PUT", "/v1/contact/{id}", ContactRoutes::updateContact);
        r.session("DELETE", "/v1/contact/{id}", ContactRoutes::deleteContact);
    }

    /** page, limit[, updated_after]: {"results": [group], "size"}. */
    static Reply groups(Call call) throws Exception {
        if (call.state.contactGroupsFailFromPage > 0 && intParam(call, "page", 1) >= call.state.contactGroupsFailFromPage) {
            return Reply.error(503, "Service unavailable");
        }
        return page(call, list(call.account, "contact_groups"));
    }

    /** page, limit[, updated_after]: {"results": [contact with field_0..], "size"}. */
    static Reply contacts(Call call) throws Exception {
        return page(call, list(call.account, "contacts"));
    }

    /** JSON name, description and either list_id or custom_field_map: {"id"}. */
    static Reply addGroup(Call call) throws Exception {
        String name = call.filled("name");
        String description = call.filled("description");
        if (name == null || description == null) {
            return Reply.error(422, "The name and description fields are required.");
        }
        JSONArray fieldMap = new JSONArray();
        Object listId = JSONObject.NULL;
        JSONObject body = call.json instanceof JSONObject ? (JSONObject) call.json : new JSONObject();
        if (body.has("list_id")) {
            JSONObject list = find(list(call.account, "broadcast_lists"), "id", String.valueOf(body.optInt("list_id")));
            if (list == null) {
                return Reply.error(422, "The selected list is invalid.");
            }
            fieldMap = list.getJSONArray("field_map");
            listId = list.getInt("id");
        } else {
            for (String field : GENERAL_FIELDS) {
                fieldMap.put(field);
            }
            JSONArray custom = body.optJSONArray("custom_field_map");
            for (int i = 0; custom != null && i < custom.length(); i++) {
                if (!custom.optString(i).trim().isEmpty() && fieldMap.length() < MAX_FIELDS) {
                    fieldMap.put(custom.optString(i).trim());
                }
            }
        }
        JSONArray groups = list(call.account, "contact_groups");
        String now = now();
        JSONObject group = new JSONObject()
                .put("id", call.state.newId(call.account, "contact_groups", 1))
                .put("name", name)
                .put("description", description)
                .put("list_id", listId)
                .put("field_map", fieldMap)
                .put("created_at", now)
                .put("updated_at", now)
                .put("deleted_at", JSONObject.NULL);
        groups.put(group);
        return Reply.ok(new JSONObject().put("id", group.getInt("id")));
    }

    /** Form name and description. */
    static Reply updateGroup(Call call) throws Exception {
        JSONObject group = live(list(call.account, "contact_groups"), call.pathParam("id"));
        if (group == null) {
            return Reply.error(404, "Contact group not found");
        }
        String name = call.filled("name");
        String description = call.filled("description");
        if (name == null || description == null) {
            return Reply.error(422, "The name and description fields are required.");
        }
        group.put("name", name).put("description", description).put("updated_at", now());
        return Reply.message("Contact group updated");
    }

    /** Deletes the group and its contacts. */
    static Reply deleteGroup(Call call) throws Exception {
        JSONObject group = live(list(call.account, "contact_groups"), call.pathParam("id"));
        if (group == null) {
            return Reply.error(404, "Contact group not found");
        }
        String now = now();
        group.put("deleted_at", now).put("updated_at", now);
        JSONArray contacts = list(call.account, "contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            if (contact.getInt("contact_group_id") == group.getInt("id") && contact.isNull("deleted_at")) {
                contact.put("deleted_at", now).put("updated_at", now);
            }
        }
        return Reply.message("Contact group deleted");
    }

    /** Form field_0 (the number, required), field_1 (name), ... up to the group's fields: {"id"}. */
    static Reply addContact(Call call) throws Exception {
        JSONObject group = live(list(call.account, "contact_groups"), call.pathParam("groupId"));
        if (group == null) {
            return Reply.error(404, "Contact group not found");
        }
        if (call.filled("field_0") == null) {
            return Reply.error(422, "The field 0 field is required.");
        }
        JSONArray contacts = list(call.account, "contacts");
        String now = now();
        JSONObject contact = new JSONObject()
                .put("id", call.state.newId(call.account, "contacts", 1))
                .put("contact_group_id", group.getInt("id"));
        setFields(contact, call, group.getJSONArray("field_map").length());
        contact.put("created_at", now).put("updated_at", now).put("deleted_at", JSONObject.NULL);
        contacts.put(contact);
        return Reply.ok(new JSONObject().put("id", contact.getInt("id")));
    }

    /** Form field_N: sets the fields given; the others keep their values. */
    static Reply updateContact(Call call) throws Exception {
        JSONObject contact = live(list(call.account, "contacts"), call.pathParam("id"));
        if (contact == null) {
            return Reply.error(404, "Contact not found");
        }
        JSONObject group = find(list(call.account, "contact_groups"), "id", contact.optString("contact_group_id"));
        setFields(contact, call, group.getJSONArray("field_map").length());
        contact.put("updated_at", now());
        return Reply.message("Contact updated");
    }

    static Reply deleteContact(Call call) throws Exception {
        JSONObject contact = live(list(call.account, "contacts"), call.pathParam("id"));
        if (contact == null) {
            return Reply.error(404, "Contact not found");
        }
        String now = now();
        contact.put("deleted_at", now).put("updated_at", now);
        return Reply.message("Contact deleted");
    }

    private static void setFields(JSONObject contact, Call call, int fieldCount) throws Exception {
        for (int n = 0; n < fieldCount; n++) {
            String value = call.param("field_" + n);
            if (value != null) {
                contact.put("field_" + n, value);
            }
        }
    }

    /**
     * Entries sorted by id. Without updated_after only live ones; with it every one changed at or
     * after that time, deleted ones too, so the app can drop them.
     */
    private static Reply page(Call call, JSONArray all) throws Exception {
        int page = Math.max(1, intParam(call, "page", 1));
        int limit = Math.max(1, intParam(call, "limit", 100));
        String after = call.filled("updated_after");
        Instant since = null;
        if (after != null) {
            try {
                // An unencoded "+" of the offset arrives as a space.
                since = OffsetDateTime.parse(after.replace(' ', '+'), UPDATED_AFTER).toInstant();
            } catch (Exception e) {
                return Reply.error(422, "The updated after is not a valid date.");
            }
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            boolean keep = since == null
                    ? item.isNull("deleted_at")
                    : !Instant.parse(item.getString("updated_at")).isBefore(since);
            if (keep) {
                chosen.add(item);
            }
        }
        chosen.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(chosen.size(), page * limit); i++) {
            results.put(chosen.get(i));
        }
        return Reply.ok(new JSONObject().put("results", results).put("size", results.length()));
    }

    private static int intParam(Call call, String name, int otherwise) {
        try {
            return Integer.parseInt(call.filled(name));
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The entry with this id unless deleted, else null (also for an id that is no number). */
    private static JSONObject live(JSONArray list, String id) {
        try {
            JSONObject item = find(list, "id", String.valueOf(Integer.parseInt(id)));
            return item != null && item.isNull("deleted_at") ? item : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
