/*
 * Fakes a rooted device on the machine running the tests, then checks that the settings import
 * reads the older app's preferences through su. The imported favorites are merged into the current
 * store. Both files are real host paths, so the test creates them and removes them after each run.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The import from an older version of the app, on a rooted device: su and the old app's files. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * The su file becomes a shell script that execs /bin/sh, so commands passed through it run as
     * ordinary shell input.
     */
    static final File SU = new File("/system/xbin/su");
    static final File OLD_PREFS = new File("/data/data/com.norlerio.manga_espanol/shared_prefs/com.norlerio.manga_espanol_preferences.xml");

    /**
     * Runs even when the test fails, so no later test finds these files.
     */
    @After
    public void removeRootedDevice() throws Exception {
        Files.deleteIfExists(SU.toPath());
        Files.deleteIfExists(OLD_PREFS.toPath());
    }

    @Test
    public void importReadsTheOlderVersionsDataThroughSu() throws Exception {
        SU.getParentFile().mkdirs();
        Files.write(SU.toPath(), "#!/bin/sh\nexec /bin/sh\n".getBytes(StandardCharsets.UTF_8));
        SU.setExecutable(true);
        OLD_PREFS.getParentFile().mkdirs();
        Files.write(OLD_PREFS.toPath(), BackupTest.SAVED.getBytes(StandardCharsets.UTF_8));

        MainActivity activity = AppHost.startApp().get();
        MangaUtils.getStore(activity).putString("FAVORITES", "Corazón de Acero");
        ListView list = SettingsTest.openSettings(activity);
        // Settings row 15 starts the import, and success is read from the message of the latest
        // alert dialog.
        SettingsTest.click(list, 15);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Successfully import data.".equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The favorite set before the import stays first, and Noche de Mafia from the old
        // preferences is appended.
        assertEquals(Arrays.asList("Corazón de Acero", "Noche de Mafia"), MangaUtils.getStore(activity).getStringList("FAVORITES"));
    }
}
