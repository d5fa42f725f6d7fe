package in.talnonix.android.talnonix.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.DBHandler;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact as stored locally. The server numbers a contact's values field_0 (number), field_1
 * (name), field_2 (email), field_3 (address), field_4 (company) and from field_5 on the group's
 * custom fields; the table keeps those names. Here field_1..field_11 hold only the custom values,
 * the first custom value being field_1.
 */
public class Contacts implements Serializable {
    public static final String TABLE_NAME = "contacts";
    /* Column Definitions, besides field_0 .. field_15 */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CONTACT_GROUP_ID = "contact_group_id";
    /** field_0 .. field_15: the five general fields and up to eleven custom ones. */
    public static final int FIELD_COUNT = 16;
    private static final int GENERAL_FIELD_COUNT = 5;
    public static final String CONTACT_LAST_UPDATED_AT = "contact_last_updated_at";

    /**
     * There is one listener for the whole class, and registering another replaces it.
     * Unregistering clears it only for the same instance, so a screen that unregisters late cannot
     * drop one registered after it.
     */
    private static FetchedListener listener;

    public int id;
    public int contact_group_id;
    public String contact_group_name;
    public String name;
    public String phone_number;
    public String email_id;
    public String address;
    public String company_name;
    /** The group's custom field names joined by ","; "" when it has none. */
    public String custom_fields;
    public String field_1;
    public String field_2;
    public String field_3;
    public String field_4;
    public String field_5;
    public String field_6;
    public String field_7;
    public String field_8;
    public String field_9;
    public String field_10;
    public String field_11;

    public static void registerListener(FetchedListener pListener) {
        listener = pListener;
    }

    public static void unregisterListener(FetchedListener pListener) {
        if (listener == pListener) listener = null;
    }

    /**
     * Syncs the contacts changed since the last completed sync, page by page, then tells the
     * listener.
     */
    public static void fetch(Context context) {
        fetch(context, 1);
    }

    private static void fetch(final Context context, final int page) {
        // On the first sync nothing is stored, so updated_after is left out and every contact is
        // downloaded.
        String lastUpdatedAt = StorageUtility.getString(CONTACT_LAST_UPDATED_AT, context);
        URIBuilder requestUriBuilder = new URIBuilder();
        requestUriBuilder.setScheme("https");
        requestUriBuilder.setHost("api.cloudphone.example");
        requestUriBuilder.setPath("/v1/contacts");
        requestUriBuilder.setParameter("page", Integer.toString(page));
        // The page size must match the full-page test below; if only one is changed, paging stops
        // early or asks for pages that do not exist.
        requestUriBuilder.setParameter("limit", Integer.toString(100));
        if (lastUpdatedAt != null)
            requestUriBuilder.setParameter("updated_after", lastUpdatedAt);
        VolleySingletonUtility.makeRequest(requestUriBuilder.toString(), Request.Method.GET, context,
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            bulkInsert(responseObject.getJSONArray("results"),
                                    DBHandler.getInstance(context).getWritableDatabase());
                            // A full page of 100 means more may follow.
                            if (responseObject.getInt("size") == 100) {
                                // Each page is stored in its own transaction before the next one
                                // is requested, so pages already stored stay even if a later page
                                // fails.
                                fetch(context, page + 1);
                                return;
                            }
                            // Saved only after the last page, so an interrupted run is repeated.
                            String updatedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date());
                            StorageUtility.setString(CONTACT_LAST_UPDATED_AT, updatedDate, context);
                            if (listener != null)
                                listener.contactsFetched();
                        } catch (JSONException jsonException) {
                            // On bad JSON the page is rolled back, the timestamp is not moved and
                            // the listener is not told.
                            jsonException.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        // The stored contacts stay as they are; the next fetch starts at page 1.
                        volleyError.printStackTrace();
                    }
                });
    }

    /**
     * Stores one page: each contact replaces its stored row, and one deleted on the server
     * (deleted_at not null) is removed.
     */
    private static void bulkInsert(JSONArray payload, SQLiteDatabase database) throws JSONException {
        // A page is stored all or nothing: a JSONException part way through leaves endTransaction
        // without success, and the whole page is rolled back.
        database.beginTransaction();
        try {
            for (int i = 0; i < payload.length(); i++) {
                JSONObject contact = payload.getJSONObject(i);
                // isNull is true both for a missing key and for JSON null, so a contact without
                // deleted_at counts as live.
                if (!contact.isNull("deleted_at")) {
                    database.delete(TABLE_NAME, COLUMN_ID + " = ?",
                            new String[]{Integer.toString(contact.getInt(COLUMN_ID))});
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, contact.getInt(COLUMN_ID));
                values.put(COLUMN_CONTACT_GROUP_ID, contact.getInt(COLUMN_CONTACT_GROUP_ID));
                // Fields that are null or missing are not put; because replace deletes the old row
                // and inserts a new one, those columns fall back to their column defaults rather
                // than keeping old values.
                for (int n = 0; n < FIELD_COUNT; n++)
                    if (!contact.isNull("field_" + n))
                        values.put("field_" + n, contact.getString("field_" + n));
                database.replace(TABLE_NAME, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores a contact just created on the server; params are the values sent, keyed field_0...
     */
    public static void addContact(int contactId, Map<String, String> params, int groupId, Context context) {
        // Only the field_n keys present in params are copied, so the new row gets nothing for the
        // fields that were not sent.
        ContentValues values = fieldValues(params);
        values.put(COLUMN_ID, contactId);
        values.put(COLUMN_CONTACT_GROUP_ID, groupId);
        DBHandler.getInstance(context).getWritableDatabase().replace(TABLE_NAME, null, values);
        if (listener != null)
            listener.contactsFetched();
    }

    /**
     * Applies the values sent to the server; a field left out of params keeps its stored value.
     */
    public static void updateContact(Context context, int contactId, Map<String, String> params) {
        // params must hold at least one field_0..field_15 key, since SQLiteDatabase.update throws
        // on empty values. An id with no row changes nothing.
        DBHandler.getInstance(context).getWritableDatabase().update(TABLE_NAME, fieldValues(params),
                COLUMN_ID + " = ?", new String[]{Integer.toString(contactId)});
        if (listener != null)
            listener.contactsFetched();
    }

    /**
     * Keys other than field_0..field_15 are ignored. A key that is present with a null value
     * clears that column.
     */
    private static ContentValues fieldValues(Map<String, String> params) {
        ContentValues values = new ContentValues();
        for (int n = 0; n < FIELD_COUNT; n++)
            if (params.containsKey("field_" + n))
                values.put("field_" + n, params.get("field_" + n));
        return values;
    }

    public static void deleteContact(Context context, String contactId) {
        DBHandler.getInstance(context).getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?",
                new String[]{contactId});
        if (listener != null)
            listener.contactsFetched();
    }

    /**
     * Deletes the contacts of the groups in groupIds, a comma-separated id list such as "4, 9"
     * (an empty one deletes nothing).
     */
    public static void deleteContact(SQLiteDatabase database, String groupIds) {
        String[] ids = splitIds(groupIds);
        // The ids are bound as parameters, one "?" each: "4, 9" becomes IN (?, ?) with "4" and
        // "9".
        database.delete(TABLE_NAME, COLUMN_CONTACT_GROUP_ID + " IN (" + placeholders(ids.length) + ")", ids);
    }

    /**
     * Contacts of live groups sorted by name ignoring case, limited to the groups in groupIds (a
     * comma-separated id list) unless it is "".
     */
    public static ArrayList<Contacts> getContacts(Context context, String groupIds) {
        String query = "SELECT c.*, g.name AS contact_group_name, g.field_map"
                + " FROM " + TABLE_NAME + " c JOIN " + ContactGroups.TABLE_NAME + " g ON g.id = c." + COLUMN_CONTACT_GROUP_ID
                + " WHERE g.deleted_at = 'null'";
        String[] ids = null;
        // groupIds must not be null.
        if (!groupIds.equals("")) {
            ids = splitIds(groupIds);
            query += " AND c." + COLUMN_CONTACT_GROUP_ID + " IN (" + placeholders(ids.length) + ")";
        }
        // field_1 is the contact name, and in SQLite's ascending order rows with a NULL name come
        // first.
        query += " ORDER BY c.field_1 COLLATE NOCASE";
        Cursor cursor = DBHandler.getInstance(context).getReadableDatabase().rawQuery(query, ids);
        ArrayList<Contacts> contactList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Contacts contact = new Contacts();
            contact.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            contact.contact_group_id = cursor.getInt(cursor.getColumnIndex(COLUMN_CONTACT_GROUP_ID));
            contact.contact_group_name = cursor.getString(cursor.getColumnIndex("contact_group_name"));
            // Every joined group needs a non-null field_map, since customFieldNames reads it
            // straight away.
            contact.custom_fields = customFieldNames(cursor.getString(cursor.getColumnIndex(ContactGroups.COLUMN_FIELD_MAP)));
            contact.phone_number = field(cursor, 0);
            contact.name = field(cursor, 1);
            contact.email_id = field(cursor, 2);
            contact.address = field(cursor, 3);
            contact.company_name = field(cursor, 4);
            // Custom values start at column field_5, so property field_k reads column field_(k+4).
            contact.field_1 = field(cursor, 5);
            contact.field_2 = field(cursor, 6);
            contact.field_3 = field(cursor, 7);
            contact.field_4 = field(cursor, 8);
            contact.field_5 = field(cursor, 9);
            contact.field_6 = field(cursor, 10);
            contact.field_7 = field(cursor, 11);
            contact.field_8 = field(cursor, 12);
            contact.field_9 = field(cursor, 13);
            contact.field_10 = field(cursor, 14);
            contact.field_11 = field(cursor, 15);
            contactList.add(contact);
        }
        cursor.close();
        return contactList;
    }

    /**
     * One contact for the edit screen, with keys contact_group_id, number, name, email, address,
     * company_name and field_1.. for the custom values; a key is left out when its value is empty.
     */
    public static JSONObject getContactDetails(Context context, int contactId) throws JSONException {
        JSONObject details = new JSONObject();
        Cursor cursor = DBHandler.getInstance(context).getReadableDatabase().query(TABLE_NAME, null,
                COLUMN_ID + " = ?", new String[]{Integer.toString(contactId)}, null, null, null);
        // When no row has this id, an empty object is returned.
        if (cursor.moveToFirst()) {
            details.put(COLUMN_CONTACT_GROUP_ID, cursor.getInt(cursor.getColumnIndex(COLUMN_CONTACT_GROUP_ID)));
            // put with a null value adds no key
            details.put("number", field(cursor, 0));
            details.put("name", field(cursor, 1));
            details.put("email", field(cursor, 2));
            details.put("address", field(cursor, 3));
            details.put("company_name", field(cursor, 4));
            // Columns field_5..field_15 become keys field_1..field_11; for example, column field_7
            // becomes key field_3.
            for (int n = GENERAL_FIELD_COUNT; n < FIELD_COUNT; n++)
                details.put("field_" + (n - GENERAL_FIELD_COUNT + 1), field(cursor, n));
        }
        cursor.close();
        return details;
    }

    private static String field(Cursor cursor, int n) {
        return cursor.getString(cursor.getColumnIndex("field_" + n));
    }

    /**
     * The custom entries of a stored field map: "[Phone Number, Name, Email Id, Address, Company
     * Name, Dept, Region]" gives "Dept,Region".
     */
    private static String customFieldNames(String fieldMap) {
        // The first and last characters are taken to be brackets. The first five names are the
        // general fields, so a map with five or fewer entries gives "".
        String[] names = fieldMap.substring(1, fieldMap.length() - 1).split(",");
        ArrayList<String> customNames = new ArrayList<>();
        for (int i = GENERAL_FIELD_COUNT; i < names.length; i++)
            customNames.add(names[i].trim());
        return TextUtils.join(",", customNames);
    }

    private static String[] splitIds(String ids) {
        // "4, 9" gives {"4", "9"}; the spaces are trimmed off.
        String[] idArray = ids.split(",");
        for (int i = 0; i < idArray.length; i++)
            idArray[i] = idArray[i].trim();
        return idArray;
    }

    private static String placeholders(int count) {
        // A count of 2 gives "?, ?".
        return TextUtils.join(", ", Collections.nCopies(count, "?"));
    }

    public interface FetchedListener {
        void contactsFetched();
    }
}
