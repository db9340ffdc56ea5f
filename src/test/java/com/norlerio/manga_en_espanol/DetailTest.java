/*
 * Tests the detail screen and provides helpers that other tests reuse. openDetail taps a row of
 * the main list, checks that the started intent targets DetailActivity and builds that activity
 * from the intent. waitForChapters treats the chapters as loaded once the chapter list has no
 * header views. The first test checks the site data, the highlighted last-read chapter and the
 * cover file. The second checks that an adult manga lists no chapters until adult content is
 * turned on.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** Taps the list row of the named manga and starts the detail screen it asks for. */
    static DetailActivity openDetail(MainActivity activity, String name) throws Exception {
        ListView list = BrowseTest.list(activity, R.id.mangaList);
        // The position comes from names, so the manga must be among the rows already loaded.
        int row = BrowseTest.names(list).indexOf(name);
        list.getAdapter().getView(row, null, list).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is replayed into a
        // new DetailActivity that is run through setup.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    static ListView chapters(DetailActivity detail) {
        return (ListView) detail.findViewById(R.id.lstDetail);
    }

    static void waitForChapters(final DetailActivity detail) throws Exception {
        AppHost.waitFor(() -> chapters(detail).getHeaderViewsCount() == 0);
    }

    @Test
    public void detailShowsTheSiteInfoAndChaptersAndScrollsToTheLastRead() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);
        // The key is the manga name and the value is the chapter last read, so Capítulo 2 becomes
        // the marked row.
        activity.getSharedPreferences("MangaInfo", 0).edit().putString("Corazón de Acero", "Capítulo 2").commit();

        DetailActivity detail = openDetail(activity, "Corazón de Acero");
        waitForChapters(detail);

        assertEquals("Acción, Militar, Super Natural", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals("Un piloto y su armadura viva defienden la última ciudad.",
                ((TextView) detail.findViewById(R.id.txtDesc)).getText().toString());
        assertEquals("Dec 12, 2026", ((TextView) detail.findViewById(R.id.txtUpdate)).getText().toString());
        ListView chapters = chapters(detail);
        assertEquals(4, chapters.getAdapter().getCount());
        // Row 2 of the four holds Capítulo 2, the stored last-read chapter, shown with a light
        // grey background.
        View lastRead = chapters.getAdapter().getView(2, null, chapters);
        assertEquals("Capítulo 2", ((TextView) lastRead.findViewById(R.id.txtChapterName)).getText().toString());
        assertEquals(Color.LTGRAY, ((ColorDrawable) lastRead.getBackground()).getColor());
        // The update date shown on screen is also written into the stored manga record.
        assertEquals("Dec 12, 2026", com.norlerio.manga_en_espanol.common.MangaStore.readManga("Corazón de Acero").updateDate);

        // the cover, saved as the list loaded it
        final ImageView cover = (ImageView) detail.findViewById(R.id.imgManga);
        // The cover file name drops non-word characters, so Corazón de Acero gives
        // CorazndeAcero.jpg. The bitmap must be created from that path under coverPath.
        AppHost.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && new File(MangaUtils.coverPath, "CorazndeAcero.jpg").getPath()
                .equals(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath()));
    }

    @Test
    public void adultMangaIsHeldBackUntilAdultContentIsOn() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        BrowseTest.waitForRows(activity, R.id.mangaList, 5);

        DetailActivity detail = openDetail(activity, "El Último Samurái");
        waitForChapters(detail);
        // With adult content off, the adult toast appears and the chapter adapter stays empty.
        assertEquals(detail.getString(R.string.adult_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chapters(detail).getAdapter().getCount());

        // After turning adult content on, a newly opened detail screen loads all three chapters.
        MangaUtils.saveAdultContent(activity, true);
        detail = openDetail(activity, "El Último Samurái");
        waitForChapters(detail);
        assertEquals(3, chapters(detail).getAdapter().getCount());
        assertTrue(MangaUtils.isAdultContent(detail));
    }
}
