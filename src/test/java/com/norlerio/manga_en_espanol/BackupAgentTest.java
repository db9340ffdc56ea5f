/*
 * Builds the backup agent under Robolectric and reads, through reflection, the helper that its
 * dispatcher keeps under the key MyPrefs. It checks that this helper names two preference files in
 * a fixed order: MangaInfo first, then the package's default preferences file. The test depends on
 * the private field names mHelpers and mPrefGroups in the platform classes.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.SharedPreferencesBackupHelper;

import com.norlerio.manga_en_espanol.common.MyBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    /**
     * Searches only the owner's own runtime class, so a field declared in a superclass throws
     * NoSuchFieldException here.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theBackupAgentBacksUpBothPreferenceFiles() throws Exception {
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);

        BackupHelperDispatcher dispatcher = agent.getDispatcher();
        Map<String, BackupHelper> helpers = (Map<String, BackupHelper>) field(dispatcher, "mHelpers");
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("MyPrefs");
        assertEquals(Arrays.asList("MangaInfo", "com.norlerio.manga_en_espanol_preferences"),
                Arrays.asList((String[]) field(helper, "mPrefGroups")));
    }
}
