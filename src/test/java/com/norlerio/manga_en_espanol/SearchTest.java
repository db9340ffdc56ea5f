/*
 * Submits search queries straight to MainActivity and checks the result list and the message shown
 * when nothing matches.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;

import com.norlerio.manga_en_espanol.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchListsMatchesAndSaysWhenNoneIsFound() throws Exception {
        final MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);

        activity.onQueryTextSubmit("de");
        BrowseTest.waitForRows(activity, R.id.lstDetail, 5);
        assertEquals(5, BrowseTest.names(BrowseTest.list(activity, R.id.lstDetail)).size());
        // A list of results carries one footer view; after a search with no match it is gone.
        assertEquals(1, BrowseTest.list(activity, R.id.lstDetail).getFooterViewsCount());

        activity.onQueryTextSubmit("zzz");
        // The empty result shows only as a toast, so the test waits for its text.
        AppHost.waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, BrowseTest.list(activity, R.id.lstDetail).getFooterViewsCount());
    }
}
