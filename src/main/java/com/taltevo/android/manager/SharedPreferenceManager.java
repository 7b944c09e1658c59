/*
 * Stores settings of the app's web pages through LocalPreferences, in the app's default
 * SharedPreferences.
 */
package com.taltevo.android.manager;

import android.content.Context;

import com.taltevo.android.preferences.LocalPreferences;

/**
 * Settings of the app's web pages.
 */
public class SharedPreferenceManager {

    /**
     * The version of the JS files that the web pages cached.
     */
    public static final String KEY_JS_CACHE_VERSION = "key_js_cache_version";

    public static void saveJsCacheVersion(Context context, String version) {
        // Written with commit, so the version is on disk when this returns.
        LocalPreferences.saveString(context, KEY_JS_CACHE_VERSION, version);
    }
}
