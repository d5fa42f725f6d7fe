package in.talnonix.android.talnonix.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.talnonix.android.talnonix.models.ContactGroups;
import in.talnonix.android.talnonix.models.Contacts;

/**
 * The app's local database: the synced contact groups and contacts. One helper serves the whole
 * process, built on the application context.
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "talnonix.db";
    /**
     * Raising this makes existing installs run onUpgrade, which as written changes no tables.
     */
    private static final int DATABASE_VERSION = 1;

    private static DBHandler instance;

    private DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so that threads racing on the first call still share one helper. The
     * application context keeps the helper from holding on to an Activity.
     */
    public static synchronized DBHandler getInstance(Context context) {
        if (instance == null)
            instance = new DBHandler(context.getApplicationContext());
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet, on the first getReadableDatabase or
     * getWritableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // deleted_at holds the text "null" for a live group (see ContactGroups.getContentValues)
        db.execSQL("CREATE TABLE " + ContactGroups.TABLE_NAME + " ("
                + ContactGroups.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + ContactGroups.COLUMN_NAME + " TEXT, "
                + ContactGroups.COLUMN_DESCRIPTION + " TEXT, "
                + ContactGroups.COLUMN_LIST_ID + " INTEGER, "
                + ContactGroups.COLUMN_FIELD_MAP + " TEXT, "
                + ContactGroups.COLUMN_CREATED_AT + " TEXT, "
                + ContactGroups.COLUMN_UPDATED_AT + " TEXT, "
                + ContactGroups.COLUMN_DELETED_AT + " TEXT)");

        // One TEXT column per contact field, from field_0 up to field_{FIELD_COUNT - 1}. Were
        // FIELD_COUNT 3, the columns would be field_0, field_1 and field_2.
        StringBuilder contacts = new StringBuilder("CREATE TABLE " + Contacts.TABLE_NAME + " ("
                + Contacts.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + Contacts.COLUMN_CONTACT_GROUP_ID + " INTEGER");
        for (int n = 0; n < Contacts.FIELD_COUNT; n++)
            contacts.append(", field_").append(n).append(" TEXT");
        db.execSQL(contacts.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * Empties every table, e.g. on logout; the next sync then fetches everything again, since
     * logout also clears the stored sync times.
     */
    public static void clearDb(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        // A null where clause deletes every row; the tables themselves stay.
        db.delete(ContactGroups.TABLE_NAME, null, null);
        db.delete(Contacts.TABLE_NAME, null, null);
    }
}
