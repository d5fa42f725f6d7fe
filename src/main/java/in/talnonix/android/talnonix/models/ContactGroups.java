/*
 * Keeps a local SQLite table of contact groups in step with a paged REST endpoint and serves it to
 * the rest of the app. fetch requests one page at a time and hands each page to bulkInsert, which
 * replaces those rows inside a transaction. It then calls itself again until a short page arrives,
 * and finally stores a sync timestamp for the next incremental request. The static page counter
 * and the single static listener are shared by all calls. The listener hears groupsFetched after
 * the last page and after local delete, update and insert, and groupsFetchError when the request
 * fails. getContactGroups and getFieldMaps skip rows unless deleted_at holds the text null.
 */
package in.talnonix.android.talnonix.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.DBHandler;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroups {
    /**
     * Log tag passed to Logger.warn in addGroup, built from the class name, giving
     * models.ContactGroups.
     */
    public static String TAG   = "models." + ContactGroups.class.getSimpleName();
    public static final String TABLE_NAME = "contact_groups";
    /* Column Definitions */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_LIST_ID = "list_id";
    public static final String COLUMN_FIELD_MAP = "field_map";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_DELETED_AT = "deleted_at";
    /**
     * StorageUtility key for the time of the last completed sync; it is sent as updated_after so
     * the server returns only groups changed since then.
     */
    public static final String CONTACT_GROUP_LAST_UPDATED_AT = "contact_group_last_updated_at";

    /**
     * Single listener slot: registering a second listener replaces the first, so only one receiver
     * hears these events at a time.
     */
    private static FetchedListener listener;
    /**
     * Page to request next. It is static, so it carries across the chained fetch calls of one
     * sync. It goes back to 1 when the last page is stored, on a JSON error and on a network
     * error, so the next sync does not start mid-way.
     */
    private static int groupPage = 1;
    int id;
    String name;
    String description;

    public ContactGroups() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static void registerListener(FetchedListener pListener) {
        listener = pListener;
    }

    public static void unregisterListener(FetchedListener pListener) {
        // Clears the slot only when the caller still owns it, so a late unregister cannot remove a
        // listener registered after it.
        if (listener == pListener) listener = null;
    }

    /**
     * Requests the current page of groups, limited to those changed after the stored timestamp
     * when one exists. On success it stores the page through bulkInsert, then either chains to the
     * next page or saves a new timestamp. The request goes through Volley, so the callbacks run
     * after this method has returned.
     */
    public static void fetch(final Context context) {
        String lastUpdatedAt = StorageUtility.getString(CONTACT_GROUP_LAST_UPDATED_AT, context);
        URIBuilder requestUriBuilder = new URIBuilder();
        requestUriBuilder.setScheme("https");
        requestUriBuilder.setHost("api.cloudphone.example");
        requestUriBuilder.setPath("/v1/contact/groups");
        requestUriBuilder.setParameter("page", Integer.toString(groupPage));
        requestUriBuilder.setParameter("limit", Integer.toString(100));
        // With no stored timestamp the parameter is left out and the whole list is pulled.
        if (lastUpdatedAt != null)
            requestUriBuilder.setParameter("updated_after", lastUpdatedAt);
        VolleySingletonUtility.makeRequest(requestUriBuilder.toString(), Request.Method.GET, context,
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            JSONArray payloadArray = responseObject.getJSONArray("results");
                            int size = responseObject.getInt("size");

                            // A full page of 100 means more may follow. For example, 230 changed
                            // groups arrive as pages of 100, 100 and 30, and the short third page
                            // ends the chain; exactly 200 groups costs one more request that
                            // returns size 0.
                            boolean hasNextPage = (size == 100);
                            SQLiteDatabase database = DBHandler.getInstance(context).getWritableDatabase();

                            // Passes 1 or 0 so bulkInsert knows whether this is the last page,
                            // which must reset the counter and notify the listener.
                            if (!bulkInsert(payloadArray, database, hasNextPage ? 1 : 0))
                               return;
                            if (hasNextPage) {
                                groupPage++;
                                fetch(context);
                                return;
                            }

                            // The timestamp is taken only after the last page is stored, so a run
                            // that fails part way keeps the older value and the next sync asks
                            // again from there. The Z pattern writes the zone offset with no
                            // colon.
                            String updatedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date());
                            StorageUtility.setString(CONTACT_GROUP_LAST_UPDATED_AT, updatedDate, context);

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            // The run ends here, so the next sync starts again at page 1.
                            groupPage = 1;
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        VolleyLog.e("ContactsFragment", volleyError.getMessage());
                        // Resetting here keeps a later sync from resuming at a stale page.
                        groupPage = 1;
                        if (listener != null)
                            listener.groupsFetchError();
                    }
                });
    }

    /**
     * Replaces the local copies of one page of groups. It collects two comma-separated id lists,
     * one of all ids and one of ids whose deleted_at is set, and passes the second to
     * Contacts.deleteContact. Then, in one transaction, it deletes every listed group row and
     * reinserts all payload rows, including deleted ones; those keep their deletion time, so the
     * list readers skip them. It returns true when it finishes, and a JSONException propagates to
     * fetch.
     */
    public static Boolean bulkInsert(JSONArray payload, SQLiteDatabase database, int hasNextPage)
            throws JSONException {
        String deletedSeries = "";
        String series = "";
        // Example: rows with ids 4, 7 and 9, where only 7 has deleted_at set, give series "4, 7,
        // 9" and deletedSeries "7".
        for (int i = 0; i < payload.length(); i++) {
            if (!payload.getJSONObject(i).isNull(COLUMN_DELETED_AT)) {
                if (deletedSeries.equals(""))
                    deletedSeries = Integer.toString(payload.getJSONObject(i).getInt(COLUMN_ID));
                else
                    deletedSeries += ", " + Integer.toString(payload.getJSONObject(i).getInt(COLUMN_ID));
            }
            if (series.equals(""))
                series = Integer.toString(payload.getJSONObject(i).getInt(COLUMN_ID));
            else
                series += ", " + Integer.toString(payload.getJSONObject(i).getInt(COLUMN_ID));
        }

        database.beginTransaction();
        try {
            //Delete contacts of group in Series
            Contacts.deleteContact(database, deletedSeries);
            //Delete groups in Series
            database.delete(TABLE_NAME, COLUMN_ID + " IN (" + series + ")", null);

            // A JSONException on a malformed row aborts before any insert runs, and the deletes
            // above are rolled back with the transaction.
            List<ContentValues> contentList = new ArrayList<ContentValues>();
            for (int i = 0; i < payload.length(); i++)
                contentList.add(getContentValues(payload.getJSONObject(i)));

            for (int i = 0; i < contentList.size(); i++)
                database.insert(TABLE_NAME, null, contentList.get(i));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Closes the handle after each page; fetch gets it again through getWritableDatabase for
        // every response.
        database.close();
        // Only the last page resets the counter and fires groupsFetched, so the listener hears one
        // event per sync, not one per page.
        if (hasNextPage == 0) {
            groupPage = 1;
            if (listener != null) listener.groupsFetched();
        }
        return true;
    }

    /**
     * Maps one JSON group to column values. deleted_at is read with getString, so a JSON null is
     * stored as the text null, which is what the readers match. field_map is stored as a
     * bracketed, comma-separated list of names without quotes.
     */
    public static ContentValues getContentValues(JSONObject payload) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(ContactGroups.COLUMN_ID, payload.getInt(ContactGroups.COLUMN_ID));
        values.put(ContactGroups.COLUMN_NAME, payload.getString(ContactGroups.COLUMN_NAME));
        values.put(ContactGroups.COLUMN_DESCRIPTION, payload.getString(ContactGroups.COLUMN_DESCRIPTION));

        if (payload.isNull(ContactGroups.COLUMN_LIST_ID))
            values.putNull(ContactGroups.COLUMN_LIST_ID);
        else
            values.put(ContactGroups.COLUMN_LIST_ID, payload.getInt(ContactGroups.COLUMN_LIST_ID));

        //Extracting field map values for group
        String formattedJSONArray = payload.get(COLUMN_FIELD_MAP).toString();
        // Example: the array ["Phone Number","Name"] prints in that same form. Dropping the
        // brackets and splitting on commas gives the two names still in quotes, the loop below
        // strips them, and fieldList.toString() yields [Phone Number, Name].
        String[] fieldArray = formattedJSONArray.substring(1, formattedJSONArray.length() - 1).split(",");

        ArrayList<String> fieldList = new ArrayList<String>();
        for (int index = 0; index < fieldArray.length; index++) {
            // Pieces shorter than two characters are kept unchanged; an empty array leaves one
            // empty piece, which is stored as [].
            if (fieldArray[index].length() >= 2)
                fieldList.add(fieldArray[index].substring(1, fieldArray[index].length() - 1));
            else
                fieldList.add(fieldArray[index]);
        }

        values.put(ContactGroups.COLUMN_FIELD_MAP, fieldList.toString());
        values.put(ContactGroups.COLUMN_CREATED_AT, payload.getString(ContactGroups.COLUMN_CREATED_AT));
        values.put(ContactGroups.COLUMN_UPDATED_AT, payload.getString(ContactGroups.COLUMN_UPDATED_AT));
        values.put(ContactGroups.COLUMN_DELETED_AT, payload.getString(ContactGroups.COLUMN_DELETED_AT));
        return values;
    }

    /**
     * Returns live groups sorted by name, ignoring case, with only name, id and description filled
     * in. The id varargs filter only when exactly one id is passed; passing none or several
     * returns every live group. The list is empty when no row matches.
     */
    public static ArrayList<ContactGroups> getContactGroups(Context context, int... id) {
        ArrayList<ContactGroups> groupList = new ArrayList<ContactGroups>();

        // 'null' is compared as text, because live rows carry the word null written by
        // getContentValues and addGroup.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_DELETED_AT + " = 'null'";
        if (id.length == 1) {
            query += " AND " + COLUMN_ID + " = " + id[0];
        }
        query += " ORDER BY " + COLUMN_NAME + " COLLATE NOCASE";
        SQLiteDatabase database = DBHandler.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        if (!cursor.moveToFirst()) return groupList;

        do {
            ContactGroups contactGroup = new ContactGroups();
            contactGroup.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
            contactGroup.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            contactGroup.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
            groupList.add(contactGroup);
        } while (cursor.moveToNext());
        return groupList;
    }

    /**
     * Returns three parallel arrays under id, name and fieldMap, where index i of each describes
     * the same live group. When no group is live, the object has no keys at all.
     */
    public static JSONObject getFieldMaps(Context context) throws JSONException {
        JSONObject fieldMaps = new JSONObject();
        JSONArray arrayFieldIds = new JSONArray();
        JSONArray arrayFieldNames = new JSONArray();
        JSONArray arrayFieldMaps = new JSONArray();
        String query = "SELECT " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_FIELD_MAP + " FROM " + TABLE_NAME + " WHERE " + COLUMN_DELETED_AT + " = 'null'";
        SQLiteDatabase database = DBHandler.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (!cursor.moveToFirst())
            return fieldMaps;
        do {
            arrayFieldIds.put(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            arrayFieldNames.put(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
            arrayFieldMaps.put(cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_MAP)));
        } while (cursor.moveToNext());

        fieldMaps.put(COLUMN_ID, arrayFieldIds);
        fieldMaps.put(COLUMN_NAME, arrayFieldNames);
        fieldMaps.put("fieldMap", arrayFieldMaps);
        return fieldMaps;
    }

    /**
     * id goes straight into an IN list, so it may hold one id or several separated by commas, such
     * as "3, 8". The group rows are deleted first, then the same ids are passed to
     * Contacts.deleteContact.
     */
    public static void deleteContactGroup(Context context, String id) {
        SQLiteDatabase database = DBHandler.getInstance(context).getWritableDatabase();
        database.delete(TABLE_NAME, COLUMN_ID + " IN (" + id + ")", null);
        Contacts.deleteContact(database, id);
        if (listener != null)
            listener.groupsFetched();
    }

    /**
     * Returns the stored field map of one group, deleted or not, or "" when the id is absent. If
     * several rows match, the last one read wins.
     */
    public static String getFieldMap(Context context, int id) {
        String query = "SELECT " + COLUMN_FIELD_MAP + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + id;
        SQLiteDatabase database = DBHandler.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        if (!cursor.moveToFirst()) return "";

        String fieldMap = "";
        do {
            fieldMap = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_MAP));
        } while (cursor.moveToNext());
        return fieldMap;
    }

    /**
     * Changes only name and description; the field map, list id and deletion state stay as they
     * are. The listener is notified even when no row has that id.
     */
    public static void updateContactGroup(Context context, int id, String name, String description){
        SQLiteDatabase db = DBHandler.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_DESCRIPTION, description);
        db.update(TABLE_NAME, values, COLUMN_ID + " = " + id, null);
        if (listener != null)
            listener.groupsFetched();
    }

    /**
     * Inserts a group created locally under the id given. A custom_field_map key yields the five
     * default labels followed by each non-blank custom label. A list_id key instead copies
     * oldFieldMap and records listId; because that step runs second, it replaces the custom map
     * when both keys exist.
     */
    public static void addGroup(int fieldMapGroupId,JSONObject groupObject, Context context, String oldFieldMap, int listId) throws JSONException{
        SQLiteDatabase db = DBHandler.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, fieldMapGroupId);
        values.put(COLUMN_NAME, groupObject.getString(COLUMN_NAME));
        values.put(COLUMN_DESCRIPTION, groupObject.getString(COLUMN_DESCRIPTION));
        if(groupObject.has("custom_field_map")) {
            List<String> customFieldMap = new ArrayList<>();
            customFieldMap.add("Phone Number");
            customFieldMap.add("Name");
            customFieldMap.add("Email Id");
            customFieldMap.add("Address");
            customFieldMap.add("Company Name");
            // Example: custom entries "Age", " " and "City" give [Phone Number, Name, Email Id,
            // Address, Company Name, Age, City], with the blank entry dropped.
            for (int i=0; i<groupObject.getJSONArray("custom_field_map").length(); i++) {
                if(!groupObject.getJSONArray("custom_field_map").getString(i).trim().equals(""))
                customFieldMap.add(groupObject.getJSONArray("custom_field_map").getString(i));
            }
            values.put(COLUMN_FIELD_MAP,customFieldMap.toString());
        }
        if(groupObject.has(COLUMN_LIST_ID)) {
            // With no known field map the group is not inserted here. A sync is started so the
            // server copy arrives, the case is logged with the list and group ids, and the
            // listener is not told.
            if (oldFieldMap.equals("")){
                fetch(context);
                HashMap<String,String> customData=new HashMap<>();
                customData.put(COLUMN_LIST_ID,Integer.toString(listId));
                customData.put("contact_group_id",Integer.toString(fieldMapGroupId));
                Logger.warn(TAG,TAG+".Empty field map found",
                        new Exception("Empty field map found"),true,customData);
                return;
            }
            String formattedJSONArray = oldFieldMap;
            // Parsed with the same bracket, comma and quote stripping steps as in
            // getContentValues.
            String[] fieldArray = formattedJSONArray.substring(1, formattedJSONArray.length() - 1).split(",");

            ArrayList<String> fieldList = new ArrayList<String>();
            for (int index = 0; index < fieldArray.length; index++) {
                if (fieldArray[index].length() >= 2)
                    fieldList.add(fieldArray[index].substring(1, fieldArray[index].length() - 1));
                else
                    fieldList.add(fieldArray[index]);
            }
            values.put(COLUMN_FIELD_MAP, fieldList.toString());
            values.put(COLUMN_LIST_ID,listId);
        }
        // Marks the row live so getContactGroups and getFieldMaps return it.
        values.put(COLUMN_DELETED_AT,"null");
        db.insert(TABLE_NAME, null, values);
        if(listener!=null)
            listener.groupsFetched();

    }

    /**
     * groupsFetched signals that the table changed; groupsFetchError is called only from fetch
     * when the network request fails.
     */
    public interface FetchedListener {
        void groupsFetched();

        void groupsFetchError();
    }
}
