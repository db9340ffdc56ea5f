/*
 * Shows the manga listed under the "RECENT" key of the local store in a list wrapped by a MoPub
 * native ad adapter. onCreateView builds the list, a loading footer and the ad adapter. Each
 * onResume loads ads when MangaUtils.flagged is false and starts a RecentLoadTask, which reads
 * each stored name through MangaStore in the background. Back on the UI thread, the task refills
 * the shared mangas list and drops the footer. The clear menu action empties both the stored list
 * and the shown list. onCreateView must run before onResume, resetAds or the menu action, since
 * they use the fields it sets.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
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

import java.util.ArrayList;

public class RecentFragment extends Fragment {
    private ListView listView;
    /**
     * Backing list handed to MangaAdapter. The load task and the clear action change it in place
     * and then notify the adapter, so the field must not be reassigned after the adapter is built.
     */
    private ArrayList<Manga> mangas;
    private MangaAdapter adapter;
    private View loadingView;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        // Without this the fragment would not receive onOptionsItemSelected for the clear action.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);

        mangas = new ArrayList<>();
        loadingView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), mangas, -1);
        // Added before setAdapter below, which older Android versions require for footer views.
        listView.addFooterView(loadingView);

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

        return rootView;
    }

    @Override
    public void onResume() {

        if (!MangaUtils.flagged) {
            final RequestParameters requestParameters = new RequestParameters.Builder().build();
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
        }
        // Runs on every resume, so the list is re-read from the store whenever the fragment comes
        // back. The thread pool keeps it from queuing behind other serial AsyncTasks.
        new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        super.onResume();
    }

    /**
     * Only when MangaUtils.flagged is set: drops any loaded ads and refreshes the list so the ad
     * rows disappear.
     */
    public void resetAds() {
        if (MangaUtils.flagged) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    // Clears the recent manga list when the clear action is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear) {
            // Overwrites the stored recent list with an empty one. The shown list is cleared in
            // place so the adapter keeps the same reference.
            MangaUtils.getStore(getActivity()).putStringList("RECENT", new ArrayList<String>());
            mangas.clear();
            adapter.notifyDataSetChanged();
        }

        // The item still goes to the default handler, whose result is returned for every item,
        // including the clear action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(4);
    }

    private class RecentLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The cast holds because executeOnExecutor receives a String[] as its varargs array,
            // so the runtime array type is String[].
            return loadRecent((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRecent((ArrayList<Manga>) result);
        }

        // Gets recent manga from the local store
        protected ArrayList<Manga> loadRecent(String... args) {
            ArrayList<Manga> mangaList = new ArrayList<>();

            try {
                // Names that MangaStore cannot read (null) are skipped. Any exception ends the
                // loop and returns whatever was collected so far, possibly an empty list.
                for (String mangaName : MangaUtils.getStore(getActivity()).getStringList("RECENT")) {
                    Manga manga = MangaStore.readManga(mangaName);
                    if (manga != null)
                        mangaList.add(manga);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangaList;
        }

        // Shows the recent manga
        protected void showRecent(ArrayList<Manga> result) {
            mangas.clear();
            mangas.addAll(result);
            adapter.notifyDataSetChanged();
            // Guard so the footer is removed only once; later resumes find no footer and skip
            // this.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(loadingView);

        }
    }
}
