/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, as a static key–value store for
 * strings, booleans and ints, with dedicated calls for the access token. Each method opens the
 * file through the given Context, and writes go through an Editor ending in apply(). The key
 * constants here are shared with other classes, and LoginUtility writes some of the same keys as
 * string literals.
 */
package in.talnonix.android.talnonix.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageUtility
{
    /**
     * Private, so the token is reached only through the three access-token methods.
     */
    private static String ACCESS_TOKEN = "AccessToken";
    static final String PREFS_NAME= "TalnonixPreferences";
    public static String PERMISSIONS="permissions_v2";
    public static String AGENTS="Agents";
    public static String PROFILE="PROFILE";
    public static String USERNAME="Username";
    public static String PHONE_NUMBER="Phone_number";
    public static String CLIENT_ID="Client_Id";
    public static String BALANCE="Balance";
    public static String TIME_GROUP="TIME_GROUP";

    public static void removeAccessToken(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(ACCESS_TOKEN);
        editor.apply();
    }

    public static String getAccessToken(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no token was saved or after removeAccessToken.
        return settings.getString(ACCESS_TOKEN, null);
    }

    public static void setAccessToken(String token, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ACCESS_TOKEN, token);
        editor.apply();
    }

    /**
     * The three typed setters silently ignore a null context, while getString, remove and the
     * access-token methods have no such guard and throw NullPointerException on null.
     */
    public static void setString(String key, String value, Context context)
    {
        if(context == null)
            return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after already sees the new value.
        editor.apply();
    }

    public static void setBoolean(String key, Boolean value, Context context)
    {
        if(context == null)
            return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setInt(String key, int value, Context context)
    {
        if(context == null)
            return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static String getString(String key, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null for an absent key; a key stored through putInt or putBoolean makes this
        // throw ClassCastException.
        return settings.getString(key, null);
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue)
    {
        // Without a context the caller's default comes back, the same as for an absent key.
        if(context == null)
            return defaultValue;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        if(context == null)
            return defaultValue;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void remove(String key, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }
}
