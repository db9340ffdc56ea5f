/*
 * Drives the reader screen under Robolectric. A chapter row tapped on the detail screen yields the
 * intent that starts ChapterActivity, and the tests check the pager's pages and title, the saved
 * last-read chapter and recent list, and the switch to right-to-left reading. They also check
 * turning back into the previous chapter, reading a downloaded chapter with the site server
 * stopped, and how a zoomed TouchImageView reports panning. The read, pager and waitForPageImage
 * helpers are shared with RecentTest.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.activity.ChapterActivity;
import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.ExtendedViewPager;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Taps a chapter row of the detail screen and starts the reader it asks for. */
    static ChapterActivity read(DetailActivity detail, int row) {
        ListView chapters = DetailTest.chapters(detail);
        // getView builds the row with no recycled view, and performClick runs the row's own click
        // handler. Robolectric records the intent the handler starts instead of launching
        // anything.
        chapters.getAdapter().getView(row, null, chapters).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The recorded intent is passed to buildActivity so the reader gets the same extras; setup
        // drives it through create, start, resume and visible in one call.
        return Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
    }

    static ExtendedViewPager pager(ChapterActivity reader) {
        return (ExtendedViewPager) reader.findViewById(R.id.pager);
    }

    /** Waits until the page in view shows its image, decoded from the file saved in storage. */
    static void waitForPageImage(final ChapterActivity reader, final String file) throws Exception {
        AppHost.waitFor(() -> {
            // This relies on each page view being tagged with its position: findViewWithTag
            // compares with equals, so the boxed current item finds the page in view.
            View page = pager(reader).findViewWithTag(pager(reader).getCurrentItem());
            // The wait ends only when the drawable is a bitmap whose Robolectric-recorded source
            // path is this file under MangaUtils.storagePath, so a placeholder or an image decoded
            // from elsewhere keeps it waiting.
            return page instanceof ImageView && ((ImageView) page).getDrawable() instanceof BitmapDrawable
                    && new File(MangaUtils.storagePath, file).getPath().equals(
                    shadowOf(((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap()).getCreatedFromPath());
        });
    }

    @Test
    public void readerShowsTheSitePagesSavesTheLastReadAndTurnsToTheNextChapter() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        // Zoom controls are switched on before the reader opens and are expected VISIBLE below;
        // the second test leaves them unset and expects GONE.
        MangaUtils.saveZoomControls(activity, true);
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        DetailActivity detail = DetailTest.openDetail(activity, "Corazón de Acero");
        DetailTest.waitForChapters(detail);

        final ChapterActivity reader = read(detail, 1);
        // A four-page chapter gives six items (the second test has four files and six items), one
        // beyond each end of the pages, which is why the first image sits at item 1.
        AppHost.waitFor(() -> pager(reader).getAdapter().getCount() == 6);
        waitForPageImage(reader, "CorazndeAcero/Captulo3/1.jpg");
        assertEquals(1, pager(reader).getCurrentItem());
        assertEquals("Capítulo 3", reader.getSupportActionBar().getTitle());
        // The last chapter read is kept in the MangaInfo preferences under the manga's name.
        assertEquals("Capítulo 3", activity.getSharedPreferences("MangaInfo", 0).getString("Corazón de Acero", ""));
        assertTrue(DownloadTest.chapter("Corazón de Acero", "Capítulo 3").isRead);
        assertEquals("Corazón de Acero", MangaUtils.getStore(activity).getStringList("RECENT").get(0));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.zoomControls).getVisibility());

        // right to left: the first page is on the right
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_read_mode));
        // Read mode 1 mirrors the pager: item 1 becomes 6 - 1 - 1 = 4, so the same first page
        // stays in view.
        assertEquals(1, MangaUtils.getReadMode(reader));
        assertEquals(4, pager(reader).getCurrentItem());

        // before the first page (on the right) comes the previous chapter, opened at its end
        pager(reader).setCurrentItem(5);
        waitForPageImage(reader, "CorazndeAcero/Captulo2/4.jpg");
        assertEquals("Capítulo 2", reader.getSupportActionBar().getTitle());
        // Capítulo 2 opens on its last page, 4.jpg, whose left-to-right index 4 mirrors to 6 - 1 -
        // 4 = 1.
        assertEquals(1, pager(reader).getCurrentItem());
        assertEquals("Capítulo 2", activity.getSharedPreferences("MangaInfo", 0).getString("Corazón de Acero", ""));
    }

    @Test
    public void downloadedChapterIsReadFromStorageAndAutoDeletedAtItsEnd() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        // With auto delete on, reaching the end of a downloaded chapter should remove its files.
        MangaUtils.saveAutoDelete(activity, true);
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        DetailActivity detail = DetailTest.openDetail(activity, "Corazón de Acero");
        DetailTest.waitForChapters(detail);
        // Row 3 is Capítulo 1, the folder checked below; the wait reads that row's download
        // counter until it shows 4/4.
        DownloadTest.downloadChapters(detail, 3);
        AppHost.waitFor(() -> "4/4".equals(((android.widget.TextView) DetailTest.chapters(detail).getAdapter()
                .getView(3, null, DetailTest.chapters(detail)).findViewById(R.id.txtDownload)).getText().toString()));
        assertEquals(4, DownloadTest.chapterFolder("CorazndeAcero/Captulo1").list().length);

        // With the site server stopped, the pages can only come from storage; the finally block
        // restarts the server so later tests still reach the site.
        SiteServer.stop();
        try {
            final ChapterActivity reader = read(detail, 3);
            // The page count is checked right after setup, with no wait.
            assertEquals(6, pager(reader).getAdapter().getCount());
            waitForPageImage(reader, "CorazndeAcero/Captulo1/1.jpg");
            assertEquals(View.GONE, reader.findViewById(R.id.zoomControls).getVisibility());

            // Item 4 holds the last of the four pages; reaching it should delete the folder and
            // reset the chapter's download number and page list.
            pager(reader).setCurrentItem(4);
            AppHost.waitFor(() -> !DownloadTest.chapterFolder("CorazndeAcero/Captulo1").exists());
            assertEquals(0, DownloadTest.chapter("Corazón de Acero", "Capítulo 1").downloadNumber);
            assertFalse(DownloadTest.chapter("Corazón de Acero", "Capítulo 1").pages.size() > 0);
        } finally {
            SiteServer.start();
        }
    }

    @Test
    public void aZoomedPagePansToItsEdgesBeforeThePagerTurns() {
        // Scaled to fit, a 60x80 bitmap fills a 300x400 view exactly (factor 5), so unzoomed it
        // has nothing to pan either way.
        TouchImageView page = new TouchImageView(RuntimeEnvironment.getApplication());
        page.setImageBitmap(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        page.layout(0, 0, 300, 400);
        assertFalse(page.canPanHorizontally(1) || page.canPanHorizontally(-1));

        page.zoomBy(2f);
        assertTrue(page.canPanHorizontally(1) && page.canPanHorizontally(-1));
        // dragged all the way right: its left edge is in view, its right side still is not
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 290, 200, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 290, 200, 0));
        assertFalse(page.canPanHorizontally(-1));
        assertTrue(page.canPanHorizontally(1));
    }
}
