/*
 * Checks the main list's paging, its sort menu and the drawer's completed and genre lists. It also
 * holds helpers that other test classes reuse: list finds a ListView by id, names reads the rows'
 * manga names, waitForRows hands AppHost.waitFor a minimum row count, and selectDrawerRow taps a
 * drawer entry. Both row-reading helpers subtract the footer views from the adapter count, so a
 * footer is never taken for a manga.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static ListView list(MainActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The manga names of the rows shown, without the footer. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row is built fresh from the adapter with a null convertView, and its txtManga text
        // is read. Footers sit at the end of the adapter, so the loop stops before them.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.txtManga)).getText().toString());
        }
        return names;
    }

    static void waitForRows(final MainActivity activity, final int id, final int rows) throws Exception {
        // The null checks cover a list or adapter that does not exist yet while the screen loads.
        // The condition holds at rows or more, not at exactly rows.
        AppHost.waitFor(() -> list(activity, id) != null && list(activity, id).getAdapter() != null
                && list(activity, id).getAdapter().getCount() - list(activity, id).getFooterViewsCount() >= rows);
    }

    /** Opens the drawer and taps a row. */
    static void selectDrawerRow(MainActivity activity, int position) {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer is open before the click and no frames are
        // needed.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        shadowOf(drawer).performItemClick(position);
        // Runs the work the item click posted to the main thread before the drawer is closed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the end of the closing slide, which needs drawn frames
        drawerLayout.closeDrawer(GravityCompat.START, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listPagesOnScrollAndSortsByTheMenu() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        waitForRows(activity, R.id.mangaList, 5);
        assertEquals("Reencarnado en Limo", names(list(activity, R.id.mangaList)).get(0));

        // scrolling to the end loads the next page of the popular list
        ListView list = list(activity, R.id.mangaList);
        // Gives the list a size of 480 by 4000 pixels so selection and scroll positions have
        // laid-out rows to act on.
        list.layout(0, 0, 480, 4000);
        list.setSelection(list.getAdapter().getCount() - 1);
        // Calls the scroll listener directly with every item visible, which reaches the end of the
        // list. The test then expects the row count to grow from one page of 5 to 10.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        waitForRows(activity, R.id.mangaList, 10);
        assertEquals(10, names(list(activity, R.id.mangaList)).size());

        // sortNew stores listUrls[2] as MANGA_SORT, and the list reloads with a different first
        // row.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sortNew));
        assertEquals(MangaUtils.listUrls[2], activity.getSharedPreferences("MangaInfo", 0).getString("MANGA_SORT", ""));
        waitForRows(activity, R.id.mangaList, 5);
        assertEquals("Policía de Barrio", names(list(activity, R.id.mangaList)).get(0));
    }

    @Test
    public void drawerOpensCompletedAndGenreLists() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        waitForRows(activity, R.id.mangaList, 5);

        // Drawer row 6 opens the completed list, which is expected to show four entries.
        selectDrawerRow(activity, 6);
        waitForRows(activity, R.id.mangaList, 4);
        assertEquals("[El Último Samurái, Noche de Mafia, La Casa del Terror, Supervivientes]",
                names(list(activity, R.id.mangaList)).toString());

        // Genre rows start at drawer position 9, so the genre's index in MangaUtils.genres is
        // added to 9 to reach the Terror row.
        selectDrawerRow(activity, 9 + MangaUtils.genres.indexOf("Terror"));
        assertEquals("Terror", activity.getSupportActionBar().getTitle());
        waitForRows(activity, R.id.mangaList, 2);
        assertEquals("[La Casa del Terror, Supervivientes]", names(list(activity, R.id.mangaList)).toString());
        assertTrue(MangaUtils.currentUrl.endsWith("/category/terror"));
    }
}
