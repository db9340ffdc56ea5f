/*
 * Shows the manga named in the stored "FAVORITES" list, with native ads placed among the rows, and
 * lets the user remove selected names from that list. onCreateView builds the list and wraps the
 * manga adapter in an ad adapter. Each onResume requests ads and starts LoadFavoritesTask, which
 * reads the stored record for each name off the main thread and sorts the records if a sort is
 * set. showFavorites then refills the shared mangas list in place and drops the loading footer.
 * Confirming a selection only edits the name list, then reloads.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FavoritesFragment extends Fragment {

    private MangaAdapter adapter;
    private ListView listView;
    /**
     * Passed to the adapter at creation and only cleared and refilled by showFavorites, so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<Manga> mangas;
    private View footerView;

    private MoPubAdAdapter adAdapter;


    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), mangas, -1);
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
        // Ads go in at positions chosen by the ad server, so list positions do not match indexes
        // into mangas.
        adAdapter = new MoPubAdAdapter(getActivity(),adapter,positioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent. Every menu item ends in notifyDataSetChanged, so rows rebind
        // after selectionMode changes.
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        if (id == R.id.action_ok) {
            // Only names are removed from the "FAVORITES" list. Stored records are left unchanged,
            // and each name's first occurrence is removed once.
            final ArrayList<String> favorites = MangaUtils.getStore(getActivity()).getStringList("FAVORITES");
            for(String name : adapter.selectedNames) {
                favorites.remove(name);
            }
            MangaUtils.getStore(getActivity()).putStringList("FAVORITES", favorites);
            adapter.selectionMode = false;
            // Reloads so the removed titles leave the screen. The list is written before the task
            // starts, so the task reads the updated names.
            new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested only while MangaUtils.flagged is false. refreshAds clears any ads
        // already shown once it is set.
        if (!MangaUtils.flagged) {
            RequestParameters requestParameters = new RequestParameters.Builder().build();
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
        }
        // Reloads on each resume so favorites added on other screens appear here. Unlike the
        // downloads screen, there is no periodic redraw.
        new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    public void refreshAds() {
        if(MangaUtils.flagged) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The host must be a MainActivity, or the cast throws ClassCastException. This screen uses
     * section title 2.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(2);
    }

    private class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<Manga>> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Names without a stored record are dropped. OTHER_SORT 1 sorts by name, 2 by update date,
         * and any other value, including the default 3, keeps list order. An exception is printed,
         * and the records read so far are returned.
         */
        protected ArrayList<Manga> doInBackground(String... params) {

            ArrayList<Manga> newMangas = new ArrayList<>();
            try {

                final ArrayList<String> favs = MangaUtils.getStore(getActivity()).getStringList("FAVORITES");
                for(String name : favs) {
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
                                // This is a case-sensitive comparison of character codes: "Bleach"
                                // sorts before "ares", and a null name throws into the outer
                                // catch.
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
                                // Format "MMM dd, yyyy" with English month names, as the site
                                // writes them, for example "Jan 02, 2016". Unparsable dates count
                                // as now.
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
                                // Later dates sort first, because secondDate is compared against
                                // firstDate: a 2016 date comes before a 2015 one.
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

        protected void onPostExecute(ArrayList<Manga> favorites) {
            showFavorites(favorites);
        }

        protected void showFavorites(ArrayList<Manga> favorites) {
            // Runs on the main thread after the load. Clearing first means each load replaces the
            // previous contents instead of appending to them.
            mangas.clear();
            mangas.addAll(favorites);
            adapter.notifyDataSetChanged();

            // The footer is removed only while it is still attached, so later reloads skip this
            // step.
            if ( listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }

    }
}
