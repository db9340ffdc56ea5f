/*
 * Checks favorites end to end. Toggling on the detail screen fills the FAVORITES string list, and
 * the Favoritos drawer screen lists and sorts it. Edit mode removes entries. A start-up check
 * marks a stored favorite as new and shows the count in the drawer. Data is either written through
 * MangaStore before launch or produced by driving activities and fragments with Robolectric menu
 * items.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.FavoritesFragment;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The detail activity fills a detached menu first, because findItem on an empty RoboMenu
     * returns null and the favorites item exists only after onCreateOptionsMenu.
     */
    static void toggleFavorite(DetailActivity detail) {
        Menu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorites));
    }

    @Test
    public void favoritesAreToggledListedSortedAndRemoved() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        toggleFavorite(DetailTest.openDetail(activity, "Reencarnado en Limo"));
        toggleFavorite(DetailTest.openDetail(activity, "Corazón de Acero"));
        // The stored list puts Corazón de Acero first although it was toggled second.
        assertEquals(Arrays.asList("Corazón de Acero", "Reencarnado en Limo"),
                MangaUtils.getStore(activity).getStringList("FAVORITES"));

        // Drawer row 1 is the Favoritos screen.
        BrowseTest.selectDrawerRow(activity, 1);
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        assertEquals("Favoritos", activity.getSupportActionBar().getTitle());
        assertEquals("[Corazón de Acero, Reencarnado en Limo]", BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).toString());

        // sort by name
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sortAZ));
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        // sortAZ persists 1 under OTHER_SORT in the MangaInfo preferences, the same key the
        // Descargas screen sorts by.
        assertEquals(1, activity.getSharedPreferences("MangaInfo", 0).getInt("OTHER_SORT", 0));

        // edit, pick one, remove it
        FavoritesFragment favorites = (FavoritesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        View row = list.getAdapter().getView(BrowseTest.names(list).indexOf("Reencarnado en Limo"), null, list);
        row.performClick();
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        AppHost.waitFor(() -> BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).size() == 1);
        assertEquals(Arrays.asList("Corazón de Acero"), MangaUtils.getStore(activity).getStringList("FAVORITES"));
        // Removing a favorite leaves the manga's stored data in MangaStore.
        assertTrue(MangaStore.isStored("Reencarnado en Limo"));
    }

    @Test
    public void startChecksFavoritesForNewChaptersAndCountsThemInTheDrawer() throws Exception {
        // The store is set up on the application before launch, so the favorite and its two stored
        // chapters exist when the start-up check runs. FAVORITES is written as a plain string
        // holding one name.
        MangaUtils.initStore(RuntimeEnvironment.getApplication());
        Manga stored = new Manga();
        stored.name = "El Faro del Norte";
        stored.link = "http://es.ninemanga.com/manga/el-faro-del-norte.html";
        for (String name : new String[]{"Capítulo 2", "Capítulo 1"}) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = name;
            stored.chapters.add(chapter);
        }
        MangaStore.writeManga(stored);
        MangaUtils.getStore().putString("FAVORITES", "El Faro del Norte");

        final MainActivity activity = AppHost.startApp().get();
        final ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 1's txt_count reaching 1 shows the check has run and found the favorite
        // behind. The same check sets isNew on the stored copy.
        AppHost.waitFor(() -> "1".equals(((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count)).getText().toString()));
        assertTrue(MangaStore.readManga("El Faro del Norte").isNew);
    }
}
