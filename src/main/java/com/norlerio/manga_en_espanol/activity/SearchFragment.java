/*
 * Searches es.ninemanga.com for MangaUtils.searchQuery and shows the results page by page in a
 * list wrapped by a MoPub ad adapter. onCreateView resets the paging state, builds the URL prefix
 * and starts the first SearchLoadTask. The scroll listener starts the next page when the last row
 * is visible, no load is running and maxPage is above currentPage. Each task scrapes one result
 * page in the background and raises maxPage from the pager links. On the UI thread it then appends
 * the results, clears loading and removes the footer once the last page is reached. Because
 * loading is set before every start and cleared only in showResults, at most one page load runs at
 * a time.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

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

public class SearchFragment extends Fragment {

    private ListView listView;
    private ArrayList<Manga> mangas;
    private MangaAdapter adapter;
    private View footerView;
    /**
     * True from the start of a page load until its results are shown; the scroll listener checks
     * it to avoid overlapping loads.
     */
    private boolean loading;
    /**
     * Highest page number seen in the pager. searchPage raises it on the background thread, and
     * showResults lowers it to currentPage when a page comes back empty.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * Ends in "&page=", so each request only appends the page number.
     */
    private String searchUrl = "";

    private MoPubAdAdapter adAdapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);

        currentPage = 1;
        maxPage = 1;
        // Set before the first load starts, so scroll events fired while the list is still empty
        // cannot start a second request.
        loading = true;

        listView = (ListView) rootView.findViewById(R.id.lstDetail);
        mangas = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), mangas, -1);
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);



        // Add a scroll listener to load more results when reached bottom.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer and any ads count in totalItemCount, so this fires when the last row
                // is on screen. Example: first 10, visible 5, total 15 gives a match, and with
                // maxPage 3 and currentPage 1 it loads page 2.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loading && maxPage > currentPage) {
                    loading = true;
                    // Incremented before the task starts so searchPage requests the new page, and
                    // showResults compares this same value with maxPage.
                    currentPage++;
                    new SearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
                }
            }
        });
        // Create a view binder for the native ad list item.
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();

        // Wrap the list adapter so native ads are placed at server-defined positions.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter,positioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        // Uri.encode escapes the query so spaces and symbols do not break the URL.
        searchUrl = "http://es.ninemanga.com/search/?wd=" + Uri.encode(MangaUtils.searchQuery) + "&page=";
        new SearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});

        return rootView;
    }

    @Override
    public void onResume() {
        if (!MangaUtils.flagged) {
            final RequestParameters requestParameters = new RequestParameters.Builder().build();
            // Ads are requested again on every resume unless MangaUtils.flagged is set.
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    // Loads the next page of search results. If the last page is reached,
    // removes the loading footer.
    private class SearchLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return searchPage((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<Manga>) result);
        }

        // Performs a web query, creating a manga list from the returned data.
        protected List<Manga> searchPage(String... args) {
            List<Manga> mangas = new ArrayList<>();

            try {
                String url = args[0] + args[1];
                // Twenty-second timeout. Any network or parse failure lands in the catch and
                // returns what was collected so far; an empty result makes showResults end paging.
                Element resultBody = Jsoup.connect(url).timeout(20000).get().body();

                // Find max pages
                Element pagerList = resultBody.getElementsByClass("pagelist").first();
                if (pagerList != null) {
                    Elements pagerItems = pagerList.getElementsByTag("li");
                    for (Element current : pagerItems) {
                        String currentText = current.text();
                        if (StringUtil.isNumeric(currentText)) {
                            int currentPageNumber = Integer.parseInt(currentText);
                            if (maxPage < currentPageNumber)
                                maxPage = currentPageNumber;
                        }
                    }
                }

                // Finds manga listings.
                Element searchContainer = resultBody.getElementsByClass("direlist").first();
                Elements mangaList = searchContainer.getElementsByClass("bookinfo");
                for (Element manga : mangaList) {
                    Element mangaImage = manga.getElementsByTag("img").first();
                    Element mangaLink = manga.getElementsByClass("bookname").first();
                    Element mangaDesc = manga.getElementsByTag("p").first();
                    Element mangaChapter = manga.getElementsByClass("chaptername").first();
                    Element mangaStatus = manga.getElementsByTag("span").first();

                    String mangaTitle = mangaLink.text();
                    // Links in the listing are site-relative, so the host is prefixed; the image
                    // src is used as given.
                    String mangaURL =  "http://es.ninemanga.com" + mangaLink.attr("href");
                    String mangaDescString = mangaDesc.text();
                    String mangaChapterString = mangaChapter.text();
                    String mangaChapterURL = "http://es.ninemanga.com" + mangaChapter.attr("href");
                    String mangaImageSrc = mangaImage.attr("src");

                    String mangaStatusText = mangaStatus.text();

                    String mangaGenres = "";

                    // When a genre filter is set, reads the genres from the manga page
                    // and skips the manga if they are not allowed.
                    if (!MangaUtils.blockedTags.isEmpty()) {
                        Document mangaDoc = Jsoup.connect(mangaURL + "?waring=1").get();
                        Element mangaTags = mangaDoc.body().getElementsByClass("message").first();
                        Element currentTag = mangaTags.getElementsByTag("li").get(1);
                        mangaGenres = currentTag.text().replace(getString(R.string.genres_string), "").trim();

                        if (!MangaUtils.areGenresAllowed(mangaGenres))
                            continue;
                    }

                    Manga mangaItem = new Manga();
                    mangaItem.name = mangaTitle;
                    mangaItem.link = mangaURL;
                    mangaItem.desc = mangaDescString;
                    mangaItem.genres = mangaGenres;
                    mangaItem.chapter = mangaChapterString;
                    mangaItem.chapterLink = mangaChapterURL;
                    mangaItem.imgLink = mangaImageSrc;
                    mangaItem.status = mangaStatusText;

                    // Only a manga whose name is not yet stored is written, so an existing stored
                    // copy is kept.
                    if (!MangaStore.isStored(mangaItem.name))
                        MangaStore.writeManga(mangaItem);

                    mangas.add(mangaItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangas;
        }

        // Show the page results to the user.
        protected void showResults(List<Manga> result) {
            // An empty page, from no matches or a failed request, ends paging by capping maxPage.
            // The toast is shown only while the fragment still has a context.
            if (result.isEmpty()) {
                maxPage = currentPage;
                if (getContext() != null)
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            } else {
                mangas.addAll(result);
                adapter.notifyDataSetChanged();
                // Jumps to the top only for the first page, so appending later pages does not move
                // the user's scroll position.
                if (currentPage == 1)
                    listView.setSelection(0);
            }

            loading = false;

            // The footer is removed once and the field nulled, so later calls skip this. No
            // further loads follow, since currentPage is no longer below maxPage.
            if (currentPage >= maxPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
