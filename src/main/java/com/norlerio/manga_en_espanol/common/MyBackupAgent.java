package com.norlerio.manga_en_espanol.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up two preference files: the MangaInfo file and the app's default preferences.
 */
public class MyBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // A prefs file
        String PREFS = "MangaInfo";

        // The name of the default SharedPreferences file
        String sharedPreferencesName = getPackageName() + "_preferences";

        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS, sharedPreferencesName);
        addHelper("MyPrefs", helper);
    }


}
