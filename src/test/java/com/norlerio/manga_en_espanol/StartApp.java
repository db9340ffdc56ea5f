/*
 * Runs the app to be watched rather than checked. It first starts MainActivity on a device that
 * never passed the licence check and prints whether it closed. It then starts the app through
 * AppHost.startApp and prints the startup dialog's message, the title and the manga names. Last,
 * it waits for five covers to be saved and draws the window into target/start-screen.png, which
 * the native graphics mode renders with real pixels.
 */
package com.norlerio.manga_en_espanol;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part (the stand-in servers, the device, the store app's billing
 * service) and launches MainActivity under Robolectric. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServers();
        AppHost.prepareDevice();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isFinishing is true when the refused check closed the activity during setup.
        System.out.println("First start: the licence check " + (first.isFinishing()
                ? "refused, so the app closed." : "passed."));

        System.out.println("Start on a device that passed the licence check before (MangaInfo/ValidData):");
        final MainActivity activity = AppHost.startApp().get();
        AppHost.waitFor(() -> BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).size() == 5);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("Message: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        for (String name : BrowseTest.names(list))
            System.out.println("  " + name);

        // the covers are saved as they load; the rows then show them
        AppHost.waitFor(() -> new File(MangaUtils.coverPath).list() != null && new File(MangaUtils.coverPath).list().length == 5);
        // invalidateViews rebuilds the visible rows so they pick up the covers just saved.
        list.invalidateViews();
        AppHost.waitFor(() -> true);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing into it captures the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
