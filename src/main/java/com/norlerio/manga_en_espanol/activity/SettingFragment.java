/*
 * Builds a settings screen as a ListView of SettingItem rows drawn by the inner SettingAdapter.
 * The adapter's switches, spinners and segmented control read their state from MangaUtils and
 * write it back as soon as it changes. A tap on a row is routed by the row's icon resource to an
 * action: clearing downloads, rating, sharing, buying the "removeads" item, importing preference
 * files from other packages, or sending mail. A Google sign-in block stores the account email in
 * the "MangaInfo" preferences and uses it as the key when downloading, importing and uploading
 * backups. Slow work runs on plain threads that post results back through runOnUiThread.
 * refreshStats and onItemSelected write into rows by fixed index (6 for usage, 7 for storage), so
 * the row order built in onCreateView must not change.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.kyleduo.switchbutton.SwitchButton;
import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.common.DeviceUtils;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;
import com.norlerio.manga_en_espanol.common.Storage;
import com.norlerio.manga_en_espanol.notifications.NotificationEventReceiver;
import com.norlerio.manga_en_espanol.segmented.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainActivity, because onAttach casts it. The fragment holds one
 * settingItems list that the adapter draws and that background callbacks edit by position.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Also read from worker threads, to reach preferences and to post UI work through
     * runOnUiThread.
     */
    Activity activity;

    ListView settingList;
    SettingAdapter settingAdapter;
    /**
     * Backing list shared with settingAdapter. Index 6 holds the usage value, 7 the storage info
     * and 10 the ads price; refreshStats, onItemSelected and onActivityResult update these by
     * position.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<>();

    private View rootView;

    /**
     * Filled by refreshStats only while a sign-in email is stored; otherwise the three views keep
     * whatever text they had.
     */
    private TextView downloadCount;
    private TextView recentCount;
    private TextView favoritesCount;

    /**
     * Created lazily by buildGoogleClient on the first signIn. handleSignInResult and revokeAccess
     * use it, so signIn must have run before either of them.
     */
    private GoogleApiClient googleApiClient;

    /**
     * refreshStats sets this to false while it measures usage, and the adapter's onItemSelected
     * returns at once until the UI callback sets it back to true. This also drops the selection
     * events fired while rows are being built.
     */
    Boolean dataLoaded = false;

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    public SettingFragment() {
    }

    /**
     * Adds the whole row set to settingItems, queries the current price synchronously, wires row
     * clicks and finally starts refreshStats(false) to fill in sizes and counters.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);

        // Falls back to MangaUtils.currentActivity when the fragment has no activity yet, so the
        // preference and dialog calls below have a context.
        activity = getActivity() == null ? MangaUtils.currentActivity : getActivity();

        // The buttons only start the sign-in and sign-out flows; which of them is visible is
        // switched by updateSignInUi.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        this.favoritesCount = (TextView)rootView.findViewById(R.id.txtFavorites);
        this.downloadCount = (TextView)rootView.findViewById(R.id.txtDownload);
        this.recentCount = (TextView)rootView.findViewById(R.id.txtRecent);

        // The price cached under "removeads" defaults to "$3.00". A successful query below
        // replaces it in the preferences, so a later open without the query still shows the last
        // price received.
        SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        String realPrice = mPrefs.getString("removeads", "$3.00");

        try {

            // The storage list is loaded once and kept in MangaUtils.storages; the storage spinner
            // in SettingAdapter reads it from there.
            if (MangaUtils.storages == null)
                MangaUtils.storages = Storage.getStorages(activity);

            // The price query runs only when MangaUtils.ftpClient is set and MangaUtils.flagged is
            // false. Otherwise the cached price is used, or the row shows a check mark.
            if (MangaUtils.ftpClient != null && !MangaUtils.flagged) {
                ArrayList<String> skuList = new ArrayList<String>() ;
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // getSkuDetails is called with API version 3 and type "inapp". The returned Bundle
                // carries RESPONSE_CODE, where 0 means success, and DETAILS_LIST, which holds one
                // JSON string per product.
                Bundle skuDetails = MangaUtils.ftpClient.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Each JSON entry is matched on its productId, so any other product in the
                    // list is ignored.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        if (sku.equals("removeads")) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("removeads", price);
                            editor.apply();
                            realPrice = price;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, whether in the remote call or in JSON parsing, leaves realPrice at the
            // cached value, and the screen is still built.
            ex.printStackTrace();
        }

        this.settingList = (ListView)rootView.findViewById(R.id.listSetting);

        // Rows with icon 0 and empty strings are spacers; the adapter hides their content and
        // isEnabled makes them unclickable. The resulting indices are 0–4 display options, 5
        // spacer, 6 data usage, 7 storage, 8 auto delete, 9 spacer, 10 ads, 11 rating, 12 share,
        // 13 more, 14 spacer, 15 import, 16 mail and 17 info.
        settingItems.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        settingItems.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        settingItems.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        settingItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        settingItems.add(new SettingItem(0, "", ""));

        // The "...KB" placeholder is replaced by the measured size when the first refreshStats
        // thread finishes.
        settingItems.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        settingItems.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        settingItems.add(new SettingItem(0, "", ""));

        // Shows a check mark when MangaUtils.flagged is set, otherwise the price. After a
        // purchase, onActivityResult switches row 10 to the check mark.
        if (MangaUtils.flagged)
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "✔"));
        else
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), realPrice));

        settingItems.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        settingItems.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        settingItems.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        settingItems.add(new SettingItem(0, "", ""));

        settingItems.add(new SettingItem(R.drawable.import_icon, getString(R.string.setting_import), ""));
        settingItems.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        settingItems.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "2.4.0"));

        // The adapter keeps its own reference to settingItems, so edits to the list followed by
        // notifyDataSetChanged reach the rows.
        settingAdapter = new SettingAdapter(activity, R.layout.cell_setting, settingItems);

        this.settingList.setAdapter(settingAdapter);

        // The action is chosen by comparing the tapped row's iconRes, not its position. The icons
        // tested here are all different, so a tap runs at most one block; spacers and switch rows
        // match none of them.
        this.settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // clearData(false) asks for confirmation first and keeps the rest of the store.
                if (settingItems.get(position).iconRes == R.drawable.db)
                    clearData(false);

                // Opens the store app through a market: URI. If no activity handles it, the
                // ActivityNotFoundException sends the user to the store's web page instead.
                if (settingItems.get(position).iconRes ==  R.drawable.rating) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }

                // Sends the app's store page as plain text, through a chooser titled "Share...".
                if (settingItems.get(position).iconRes ==  R.drawable.share) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(share, "Share..."));
                }

                // Uses the same market-then-web fallback as rating, this time for a publisher
                // search.
                if (settingItems.get(position).iconRes ==  R.drawable.more) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:ExampleStudio")));
                    }
                }

                // Buying is skipped when already flagged, and the tap does nothing when
                // MangaUtils.ftpClient is null.
                if (settingItems.get(position).iconRes ==  R.drawable.ads && !MangaUtils.flagged) {

                    if (MangaUtils.ftpClient == null)
                        return;

                    try {
                        // getBuyIntent returns a Bundle holding a BUY_INTENT PendingIntent. The
                        // intent is launched only when RESPONSE_CODE is 0, under request code
                        // 1001, which onActivityResult checks for.
                        Bundle buyIntentBundle = MangaUtils.ftpClient.getBuyIntent(3, activity.getPackageName(),
                                "removeads", "inapp", "Example-Studio");

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

                        if (responseCode == 0) {
                            // Started from the activity, not the fragment, so the result is
                            // delivered to the activity's onActivityResult.
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1001, new Intent(),
                                    Integer.valueOf(0),
                                    Integer.valueOf(0),
                                    Integer.valueOf(0));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (settingItems.get(position).iconRes ==  R.drawable.mail) {

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@examplestudio.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                }

                // Import runs on a worker thread behind a progress dialog. The last two false
                // arguments of ProgressDialog.show make the dialog determinate and non-cancelable.
                if (settingItems.get(position).iconRes ==  R.drawable.import_icon) {

                    final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Four fixed package names are tried in order. For each one, the path
                            // of its default preferences XML under /data/data is built from the
                            // package name.
                            String[] packages = new String[]{"com.mangaworld.manga_espanol", "com.mangaworld.manga_en_espanol",
                                        "com.norlerio.manga_spanish", "com.norlerio.manga_espanol"};

                            for (String thisPackage : packages) {
                                try {
                                    String prefFile = "/data/data/" + thisPackage + "/shared_prefs/" + thisPackage + "_preferences.xml";

                                    File fPrefFile = new File(prefFile);
                                    // Only a file that exists is read. Its text comes from
                                    // MangaUtils.runSuCommand running cat and is passed to
                                    // MangaUtils.importBackupXml with false as the second
                                    // argument.
                                    if (fPrefFile.exists()) {
                                        String cmd = "cat " + prefFile;
                                        String value = MangaUtils.runSuCommand(cmd);

                                        MangaUtils.importBackupXml(value, false);
                                    }
                                } catch (Exception  ex) {
                                    // A failure for one package is logged, and the loop moves on
                                    // to the next package.
                                    ex.printStackTrace();
                                }
                            }

                            // Runs once after the loop over all four packages, whatever each
                            // package produced, hiding the progress dialog and showing the
                            // completion message.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.hide();

                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                    alertDialog.setMessage("Successfully import data.");
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }});
                    thread.start();
                }
            }
        });

        // Fills the counters and sizes without rescanning download progress, because onlyUsage is
        // false.
        refreshStats(false);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used when launching the buy intent from the ads row.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK parses the purchase JSON. A productId equal to "removeads", compared
            // without regard to case, sets MangaUtils.flagged and puts the check mark on row 10.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equalsIgnoreCase("removeads")) {
                        MangaUtils.flagged = true;
                        settingItems.get(10).value = "✔";
                        settingAdapter.notifyDataSetChanged();
                    }

                    // The thank-you dialog is shown for any purchase data that parses, whatever
                    // its productId.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                } catch (JSONException e) {
                    // Malformed purchase data shows an error dialog and leaves MangaUtils.flagged
                    // unchanged.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("Failed to parse purchase data.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    e.printStackTrace();
                }
            }
        }

        // 9001 is the request code signIn uses for the interactive sign-in intent.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * With resetStore false only download data is reset; with true the whole MangaUtils store is
     * cleared as well, which the sign-out paths use. Nothing happens until the user presses the
     * positive button.
     */
    public void clearData(final boolean resetStore) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // For each name in the store's DOWNLOAD list, the download
                                    // thread is cancelled first. The saved Manga is then reset so
                                    // every chapter has downloadStatus 0, downloadNumber 0 and no
                                    // pages, storage becomes empty, and the record is written
                                    // back.
                                    ArrayList<String> mangas = MangaUtils.getStore(activity).getStringList("DOWNLOAD");
                                    for (String mangaName : mangas) {
                                        MangaUtils.cancelThread(mangaName);
                                        Manga manga = MangaStore.readManga(mangaName);

                                        if (manga != null) {

                                            manga.isDownloading = false;
                                            for (Manga.Chapter chapter : manga.chapters) {
                                                chapter.downloadStatus = 0;
                                                chapter.downloadNumber = 0;
                                                chapter.pages.clear();
                                            }
                                            manga.storage = "";
                                            MangaStore.writeManga(manga);
                                        }
                                    }

                                    // Files are removed after the records. cleanDirectory empties
                                    // the download and cover directories but leaves the
                                    // directories themselves in place.
                                    File file = new File(MangaUtils.storagePath);
                                    if (file.exists())
                                        FileUtils.cleanDirectory(file);

                                    File path = new File(MangaUtils.coverPath);
                                    if (path.exists())
                                        FileUtils.cleanDirectory(path);


                                } catch (Exception ex) {
                                    // Errors are only logged. The finally block still runs, so the
                                    // dialog is hidden and the DOWNLOAD list is reset either way.
                                    ex.printStackTrace();
                                } finally {

                                    // Store changes happen on the UI thread. DOWNLOAD is replaced
                                    // by an empty list, so a refreshDownloadProgress that follows
                                    // has nothing to walk, and resetStore additionally clears the
                                    // whole store.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList<String> downloadList = new ArrayList<String>();
                                            MangaUtils.getStore(activity).putStringList("DOWNLOAD", downloadList);

                                            if (resetStore)
                                                MangaUtils.getStore(activity).clear();

                                            progress.hide();
                                            // Recomputes usage, storage info and download counters
                                            // now that the download directories are empty.
                                            refreshStats(true);
                                        }
                                    });

                                }
                            }
                        });

                        thread.start();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        alertDialog.show();
    }

    /**
     * Casts the host to MainActivity and passes 5 to setSectionTitle, so this fragment can only be
     * attached to that activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(5);
    }

    /**
     * Starts two independent worker threads. The first measures the app folder on the storage and
     * writes row 6; the second reads free-space info into row 7. With onlyUsage true, the first
     * thread also runs refreshDownloadProgress before its UI update.
     */
    private void refreshStats(final boolean onlyUsage) {

        // Reset so the storage spinner ignores selections until the size is known again.
        dataLoaded = false;

        try {
            SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);

            // Counters are set only when a sign-in email is stored. Each counter is the size of
            // the matching list in the MangaUtils store.
            if (!mPrefs.getString("Email","").isEmpty()) {

                favoritesCount.setText(String.valueOf(MangaUtils.getStore(activity).getStringList("FAVORITES").size()));
                downloadCount.setText(String.valueOf(MangaUtils.getStore(activity).getStringList("DOWNLOAD").size()));
                recentCount.setText(String.valueOf(MangaUtils.getStore(activity).getStringList("RECENT").size()));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The progress dialog covers only the first thread; the result of thread2 may arrive
        // before or after the dialog closes.
        final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                long usage = 0;

                try {
                    // The size is taken of <storage root>/<app_name>. A missing folder or any
                    // error leaves usage at 0, which byteCountToDisplaySize shows as "0 bytes".
                    String downloadPath = MangaUtils.joinPaths(MangaUtils.getStoragePath(activity, false), getString(R.string.app_name));
                    File path = new File(downloadPath);
                    if (path.exists())
                        usage = FileUtils.sizeOfDirectory(new File(downloadPath));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The "0 bytes" text matters: onItemSelected checks whether row 6 starts with "0"
                // to decide that there is nothing to move.
                final String dataSize = FileUtils.byteCountToDisplaySize(usage);

                // Runs here on the worker thread, before the UI callback, so the manga records are
                // rewritten before dataLoaded becomes true.
                if (onlyUsage)
                    refreshDownloadProgress();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Row 6 is the data-usage row created in onCreateView.
                        settingItems.get(6).value = dataSize;
                        settingAdapter.notifyDataSetChanged();

                        progress.hide();
                        // Set last, after the adapter has refreshed, which lets onItemSelected
                        // respond to the storage spinner again.
                        dataLoaded = true;
                    }
                });
            }});
        thread.start();

        // thread2 touches neither dataLoaded nor the progress dialog; it only updates row 7.
        Thread thread2 = new Thread(new Runnable() {
            @Override
            public void run() {

                String info = null;
                try {
                    info = MangaUtils.getStorageSpaceInfo(MangaUtils.getStoragePath(activity, false));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Both a null from getStorageSpaceInfo and an exception end up showing "Not
                // Available!" on row 7.
                if (info == null)
                    info = "Not Available!";

                final String strInfo = info;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        settingItems.get(7).storageInfo = strInfo;
                        settingAdapter.notifyDataSetChanged();
                    }
                });
            }});
        thread2.start();
    }

    /**
     * Rebuilds the per-chapter download counters from files on disk, for each name in DOWNLOAD,
     * after cancelling that manga's thread, and writes each Manga back. It is called on a worker
     * thread from refreshStats. Any exception stops the whole pass and is only logged.
     */
    private void refreshDownloadProgress() {

        try
        {
            ArrayList<String> mangas = MangaUtils.getStore(activity).getStringList("DOWNLOAD");
            for (String mangaName : mangas) {
                MangaUtils.cancelThread(mangaName);
                Manga manga = MangaStore.readManga(mangaName);

                if (manga != null) {
                    manga.isDownloading = false;
                    for (Manga.Chapter chapter : manga.chapters) {
                        // recount finished chapters from the files actually on disk
                        if (chapter.downloadStatus == 2)
                            chapter.downloadStatus = 1;
                        // Status 2 is first lowered to 1, so a chapter returns to 2 only when the
                        // file count proves it. Example: a 20-page chapter at status 2 with 20
                        // files found ends at 2 with downloadNumber 20; with 15 files it ends at 1
                        // with downloadNumber 15. Status 0 chapters are not scanned and end with
                        // downloadNumber 0.
                        int count = 0;
                        if (chapter.downloadStatus == 1) {
                            for (Manga.MangaPage page : chapter.pages) {
                                // A page counts when getSavedFilePath returns non-null for its
                                // name under storagePath.
                                String filePath = MangaUtils.getSavedFilePath(page.name, MangaUtils.storagePath);
                                if (filePath != null)
                                    count += 1;
                            }
                        }

                        chapter.downloadNumber = count;
                        // count > 0 keeps a chapter with no pages from reaching status 2, since 0
                        // == 0 would otherwise match.
                        if (count > 0 && count == chapter.pages.size())
                            chapter.downloadStatus = 2;
                    }
                    // storage is recomputed from the manga's own folder under storagePath.
                    manga.storage = MangaUtils.loadStorage(MangaUtils.storagePath + "/" + mangaName);
                    MangaStore.writeManga(manga);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the sign-in block from the stored email. An empty value shows the sign-in button;
     * otherwise the email is written into the status view and the signed-in block is shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        if (mPrefs.getString("Email","").isEmpty())
            updateSignInUi(false);
        else {
            TextView status = (TextView) rootView.findViewById(R.id.status);
            status.setText(mPrefs.getString("Email",""));
            updateSignInUi(true);
        }
    }

    /**
     * On success with an account, stores Email and EmailName, asks whether to overwrite or merge
     * local data, and shows the signed-in block. Both failure branches revoke access and sign out;
     * their callback then removes the stored keys and calls clearData(true), which still waits for
     * the user's confirmation.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SettingFragment.SignIn", "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            if (acct != null) {
                TextView status = (TextView) rootView.findViewById(R.id.status);
                // The status view shows the display name here, while onStart shows the stored
                // email.
                status.setText(acct.getDisplayName());

                SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("Email", acct.getEmail());
                ed.putString("EmailName", acct.getDisplayName());
                ed.apply();

                // showOverwriteDialog leads to transferData, which reads Email from the
                // preferences. The apply call above must therefore come first; apply updates the
                // in-memory values at once.
                showOverwriteDialog();

                updateSignInUi(true);
            } else {
                updateSignInUi(false);

                try {
                    // revokeAccess and signOut are issued one after the other without waiting;
                    // their callbacks arrive independently.
                    revokeAccess();
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                            SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = mPrefs.edit();
                            ed.remove("Email");
                            ed.remove("EmailName");
                            ed.apply();

                            updateSignInUi(false);

                            clearData(true);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            updateSignInUi(false);

            try {
                revokeAccess();
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                        SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = mPrefs.edit();
                        ed.remove("Email");
                        ed.remove("EmailName");
                        ed.apply();

                        updateSignInUi(false);

                        clearData(true);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Toggles the sign-in button against the status and sign-out blocks, so exactly one of the two
     * sides is visible.
     */
    private void updateSignInUi(boolean signedIn) {
        if (signedIn) {

            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    /**
     * The positive button (overwrite) calls transferData(false) and the negative button (merge)
     * calls transferData(true). The dialog is not made non-cancelable, so dismissing it another
     * way skips the transfer entirely.
     */
    private void showOverwriteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.overwrite_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        transferData(false);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                transferData(true);
            }
        });

        alertDialog.show();
    }

    /**
     * Overwrite empties the download and cover directories and the store, then imports the
     * account's backup. Merge imports the backup on top of the local data and then uploads the
     * resulting preferences file. An empty download result skips the import in both modes.
     */
    private void transferData(final boolean merge) {

        final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!merge) {
                        File file = new File(MangaUtils.storagePath);
                        if (file.exists())
                            FileUtils.cleanDirectory(file);

                        File path = new File(MangaUtils.coverPath);
                        if (path.exists())
                            FileUtils.cleanDirectory(path);

                        MangaUtils.getStore(activity).clear();
                    }

                    SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                    if (merge) {
                        // In merge mode the order matters: download and import come first, then
                        // upload, so the uploaded file contains both the local and the remote
                        // entries.
                        String xmlData = MangaUtils.downloadBackup(mPrefs.getString("Email",""));
                        if (!xmlData.isEmpty())
                            MangaUtils.importBackupXml(xmlData, false);

                        MangaUtils.uploadBackup(mPrefs.getString("Email",""), DeviceUtils.getPrefsFilePath(activity));
                    } else {
                        String xmlData = MangaUtils.downloadBackup(mPrefs.getString("Email",""));
                        if (!xmlData.isEmpty())
                            MangaUtils.importBackupXml(xmlData, false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Also after a failure, so the wait dialog does not keep the screen blocked.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hide();
                        refreshStats(true);
                    }
                });
            }
        });

        updateThread.start();
    }

    /**
     * Only logs the connection result; the UI is not changed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("SettingFragment.SignIn", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Builds the client only once, with the default sign-in options plus the "email" scope and an
     * email request; later calls reuse the same client.
     */
    private void buildGoogleClient() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        }
    }

    /**
     * Tries a silent sign-in first, and a result that is available at once goes straight to
     * handleSignInResult. Otherwise the interactive intent is started with request code 9001. If
     * starting it throws, the pending silent result is awaited behind a progress dialog instead.
     */
    private void signIn() {

        buildGoogleClient();
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d("SettingFragment.SignIn", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            try
            {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, 9001);
            }
            catch (Exception ex)
            {
                // Fallback path: the dialog is hidden in the callback, before the result is
                // handled.
                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);

                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        progress.hide();

                        handleSignInResult(googleSignInResult);
                    }});
                ex.printStackTrace();
            }
        }
    }

    /**
     * On a worker thread, downloads and imports the account's backup, then uploads the merged
     * preferences file. Back on the UI thread it removes Email and EmailName, calls
     * clearData(true), shows the signed-out block and refreshes stats. Backup errors are only
     * logged, and the local sign-out still happens.
     */
    private void signOut() {

        final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                    String xmlData = MangaUtils.downloadBackup(mPrefs.getString("Email",""));
                    if (!xmlData.isEmpty())
                        MangaUtils.importBackupXml(xmlData, false);

                    MangaUtils.uploadBackup(mPrefs.getString("Email",""), DeviceUtils.getPrefsFilePath(activity));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Email is removed before clearData and refreshStats run, so refreshStats
                        // no longer updates the counters.
                        SharedPreferences mPrefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = mPrefs.edit();
                        ed.remove("Email");
                        ed.remove("EmailName");
                        ed.apply();

                        clearData(true);
                        updateSignInUi(false);

                        progress.hide();

                        refreshStats(true);
                    }
                });

            }});
        updateThread.start();
    }

    /**
     * Revokes the app's access for the account through googleApiClient. The callback resets the
     * sign-in block whatever status it receives.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                updateSignInUi(false);
            }
        });
    }

    /**
     * Builds each row once and keeps it in cachedViews, so the listeners wired in getView stay
     * attached to their controls. The adapter also acts as the storage spinner's selection
     * listener.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {

        private List<SettingItem> items;
        private int layoutRes;
        private Context context;

        /**
         * Grows by one row each time getView builds a row; its size decides whether getView
         * inflates a new row or reuses a cached one.
         */
        private List<View> cachedViews;

        public SettingAdapter(Context context, int layoutResourceId, List<SettingItem> data) {
            super(context, layoutResourceId, data);

            this.items = data;
            this.layoutRes = layoutResourceId;
            this.context = context;

            cachedViews = new ArrayList<View>();
        }

        /**
         * Spacer rows (iconRes 0) report themselves as disabled, so the list delivers no clicks
         * for them.
         */
        @Override
        public boolean isEnabled(int position)
        {
            SettingItem item = items.get(position);

            if (item.iconRes == 0)
                return false;
            return true;
        }

        /**
         * A new row is inflated when position is not below cachedViews.size(). Otherwise
         * cachedViews.get(position) is returned with its texts refreshed.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final SettingItem item = items.get(position);
            View row = convertView;

            if (cachedViews.size() <= position) {

                ViewHolder holder = new ViewHolder();

                try {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    row = inflater.inflate(layoutRes, null);

                    holder.iconView = (ImageView)row.findViewById(R.id.item_icon);
                    holder.titleView = (TextView)row.findViewById(R.id.item_title);
                    holder.valueView = (TextView)row.findViewById(R.id.item_value);
                    holder.storageView = (TextView)row.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner)row.findViewById(R.id.spinner);
                    holder.segmentControl = (SegmentedRadioGroup)row.findViewById(R.id.segmentControl);
                    holder.switchButton = (SwitchButton)row.findViewById(R.id.switchButton);

                    // Defaults: icon, title and value are shown, while the spinner and storage
                    // text stay hidden until a row type below asks for them.
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.GONE);
                    holder.storageView.setVisibility(View.GONE);

                    // Spacers hide all content on a transparent background. Other rows set the
                    // segment and switch to INVISIBLE, which keeps their layout space, until one
                    // of the row-type blocks below shows them.
                    if (item.iconRes == 0) {
                        row.setBackgroundResource(R.drawable.transparent);
                        holder.iconView.setVisibility(View.GONE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);
                        holder.segmentControl.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.GONE);
                    } else {
                        row.setBackgroundColor(Color.WHITE);
                        holder.iconView.setImageResource(item.iconRes);
                        holder.titleView.setText(item.title);
                        holder.valueView.setText(item.value);
                        holder.segmentControl.setVisibility(View.INVISIBLE);
                        holder.switchButton.setVisibility(View.INVISIBLE);
                    }

                    // Storage row: the spinner lists each storage entry's name and selects the one
                    // whose name equals the saved path.
                    if (item.iconRes == R.drawable.storage) {
                        holder.storageView.setText(item.storageInfo);
                        holder.storageView.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        // The listener is removed before setAdapter and setSelection, so building
                        // the row triggers no save; it is attached again at the end of this block.
                        holder.spinner.setOnItemSelectedListener(null);

                        // reload the storage list when it is empty
                        if (MangaUtils.storages.size() == 0)
                            MangaUtils.storages = Storage.getStorages(context);

                        String[] arrayPaths = new String[MangaUtils.storages.size()];
                        String path = MangaUtils.getStoragePath(context, true);

                        int selectedIndex = -1;

                        int index = 0;
                        for (Storage.StorageEntry entry : MangaUtils.storages) {
                            arrayPaths[index] = entry.getName();

                            if (path != null && path.contentEquals(arrayPaths[index]))
                                selectedIndex = index;
                            index += 1;
                        }

                        // If the saved path matches no entry name, it is appended as an extra
                        // choice and selected. Example: two entries and an unmatched path give
                        // three items with selectedIndex 2. Choosing that index later falls
                        // outside the storages list, and onItemSelected shows "Not Available!".
                        if (selectedIndex == -1 && path != null) {
                            String[] newArrayPaths = new String[arrayPaths.length + 1];

                            for (int i = 0; i < arrayPaths.length; i++)
                                newArrayPaths[i] = arrayPaths[i];

                            selectedIndex = arrayPaths.length;
                            newArrayPaths[arrayPaths.length] = path;
                            arrayPaths = newArrayPaths;
                        }

                        // A null path with no match falls back to the first entry.
                        if (selectedIndex < 0)
                            selectedIndex = 0;

                        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, arrayPaths);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        // The second argument, false, selects without animation.
                        holder.spinner.setSelection(selectedIndex, false);

                        // Connects this adapter's onItemSelected, which stays inactive until
                        // dataLoaded is true.
                        holder.spinner.setOnItemSelectedListener(this);
                    }

                    // Default-screen row: the four section titles in fixed order. The chosen index
                    // goes straight to saveDefaultScreen and comes back through getDefaultScreen,
                    // so both sides rely on this order.
                    if (item.iconRes == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);

                        String[] arrayPaths = new String[] {getString(R.string.title_section1), getString(R.string.title_section2),
                                getString(R.string.title_section3), getString(R.string.title_section4) } ;

                        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, arrayPaths);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        // Selected before the listener is attached below, so the initial value is
                        // not saved again.
                        holder.spinner.setSelection(MangaUtils.getDefaultScreen(context), false);

                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                                MangaUtils.saveDefaultScreen(context, which);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }

                    // Like the adult, zoom and notification rows below, this switch sets its
                    // checked state before adding its listener, so the initial value is not
                    // written back.
                    if (item.iconRes == R.drawable.auto_delete) {
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);

                        holder.switchButton.setChecked(MangaUtils.isAutoDelete(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                MangaUtils.saveAutoDelete(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.adult) {
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);

                        holder.switchButton.setChecked(MangaUtils.isAdultContent(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                MangaUtils.saveAdultContent(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.orientation) {
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                        // The stored orientation picks the button; any value other than sensor
                        // landscape or sensor portrait checks btnBoth.
                        switch (MangaUtils.getScreenOrientation(activity)) {
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                                holder.segmentControl.check(R.id.btnLandscape);
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                                holder.segmentControl.check(R.id.btnPortrait);
                                break;
                            default:
                                holder.segmentControl.check(R.id.btnBoth);
                        }

                        holder.segmentControl.setVisibility(View.VISIBLE);
                        // Attached after check(), so the initial check saves nothing. A change
                        // saves the new mode and applies it to the activity at once.
                        holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.btnLandscape)
                                    MangaUtils.saveScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                else if (checkedId == R.id.btnPortrait)
                                    MangaUtils.saveScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                else if (checkedId == R.id.btnBoth)
                                    MangaUtils.saveScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                                // Reads the value back from MangaUtils rather than using the local
                                // choice, so the saved setting and the applied one stay the same.
                                activity.setRequestedOrientation(MangaUtils.getScreenOrientation(activity));
                            }
                        });
                    }

                    if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);

                        holder.switchButton.setChecked(MangaUtils.isZoomControls(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                MangaUtils.saveZoomControls(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.notification) {
                        ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);

                        holder.switchButton.setChecked(MangaUtils.isNotificationEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                // The alarm is scheduled or cancelled first, then the flag is
                                // saved.
                                if (isChecked)
                                    NotificationEventReceiver.scheduleAlarm(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);

                                MangaUtils.saveNotification(activity, isChecked);
                            }
                        });
                    }
                } catch (Exception ex)
                {
                    // A failure in any row type is logged; the row built so far is still tagged,
                    // cached and returned.
                    ex.printStackTrace();
                }

                // The holder is stored as the tag so the reuse branch can update the texts without
                // looking up views again.
                row.setTag(holder);

                cachedViews.add(row);
            } else {
                // Reused rows refresh only the title, value and storage text. Spinners, switches
                // and the segment keep the state they were given when the row was built.
                row = cachedViews.get(position);

                ViewHolder holder = (ViewHolder)row.getTag();

                holder.titleView.setText(item.title);
                holder.valueView.setText(item.value);
                holder.storageView.setText(item.storageInfo);
            }

            return row;
        }

        /**
         * Moves downloads and covers to the chosen storage and offers to move the existing files.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int which, long id) {

            if (!dataLoaded)
                return;

            // The old paths are captured first, because MangaUtils.storagePath and coverPath are
            // overwritten below and the move needs both old and new values.
            final String oldStoragePath = MangaUtils.storagePath;
            final String oldCoverPath = MangaUtils.coverPath;

            // Indices past the storages list, such as the appended saved path, only set row 7 to
            // "Not Available!".
            if (which < MangaUtils.storages.size() && which >= 0) {
                Storage.StorageEntry entry = MangaUtils.storages.get(which);

                // An unavailable entry shows a message and leaves the saved storage and both paths
                // unchanged.
                if (entry.unavailable) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setMessage(getString(R.string.sdcard_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    settingAdapter.notifyDataSetChanged();
                } else {

                    // The new paths are <entry>/<app_name>/MangaDownload and
                    // <entry>/<app_name>/MangaCover. They take effect before the user answers the
                    // move question.
                    MangaUtils.saveStorageInfo(context, entry);

                    MangaUtils.storagePath = MangaUtils.joinPaths(entry.path, getString(R.string.app_name), "MangaDownload");
                    MangaUtils.coverPath = MangaUtils.joinPaths(entry.path, getString(R.string.app_name), "MangaCover");

                    // A row 6 value starting with "0" means the measured usage was zero bytes. In
                    // that case nothing is moved and only the stats are refreshed.
                    if (!settingItems.get(6).value.startsWith("0")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(getString(R.string.change_storage_msg));

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // The old directory size is measured inside the click
                                        // handler, before any thread is started.
                                        File oldStorage = new File(oldStoragePath);
                                        long dirSize = 0;
                                        if (oldStorage.exists())
                                            dirSize = FileUtils.sizeOfDirectory(oldStorage);

                                        // When there is not enough space, a failure dialog is
                                        // shown and stats are refreshed once it is dismissed;
                                        // nothing is copied.
                                        if (!MangaUtils.hasEnoughSpace(dirSize)) {

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                                    alertDialog.setTitle(getString(R.string.transfer_fail_msg));
                                                    alertDialog.setMessage(getString(R.string.not_enough_sd_msg));
                                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    refreshStats(true);
                                                                }
                                                            });
                                                        }
                                                    });
                                                    alertDialog.show();
                                                }
                                            });
                                        } else {

                                            // A titled, non-cancelable progress dialog, hidden
                                            // only in the thread's finally block.
                                            final ProgressDialog progress = ProgressDialog.show(activity, getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);

                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        File storage = new File(oldStoragePath);
                                                        // Each directory is copied and then deleted only
                                                        // when its path changed (compared without regard to
                                                        // case) and the old directory exists. Choosing the
                                                        // same storage therefore moves nothing.
                                                        if (!oldStoragePath.equalsIgnoreCase(MangaUtils.storagePath) && storage.exists()) {

                                                            FileUtils.copyDirectory(storage, new File(MangaUtils.storagePath));
                                                            FileUtils.deleteDirectory(storage);
                                                        }

                                                        File oldCovers = new File(oldCoverPath);
                                                        if (!oldCoverPath.equalsIgnoreCase(MangaUtils.coverPath) && oldCovers.exists()) {
                                                            FileUtils.copyDirectory(oldCovers, new File(MangaUtils.coverPath));
                                                            FileUtils.deleteDirectory(oldCovers);
                                                        }
                                                    } catch (final Exception ex) {
                                                        // The error text is shown in a long toast when there
                                                        // is one. If the downloads copy throws, the covers
                                                        // are not attempted.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ex.getLocalizedMessage() != null)
                                                                    Toast.makeText(context,"ERROR: " +  ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        });

                                                        ex.printStackTrace();
                                                    } finally {
                                                        // Runs after both success and failure, hiding the
                                                        // dialog and refreshing the stats.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progress.hide();
                                                                refreshStats(true);
                                                            }
                                                        });
                                                    }

                                                }
                                            });
                                            thread.start();
                                        }
                                    }
                                });

                        // Declining keeps the new paths; the old files stay where they were, and
                        // only the stats are refreshed.
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshStats(true);
                                            }
                                        });
                                    }
                                });

                        alertDialog.show();
                    } else
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshStats(true);
                            }
                        });
                }
            } else {
                settingItems.get(7).storageInfo = "Not Available!";
                settingAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * Views looked up once per row in getView and kept as the row's tag for the reuse branch.
         */
        private class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView valueView;
            TextView storageView;
            Spinner spinner;
            SegmentedRadioGroup segmentControl;
            SwitchButton switchButton;
        }
    }

    /**
     * Plain row data. iconRes doubles as the row's identity for both click dispatch and row type,
     * and 0 marks a spacer.
     */
    public class SettingItem {
        public SettingItem(int resIcon, String whichTitle, String whichValue) {
            this.iconRes = resIcon;
            this.title = whichTitle;
            this.value = whichValue;

            // Starts empty. Only the storage row displays it, and refreshStats or onItemSelected
            // fill it in.
            this.storageInfo = "";
        }

        public int  iconRes;
        public String title;
        public String value;
        public String storageInfo;
    }
}
