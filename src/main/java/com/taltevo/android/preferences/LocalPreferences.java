/*
 * Typed reads and writes of the app's settings in the default SharedPreferences. It covers the uid
 * sent with each server call and the group server's address.
 */
package com.taltevo.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltevo.android.R;

/**
 * The app's own settings, kept in its default SharedPreferences.
 */
public class LocalPreferences {

    /**
     * The signed-in user's uid, a long. Sign-in itself is outside this code.
     */
    public static final String KEY_UID = "key_uid";

    /**
     * Overrides the group server's address that R.string.server_address gives.
     */
    public static final String KEY_SERVER_ADDRESS = "key_server_address";

    /**
     * Every read and write goes to this one default file, which is also where the tests sign users
     * in.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The current user's uid, or 0 when no one is signed in.
     */
    public static long getUid(Context context) {
        // Stored as a long; a missing key gives 0.
        return getPreferences(context).getLong(KEY_UID, 0);
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes synchronously, so a read that follows sees the value at once.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getServerAddress(Context context) {
        // The saved address wins; without one, the R.string.server_address resource is used. The
        // join tests point it at a local server this way.
        return getPreferences(context).getString(KEY_SERVER_ADDRESS, context.getString(R.string.server_address));
    }
}
