package com.norlerio.manga_en_espanol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.BackupFtpServer;
import standin.SiteServer;

/**
 * Plays the host's part for the tests: the stand-in servers, the device's storage and free space,
 * the store app's billing service, and a device that passed the licence check before.
 */
public class AppHost {
    public static final File FTP_HOME = new File("target/ftp-home");

    public static void startServers() throws Exception {
        SiteServer.start();
        BackupFtpServer.start(FTP_HOME);
    }

    /**
     * The device state every run starts from: storage mounted with free space, billing bound, and
     * the app's static state as in a new process.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(dir, 100000, 50000, 50000);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingStandIn());
        resetProcess();
    }

    /**
     * The app's static state as a new process has it: no purchase, no list shown, no download. A
     * download the last test left running is let finish first.
     */
    static void resetProcess() {
        MangaUtils.flagged = false;
        MangaUtils.currentUrl = "";
        MangaUtils.searchQuery = "";
        MangaUtils.blockedTags = "";
        MangaUtils.activeDownloads = 0;
        try {
            for (Object thread : downloads().values().toArray())
                ((Thread) thread).join(60000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        downloads().clear();
    }

    /** The app's download threads by manga name. */
    static Map<String, Thread> downloads() {
        try {
            Field threads = MangaUtils.class.getDeclaredField("threads");
            threads.setAccessible(true);
            return (Map<String, Thread>) threads.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As on a device that passed the licence check before. */
    public static void passedLicenceCheck() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE)
                .edit().putBoolean("ValidData", true).commit();
    }

    public static ActivityController<MainActivity> startApp() throws Exception {
        startServers();
        prepareDevice();
        passedLicenceCheck();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the condition holds, while the background threads work; the
     * looper's clock runs five times as fast as the wall clock.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
