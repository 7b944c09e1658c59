package com.taltevo.android.browser;

/**
 * Keys of the browser's settings.
 */
public class BrowserPerferences {

    /**
     * Whether the user accepted the browser's disclaimer.
     */
    public static final String KEY_DISCLAIMER_ACCEPTED = "key_disclaimer_accepted";
}
