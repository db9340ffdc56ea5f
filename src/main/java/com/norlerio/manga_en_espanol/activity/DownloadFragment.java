/*
 * Shows the manga named in the stored "DOWNLOAD" list, with native ads mixed into the rows, and
 * lets the user delete selected downloads. onCreateView builds the list and wraps its adapter in
 * an ad adapter. Each onResume requests ads and starts LoadDownloadsTask, which reads each stored
 * record off the main thread, optionally sorts the records and hands them to showDownloads on the
 * main thread. showDownloads refills the shared mangas list in place and starts a ten-second
 * redraw loop that onPause stops. Confirming a selection resets each chosen record, empties its
 * folder, rewrites the "DOWNLOAD" list and reloads.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.adapter.DownloadAdapter;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class DownloadFragment extends Fragment {

    private DownloadAdapter adapter;
    private ListView listView;
    /**
     * Passed to the adapter when it is created, and afterwards only cleared and refilled by
     * showDownloads, never reassigned.
     */
    private ArrayList<Manga> mangas;
    private View footerView;

    private MoPubAdAdapter adAdapter;
    /**
     * Bound to the looper of the thread that builds the fragment, so refreshTask runs on that
     * thread and may touch the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Each run asks the adapter to rebind its rows and queues itself again 10000 ms later, so the
     * loop runs until onPause removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask,10000);
        }
    };

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        // Loading indicator shown under the list until the first load finishes.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), mangas, -1);
        adapter.selectionMode = false;

        // The footer is added before setAdapter, because older platform versions only accept
        // footers added before an adapter is set.
        listView.addFooterView(footerView);
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

// Set up server-side ad placement
        MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
        // The ad adapter wraps the manga adapter and inserts ads at positions sent by the ad
        // server, so list positions are not indexes into mangas. Changes to mangas reach the
        // screen through adapter.notifyDataSetChanged.
        adAdapter = new MoPubAdAdapter(getActivity(),adapter,positioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        if (id == R.id.action_ok) {
            // The list is read once, edited in memory for every selected name and written back
            // once after the loop.
            final ArrayList<String> downloads = MangaUtils.getStore(getActivity()).getStringList("DOWNLOAD");
            for(String name : adapter.selectedNames) {
                MangaUtils.cancelThread(name);
                // The stored record is kept but reset: it is marked as not downloading, and every
                // chapter's counters and page list are cleared, so it no longer looks downloaded.
                Manga manga = MangaStore.readManga(name);
                // A name with no stored record still has its folder deleted and is still removed
                // from the list.
                if(manga!=null) {
                    manga.isDownloading = false;

                    for(Manga.Chapter chapter : manga.chapters){
                        chapter.downloadNumber = 0;
                        chapter.totalCount = 0;
                        chapter.pages.clear();
                    }
                    manga.storage = "";

                    MangaStore.writeManga(manga);
                }
                String mangaPathString = (MangaUtils.storagePath+"/"+name);
                // Removes every run of characters outside word characters, the two escaped letter
                // ranges, digits, underscore, slash, dot and hyphen. Spaces are removed too: for a
                // name of "One Piece!", the last part becomes "OnePiece".
                mangaPathString = mangaPathString.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File mangaDir = new File(mangaPathString);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder. Any
                    // failure, such as a missing folder, is printed, and the name is still removed
                    // from the list.
                    FileUtils.cleanDirectory(mangaDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ArrayList.remove(Object) drops only the first matching entry, so a name listed
                // twice leaves one copy behind.
                downloads.remove(name);
            }
            MangaUtils.getStore(getActivity()).putStringList("DOWNLOAD", downloads);
            adapter.selectionMode = false;
            // Reloads so removed titles leave the list. THREAD_POOL_EXECUTOR lets the task run
            // alongside other AsyncTasks instead of queuing behind them.
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested only while MangaUtils.flagged is false. If the flag becomes true
        // later, refreshAds removes the ads already placed.
        if (!MangaUtils.flagged) {
            RequestParameters requestParameters = new RequestParameters.Builder().build();
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
        }
        // Reloads on every resume, so changes made to the "DOWNLOAD" list elsewhere show up when
        // the user returns.
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    public void refreshAds() {
        if(MangaUtils.flagged) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    /**
     * The host must be a MainActivity, or the cast throws ClassCastException. Section 3 is this
     * screen's title.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(3);
    }

    private class LoadDownloadsTask extends AsyncTask<String, Void, ArrayList<Manga>> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Names with no stored record are skipped. OTHER_SORT 1 sorts by name and 2 by update
         * date; any other value, including the default 3, keeps the order of the "DOWNLOAD" list.
         * Any exception is printed, and the list built so far is returned.
         */
        protected ArrayList<Manga> doInBackground(String... params) {

            ArrayList<Manga> newMangas = new ArrayList<>();
            try {

                final ArrayList<String> downloads = MangaUtils.getStore(getActivity()).getStringList("DOWNLOAD");
                for(String name : downloads) {
                    Manga manga = MangaStore.readManga(name);
                    if(manga != null) {
                        newMangas.add(manga);
                    }
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                int sort = prefs.getInt("OTHER_SORT", 3);

                switch (sort) {
                    case 1:
                        Collections.sort(newMangas, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareByName((Manga) obj1, (Manga) obj2);
                            }

                            public int compareByName(Manga o1, Manga o2) {
                                // String.compareTo is case-sensitive and compares character codes,
                                // so "Zeta" sorts before "alpha".
                                return o1.name.compareTo(o2.name);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(newMangas, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareByDate((Manga) obj1, (Manga) obj2);
                            }

                            public int compareByDate(Manga o1, Manga o2) {
                                // Dates look like "Mar 05, 2015" and are parsed with English
                                // month names, as the site writes them. A new formatter is made
                                // per comparison, so no instance is shared between threads.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                                Date firstDate;
                                try {
                                    firstDate = sdf.parse(o1.updateDate);
                                } catch (ParseException ex) {
                                    firstDate = new Date();
                                    ex.printStackTrace();
                                }
                                Date secondDate;
                                try {
                                    secondDate = sdf.parse(o2.updateDate);
                                } catch (ParseException ex) {
                                    secondDate = new Date();
                                    ex.printStackTrace();
                                }
                                // Reversed arguments give newest first: "Jan 02, 2016" comes
                                // before "Mar 05, 2015". An unparsable date counts as now, so that
                                // title sorts to the top.
                                return secondDate.compareTo(firstDate);
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return newMangas;
        }

        /**
         * Runs on the main thread once doInBackground returns, which is why it may change mangas
         * and the views.
         */
        protected void onPostExecute(ArrayList<Manga> downloads) {
            showDownloads(downloads);
        }

        protected void showDownloads(ArrayList<Manga> downloads) {
            mangas.clear();
            mangas.addAll(downloads);
            adapter.notifyDataSetChanged();
            // Starts the refresh loop. refreshTask removes pending copies of itself, so repeated
            // loads keep only one loop. A load that ends after onPause leaves it stopped; onResume
            // loads again.
            if (isResumed())
                handler.postDelayed(refreshTask,10000);

            // The footer count check means a second load does not try to remove the footer again.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }

    }
}
