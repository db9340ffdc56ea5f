/*
 * Static helpers and shared static state for the manga reader. Small settings are kept as
 * key/value pairs in the "MangaInfo" preferences file. Chapter downloads run as threads in one
 * shared map, with at most two running at a time. A freshly scraped Manga is merged with its saved
 * copy from MangaStore, and files are read and written under a storage root after their names are
 * cleaned. Storage space is checked, and a backup is synced over FTP: it is downloaded, its XML is
 * merged into the store, and the local preferences file can then be uploaded.
 */
package com.norlerio.manga_en_espanol.common;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class MangaUtils {
    public final static String[] listUrls = new String[]{
            "http://es.ninemanga.com/category/index",
            "http://es.ninemanga.com/list/New-Update/",
            "http://es.ninemanga.com/list/New-Book/"
    };

    public final static String[] completedUrls = new String[]{
            "http://es.ninemanga.com/category/index/category/completed",
            "http://es.ninemanga.com/category/index/category/updated"
    };

    public final static List<String> adultGenres = Arrays.asList(
            "Adulto", "Adult", "Josei", "Hentai", "Maduro", "Seinen", "Ecchi", "Yaoi", "Smut");

    public final static List<String> genres = Arrays.asList(
            "Adulto",
            "Apocal\u00edPtico",
            "Cotidiano",
            "Delincuentes",
            "Demonios",
            "Deporte",
            "Gore",
            "Har\u00e9N",
            "Karate",
            "Mafia",
            "Makoto",
            "Mangasutra",
            "Manhwa",
            "Manwha",
            "Militar",
            "M\u00fasica",
            "None",
            "Org\u00eda",
            "Policial",
            "Porno",
            "Reencarnaci\u00f3n",
            "Rom\u00e1ntica",
            "Rom\u00e1ntico",
            "Sexo",
            "Shonen Ai",
            "Shounen-Ai",
            "Super Natural",
            "Superheroes",
            "Supervivencia",
            "Terror",
            "Terror Psicol\u00f3Gico",
            "Thriller",
            "Transexual",
            "Vida Escolar.",
            "Webcomic",
            "Yura"
    );

    /**
     * Semicolon-separated tags used by areGenresAllowed; an empty string blocks nothing.
     */
    public static String blockedTags = "";
    public static String searchQuery = "";
    public static String currentUrl = "";
    /**
     * Default root for the file helpers, used whenever their basePath argument is null or empty;
     * if it is also empty, downloadToStorage and loadThumbnail do nothing.
     */
    public static String storagePath = "";
    public static String coverPath = "";

    public static List<Storage.StorageEntry> storages;
    public static BackupManager backupManager;
    public static com.android.vending.billing.IInAppBillingService ftpClient;

    /**
     * Count of download threads started by startDownload and startNextThread, which stop starting
     * new threads once it reaches two; this class only increments it, so the count must be lowered
     * elsewhere when a download ends or no further queued thread will start.
     */
    public static int activeDownloads = 0;
    public static boolean flagged = false;

    /**
     * Fallback context for getStore(), hasFreeSpace, hasEnoughSpace and syncBackupAsync when they
     * are given no context of their own.
     */
    public static Activity currentActivity;

    /**
     * Created lazily by getStore or replaced by initStore; importBackupXml and importList reach it
     * only through getStore().
     */
    private static DeviceUtils store;

    /**
     * The context is used only on the first call; once the store exists, later contexts are
     * ignored.
     */
    public static DeviceUtils getStore(Context context) {
        if (MangaUtils.store == null) {
            initStore(context);
        }

        return MangaUtils.store;
    }

    /**
     * Returns null if no store has been created yet and currentActivity is also null, so callers
     * without a context depend on currentActivity having been set.
     */
    public static DeviceUtils getStore() {
        if (MangaUtils.store == null && MangaUtils.currentActivity != null) {
            initStore(MangaUtils.currentActivity);
        }

        return MangaUtils.store;
    }

    /**
     * Always builds a new DeviceUtils, replacing any existing one.
     */
    public static void initStore(Context context) {
        MangaUtils.store = new DeviceUtils(context);
    }

    /**
     * Makes network calls on the calling thread, so it must not run on the Android main thread.
     * Each of the two checks is attempted in turn, and any exception inside a check only makes
     * that check fail. ValidData is written only as true, so a true stored by an earlier run is
     * never cleared here.
     */
    public static boolean validateData(Context context) {
        boolean valid = false;
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version1 = pInfo.versionName;
            // If the page has no such div, first() returns null and ownText() throws; the catch
            // then leaves valid false, and the second check runs.
            String version2 = Jsoup.connect(String.format("https://play.google.com/store/apps/details?id=%s&hl=en", context.getPackageName()))
                    .timeout(3000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();

            // The installed version passes when it is not newer than the listed one: "1.2.3" gives
            // 10203 and "1.2.10" gives 10210, so an installed 1.2.3 against a listed 1.2.10 is
            // valid.
            if (parseVersion(version1) <= parseVersion(version2)) {
                valid = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Second check: the per-package file must hold exactly the fixed marker text, with no
        // surrounding whitespace, for validation to pass.
        if (!valid) {
            try {
                URL url = new URL("http://updates.example/Data/Manga_Android/" + context.getPackageName() + ".tvt");
                if (org.apache.commons.io.IOUtils.toString(url).equals("OwnerTag")) {
                    valid = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (valid) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ValidData", true);
            editor.apply();
        }

        return valid;
    }

    /**
     * Recursively splits at the last dot and weights each component by 100: "2.5.1" becomes
     * parseVersion("2.5") * 100 + 1 = (2 * 100 + 5) * 100 + 1 = 20501. A component of 100 or more
     * spills into the next position, so "1.100" and "2.0" both give 200. A non-numeric or empty
     * component makes Long.valueOf throw.
     */
    private static long parseVersion(String text) {
        text = text.trim();
        if (text.contains(".")) {
            int pos = text.lastIndexOf(".");
            return parseVersion(text.substring(0, pos)) * 100 + parseVersion(text.substring(pos + 1));
        } else {
            return Long.valueOf(text);
        }
    }

    /**
     * Any connected active network counts as available; the Wi-Fi and mobile branches are empty,
     * so both types give the same result. getActiveNetworkInfo returns null when there is no
     * network, which gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile provider's data plan
            }

            isConnected = true;
        }

        return isConnected;
    }

    /**
     * An empty genres string is never allowed. Tags are matched as substrings, so the blocked tag
     * "Adult" also rejects "Adulto, Drama". String.split drops trailing empty entries, so "Yaoi;"
     * behaves the same as "Yaoi".
     */
    public static boolean areGenresAllowed(String genres) {
        boolean allowed = false;

        if (!genres.isEmpty()) {
            allowed = true;
            if (!MangaUtils.blockedTags.isEmpty()) {
                String[] tags = MangaUtils.blockedTags.split(";");
                for (String tag : tags) {
                    if (genres.contains(tag)) {
                        allowed = false;
                        break;
                    }
                }
            }
        }

        return allowed;
    }

    /**
     * Holds both running threads and queued threads still in the NEW state; entries are removed
     * only by cancelThread, so finished threads stay here until they are cancelled or replaced.
     */
    private static Map<String, Thread> threads = new HashMap<>();
    /**
     * A thread for a key that is already tracked is interrupted and replaced. The new thread is
     * always registered, but it starts only while fewer than two downloads are active; otherwise
     * it waits in the NEW state for startNextThread. The nested cancelThread call is synchronized
     * on the same class lock, which the current thread already holds.
     */
    public static synchronized void startDownload(String key) {
        if (threads.containsKey(key)) {
            cancelThread(key);
        }

        Thread t = new Thread(new ChapterDownloadTask(key));
        threads.put(key, t);
        if (MangaUtils.activeDownloads < 2) {
            MangaUtils.activeDownloads++;
            t.start();
        }
    }

    /**
     * An untracked key reports finished. A queued thread that has not started is not alive either,
     * so it also reports finished.
     */
    public static boolean isThreadFinished(String key) {
        if (threads.containsKey(key)) {
            return !threads.get(key).isAlive();
        } else {
            return true;
        }
    }

    public static boolean isNotTracked(String key) {
        return !threads.containsKey(key);
    }

    /**
     * Starts at most one queued thread per call. HashMap iteration order decides which one runs,
     * so queued downloads are not started in the order they were added. An exception from start()
     * is logged and the loop moves on to the next thread.
     */
    public static synchronized void startNextThread() {
        if (MangaUtils.activeDownloads < 2) {
            for (Thread t : threads.values()) {
                try {
                    if (t.getState() == Thread.State.NEW) {
                        MangaUtils.activeDownloads++;
                        t.start();
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * interrupt() only asks the task to stop; the task must notice it. activeDownloads is not
     * changed here, even when the cancelled thread was running.
     */
    public static synchronized void cancelThread(String key) {
        Thread t = threads.get(key);
        if (t != null) {
            t.interrupt();
            threads.remove(key);
        }
    }

    /**
     * A saved copy with an empty name is treated like no saved copy. If m has no chapters, it
     * takes all saved chapters. Otherwise each chapter takes the pages of the first saved chapter
     * with the same name, but only when it has no pages of its own. Chapters that are not in the
     * saved copy are left as they are.
     */
    public static Manga fillMissingChapters(Manga m) {
        Manga saved = MangaStore.readManga(m.name);
        if (saved != null && !saved.name.isEmpty()) {
            if (m.chapters.size() == 0) {
                m.chapters.addAll(saved.chapters);
            } else {
                for (int i = 0; i < m.chapters.size(); i++) {
                    Manga.Chapter helper = m.chapters.get(i);
                    for (Manga.Chapter c : saved.chapters) {
                        if (helper.name.equals(c.name)) {
                            if (helper.pages.size() == 0)
                                helper.pages.addAll(c.pages);

                            break;
                        }
                    }
                }
            }
        }

        return m;
    }

    /**
     * Same matching as fillMissingChapters, plus per-chapter state. isRead is copied only when the
     * saved value is true, so a read chapter is never marked unread here. downloadStatus is copied
     * only when the current value is 0, so a status already set on m wins.
     */
    public static Manga fillChapterDetails(Manga m) {
        Manga saved = MangaStore.readManga(m.name);
        if (saved != null && !saved.name.isEmpty()) {
            if (m.chapters.size() == 0) {
                m.chapters.addAll(saved.chapters);
            } else {
                for (int i = 0; i < m.chapters.size(); i++) {
                    Manga.Chapter helper = m.chapters.get(i);
                    for (Manga.Chapter c : saved.chapters) {
                        if (helper.name.equals(c.name)) {
                            if (helper.pages.size() == 0)
                                helper.pages.addAll(c.pages);
                            if (c.isRead)
                                helper.isRead = c.isRead;
                            if (helper.downloadStatus == 0)
                                helper.downloadStatus = c.downloadStatus;

                            break;
                        }
                    }
                }
            }
        }

        return m;
    }

    /**
     * Copies desc, isNew and isDownloading from the saved copy. Each chapter with a matching name
     * is replaced by the saved Chapter object, keeping only the current selected flag. After this,
     * m and the saved copy share those Chapter instances.
     */
    public static Manga refreshChapters(Manga m) {
        Manga saved = MangaStore.readManga(m.name);
        if (saved != null && !saved.name.isEmpty()) {
            m.desc = saved.desc;
            m.isNew = saved.isNew;
            m.isDownloading = saved.isDownloading;

            if (m.chapters.size() == 0) {
                m.chapters.addAll(saved.chapters);
            } else {
                for (int i = 0; i < m.chapters.size(); i++) {
                    Manga.Chapter helper = m.chapters.get(i);
                    for (Manga.Chapter c : saved.chapters) {
                        if (helper.name.equals(c.name)) {
                            c.selected = helper.selected;
                            // Removing and then adding at the same index keeps the list size and
                            // order, so the loop index stays valid.
                            m.chapters.remove(i);
                            m.chapters.add(i, c);
                            break;
                        }
                    }
                }
            }
        }

        return m;
    }

    /**
     * Looks under basePath first and falls back to storagePath, so files saved before basePath was
     * in use are still found. The name is cleaned with the same regex used when saving, so both
     * sides produce the same file name.
     */
    public static boolean isSavedFile(String fileName, String basePath) {
        String path = MangaUtils.storagePath;
        if (basePath != null && !basePath.isEmpty())
            path = basePath;

        fileName = fileName.replaceAll(regex, "");

        File file = new File(path, fileName);
        if (!file.exists() && !path.equals(MangaUtils.storagePath))
            file = new File(MangaUtils.storagePath, fileName);

        return file.exists();
    }

    /**
     * Uses the same two-folder lookup as isSavedFile and returns null when neither folder has the
     * file.
     */
    public static String getSavedFilePath(String fileName, String basePath) {
        String path = MangaUtils.storagePath;
        if (basePath != null && !basePath.isEmpty())
            path = basePath;

        fileName = fileName.replaceAll(regex, "");

        File file = new File(path, fileName);
        if (!file.exists() && !path.equals(MangaUtils.storagePath))
            file = new File(MangaUtils.storagePath, fileName);

        if (file.exists())
            return file.getAbsolutePath();

        return null;
    }

    /**
     * Returns false when no root is known or when any step throws, and logs the message. Because
     * the regex keeps "/", imgName can name a subfolder: "Naruto/1/01.jpg" creates "Naruto/1"
     * under the root before the copy.
     */
    public static boolean downloadToStorage(URL imgUrl, String imgName, String basePath) {
        boolean stored = false;
        String path = MangaUtils.storagePath;
        if (basePath != null && !basePath.isEmpty())
            path = basePath;

        if (!path.isEmpty()) {
            try {
                File folder = new File(path);
                if (!folder.exists())
                    folder.mkdirs();

                imgName = imgName.replaceAll(regex, "");
                if (imgName.contains("/")) {
                    String folderName = imgName.substring(0, imgName.lastIndexOf("/"));
                    folder = new File(path + "/" + folderName);
                    if (!folder.exists())
                        folder.mkdirs();
                }

                FileUtils.copyURLToFile(imgUrl, new File(path + "/" + imgName));
                stored = true;
            } catch (Exception ex) {
                Log.e("saveToExternalStorage", String.valueOf(ex.getMessage()));
            }
        }

        return stored;
    }

    /**
     * Only a read-write mount counts; a read-only mount returns false.
     */
    public static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Checks the path saved under "Storage-Info", not the storagePath field. If there is no saved
     * path or no currentActivity, the exception is caught and the result is false. Only more than
     * 1000 free bytes counts as having space.
     */
    public static boolean hasFreeSpace() {
        boolean gotSpace = false;

        try {
            if (isExternalStorageMounted()) {
                StatFs statFs = new StatFs(getStoragePath(MangaUtils.currentActivity, false));
                long availableBytes;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableBytes = statFs.getAvailableBytes();
                } else {
                    // Before API 18 the size is blocks times block size, computed as long so the
                    // product does not overflow int.
                    availableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

                    availableBytes = availableBytes < 0 ? availableBytes * -1 : availableBytes;
                }

                if (availableBytes > 1000)
                    gotSpace = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return gotSpace;
    }

    /**
     * Formats free and total space as "free / total" with byteCountToDisplaySize, which rounds
     * down to whole units (for example "3 GB / 14 GB"). Nothing is caught here, so an invalid path
     * throws to the caller.
     */
    public static String getStorageSpaceInfo(String path) {
        StatFs statFs = new StatFs(path);
        long availableBytes, totalBytes;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBytes = statFs.getAvailableBytes();
            totalBytes = statFs.getTotalBytes();
        } else {
            availableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            totalBytes = (long) statFs.getBlockCount() * statFs.getBlockSize();

            availableBytes = availableBytes < 0 ? availableBytes * -1 : availableBytes;
            totalBytes = totalBytes < 0 ? totalBytes * -1 : totalBytes;
        }

        return FileUtils.byteCountToDisplaySize(availableBytes) + " / " + FileUtils.byteCountToDisplaySize(totalBytes);
    }

    /**
     * Same source and fallbacks as hasFreeSpace, but the free space must be strictly greater than
     * requiredBytes; an unmounted card or any exception returns false.
     */
    public static boolean hasEnoughSpace(long requiredBytes) {
        boolean gotSpace = false;

        try {
            if (isExternalStorageMounted()) {
                StatFs statFs = new StatFs(getStoragePath(MangaUtils.currentActivity, false));
                long availableBytes;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableBytes = statFs.getAvailableBytes();
                } else {
                    availableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
                    availableBytes = availableBytes < 0 ? availableBytes * -1 : availableBytes;
                }

                if (availableBytes > requiredBytes)
                    gotSpace = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return gotSpace;
    }

    /**
     * Returns null when no root is known, when the file is missing, or when the file cannot be
     * decoded, since decodeFile returns null in those cases.
     */
    public static Bitmap loadThumbnail(String imgName, String basePath) {
        Bitmap bmp = null;
        String path = MangaUtils.storagePath;
        if (basePath != null && !basePath.isEmpty())
            path = basePath;

        try {
            if (!path.isEmpty()) {
                imgName = imgName.replaceAll(regex, "");
                bmp = BitmapFactory.decodeFile(path + "/" + imgName);
            }
        } catch (Exception ex) {
            Log.e("getThumbnail() external", String.valueOf(ex.getMessage()));
        }

        return bmp;
    }

    /**
     * Both large and xlarge layouts count, because the size bucket is compared with >=.
     */
    public static boolean isLargeScreen(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Every setting here lives in the "MangaInfo" file, and apply() writes it to disk
     * asynchronously.
     */
    public static void saveScreenOrientation(Context context, int orientation) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Screen-Orientation", orientation);
        editor.apply();
    }

    public static int getScreenOrientation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        // With nothing saved, the orientation follows the sensor.
        return prefs.getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Stored as "name:path"; getStoragePath and getStorageInfo split on ":", so a colon inside the
     * name or the path breaks reading it back. For example, getStorageInfo then returns null
     * because there are more than two parts.
     */
    public static void saveStorageInfo(Context context, Storage.StorageEntry entry) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Storage-Info", entry.getName() + ":" + entry.path);
        editor.apply();
    }

    /**
     * Each part is cleaned first, which also removes spaces. A "/" is inserted only when the part
     * does not start with one and the buffer does not already end with one: ("/sdcard/Manga", "One
     * Piece", "1.jpg") gives "/sdcard/Manga/OnePiece/1.jpg".
     */
    public static String joinPaths(String... parts) {
        StringBuffer path = new StringBuffer();
        for (String part : parts) {
            part = part.replaceAll(MangaUtils.regex, "");
            if (part.startsWith("/") || path.length() == 0 || path.toString().endsWith("/"))
                path.append(part);
            else
                path.append("/" + part);
        }

        return path.toString();
    }

    /**
     * showName picks the name part (index 0), otherwise the path part (index 1). Returns null when
     * nothing is saved or when an exception occurs, for example a value with no colon when the
     * path part is asked for.
     */
    public static String getStoragePath(Context context, boolean showName) {
        String path = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
            path = prefs.getString("Storage-Info", null);
            if (path != null) {
                path = showName ? path.split(":")[0] : path.split(":")[1];
            }
        } catch (Exception ex) { }

        return path;
    }

    /**
     * Returns the {name, path} pair only when the saved value splits into exactly two parts, and
     * null otherwise.
     */
    public static String[] getStorageInfo(Context context) {
        String[] storageInfo = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
            String temp = prefs.getString("Storage-Info", null);
            if (temp != null && temp.split(":").length == 2) {
                storageInfo = temp.split(":");
            }
        } catch (Exception ex) { }

        return storageInfo;
    }

    public static void saveDefaultScreen(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Default-Screen", index);
        editor.apply();
    }

    public static int getDefaultScreen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        // 0 is the default screen index when none has been saved.
        return prefs.getInt("Default-Screen", 0);
    }

    public static void saveAdultContent(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Adult-Content", value);
        editor.apply();
    }

    public static boolean isAdultContent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("Adult-Content", false);
    }

    public static void saveAutoDelete(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Auto-Delete", value);
        editor.apply();
    }

    public static boolean isAutoDelete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("Auto-Delete", false);
    }

    public static void saveZoomControls(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Zoom-Controls", value);
        editor.apply();
    }

    public static boolean isZoomControls(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("Zoom-Controls", false);
    }

    public static void saveNotification(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Notification", value);
        editor.apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("Notification", false);
    }

    public static void saveReadMode(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Read-Mode", value);
        editor.apply();
    }

    /**
     * 0 is the default read mode when none has been saved.
     */
    public static int getReadMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return prefs.getInt("Read-Mode", 0);
    }

    /**
     * Removes every run of characters outside the class. Java's \w is ASCII-only by default, so
     * spaces, colons and accented Latin letters are dropped while Cyrillic letters are kept:
     * "Capítulo 1.jpg" becomes "Captulo1.jpg".
     */
    private static final String regex = "[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+";
    /**
     * Returns the total size of the directory as display text; a missing path gives the text for 0
     * bytes. If the path exists but is not a directory, sizeOfDirectory throws and the empty
     * string is returned, which StorageInfoLoader then skips.
     */
    public static String loadStorage(String filepath) {
        filepath = filepath.replaceAll(regex, "");
        File file = new File(filepath);
        String value = "";

        try {
            value = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectory(file) : 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getLocalizedMessage() != null)
                Log.e("loadStorage", ex.getLocalizedMessage());
        }

        return value;
    }

    /**
     * A manga already flagged as new returns true without any network call. Otherwise the page is
     * fetched, and the first list item with at least two links gives the newest chapter's name
     * from its first link and its number from its last span. m.chapter is always overwritten (with
     * "" if no item matched) and saved. A null saved manga, a missing container or a network error
     * all return false.
     */
    public static boolean checkMangaUpdate(String mangaId) {
        try {
            Manga m = MangaStore.readManga(mangaId);
            if (!m.isNew) {
                Document doc = Jsoup.connect(m.link + "?waring=1").timeout(20000).get();
                Element ulContainer = doc.body().getElementsByClass("silde").first();
                String tempName = "";
                String tempNum = "";

                for (Element li : ulContainer.getElementsByTag("li")) {
                    if (li.getElementsByTag("a").size() >= 2) {
                        tempName = li.getElementsByTag("a").first().text();
                        tempNum = li.getElementsByTag("span").last().ownText();
                        break;
                    }
                }

                m.chapter = tempNum;
                // The manga becomes new only if it has saved chapters and the scraped name
                // differs, ignoring case, from its first saved chapter; isNew is never cleared
                // here.
                if (m.chapters.size() > 0 && !tempName.isEmpty() && !tempName.equalsIgnoreCase(m.chapters.get(0).name)) {
                    m.isNew = true;
                }
                MangaStore.persistManga(m);

                return m.isNew;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Starts the su binary at its fixed path with stderr merged into stdout. It writes the command
     * to the shell's input and closes it, so the shell exits after running it. All output is read
     * before waitFor, so a full output pipe cannot block the process. The call blocks until su
     * exits, and each returned line ends with "\n".
     */
    public static String runSuCommand(String command) throws IOException, InterruptedException {
        Process p;
        OutputStream os;
        StringBuffer output = new StringBuffer();

        //Root command execute is here
        p = new ProcessBuilder().command("/system/xbin/su")
                .redirectErrorStream(true).start();

        os = p.getOutputStream();

        os.write(command.getBytes());

        // Close the shell input
        os.flush();
        os.close();

        BufferedReader reader =
                new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line = "";
        while ((line = reader.readLine()) != null) {
            output.append(line + "\n");
        }

        p.waitFor();

        return output.toString();
    }

    /**
     * backupDir is opened as a file and uploaded as "<fileName>.bak" in the remote folder;
     * syncBackupAsync passes the e-mail as fileName and the preferences file path as backupDir.
     * Logout and disconnect run only after a successful login. Every error, including a Throwable
     * that is not an Exception, is logged and swallowed.
     */
    public static void uploadBackup(String fileName, String backupDir) {
        try {
            FTPClient ftp = new FTPClient();
            ftp.connect("ftp.backup.example");

            if (ftp.login("user@backup.example", "FTP_PASSWORD")) {
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                FileInputStream in = new FileInputStream(new File(backupDir));
                boolean result = ftp.storeFile("/MangaSpanish/" + fileName + ".bak", in);
                in.close();
                if (result) Log.v("upload result", "succeeded");

                ftp.logout();
                ftp.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the remote "<fileName>.bak" as text with "\n" after each line. It returns "" when
     * login fails or anything throws, including a missing remote file, where the null stream fails
     * when the reader first reads from it.
     */
    public static String downloadBackup(String fileName) {
        try {
            FTPClient ftp = new FTPClient();
            ftp.connect("ftp.backup.example");

            if (ftp.login("user@backup.example", "FTP_PASSWORD")) {
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                InputStream stream = ftp.retrieveFileStream("/MangaSpanish/" + fileName + ".bak");
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(reader);
                StringBuffer buffer = new StringBuffer();

                String buff = "";
                while((buff = br.readLine()) != null) {
                    buffer.append(buff + "\n");
                }

                reader.close();
                Log.v("download result", "succeeded");

                ftp.logout();
                ftp.disconnect();

                return buffer.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * The three list keys are merged first, then each "MANGA-" entry. A manga that is already
     * stored is parsed and updated through MangaStore; any other manga is stored as its raw value
     * under its full key.
     */
    public static void importBackupXml(String data, boolean onStartup) {
        if (!data.isEmpty()) {
            // Each pattern removes one whole <string ...> line containing a given character
            // sequence, including NUL, before XML parsing. Because . does not match a newline, a
            // removal never crosses into the next line, and a last line with no trailing newline
            // is kept.
            data = data.replaceAll("<string .*\ufffd\ufffd\ufffd\ufffd\ufffd.*\\n", "");
            data = data.replaceAll("<string .*\u00d4\u00f8\u03a9.*\\n", "");
            data = data.replaceAll("<string .*\\x00.*\\n", "");

            Document doc = Jsoup.parse(data, "utf-8", Parser.xmlParser());
            importList(doc, "FAVORITES");
            importList(doc, "DOWNLOAD");
            importList(doc, "RECENT");

            for (Element element : doc.getElementsByAttributeValueStarting("name", "MANGA-")) {
                String key = element.attr("name").replaceAll("\\x00", "");
                String value = element.html().replaceAll("\\x00", "");

                // The stored check uses the key without its "MANGA-" prefix, while unstored values
                // are written under the full prefixed key.
                if (MangaStore.isStored(key.substring("MANGA-".length()))) {
                    Manga m = MangaStore.parseManga(value);
                    MangaStore.updateStoredManga(m);
                } else {
                    getStore().putString(key, value);
                }
            }
        }
    }

    /**
     * Merges as a union: existing items keep their order, and backup items are appended in backup
     * order. Because contains also sees items added earlier in the loop, duplicates inside the
     * backup are added only once. TextUtils.split returns an empty array for empty text, so an
     * empty entry adds nothing.
     */
    private static void importList(Document doc, String key) {
        if (doc.getElementsByAttributeValue("name", key).size() != 0) {
            String html = doc.getElementsByAttributeValue("name", key).first().html();
            ArrayList<String> list = getStore().getStringList(key);
            int stored = list.size();

            for (String item : Arrays.asList(TextUtils.split(html, "\u201a\u2017\u201a"))) {
                if (!list.contains(item)) {
                    list.add(item);
                }
            }

            // Writing the list starts a sync, so it is written only when the backup added to it.
            if (list.size() > stored)
                getStore().putStringList(key, list);
        }
    }

    /**
     * Measures a directory size in doInBackground, off the UI thread, and shows it in
     * onPostExecute on the UI thread. The execute() argument is the directory to measure, while
     * the constructor's path is used as the key for MangaStore.readManga; a null key shows the
     * size without saving it.
     */
    public static class StorageInfoLoader extends AsyncTask<String, Void, String> {
        private TextView view ;
        private String path;

        public StorageInfoLoader(TextView view, String path) {
            this.view = view;
            this.path = path;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... arg0) {
            return readStorageFile(arg0);
        }

        protected String readStorageFile(String... arg0) {
            return MangaUtils.loadStorage(arg0[0]);
        }

        @Override
        protected void onPostExecute(String info) {
            showStorageInfo(info);
        }

        protected void showStorageInfo(String info) {
            // The empty string from a failed loadStorage is neither shown nor saved, so the view
            // keeps its previous text.
            if (!info.isEmpty()) {
                view.setText(info);
                if (path != null) {
                    Manga m = MangaStore.readManga(path);
                    if (m != null) {
                        m.storage = info;
                        MangaStore.writeManga(m);
                    }
                }
            }
        }
    }

    /**
     * Computes the share of chapters with downloadStatus 2 among chapters whose status is not 0,
     * using integer division: 3 of 7 gives 300 / 7 = 42, so "42%". With no such chapters, or on
     * any exception, the result is "0%".
     */
    public static class PercentLoader extends AsyncTask<Manga, Void, String> {
        private TextView view;

        public PercentLoader(TextView view) { this.view = view; }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Manga... arg0) {
            return calculatePercent(arg0);
        }

        protected String calculatePercent(Manga... arg0) {
            int total = 0;
            int available = 0;

            try {
                Manga m = arg0[0];
                if (m != null) {
                    for (Manga.Chapter c : m.chapters) {
                        if (c.downloadStatus != 0) {
                            total++;
                            if (c.downloadStatus == 2)
                                available++;
                        }
                    }
                }

                if (total > 0) {
                    return ((available * 100) / total) + "%";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getLocalizedMessage() != null)
                    Log.e("loadPercent", ex.getLocalizedMessage());
            }

            return "0%";
        }

        @Override
        protected void onPostExecute(String info) { showPercent(info); }

        protected void showPercent(String info) {
            view.setText(info);
        }
    }

    /**
     * Does nothing unless an "Email" preference is set; a null activity falls back to
     * currentActivity, so both being null throws here, on the caller's thread. On a background
     * thread it downloads the backup named by the e-mail and imports it if it is not empty. It
     * then uploads the local preferences file when upload is true, in that order. upload is also
     * passed to importBackupXml as its onStartup flag.
     */
    public static void syncBackupAsync(Activity activity, boolean upload) {
        if (activity == null)
            activity = currentActivity;

        SharedPreferences prefs = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        if (!prefs.getString("Email", "").isEmpty()) {
            final Activity current = activity;
            Thread backupSync = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = current.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                        String data = downloadBackup(prefs.getString("Email", ""));
                        if (!data.isEmpty()) {
                            importBackupXml(data, upload);
                        }

                        if (upload)
                            uploadBackup(prefs.getString("Email", ""), DeviceUtils.getPrefsFilePath(current));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            backupSync.start();
        }
    }
}
