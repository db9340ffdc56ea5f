/*
 * Checks the two ways the app starts. A first start on a freshly prepared device is refused by the
 * licence check: the activity finishes and ValidData is not saved. A start through
 * AppHost.startApp opens HomeFragment titled Inicio with the drawer and shows the new-version
 * dialog.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.activity.HomeFragment;
import com.norlerio.manga_en_espanol.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartIsRefusedByTheLicenceCheck() throws Exception {
        AppHost.startServers();
        AppHost.prepareDevice();
        // setup runs the whole start in one call, so the refusal is already visible right after
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("MangaInfo", 0).getBoolean("ValidData", false));
    }

    @Test
    public void startOpensDefaultScreenAndShowsTheStartUpMessage() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals("Inicio", activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer holds nine rows besides one per genre in MangaUtils.genres.
        assertEquals(9 + com.norlerio.manga_en_espanol.common.MangaUtils.genres.size(), drawer.getAdapter().getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hay una versión nueva de la aplicación.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
