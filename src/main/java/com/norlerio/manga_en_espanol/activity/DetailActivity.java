/*
 * Shows one manga from the static mangaInfo field, which the caller sets before launch or
 * restoreState rebuilds from the saved bundle, and lets the user change favourites, downloads and
 * stored files for it. onCreate fills the views from mangaInfo, loads the cover and, when a
 * network is available, starts ChapterLoadTask, which scrapes the manga page in the background and
 * merges chapters, genres, summary, status and update date back into mangaInfo before persisting
 * it through MangaStore. refreshRunnable runs from onResume and after AddDownloadActivity returns,
 * and it reposts itself every 5 seconds while a download runs to update the percent and storage
 * texts; onPause removes it. The last-read chapter name, stored in the "MangaInfo" preferences
 * under the manga name, is looked up in three places to select that chapter and scroll to it.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.adapter.ChapterAdapter;
import com.norlerio.manga_en_espanol.common.ImageLoaderTask;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.TouchTintListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DetailActivity extends AppCompatActivity {

    private ImageView coverView;
    private ImageView statusImage;
    private TextView updateText;
    private TextView titleText;
    private TextView genresText;
    private TextView chaptersText;
    private TextView viewsText;
    private TextView descText;
    private TextView storageText;
    private TextView percentText;
    private ListView chapterList;
    private View loadingView;
    private ImageButton storageButton;
    private ImageButton downloadButton;
    private ChapterAdapter chapterAdapter;
    /**
     * Passed to the adapter at creation; -1 means no chapter is selected until the last-read
     * lookup sets a position.
     */
    private int selectedPosition = -1;

    /**
     * genres is set only by fetchChapters, while summary, updated and status are first seeded from
     * mangaInfo in onCreate; the background fetch overwrites all four and applyChapters copies
     * them back into mangaInfo.
     */
    private String genres;
    private String summary;
    private String updated;
    private String status;

    /**
     * Becomes true once the first visible row index passes 1. After that, the hierarchy listener
     * and applyChapters stop scrolling to the last-read chapter, but onResume does not check it.
     */
    private boolean userScrolled = false;
    /**
     * Static and shared with callers: it must be set before this activity starts, or be restorable
     * from the bundle, because onCreate dereferences it right away.
     */
    public static Manga mangaInfo;

    private Handler handler = new Handler();
    /**
     * Lets onResume skip its second chapter and storage refresh on the first resume, because
     * onCreate has just filled the views.
     */
    private boolean firstResume = true;

    /**
     * Created only when a download is started and ads are not disabled; onActivityResult shows it
     * when the user returns.
     */
    private MoPubInterstitial interstitial;

    /**
     * Polls download progress while mangaInfo.isDownloading is true, and otherwise puts the
     * download button back to tag 0 and clears the percent text.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            // Drops any pending repost first. Direct calls from onResume and onActivityResult
            // would otherwise start a second 5-second chain next to the one already queued. Both
            // callbacks run when returning from AddDownloadActivity.
            handler.removeCallbacks(refreshRunnable);
            if (mangaInfo.isDownloading) {
                mangaInfo = MangaUtils.refreshChapters(mangaInfo);

                // The percent is computed off the UI thread on the thread pool; the loader gets
                // the percent view so it can update it.
                MangaUtils.PercentLoader loader = new MangaUtils.PercentLoader(percentText);
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo);
                // Reschedules itself 5000 ms later; the chain ends once isDownloading is false on
                // a later run.
                handler.postDelayed(refreshRunnable, 5000);

            } else {
                percentText.setText("");
                downloadButton.setImageResource(R.drawable.download);
                downloadButton.setTag(0);
            }

            // An empty storage means the size has not been computed, so it is measured in the
            // background; otherwise the cached text is shown as is.
            if (mangaInfo.storage.isEmpty()) {
                MangaUtils.StorageInfoLoader storageLoader = new MangaUtils.StorageInfoLoader(storageText, mangaInfo.name);
                storageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MangaUtils.storagePath + "/" + mangaInfo.name);
            } else
                storageText.setText(mangaInfo.storage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        LayoutInflater inflater = this.getLayoutInflater();

        // Inflated without a parent and shown as a list header while chapters load; applyChapters
        // removes it.
        loadingView = inflater.inflate(R.layout.loading, null, false);

        bindViews();

        // Only a null static, for example after the process was recreated, falls back to the saved
        // bundle.
        if (mangaInfo == null)
            restoreState(savedInstanceState);

        titleText.setText(mangaInfo.name);
        genresText.setText(mangaInfo.genres);
        // For a manga with 12 chapters this shows the chapter_name string followed by ": 12".
        chaptersText.setText(getString(R.string.chapter_name) + ": " + mangaInfo.chapters.size());

        viewsText.setText(mangaInfo.views);
        descText.setText(mangaInfo.desc);
        // Placeholder text; refreshRunnable in onResume replaces it with the cached or newly
        // measured size.
        storageText.setText("...KB");

        if (mangaInfo.updateDate != null && !mangaInfo.updateDate.isEmpty()) {
            updateText.setVisibility(View.VISIBLE);
            updateText.setText(mangaInfo.updateDate);
        } else
            updateText.setVisibility(View.INVISIBLE);

        // Seeds the fields that applyChapters writes back, so a failed fetch leaves these values
        // unchanged.
        updated = mangaInfo.updateDate;
        status = mangaInfo.status;
        summary = mangaInfo.desc;

        ImageLoaderTask task = new ImageLoaderTask(coverView);
        // The task gets the image link, the file name (manga name plus ".jpg") and the cover
        // folder, in that order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mangaInfo.imgLink, mangaInfo.name + ".jpg", MangaUtils.coverPath});

        // Case-insensitive match against the completed-status string chooses the closed book icon;
        // any other status, including null, gets the open one.
        if (getString(R.string.status_completed).equalsIgnoreCase(mangaInfo.status))
            statusImage.setImageResource(R.drawable.book_close);
        else
            statusImage.setImageResource(R.drawable.book_open);

        chapterAdapter = new ChapterAdapter(this, mangaInfo, selectedPosition);

        // The loading header is added before setAdapter. Older ListView versions accept headers
        // only at that point.
        if (MangaUtils.isNetworkAvailable(this))
            chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);

        // The listener detaches itself the first time the list is scrolled past row index 1, so
        // the check runs only until then. Header rows count in firstVisibleItem.
        chapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (firstVisibleItem > 1) {
                    userScrolled = true;
                    chapterList.setOnScrollListener(null);
                }
            }
        });

        // Runs each time the ListView adds a child row during layout. Because rows are added as
        // they are laid out, the saved chapter is found and selected once the list shows content.
        chapterList.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (mangaInfo.chapters.size() != 0) {

                    SharedPreferences chapPref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                    String name = chapPref.getString(mangaInfo.name, "");

                    if (!name.isEmpty()) {

                        // Linear search by case-insensitive name. With chapters [A, B, C], a saved
                        // "b" gives position 1. A name that is not found gives position 3, equal
                        // to the size, so the scroll is skipped but position 3 is still passed to
                        // the adapter.
                        int position = 0;
                        for (Manga.Chapter chapter : mangaInfo.chapters) {

                            if (chapter.name.equalsIgnoreCase(name))
                                break;
                            position++;
                        }

                        // Aims the row at half the list height, for example 400 for an 800-pixel
                        // list. Before layout the height is 0, so a fixed offset of 200 is used
                        // instead.
                        int heightOffset = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;

                        if (position < mangaInfo.chapters.size() && !userScrolled)
                            chapterList.smoothScrollToPositionFromTop(position, heightOffset);

                        // notifyDataSetChanged makes the adapter rebind its rows so the new
                        // selected position shows.
                        chapterAdapter.setSelectedPosition(position);
                        chapterAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mangaInfo.name);

        // The chapter scrape starts only with a network, matching the condition that added the
        // loading header, which applyChapters then removes.
        if (MangaUtils.isNetworkAvailable(this)) {
            ChapterLoadTask chapterTask = new ChapterLoadTask();
            chapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.link);
        }

        // Lets the description scroll inside its own TextView, separate from the chapter list.
        descText.setMovementMethod(new ScrollingMovementMethod());

        // button tag: 0 = not downloading, 1 = downloading, 2 = queued
        if (mangaInfo.isDownloading) {
            // A finished download thread for this name is shown as queued (tag 2); a running one
            // shows the pause icon (tag 1).
            if (MangaUtils.isThreadFinished(mangaInfo.name)) {
                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            } else {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
        } else {
            downloadButton.setImageResource(R.drawable.download);
            downloadButton.setTag(0);
        }
    }

    /**
     * Stores mangaInfo together with the static MangaUtils paths and ad flag, because static state
     * is lost if the process is recreated. restoreState reads back the same four keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", mangaInfo);
        outState.putString("COVER_PATH", MangaUtils.coverPath);
        outState.putString("STORE_PATH", MangaUtils.storagePath);
        outState.putBoolean("DisableAds", MangaUtils.flagged);
    }

    /**
     * A null bundle leaves everything unchanged; a missing ad flag defaults to false.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            mangaInfo = (Manga) savedInstanceState.getSerializable("MangaInfo");
            MangaUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            MangaUtils.storagePath = savedInstanceState.getString("STORE_PATH");
            MangaUtils.flagged = savedInstanceState.getBoolean("DisableAds", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 5-second progress polling while the activity is not in the foreground.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {

        // Registered before anything else on resume, so MangaUtils sees this activity as the
        // current one.
        MangaUtils.currentActivity = this;
        super.onResume();
        // Runs once at once; it also fills the storage text and continues polling if a download is
        // active.
        refreshRunnable.run();

        // On resumes after the first, chapters are re-read through MangaUtils.refreshChapters and
        // the storage text is shown again.
        if (!firstResume) {
            mangaInfo = MangaUtils.refreshChapters(mangaInfo);

            if (mangaInfo.storage.isEmpty()) {
                MangaUtils.StorageInfoLoader storageLoader = new MangaUtils.StorageInfoLoader(storageText, mangaInfo.name);
                storageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MangaUtils.storagePath + "/" + mangaInfo.name);
            } else
                storageText.setText(mangaInfo.storage);
        }

        firstResume = false;

        this.setRequestedOrientation(MangaUtils.getScreenOrientation(this));

        // Same last-read lookup as the hierarchy listener, except that it scrolls even after the
        // user has scrolled.
        if (!mangaInfo.chapters.isEmpty()) {

            SharedPreferences prefs = getSharedPreferences("MangaInfo", MODE_PRIVATE);
            String name = prefs.getString(mangaInfo.name, "");

            if (!name.isEmpty()) {

                int position = 0;
                for (Manga.Chapter chapter : mangaInfo.chapters) {

                    if (chapter.name.equalsIgnoreCase(name))
                        break;
                    position++;
                }

                int heightOffset = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
                if (position < mangaInfo.chapters.size())
                    chapterList.smoothScrollToPositionFromTop(position, heightOffset);

                chapterAdapter.setSelectedPosition(position);
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up every view once and wires the two action buttons; onCreate calls it before it uses
     * any of these fields.
     */
    private void bindViews() {
        coverView = (ImageView) findViewById(R.id.imgManga);
        statusImage = (ImageView) findViewById(R.id.imgStatus);
        updateText = (TextView) findViewById(R.id.txtUpdate);
        titleText = (TextView) findViewById(R.id.txtManga);
        genresText = (TextView) findViewById(R.id.txtGenres);
        chaptersText = (TextView) findViewById(R.id.txtChapters);
        viewsText = (TextView) findViewById(R.id.txtViews);
        descText = (TextView) findViewById(R.id.txtDesc);
        storageText = (TextView) findViewById(R.id.txtStorage);
        percentText = (TextView) findViewById(R.id.txtPercent);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        storageButton = (ImageButton) findViewById(R.id.btnStorage);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);

        storageButton.setOnTouchListener(new TouchTintListener());
        downloadButton.setOnTouchListener(new TouchTintListener());

        // Opens a three-choice dialog: delete all downloaded files, delete only the selected
        // chapters, or cancel.
        storageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog alert = new AlertDialog.Builder(DetailActivity.this).create();
                alert.setMessage(getString(R.string.delete_manga_msg));

                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.all_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Any running download for this manga is stopped, and the next queued
                        // download is started, before files are removed.
                        MangaUtils.cancelThread(mangaInfo.name);

                        MangaUtils.startNextThread();

                        // The stored copy is reset, with download counters zeroed, page lists
                        // emptied and storage set to "", so a later storage check measures the
                        // folder again.
                        Manga detail = MangaStore.readManga(mangaInfo.name);
                        if (detail != null) {

                            detail.isDownloading = false;
                            for (Manga.Chapter chapter : detail.chapters) {
                                chapter.downloadNumber = 0;
                                chapter.totalCount = 0;
                                chapter.pages.clear();
                            }
                            detail.storage = "";
                            MangaStore.writeManga(detail);
                        }

                        // strip characters that are not allowed in the storage path
                        String storagePath = MangaUtils.storagePath + "/" + mangaInfo.name;
                        // Removes every run of characters outside the allowed class. For example,
                        // ".../One Piece!" becomes ".../OnePiece". The partial delete below uses
                        // the same pattern.
                        storagePath = storagePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                        File storageFile = new File(storagePath);

                        try {
                            // Empties the folder but keeps it. A missing folder or an I/O error is
                            // logged and the remaining steps still run.
                            FileUtils.cleanDirectory(storageFile);
                        } catch (Exception e) {
                            Log.e("cleanDirectory", String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        }

                        // Removes the name from the persisted DOWNLOAD list so it no longer counts
                        // as a download.
                        ArrayList<String> downList = MangaUtils.getStore(DetailActivity.this).getStringList("DOWNLOAD");
                        downList.remove(mangaInfo.name);
                        MangaUtils.getStore(DetailActivity.this).putStringList("DOWNLOAD", downList);

                        // Measures the cleaned folder again in the background to update the
                        // storage text.
                        MangaUtils.StorageInfoLoader storageLoader = new MangaUtils.StorageInfoLoader(storageText, mangaInfo.name);
                        storageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storagePath);

                        // Dialog callbacks already run on the UI thread, so runOnUiThread runs
                        // this at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mangaInfo = MangaUtils.refreshChapters(mangaInfo);
                                chapterAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

                // Removes the folder of each chapter whose selected flag is set and resets that
                // chapter's counters and pages in memory.
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.part_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        for (Manga.Chapter chapter : mangaInfo.chapters) {

                            if (chapter.selected) {
                                String chapPath = MangaUtils.storagePath + "/" + mangaInfo.name + "/" + chapter.name;
                                chapPath = chapPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                                File chapterDir = new File(chapPath);

                                try {
                                    FileUtils.deleteDirectory(chapterDir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                chapter.downloadNumber = 0;
                                chapter.totalCount = 0;
                                chapter.pages.clear();
                            }
                        }

                        // The total size is measured again after deleting, so the stored
                        // storage matches what is left on disk. If the folder no longer
                        // exists, the size stays 0.
                        long size = 0;
                        String path = MangaUtils.storagePath + "/" + mangaInfo.name;
                        try {
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File file = new File(path);
                            if (file.exists()) {
                                size = FileUtils.sizeOfDirectory(file);
                            }
                            // commons-io rounds down to whole units. For example, 1536000 bytes
                            // shows as "1 MB", and a size of 0 shows as "0 bytes".
                            mangaInfo.storage = FileUtils.byteCountToDisplaySize(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MangaStore.persistManga(mangaInfo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mangaInfo = MangaUtils.refreshChapters(mangaInfo);
                                storageText.setText(mangaInfo.storage);
                                chapterAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tag 0 starts the add-download flow; tags 1 and 2, downloading or queued, cancel
                // instead. The tag is always set in onCreate before any click can happen.
                if ((int) downloadButton.getTag() == 0) {
                    final Context context = DetailActivity.this;

                    // The interstitial starts loading now, with the unit chosen by screen size, so
                    // it may be ready when AddDownloadActivity returns.
                    if (!MangaUtils.flagged) {
                        boolean isLargeScreen = MangaUtils.isLargeScreen(getApplicationContext());

                        if (isLargeScreen)
                            interstitial = new MoPubInterstitial(DetailActivity.this, "YOUR_MOPUB_AD_UNIT_ID_LARGE");
                        else
                            interstitial = new MoPubInterstitial(DetailActivity.this, "YOUR_MOPUB_AD_UNIT_ID");

                        interstitial.load();
                    }
                    // The refreshed manga is passed through AddDownloadActivity's static field;
                    // request code 0 brings the result back to onActivityResult.
                    AddDownloadActivity.mangaInfo = MangaUtils.refreshChapters(mangaInfo);
                    Intent intent = new Intent(context, AddDownloadActivity.class);

                    startActivityForResult(intent, 0);
                } else {
                    // Cancelling resets the button first, stops this manga's thread, starts the
                    // next queued one and clears isDownloading in the stored copy.
                    downloadButton.setImageResource(R.drawable.download);
                    downloadButton.setTag(0);

                    MangaUtils.cancelThread(mangaInfo.name);
                    MangaUtils.startNextThread();

                    Manga detail = MangaStore.readManga(mangaInfo.name);
                    if (detail != null) {

                        detail.isDownloading = false;
                        MangaStore.persistManga(detail);
                    }
                }
            }
        });
    }

    /**
     * A RESULT_OK means a download was added. The button is then set as in onCreate and polling
     * restarts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
            mangaInfo.isDownloading = true;

        if (mangaInfo.isDownloading) {
            if (MangaUtils.isThreadFinished(mangaInfo.name)) {

                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            } else {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
            refreshRunnable.run();
        }

        // A ready ad is shown at once; otherwise a listener shows it when it finishes loading.
        // Load failures and the other callbacks are ignored.
        if (interstitial != null) {
            if (interstitial.isReady()) {
                interstitial.show();

            } else {
                interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                        interstitial.show();
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {

                    }
                });
            }
        }
    }

    /**
     * Marks the favourites item checked, with the filled icon, when the manga name is in the
     * persisted FAVORITES list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);

        ArrayList<String> favs = MangaUtils.getStore(this).getStringList("FAVORITES");

        if (favs.contains(mangaInfo.name)) {

            MenuItem item = menu.findItem(R.id.action_favorites);
            item.setIcon(R.drawable.favorites_icon);
            item.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        boolean result;
        switch (id) {
            case android.R.id.home:
                // app icon in action bar clicked
                onBackPressed();
                result = true;
                break;
            // The checked state of the menu item decides the toggle direction.
            case R.id.action_favorites:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.unfavorites_icon);
                    item.setChecked(false);

                    ArrayList<String> favs = MangaUtils.getStore(this).getStringList("FAVORITES");
                    favs.remove(mangaInfo.name);

                    MangaUtils.getStore(this).putStringList("FAVORITES", favs);

                } else {
                    item.setIcon(R.drawable.favorites_icon);
                    item.setChecked(true);

                    // Removing before adding keeps one entry per name and moves it to the front.
                    // For example, [B, A] becomes [A, B] when A is favourited. The manga is also
                    // written to MangaStore.
                    ArrayList<String> favs = MangaUtils.getStore(this).getStringList("FAVORITES");
                    favs.remove(mangaInfo.name);
                    favs.add(0, mangaInfo.name);
                    MangaUtils.getStore(this).putStringList("FAVORITES", favs);
                    MangaStore.writeManga(mangaInfo);
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Signals the backup manager that data may have changed, whenever one has been set up.
        if (MangaUtils.backupManager != null)
            MangaUtils.backupManager.dataChanged();

        super.onDestroy();
    }

    /**
     * The background half scrapes the manga page; the UI half, run on the main thread after the
     * fetch ends, applies the results to mangaInfo and the views.
     */
    private class ChapterLoadTask extends AsyncTask<String, Integer, List<Manga.Chapter>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Manga.Chapter> doInBackground(String... inUrl) {
            return fetchChapters(inUrl);
        }

        @Override
        protected void onPostExecute(List<Manga.Chapter> chapters) {
            applyChapters(chapters);
        }

        /**
         * Returns the parsed chapters, or null on any failure. It also writes the genres, summary,
         * status and updated fields that applyChapters reads.
         */
        protected List<Manga.Chapter> fetchChapters(String... inUrl) {
            List<Manga.Chapter> chapters = new ArrayList<>();
            try {

                String url = inUrl[0] + "?waring=1";

                // A 20000 ms timeout bounds the request; the download happens on the AsyncTask
                // thread.
                Connection con = Jsoup.connect(url).timeout(20000);
                Document doc = con.get();

                Element body = doc.body();

                // Takes the second li of the first "message" element. A missing element makes
                // first() return null or get(1) go out of range, and the catch below handles it.
                Element genreText = body.getElementsByClass("message").first().getElementsByTag("li").get(1);
                Element summaryText = body.getElementsByClass("bookintro").first().getElementsByTag("p").last();
                Element statusText = body.getElementsByClass("message").first().getElementsByClass("red").first();

                if (genreText != null)
                    genres = genreText.text().replace(getString(R.string.genres_string), "").trim();

                if (summaryText != null)
                    summary = summaryText.text().replace(getString(R.string.summary_string), "").trim();

                // Set without a null check, so a page without the status element fails into the
                // catch block.
                status = statusText.ownText();
                // Cleared here so that updateDate comes from the first chapter row that has at
                // least two links, which is treated as the newest entry.
                updated = "";
                // Only li rows with at least two links become chapters: the first link's text is
                // the name, and the last link's href is made absolute with a fixed host prefix.
                for (Element chapItem : body.getElementsByClass("silde").first().getElementsByTag("li")) {

                    if (chapItem.getElementsByTag("a").size() >= 2) {

                        if (updated.isEmpty())
                            updated = chapItem.getElementsByTag("span").last().ownText();

                        Element linkItem = chapItem.getElementsByTag("a").last();
                        String name = chapItem.getElementsByTag("a").first().text();
                        String chapterLink = "http://es.ninemanga.com" + linkItem.attr("href");

                        Manga.Chapter newChapter = new Manga.Chapter();
                        newChapter.name = name;
                        newChapter.link = chapterLink;

                        chapters.add(newChapter);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Null tells applyChapters to keep the existing chapter list.
                chapters = null;
                // The update date set in onCreate stays, also when the failure came after it was
                // cleared.
                updated = mangaInfo.updateDate;
            }
            return chapters;
        }

        /**
         * Runs on the UI thread; it merges the fetch result into mangaInfo, persists it and
         * updates the views.
         */
        protected void applyChapters(List<Manga.Chapter> chapters) {

            boolean nsfw = MangaUtils.isAdultContent(getApplicationContext());

            // When adult content is disabled, any adult genre found as a substring of the fetched
            // genres hides the loading header, shows a toast and returns before anything is merged
            // or saved.
            if (!nsfw) {
                boolean remove = false;

                for (String gen : MangaUtils.adultGenres) {
                    if (genres != null && genres.contains(gen))
                        remove = true;
                }

                if (remove) {

                    if (chapterList.getHeaderViewsCount() > 0)
                        chapterList.removeHeaderView(loadingView);

                    Toast.makeText(getApplicationContext(), getString(R.string.adult_msg), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Chapters are replaced only by a non-empty result, so an empty page or a failed fetch
            // keeps what was loaded before.
            if (chapters != null && chapters.size() > 0) {
                mangaInfo.chapters.clear();
                mangaInfo.chapters.addAll(chapters);
            }

            mangaInfo = MangaUtils.refreshChapters(mangaInfo);
            chapterAdapter.notifyDataSetChanged();

            if (genres != null && !genres.isEmpty())
                mangaInfo.genres = genres;

            if (summary != null && !summary.isEmpty())
                mangaInfo.desc = summary;

            // isNew is cleared even when the fetch failed; in that case the status and
            // update fields are saved from the values set in onCreate.
            mangaInfo.isNew = false;
            // These come from the fetch, or from the onCreate seeds when the fetch ended early.
            mangaInfo.updateDate = updated;
            mangaInfo.status = status;

            MangaStore.persistManga(mangaInfo);

            if (getString(R.string.status_completed).equalsIgnoreCase(mangaInfo.status))
                statusImage.setImageResource(R.drawable.book_close);
            else
                statusImage.setImageResource(R.drawable.book_open);

            if (mangaInfo.updateDate != null && !mangaInfo.updateDate.isEmpty()) {
                updateText.setVisibility(View.VISIBLE);
                updateText.setText(mangaInfo.updateDate);
            } else
                updateText.setVisibility(View.INVISIBLE);
            chaptersText.setText(getString(R.string.chapter_name) + ": " + mangaInfo.chapters.size());
            genresText.setText(mangaInfo.genres);
            descText.setText(summary);
            descText.setMovementMethod(new ScrollingMovementMethod());

            // Last-read lookup as in onCreate. Because notifyDataSetChanged ran above, the new
            // selection shows when the rows are next drawn.
            SharedPreferences chapPref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
            String name = chapPref.getString(mangaInfo.name, "");

            if (!name.isEmpty()) {

                int position = 0;
                for (Manga.Chapter chapter : mangaInfo.chapters) {

                    if (chapter.name.equalsIgnoreCase(name))
                        break;
                    position++;
                }

                int heightOffset = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;

                if (position < mangaInfo.chapters.size() && !userScrolled)
                    chapterList.smoothScrollToPositionFromTop(position, heightOffset);

                chapterAdapter.setSelectedPosition(position);
            }

            // The header comes off last, after the list and texts reflect the fetched data.
            if (chapterList.getHeaderViewsCount() > 0)
                chapterList.removeHeaderView(loadingView);
        }
    }
}
