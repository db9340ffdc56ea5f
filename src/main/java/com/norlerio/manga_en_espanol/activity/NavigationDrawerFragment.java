/*
 * Builds the drawer rows in onCreate: five sections, a header, completed and updated, another
 * header, then MangaUtils.genres, so genres start at row 9. The host activity must implement
 * NavigationDrawerCallbacks, since onAttach casts it, and must call setUp with its DrawerLayout.
 * Each pick stores the row in selectedIndex, refreshes the adapter, closes the drawer and reports
 * the row with its title.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.adapter.DrawerAdapter;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: the five sections, the completed and updated lists, then one row per genre. Rows 5
 * and 8 are headers.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String title);
    }

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private DrawerAdapter adapter;

    private final List<String> titles = new ArrayList<>();
    /**
     * One badge slot per section. Only slot 1, the favourite update count, is written here; null
     * shows no count.
     */
    private final String[] counts = new String[5];
    /**
     * A one-element array is passed to the adapter by reference, so writing element 0 here changes
     * what the adapter reads after notifyDataSetChanged.
     */
    private final int[] selectedIndex = new int[]{0};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        titles.add(getString(R.string.title_section1));
        titles.add(getString(R.string.title_section2));
        titles.add(getString(R.string.title_section3));
        titles.add(getString(R.string.title_section4));
        titles.add(getString(R.string.title_section5));
        titles.add(getString(R.string.title_lists));
        titles.add(getString(R.string.title_completed));
        titles.add(getString(R.string.title_updated));
        titles.add(getString(R.string.title_genres));
        titles.addAll(MangaUtils.genres);

        // This runs before onCreateView and setUp, so adapter and drawerLayout are still null
        // here; only the callback fires, with the default screen's row and title.
        selectItem(MangaUtils.getDefaultScreen(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Five icons, one for each section row.
        adapter = new DrawerAdapter(getActivity(), titles, counts, new int[]{R.drawable.section_home,
                R.drawable.favorites_icon, R.drawable.download, R.drawable.section_recent, R.drawable.section_settings},
                selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the two header rows are ignored.
                if (position != 5 && position != 8)
                    selectItem(position);
            }
        });
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On opening and closing the drawer, the toggle invalidates the options menu so the
        // activity rebuilds it for the new state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toggle's indicator to whether the drawer is already open.
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void setFavoriteUpdateCount(int count) {
        // Zero or a negative count hides the badge; 3 shows "3".
        counts[1] = count > 0 ? String.valueOf(count) : null;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void selectItem(int position) {
        selectedIndex[0] = position;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);
        if (callbacks != null)
            callbacks.onNavigationDrawerItemSelected(position, titles.get(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press first; any other item goes to the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
