/*
 * Wraps the app's default SharedPreferences to store strings and string lists. A list is stored as
 * one string joined with a fixed separator and is split back on read. Writing a list under one of
 * three keys also starts a backup sync through MangaUtils.
 */
package com.norlerio.manga_en_espanol.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceUtils {

    private String defaultValue = "";
    private SharedPreferences prefs;

    public DeviceUtils(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The path is built from the package name rather than asked of the platform. For example,
     * package p gives /data/data/p/shared_prefs/p_preferences.xml.
     */
    public static String getPrefsFilePath(Context context) {
        String path = "/data/data/" + context.getPackageName() + "/shared_prefs/" + context.getPackageName() + "_preferences.xml";
        return path;
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        // A missing key returns an empty string, never null.
        return prefs.getString(key, "");
    }

    public ArrayList<String> getStringList(String key) {
        // A missing key yields an empty string, which splits into an empty list. An element that
        // itself contained the separator when saved comes back as several elements.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "‚‗‚")));
    }

    public void putString(String key, String val) {
        checkKey(key);
        checkValue(val);
        prefs.edit().putString(key, val).apply();
    }

    public void putStringList(String key, ArrayList<String> val) {
        checkKey(key);
        // A null list throws here, because checkValue is not applied to lists.
        String[] myStringList = val.toArray(new String[val.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myStringList)).apply();
        // The keys are matched ignoring case, so "favorites" also triggers the sync. The sync
        // receives the static MangaUtils.currentActivity, whatever it holds at that moment.
        if (key.equalsIgnoreCase("FAVORITES") || key.equalsIgnoreCase("DOWNLOAD") || key.equalsIgnoreCase("RECENT"))
            MangaUtils.syncBackupAsync(MangaUtils.currentActivity, true);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public void checkKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    public void checkValue(String val) {
        if (val == null) {
            throw new NullPointerException();
        }
    }

}
