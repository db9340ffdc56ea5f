/*
 * Exercises signing in and backing up against the BackupFtpServer, whose home folder holds one
 * saved preferences file per account. Before each test, that file is written and the folder two
 * levels above the app's preferences path is linked to the Robolectric app's data folder, so both
 * sides see one preferences file. signIn presses the sign-in button in settings and answers the
 * started intent with a built account. The app then shows a dialog: its negative button merges
 * with the backup and uploads the result, and its positive button replaces local data with the
 * backup. The last test bounds the FTP logins a favourite change causes and checks that sign-out
 * leaves the change in the backup.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.DeviceUtils;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.BackupFtpServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The file name is built from the signed-in account's email. placeBackupAndPrefsFile writes
     * this file and backup() reads it back.
     */
    static final File BACKUP = new File(AppHost.FTP_HOME, "MangaSpanish/reader@example.com.bak");

    /** The preferences file of an earlier device, as uploaded to the backup server. */
    static final String SAVED = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
            + "    <string name=\"FAVORITES\">Noche de Mafia</string>\n"
            + "    <string name=\"RECENT\">Noche de Mafia</string>\n"
            + "    <string name=\"MANGA-Noche de Mafia\">{&quot;Name&quot;:&quot;Noche de Mafia&quot;,&quot;Views&quot;:&quot;9800&quot;}</string>\n"
            + "</map>\n";

    @Before
    public void placeBackupAndPrefsFile() throws Exception {
        AppHost.startServers();
        // Creates the MangaSpanish folder under the FTP home so the write below has a parent
        // folder.
        BACKUP.getParentFile().mkdirs();
        Files.write(BACKUP.toPath(), SAVED.getBytes(StandardCharsets.UTF_8));
        // the device keeps the preferences where DeviceUtils.getPrefsFilePath says
        File device = new File(DeviceUtils.getPrefsFilePath(RuntimeEnvironment.getApplication())).getParentFile().getParentFile();
        device.getParentFile().mkdirs();
        // Whatever sits at the device path, whether an earlier link or a file, is removed first
        // because createSymbolicLink fails on an existing path. deleteIfExists still throws on a
        // directory that is not empty.
        Files.deleteIfExists(device.toPath());
        // Two levels up from the preferences file is the folder that matches the data directory,
        // so the link makes the app's preferences path and getSharedPreferences point at one file.
        Files.createSymbolicLink(device.toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
    }

    @After
    public void removePrefsLink() throws Exception {
        // Deletes only the link, since Files.delete does not follow symbolic links, so the app's
        // data folder and its contents stay.
        Files.deleteIfExists(new File(DeviceUtils.getPrefsFilePath(RuntimeEnvironment.getApplication())).getParentFile().getParentFile().toPath());
    }

    /** Taps sign in in the settings, and hands back the account that the sign-in service chose. */
    static void signIn(MainActivity activity) throws Exception {
        SettingsTest.openSettings(activity);
        activity.findViewById(R.id.sign_in_button).performClick();
        // The click must start an activity for result. Its intent is kept so receiveResult can
        // route the answer back to the same request.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // expirationTime is in seconds and is set to the current time plus 3600, one hour ahead.
        // displayName Lector is the value the status text is checked against.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{\"id\":\"1234\",\"email\":\"reader@example.com\",\"displayName\":\"Lector\","
                        + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\","
                        + "\"obfuscatedIdentifier\":\"obf\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The googleSignInAccount extra carries the built account back as the result of the
        // sign-in intent.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    static String backup() throws Exception {
        return new String(Files.readAllBytes(BACKUP.toPath()), StandardCharsets.UTF_8);
    }

    static boolean loginsStillFor(long millis) throws Exception {
        // Returns true when no FTP login happened during the sleep, which is how the last test
        // tells that syncing has settled. It blocks the calling thread for millis.
        int before = BackupFtpServer.logins();
        Thread.sleep(millis);
        return before == BackupFtpServer.logins();
    }

    @Test
    public void signInMergesWithTheBackupAndUploadsTheResult() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        // A local favourite that the saved backup lacks, so a correct merge must keep both
        // entries.
        MangaUtils.getStore(activity).putString("FAVORITES", "Corazón de Acero");
        signIn(activity);
        assertEquals("Lector", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals("reader@example.com", activity.getSharedPreferences("MangaInfo", 0).getString("Email", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());

        // The negative button merges instead of overwriting. The upload is checked by waiting for
        // the local favourite to appear in the server file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> backup().contains("Corazón de Acero"));
        // The merged list keeps the local entry first, then adds the backup's entry. The backup's
        // manga record comes along too, with its Views value of 9800.
        assertEquals(Arrays.asList("Corazón de Acero", "Noche de Mafia"), MangaUtils.getStore(activity).getStringList("FAVORITES"));
        assertEquals("9800", MangaStore.readManga("Noche de Mafia").views);
        assertTrue(backup().contains("Noche de Mafia"));
    }

    @Test
    public void signInOverwritesThisDeviceWithTheBackup() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        MangaUtils.getStore(activity).putString("FAVORITES", "Corazón de Acero");
        signIn(activity);

        // The positive button lets the backup replace local data, so only the backup's single
        // favourite remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> Arrays.asList("Noche de Mafia").equals(MangaUtils.getStore(activity).getStringList("FAVORITES")));
    }

    @Test
    public void aChangedListIsSyncedAndSignOutUploadsLast() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        // Writes the Email key directly, the same key that sign-in fills, so the app acts as
        // signed in without running signIn.
        activity.getSharedPreferences("MangaInfo", 0).edit().putString("Email", "reader@example.com").commit();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        // Logins are counted from here, after the list has loaded, so logins made at start-up are
        // not counted.
        int logins = BackupFtpServer.logins();
        FavoritesTest.toggleFavorite(DetailTest.openDetail(activity, "Corazón de Acero"));
        AppHost.waitFor(() -> backup().contains("Corazón de Acero"));
        // a sync logs in twice; one for the change, one for each list the backup adds to, no more
        AppHost.waitFor(() -> loginsStillFor(1000));
        // The app must stay quiet for one second, then for three more, and make at most six logins
        // in total since the toggle. A sync that kept repeating would fail one of these checks.
        assertTrue(loginsStillFor(3000));
        assertTrue(BackupFtpServer.logins() - logins <= 6);

        SettingsTest.openSettings(activity);
        // Two favourites: the one toggled here plus the one taken from the saved backup.
        assertEquals("2", ((TextView) activity.findViewById(R.id.txtFavorites)).getText().toString());
        activity.findViewById(R.id.sign_out_button).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
        // Sign-out clears Email, and the server file still holds the change made before sign-out.
        assertEquals("", activity.getSharedPreferences("MangaInfo", 0).getString("Email", ""));
        assertTrue(backup().contains("Corazón de Acero"));
    }
}
