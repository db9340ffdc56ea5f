/*
 * Takes the static mangaInfo and the chapter index from the intent, then shows that chapter in a
 * pager with one edge view before and after the pages. Pages come from the chapter's stored list
 * or, when that list is empty, from the site on a background task. Opening a chapter marks it
 * read, saves the manga and stores the chapter name under the manga name in the MangaInfo
 * preferences. The read mode decides how page indexes map to pager positions. Reaching the last
 * page can delete a downloaded chapter's files.
 */
package com.norlerio.manga_en_espanol.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.common.ExtendedViewPager;
import com.norlerio.manga_en_espanol.common.ImageLoaderTask;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Shows the pages of one chapter, one per screen. Past the last page the next chapter opens, before
 * the first page the previous one (chapters are listed newest first).
 */
public class ChapterActivity extends AppCompatActivity {

    // set by the caller before this activity starts
    public static Manga mangaInfo;

    private ExtendedViewPager pager;
    private ZoomControls zoomControls;
    /**
     * Index of the open chapter in mangaInfo.chapters. The page-change listener opens index + 1
     * when the user turns before the first page.
     */
    private int chapterPosition;
    /**
     * Starts empty so the position arithmetic works before any chapter has loaded. Each opened
     * chapter replaces it.
     */
    private List<Manga.MangaPage> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        pager = (ExtendedViewPager) findViewById(R.id.pager);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1.25 and 0.8 are reciprocal, so one zoom in followed by one zoom out returns to
                // the same scale unless the zoom limits clamped a step.
                zoomCurrentPage(1.25f);
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomCurrentPage(0.8f);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 10 pages left to right, position 0 gives index -1 and opens chapterPosition
                // + 1 at its end. Position 11 gives 10 and opens chapterPosition - 1 at its start.
                // Position 10 gives 9, the last page.
                int page = pageIndex(position);
                if (page < 0)
                    openChapter(chapterPosition + 1, true);
                else if (page >= pages.size())
                    openChapter(chapterPosition - 1, false);
                else if (page == pages.size() - 1)
                    onLastPage();
            }
        });

        // Without the "iPosChapter" extra, chapter 0 opens at its first page.
        openChapter(getIntent().getIntExtra("iPosChapter", 0), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        zoomControls.setVisibility(MangaUtils.isZoomControls(this) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chapter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_read_mode) {
            // The page index is taken before the mode flips, because pageIndex depends on the
            // mode. With 10 pages, left-to-right position 4 is page 3, which right to left sits at
            // position 7.
            int page = pageIndex(pager.getCurrentItem());
            MangaUtils.saveReadMode(this, 1 - MangaUtils.getReadMode(this));
            showPages(page);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the chapter at the given position, at its first page or, going back, at its last one.
     * Without a chapter there, the reader stays at the nearest page of the current chapter.
     */
    private void openChapter(int position, final boolean atEnd) {
        // Below 0 means the user went past the last page with no chapter there, so the reader
        // returns to the last page. Past the end means the user went before the first page, so it
        // returns to page 0.
        if (position < 0 || position >= mangaInfo.chapters.size()) {
            pager.setCurrentItem(pagerPosition(position < 0 ? pages.size() - 1 : 0));
            return;
        }

        chapterPosition = position;
        mangaInfo = MangaUtils.refreshChapters(mangaInfo);
        final Manga.Chapter chapter = mangaInfo.chapters.get(position);
        getSupportActionBar().setTitle(chapter.name);

        // The chapter is marked read and saved each time it is opened, even when only its last
        // page is shown.
        chapter.isRead = true;
        MangaStore.writeManga(mangaInfo);
        SharedPreferences prefs = getSharedPreferences("MangaInfo", MODE_PRIVATE);
        // The key is the manga name, so the preferences hold only the most recently opened chapter
        // per manga.
        prefs.edit().putString(mangaInfo.name, chapter.name).apply();

        if (!chapter.pages.isEmpty()) {
            // A copy is shown, so clearing chapter.pages in onLastPage does not empty the pages on
            // screen.
            pages = new ArrayList<>(chapter.pages);
            showPages(atEnd ? pages.size() - 1 : 0);
        } else {
            // The fetch runs on the thread pool. onPostExecute runs on the main thread, so pages
            // and the pager change only there.
            new AsyncTask<String, Void, List<Manga.MangaPage>>() {
                @Override
                protected List<Manga.MangaPage> doInBackground(String... params) {
                    return readPages(params[0], mangaInfo.name, chapter.name);
                }

                @Override
                protected void onPostExecute(List<Manga.MangaPage> result) {
                    pages = result;
                    // On a failed fetch the result is empty: the index becomes -1, but showPages
                    // skips positioning and only the two edge views show.
                    showPages(atEnd ? pages.size() - 1 : 0);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.link);
        }
    }

    /**
     * Reads a chapter's page images from the site: the "page" options give the list pages, each of
     * which holds "pic_box" images. Pages are named as ChapterDownloadTask saves them.
     */
    private static List<Manga.MangaPage> readPages(String chapterUrl, String mangaName, String chapterName) {
        List<Manga.MangaPage> result = new ArrayList<>();
        try {
            Element doc = Jsoup.connect(chapterUrl).timeout(20000).get().body();
            // The count of "page" options sets how many list pages are read. Any exception, such
            // as no "page" element or a box without an img, ends reading and returns the pages
            // found so far.
            int listPages = doc.getElementById("page").getElementsByTag("option").size();
            for (int listPage = 1; listPage <= listPages; listPage++) {
                if (listPage > 1)
                    doc = Jsoup.connect(chapterUrl.replaceAll("\\d.html", listPage + ".html")).timeout(20000).get().body();
                for (Element box : doc.getElementsByClass("pic_box")) {
                    Manga.MangaPage page = new Manga.MangaPage();
                    // Numbers run on across list pages, starting at 1. After five images on list
                    // page 1, the first image of list page 2 is number 6.
                    page.number = result.size() + 1;
                    // Characters outside the kept set (word characters, the listed letter range,
                    // slash, dot and hyphen) are removed. For example, "One Piece/Cap 1/3.jpg"
                    // becomes "OnePiece/Cap1/3.jpg".
                    page.name = (mangaName + "/" + chapterName + "/" + page.number + ".jpg")
                            .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    page.imgLink = box.getElementsByTag("img").first().attr("src");
                    result.add(page);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Pager positions: 0 and count - 1 lead to the neighbouring chapters, the pages lie between.
    private void showPages(int page) {
        // A new adapter is set each time so the count reflects the current pages, since the count
        // is read from the adapter.
        pager.setAdapter(new PageAdapter());
        // without pages the reader stays on the edge page until the user turns it
        if (!pages.isEmpty())
            pager.setCurrentItem(pagerPosition(page), false);
    }

    // In right to left mode (read mode 1) the pages run from right to left.
    private boolean rightToLeft() {
        return MangaUtils.getReadMode(this) == 1;
    }

    /**
     * Left to right, page p sits at position p + 1. Right to left, it sits at size - p: with 10
     * pages, page 0 is at 10 and page 9 is at 1.
     */
    private int pagerPosition(int page) {
        return rightToLeft() ? pages.size() - page : page + 1;
    }

    /**
     * This is the inverse of pagerPosition. Right to left with 10 pages, position 0 gives 10, past
     * the end, and position 11 gives -1.
     */
    private int pageIndex(int position) {
        return rightToLeft() ? pages.size() - position : position - 1;
    }

    // With auto delete on, a downloaded chapter read to its end has its files deleted.
    private void onLastPage() {
        Manga.Chapter chapter = mangaInfo.chapters.get(chapterPosition);
        // Status 2 means every page was saved. Any other status, or auto delete off, leaves the
        // files alone.
        if (!MangaUtils.isAutoDelete(this) || chapter.downloadStatus != 2)
            return;

        String chapPath = MangaUtils.storagePath + "/" + mangaInfo.name + "/" + chapter.name;
        try {
            // The same character filter used for page names is applied, so the path matches the
            // folder the pages were named under. A failed delete is only printed, and the counters
            // are still reset.
            FileUtils.deleteDirectory(new File(chapPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chapter.downloadNumber = 0;
        chapter.totalCount = 0;
        // With the page list empty, the next openChapter of this chapter fetches its pages from
        // the site again.
        chapter.pages.clear();
        MangaStore.writeManga(mangaInfo);
    }

    private void zoomCurrentPage(float factor) {
        // Each view is tagged with its pager position in instantiateItem, so this finds the shown
        // view. Edge text views are not TouchImageViews and ignore zoom.
        View page = pager.findViewWithTag(pager.getCurrentItem());
        if (page instanceof TouchImageView)
            ((TouchImageView) page).zoomBy(factor);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Two extra positions hold the edge views that lead to the neighbouring chapters.
            return pages.size() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int page = pageIndex(position);
            View view;
            if (page < 0 || page >= pages.size()) {
                TextView text = new TextView(ChapterActivity.this);
                // An index below 0 shows the previous-chapter text, and an index past the end
                // shows the next-chapter text.
                text.setText(page < 0 ? R.string.previous_chapter : R.string.next_chapter);
                text.setTextColor(Color.WHITE);
                view = text;
            } else {
                TouchImageView image = new TouchImageView(ChapterActivity.this);
                Manga.MangaPage mangaPage = pages.get(page);
                new ImageLoaderTask(image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{mangaPage.imgLink, mangaPage.name, MangaUtils.storagePath});
                view = image;
            }
            // zoomCurrentPage relies on this tag to find the shown page.
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity is the match.
            return view == object;
        }
    }
}
