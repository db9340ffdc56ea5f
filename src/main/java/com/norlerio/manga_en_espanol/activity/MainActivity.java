/*
 * Runs the app's main screen: a navigation drawer swaps fragments into one container, and the
 * options menu, search box and sort choices change with the section named by currentTitle. On
 * creation it binds the in-app billing service, whose callback sets MangaUtils.flagged when the
 * removeads item is owned and then hides ads through applyAdFreeMode. It also sets storage paths,
 * checks cached data, and, when online, starts background tasks for a remote message, favorite
 * update checks and resuming downloads. Much state is shared through static MangaUtils fields
 * (currentUrl, searchQuery, storagePath, flagged), which this class sets just before the fragment
 * transactions that follow. onResume counts resumes through adState, so an interstitial is tried
 * only from the second resume on.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.Storage;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import org.apache.commons.io.IOUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Receives the billing binder from the bindService call in onCreate; MangaUtils.ftpClient
     * holds it while connected, and onDestroy unbinds only while it is non-null.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MangaUtils.ftpClient = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection callbacks arrive on the main thread, so applyAdFreeMode below may touch
            // views directly.
            MangaUtils.ftpClient = IInAppBillingService.Stub.asInterface(service);
            if (MangaUtils.ftpClient != null) {
                try {
                    // Asks for owned one-time items under billing API version 3; the null
                    // continuation token requests the first page of results.
                    Bundle ownedItems = MangaUtils.ftpClient.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A response code of 0 means success; any other code leaves the ad state
                    // unchanged.
                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The three lists are parallel, so index i names the same purchase in
                        // each; the loop stops at the first removeads entry, whatever its
                        // position.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);
                            if (sku.equalsIgnoreCase("removeads")) {
                                MangaUtils.flagged = true;
                                applyAdFreeMode();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private NavigationDrawerFragment drawerFragment;
    private CharSequence currentTitle;
    private SearchView searchView;
    private SettingFragment settingsFragment;
    /**
     * Static, so the time of the last back press outlives this activity instance.
     */
    private static long lastBackPressTime;
    private int adState = 0;
    private AdView adView;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Exits only when the previous press was under 2000 ms ago: a press at 10000 and another
        // at 11500 exits, because 12000 > 11500, while a second press at 13000 only shows the
        // toast again.
        if ((lastBackPressTime + 2000) > currentTime) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Recorded on both branches, so each press restarts the 2000 ms window.
        lastBackPressTime = currentTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Sets the default User-Agent header that URLConnection-based requests in this process
        // send, so they present a desktop browser string.
        System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");

        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the billing service if needed; billingConnection gets the result
        // later, so purchases are not yet known while the rest of onCreate runs.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        if (MangaUtils.isNotificationEnabled(MainActivity.this)) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any shown notification with id 1 when notifications are enabled for the app.
            notificationManager.cancel(1);
        }

        // Enable activity lifecycle listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Lifecycle and component callbacks exist only from API 14, hence the version check.
            ActivityLifecycleListener lifeHandler = new ActivityLifecycleListener();
            getApplication().registerActivityLifecycleCallbacks(lifeHandler);
            getApplication().registerComponentCallbacks(lifeHandler);
        }

        // Initialize backup manager
        MangaUtils.backupManager = new BackupManager(this);

        // flagged may already be true from an earlier billing callback in this process; both
        // branches keep the ad view hidden, and ad SDKs start only on the else branch.
        if ( MangaUtils.flagged ) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);

            // Load ad
            try {
                // Each ad SDK is started in its own try block, so a failure in one does not stop
                // the other or crash onCreate.
                Presage.getInstance().setContext(getBaseContext());
                Presage.getInstance().start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Initialize ad modules
            try {
                StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
                StartAppAd.disableSplash();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Initialize key-value storage
        MangaUtils.initStore(this);

        // Called for its side effects before the storage check below; its return value is not used
        // here.
        MangaUtils.getStoragePath(this, false);

        // Initialize external storages
        if (MangaUtils.getStorageInfo(this) == null) {
            MangaUtils.storages = Storage.getStorages(MainActivity.this);
            // With no storage found only a toast is shown, and storagePath and coverPath keep
            // whatever values they had.
            if (MangaUtils.storages.size() == 0) {
                Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            } else {
                Storage.StorageEntry selectedStorage = MangaUtils.storages.get(0);
                MangaUtils.saveStorageInfo(this, selectedStorage);
                MangaUtils.storagePath =
                        MangaUtils.joinPaths(selectedStorage.path, getString(R.string.app_name), "MangaDownload");
                MangaUtils.coverPath =
                        MangaUtils.joinPaths(selectedStorage.path, getString(R.string.app_name), "MangaCover");
            }
        } else {
            // Index 0 of the saved info is the label shown to the user and index 1 the base path,
            // e.g. a path P gives P/<app name>/MangaDownload and P/<app name>/MangaCover.
            final String[] storageInfo = MangaUtils.getStorageInfo(this);
            MangaUtils.storagePath = MangaUtils.joinPaths(storageInfo[1], getString(R.string.app_name), "MangaDownload");
            MangaUtils.coverPath = MangaUtils.joinPaths(storageInfo[1], getString(R.string.app_name), "MangaCover");
            // Warns, but still carries on, when the saved base path cannot be found.
            if (!MangaUtils.isSavedFile("", storageInfo[1])) {
                Toast.makeText(this, storageInfo[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
            }

            // Storage detection runs off the main thread here, because a saved choice already
            // exists and the list is needed only later.
            new Thread(new Runnable() {
                @Override public void run() {
                    MangaUtils.storages = Storage.getStorages(MainActivity.this);
                }
            }).start();
        }

        // Validate data
        SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
        // ValidData is false until some code sets it; until then the app either needs a network or
        // quits.
        if (!pref.getBoolean("ValidData", false)) {
            if (!MangaUtils.isNetworkAvailable(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the only way out is Ok, which closes the activity.
                builder.setMessage("Please connect to the internet and try again!").setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                builder.show();
            } else {
                // Permits all operations on the main thread before validateData is called
                // synchronously on it; a false result closes the activity.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                if (!MangaUtils.validateData(this)) {
                    finish();
                }
            }
        }

        // Reset in-memory storage
        MangaStore.reset();

        // The three tasks run only when online; the message task is also skipped once the ad-free
        // purchase is known.
        if (MangaUtils.isNetworkAvailable(this)) {
            if ( !MangaUtils.flagged )
                new MessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new FavoritesRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new DownloadStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Taken before setUp, which may select a drawer item and replace currentTitle.
        currentTitle = getTitle();

        // Setup drawer fragment
        drawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        // Published before super.onResume so other code reading MangaUtils.currentActivity sees
        // this instance as soon as it resumes.
        MangaUtils.currentActivity = this;
        super.onResume();

        // Show interstitial ad
        if (!MangaUtils.flagged) {
            // adState is 0 on the first resume, so no interstitial is requested then; the check at
            // the end of this method raises it to 1 for the next resume.
            if (adState == 1) {
                try {
                    // Only onAdDisplayed changes state: once an ad has shown, adState becomes 2
                    // and later resumes skip the request, while not-found, error or closed results
                    // leave it at 1 for another try.
                    Presage.getInstance().adToServe("interstitial", new IADHandler() {
                        @Override
                        public void onAdNotFound() {
                        }

                        @Override
                        public void onAdFound() {
                        }

                        @Override
                        public void onAdError(int i) {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdDisplayed() {
                            adState = 2;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Configure orientation
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));

        // Activate ad
        if (adView != null) {
            adView.resume();
        }

        // Sequence: first resume 0 to 1 without an ad, second resume requests an ad while at 1, a
        // shown ad moves it to 2 for the rest of this instance's life.
        if (adState == 0) {
            adState = 1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Cleared on every selection, so only the category branches below leave a list URL for
        // HomeFragment, and onActivityResult forwards results only while settings is the shown
        // section.
        MangaUtils.currentUrl = "";
        settingsFragment = null;

        // Positions 0 to 4 are the fixed sections; anything higher is a manga list loaded into
        // HomeFragment.
        if (position == 0) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance())
                    .commit();
        } else if (position == 1) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, FavoritesFragment.newInstance())
                    .commit();
        } else if (position == 2) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, DownloadFragment.newInstance())
                    .commit();
        } else if (position == 3) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, RecentFragment.newInstance())
                    .commit();
        } else if (position == 4) {
            settingsFragment = SettingFragment.newInstance();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, settingsFragment)
                    .commit();
        } else {
            // Only the listing positions take the drawer title; the fixed sections keep the
            // current title here.
            currentTitle = title;
            if (position < 8) {
                // Positions 6 and 7 read completedUrls[0] and completedUrls[1].
                MangaUtils.currentUrl = MangaUtils.completedUrls[position - 6];
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, HomeFragment.newInstance())
                        .commit();
            } else {
                // From position 8 on the title becomes a category slug: lower-cased with spaces
                // turned to plus signs, e.g. "Slice of Life" gives "slice+of+life".
                MangaUtils.currentUrl = "http://es.ninemanga.com/category/" +
                        currentTitle.toString().toLowerCase().replaceAll(" ", "+");
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, HomeFragment.newInstance())
                        .commit();
            }
        }
    }

    /**
     * Maps section numbers 1 to 5 to their titles; any other number leaves currentTitle as it was.
     */
    public void setSectionTitle(int number) {
        switch (number) {
            case 1:
                currentTitle = getString(R.string.title_section1);
                break;
            case 2:
                currentTitle = getString(R.string.title_section2);
                break;
            case 3:
                currentTitle = getString(R.string.title_section3);
                break;
            case 4:
                currentTitle = getString(R.string.title_section4);
                break;
            case 5:
                currentTitle = getString(R.string.title_section5);
                break;
        }
    }

    /**
     * Resets the action bar to a plain titled bar showing currentTitle, as set by drawer selection
     * or setSectionTitle.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(currentTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // With the drawer closed the menu matches the section named by currentTitle; with it open,
        // the default menu is used and only the favorite badge is refreshed.
        if (!drawerFragment.isDrawerOpen()) {
            if (getString(R.string.title_section4).contentEquals(currentTitle)) {
                getMenuInflater().inflate(R.menu.recent, menu);
            } else if (getString(R.string.title_section2).contentEquals(currentTitle)) {
                getMenuInflater().inflate(R.menu.favorites, menu);
                setupEditActions(menu);
                SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                // OTHER_SORT is shared by favorites and downloads: 1 for A to Z, 2 for time, 3 for
                // recent; missing or unknown values check recent.
                switch (pref.getInt("OTHER_SORT", 3)) {
                    case 1:
                        menu.findItem(R.id.sortAZ).setChecked(true);
                        break;

                    case 2:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;

                    case 3:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;

                    default:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;
                }
            } else if (getString(R.string.title_section3).contentEquals(currentTitle)) {
                // Same edit actions and shared OTHER_SORT choice as the favorites branch.
                getMenuInflater().inflate(R.menu.download, menu);
                setupEditActions(menu);
                SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                switch (pref.getInt("OTHER_SORT", 3)) {
                    case 1:
                        menu.findItem(R.id.sortAZ).setChecked(true);
                        break;

                    case 2:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;

                    case 3:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;

                    default:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;
                }
            } else if (getString(R.string.title_section5).contentEquals(currentTitle)) {
                // Nothing to be done
            } else if (getString(R.string.title_section1).contentEquals(currentTitle)) {
                // The home section is the only one with the sort submenu visible; its saved sort
                // is stored as one of the listUrls rather than as a number.
                getMenuInflater().inflate(R.menu.main, menu);
                menu.findItem(R.id.action_sort).setVisible(true);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView(searchItem);
                SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                String savedUrl = pref.getString("MANGA_SORT", MangaUtils.listUrls[0]);
                // A missing MANGA_SORT defaults to listUrls[0], and a value matching none of the
                // first three URLs also checks popular.
                if (savedUrl.equals(MangaUtils.listUrls[0])) {
                    menu.findItem(R.id.sortPopular).setChecked(true);
                } else if (savedUrl.equals(MangaUtils.listUrls[1])) {
                    menu.findItem(R.id.sortRecent).setChecked(true);
                } else if (savedUrl.equals(MangaUtils.listUrls[2])) {
                    menu.findItem(R.id.sortNew).setChecked(true);
                } else {
                    menu.findItem(R.id.sortPopular).setChecked(true);
                }
            } else {
                // Category listings and other titles get search only, with sorting hidden.
                getMenuInflater().inflate(R.menu.main, menu);
                menu.findItem(R.id.action_sort).setVisible(false);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView(searchItem);
            }

            // Returns true so the inflated menu is shown.
            restoreActionBar();
            return true;
        } else {
            refreshFavoriteCount();
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * Toggles between edit mode (ok and cancel shown) and normal mode (edit shown); each listener
     * returns false, so the click also reaches onOptionsItemSelected.
     */
    private void setupEditActions(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(true);
                menu.findItem(R.id.action_cancel).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(false);
                return false;
            }
        });
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });
    }

    /**
     * Needs searchView already taken from the menu item, since every listener here uses that
     * field.
     */
    private void setupSearchView(MenuItem searchItem) {
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    searchView.onActionViewCollapsed();
                }

                MangaUtils.searchQuery = "";
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, HomeFragment.newInstance())
                        .commit();
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the search field is not focused after a focus
                // change.
                if (!searchView.isFocused()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_search) {
            // Opening search always starts from an empty query, without submitting.
            searchView.setQuery("", false);
        }
        // Sort ids are read according to the section: sortRecent means 3 in favorites and
        // downloads but 2 on the home list.
        if (!currentTitle.equals(getString(R.string.title_section1))) {
            int newSort = 0;

            // Each line overwrites newSort only when its id matches, so an unrelated item keeps 0
            // and no sort is saved.
            newSort = (id == R.id.sortAZ) ? 1 : newSort;
            newSort = (id == R.id.sortTime) ? 2 : newSort;
            newSort = (id == R.id.sortRecent) ? 3 : newSort;

            if (newSort > 0) {
                menuItem.setChecked(true);

                SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();

                edit.putInt("OTHER_SORT", newSort);
                edit.apply();


                // Reloading the current section's fragment applies the new OTHER_SORT; other
                // sections only save it.
                if (currentTitle.equals(getString(R.string.title_section2))) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, FavoritesFragment.newInstance())
                            .commit();
                } else if (currentTitle.equals(getString(R.string.title_section3))) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, DownloadFragment.newInstance())
                            .commit();
                }
            }
        } else {
            int newSort = 0;

            // Example: sortNew gives 3, so listUrls[2] is saved as MANGA_SORT.
            newSort = (id == R.id.sortPopular) ? 1 : newSort;
            newSort = (id == R.id.sortRecent) ? 2 : newSort;
            newSort = (id == R.id.sortNew) ? 3 : newSort;

            if (newSort > 0) {
                menuItem.setChecked(true);

                SharedPreferences pref = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();

                edit.putString("MANGA_SORT", MangaUtils.listUrls[newSort - 1]);
                edit.apply();

                // Clears any search so the reloaded home list follows the new sort.
                MangaUtils.searchQuery = "";
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, HomeFragment.newInstance())
                        .commit();
            }
        }

        // Always passed to the superclass, so the drawer toggle and other handlers still see the
        // item.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to the default handling; searches run only on
        // submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries do nothing; otherwise the query is published through
        // MangaUtils.searchQuery before SearchFragment is created.
        if (!query.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            MangaUtils.searchQuery = query;
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, SearchFragment.newInstance())
                    .commit();
            // Dropping focus triggers the focus listener, which hides the keyboard.
            searchView.clearFocus();
        }
        // Returning false lets the SearchView run its default submit handling as well.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( MangaUtils.backupManager != null ) {
            // Asks the platform backup service to schedule a backup of app data when the activity
            // goes away.
            MangaUtils.backupManager.dataChanged();
        }
        if (adView != null) {
            adView.destroy();
        }
        // ftpClient is non-null only after the service connected, so the unbind runs only then.
        if (MangaUtils.ftpClient != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only while settings is the shown section, since drawer selection clears
        // settingsFragment otherwise.
        if (settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }

        // Rechecks ad-free mode after every returned result, as flagged may have changed
        // meanwhile.
        applyAdFreeMode();
    }

    public void applyAdFreeMode() {
        // Does nothing until flagged is set; after that it turns off return ads, releases the
        // banner and lets the shown fragment refresh its own ads.
        if (MangaUtils.flagged) {

            StartAppSDK.enableReturnAds(false);

            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            findViewById(R.id.adView).setVisibility(View.GONE);

            try {
                // Only the four listed fragment types are told; any other fragment in the
                // container is left as is.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).refreshAds();
                } else if (currentFragment instanceof DownloadFragment) {
                    ((DownloadFragment) currentFragment).refreshAds();
                } else if (currentFragment instanceof RecentFragment) {
                    ((RecentFragment) currentFragment).resetAds();
                } else if (currentFragment instanceof FavoritesFragment) {
                    ((FavoritesFragment) currentFragment).refreshAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshFavoriteCount() {
        // Posted to the UI thread because it may be called from task callbacks and touches the
        // drawer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalCount = 0;
                    // Counts favorites whose stored manga has isNew set, e.g. three favorites with
                    // two new give a badge of 2; names missing from MangaStore are skipped.
                    ArrayList<String> mangaNames = MangaUtils.getStore(MainActivity.this).getStringList("FAVORITES");
                    for (String name : mangaNames) {
                        Manga manga = MangaStore.readManga(name);
                        if (manga != null && manga.isNew) {
                            ++totalCount;
                        }
                    }
                    drawerFragment.setFavoriteUpdateCount(totalCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads a short remote text and, if it has at least two lines, offers to open the store
     * page of the package named on the second line.
     */
    private class MessageTask extends AsyncTask<String, Void, Void> {
        private String message = "";
        private String updateLink = "";

        @Override
        protected Void doInBackground(String... params) {
            // Fetch the remote message and the package id it links to
            try {
                // Any network or parse failure is only logged, leaving message empty so no dialog
                // appears.
                String updateUrl = "http://updates.example/Data/Manga_Android/" + getPackageName() + ".msg";
                String[] allLines =
                        IOUtils.toString(new URL(updateUrl))
                                .split("\n");

                // Needs at least two lines: line one is the dialog text, line two the package id;
                // a one-line file shows nothing.
                if (allLines.length > 1) {
                    message = allLines[0];
                    updateLink = allLines[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!message.isEmpty()) {
                AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
                alert.setMessage(message);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the market scheme first and falls back to the web store page
                            // when no app handles it.
                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updateLink));
                            startActivity(market);
                        } catch (ActivityNotFoundException e) {
                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + updateLink));
                            startActivity(market);
                        }
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        }
    }

    private class FavoritesRefreshTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Refresh favorites
            ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(
                    5, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

            ArrayList<String> favorites =
                    MangaUtils.getStore(MainActivity.this).getStringList("FAVORITES");
            for (final String name : favorites) {
                threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MangaUtils.checkMangaUpdate(name);
                    }
                });
            }

            // shutdown lets queued checks finish; awaitTermination waits up to one minute, after
            // which the task returns while any remaining checks keep running.
            threadExecutor.shutdown();
            try {
                threadExecutor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the wait ends, so the badge reflects the checks completed
            // by then.
            refreshFavoriteCount();
        }
    }

    private class DownloadStateTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Get all downloading manga
            ArrayList<String> mangaNames =
                    MangaUtils.getStore(MainActivity.this).getStringList("DOWNLOAD");
            // Reversed so stored downloads are processed, and resumed, from the last entry to the
            // first.
            Collections.reverse(mangaNames);
            for (String name : mangaNames) {
                Manga manga = MangaStore.readManga(name);
                if (manga != null) {
                    // A download still flagged was cut off: it keeps the flag and is resumed below.
                    boolean interrupted = manga.isDownloading;
                    // Cleared while the chapter states are rebuilt, then restored before the manga
                    // is written back.
                    manga.isDownloading = false;
                    for (Manga.Chapter chapter : manga.chapters) {
                        // A chapter marked complete (2) is first reset to 1 so it is marked
                        // complete again only if every page file still exists.
                        if (chapter.downloadStatus == 2) {
                            chapter.downloadStatus = 1;
                        }
                        // Counts pages whose file is found under storagePath, e.g. 7 of 10 found
                        // gives downloadNumber 7 and the status stays 1; 10 of 10 sets 2.
                        int totalDownloaded = 0;
                        for (Manga.MangaPage page : chapter.pages) {
                            totalDownloaded +=
                                    ((MangaUtils.getSavedFilePath(page.name, MangaUtils.storagePath)) != null) ? 1 : 0;
                        }
                        chapter.downloadNumber = totalDownloaded;
                        if (totalDownloaded > 0) {
                            if (totalDownloaded == chapter.pages.size()) {
                                chapter.downloadStatus = 2;
                            }
                        }
                    }

                    // Reloads the manga's storage data from its folder under the current download
                    // path.
                    manga.storage = MangaUtils.loadStorage(MangaUtils.storagePath + "/" + name);
                    manga.isDownloading = interrupted;

                    // Written back before any resume, so startDownload sees the recomputed chapter
                    // states.
                    MangaStore.writeManga(manga);

                    if (manga.isDownloading) {
                        MangaUtils.startDownload(name);
                    }
                }
            }

            return null;
        }
    }
}
