/*
 * Shows a paged catalogue of manga scraped from the site's list pages, with native ads placed
 * among the rows, and loads the next page when the user scrolls to the bottom. onCreateView picks
 * the list URL and starts LoadMangaListTask for page 1. The scroll listener starts each later page
 * while no load is running and more pages remain. Each task parses one page off the main thread,
 * raises maxPage from the page links, optionally fetches each title's genres to filter it, and
 * saves new titles to the store. showMangaPage appends the rows on the main thread, decides
 * whether paging stops, and clears isLoading.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.adapter.MangaAdapter;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private MangaAdapter adapter;
    private ListView listView;
    private ArrayList<Manga> mangas;
    /**
     * Last page requested. The scroll listener raises it before each load, so the running task and
     * showMangaPage both see the page being loaded.
     */
    private int currentPage = 1;
    /**
     * Upper bound for paging. It is raised from page links and set to currentPage to stop further
     * loads.
     */
    private int maxPage = 1;
    /**
     * Base URL of the list being paged. Each page URL is built by appending "_", the page number
     * and ".htm".
     */
    private String sortOrder = "";
    /**
     * True while a page load is in flight. It blocks the scroll listener from starting a second,
     * overlapping load.
     */
    private boolean isLoading;
    private View footerView;

    private MoPubAdAdapter adAdapter;


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        currentPage = 1;
        // Up to 5 pages are allowed until the first page's links report the real count.
        maxPage = 5;
        // Set before the first task starts, so scroll callbacks during that load do not request
        // page 2.
        isLoading = true;
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), mangas, -1);
        footerView = inflater.inflate(R.layout.loading, null, false);


        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with 8 as the first visible
                // row, 12 visible rows and 20 rows in total, page currentPage+1 loads.
                // totalItemCount includes ads and the footer.
                if(((firstVisibleItem+visibleItemCount) == totalItemCount) && !isLoading && maxPage > currentPage) {
                    isLoading = true;
                    ++currentPage;
                    new LoadMangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sortOrder, String.valueOf(currentPage));
                }
            }
        });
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
        adAdapter = new MoPubAdAdapter(getActivity(),adapter,positioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);



        // The saved "MANGA_SORT" URL is the default, falling back to the first list URL. A
        // non-empty MangaUtils.currentUrl takes precedence over both.
        sortOrder = getActivity().getSharedPreferences("MangaInfo",Context.MODE_PRIVATE).getString("MANGA_SORT", MangaUtils.listUrls[0]);
        if(!MangaUtils.currentUrl.isEmpty()) {
            sortOrder = MangaUtils.currentUrl;
        }
        new LoadMangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sortOrder, String.valueOf(currentPage));


        return rootView;
    }

    @Override
    public void onResume() {
        if (!MangaUtils.flagged) {
            RequestParameters requestParameters = new RequestParameters.Builder().build();
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
        }

        // Rebuilds the visible rows so they show current data after the user returns from another
        // screen.
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // adAdapter is null until onCreateView has run, so the call is skipped before that.
        if(MangaUtils.flagged && adAdapter !=null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section title is set only for the default catalogue, when no currentUrl is set.
        if(MangaUtils.currentUrl.isEmpty()) {
            ((MainActivity) activity).setSectionTitle(1);
        }
    }

    private class LoadMangaListTask extends AsyncTask<String, Void, List<Manga>> {

        @Override
        protected void onPreExecute() {
        }

        protected List<Manga> doInBackground(String... params) {
            List<Manga> newMangas = new ArrayList<>();

            // The favorite names are read once per page and used to mark each parsed title.
            final List<String> favorites = MangaUtils.getStore(getActivity()).getStringList("FAVORITES");

            try {

                // With a sortOrder of "X" and page "2", the fetched URL is "X_2.htm". The fetch
                // waits up to 20000 ms.
                Document doc = Jsoup.connect(params[0]+"_"+params[1]+".htm").timeout(20000).get();
                Element body = doc.body();
                Element pagesEl = body.getElementsByClass("pagelist").first();
                // maxPage is raised to the largest numeric page link and never lowered here.
                // Non-numeric links are ignored.
                if(pagesEl!=null) {
                    Elements pages = pagesEl.getElementsByTag("li");
                    for(Element page : pages) {
                        String text = page.text();
                        if(StringUtil.isNumeric(text)) {
                            int newMax = Integer.parseInt(text);
                            if(maxPage < newMax) {
                                maxPage = newMax;
                            }
                        }
                    }
                }
                // If the page has no "direlist" element, the next call throws, the catch below
                // prints the error, and the page yields no rows.
                Element listEl = body.getElementsByClass("direlist").first();
                Elements mangaRows = listEl.getElementsByClass("bookinfo");

                for(Element row : mangaRows) {
                    Element img = row.getElementsByTag("img").first();
                    Element name = row.getElementsByClass("bookname").first();
                    Element author = row.getElementsByTag("p").first();
                    Element lastChapter = row.getElementsByClass("chaptername").first();
                    Element status = row.getElementsByTag("span").first();

                    String mangaName = name.text();
                    String mangaUrl = "http://es.ninemanga.com" + name.attr("href");

                    String authorName = author.text();
                    String lastChapterName = lastChapter.text();
                    String lastChapterUrl = "http://es.ninemanga.com" + lastChapter.attr("href");
                    String thumbnailUrl = img.attr("src");
                    String mangaStatus = status.text();

                    String genreString = "";
                    // Only when blocked tags exist, each title's own page is fetched. Its genres
                    // are read from the second "li" of the "message" element, with the label
                    // removed, and titles whose genres are not allowed are skipped.
                    if(!MangaUtils.blockedTags.isEmpty()) {
                        doc = Jsoup.connect(mangaUrl + "?waring=1").get();
                        body = doc.body();
                        Element mangaInfoEl = body.getElementsByClass("message").first();
                        Elements mangaInfoRows = mangaInfoEl.getElementsByTag("li");
                        Element genresEl = mangaInfoRows.get(1);
                        genreString = genresEl.text().replace(getString(R.string.genres_string), "").trim();
                        if (!MangaUtils.areGenresAllowed(genreString)) {
                            continue;
                        }
                    }

                    Manga manga = new Manga();
                    manga.name = mangaName;
                    manga.link = mangaUrl;
                    manga.desc = authorName;
                    manga.genres = genreString;
                    manga.chapter = lastChapterName;
                    manga.chapterLink = lastChapterUrl;
                    manga.imgLink = thumbnailUrl;
                    manga.status = mangaStatus;
                    manga.isFavorite = favorites.contains(mangaName);

                    // Titles already in the store keep their saved record. Only new titles are
                    // written.
                    if(!MangaStore.isStored(manga.name)) {
                        MangaStore.writeManga(manga);
                    }
                    newMangas.add(manga);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return newMangas;
        }

        @Override
        protected void onPostExecute(List<Manga> newMangas) {
            showMangaPage(newMangas);
        }

        protected void showMangaPage(List<Manga> newMangas) {
            // An empty page, including one from a failed fetch, ends paging: maxPage is set to
            // currentPage and the footer is removed. footerView is set to null so removal happens
            // only once.
            if(newMangas.isEmpty()) {
                maxPage = currentPage;
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                mangas.addAll(newMangas);
                adapter.notifyDataSetChanged();
                if(currentPage==1) {
                    // Scrolls back to the top only after the first page, so later pages do not
                    // move the user's view.
                    listView.setSelection(0);
                }
            }
            // Only the default list, or a list opened through currentUrl, pages further. Any other
            // saved list stops after the page just shown.
            if(!sortOrder.equals(MangaUtils.listUrls[0]) && MangaUtils.currentUrl.isEmpty()) {
                maxPage = currentPage;
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
            // Cleared last, after maxPage is settled, so the scroll listener cannot start the next
            // page too early.
            isLoading = false;
        }
    }
}
