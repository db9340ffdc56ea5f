/*
 * Checks the Recientes screen: after the reader is opened for two mangas it lists both, the last
 * one read first, and its clear action empties both the shown list and the stored RECENT list.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.activity.RecentFragment;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {

    @Test
    public void recentListsTheMangasReadAndClearsThem() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        for (String name : new String[]{"El Faro del Norte", "Corazón de Acero"}) {
            DetailActivity detail = DetailTest.openDetail(activity, name);
            DetailTest.waitForChapters(detail);
            // Opening the reader is enough to record the manga as recent; the reader itself is not
            // waited on.
            ReaderTest.read(detail, 0);
        }

        // Drawer row 3 opens the recent screen, which should hold exactly the two mangas read.
        BrowseTest.selectDrawerRow(activity, 3);
        BrowseTest.waitForRows(activity, R.id.mangaList, 2);
        assertEquals("Recientes", activity.getSupportActionBar().getTitle());
        assertEquals("[Corazón de Acero, El Faro del Norte]", BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).toString());

        RecentFragment recent = (RecentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The clear action is called on the fragment directly and the list is checked with no
        // wait, so clearing must update the rows at once.
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertTrue(BrowseTest.names(BrowseTest.list(activity, R.id.mangaList)).isEmpty());
        assertTrue(MangaUtils.getStore(activity).getStringList("RECENT").isEmpty());
    }
}
