/*
 * Keeps Manga objects as JSON strings in the key-value store from MangaUtils.getStore(), under the
 * key MANGA- followed by the manga name. writeManga turns a manga, its chapters and their pages
 * into JSON and hands it to storeJson. readManga and parseManga rebuild a Manga from such JSON,
 * taking it from the store or from a given string. persistManga and updateStoredManga first pass
 * an already stored manga through a MangaUtils helper and then write it. On reading, missing
 * optional fields become empty strings, false or 0, and any failure returns null.
 */
package com.norlerio.manga_en_espanol.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MangaStore {

    public static final void reset() {
    }

    /**
     * For an existing manga the missing chapters and pages are filled in from the stored copy before
     * writing; a new manga is written as is.
     */
    public static final void persistManga(Manga manga) {
        if (isStored(manga.name)) {
            manga = MangaUtils.fillMissingChapters(manga);
            writeManga(manga);
        } else writeManga(manga);
    }

    /**
     * Like persistManga, but an already stored manga goes through MangaUtils.fillChapterDetails
     * before writing; ChapterDownloadTask calls this after each chapter.
     */
    public static final void updateStoredManga(Manga manga) {
        if (isStored(manga.name)) {
            manga = MangaUtils.fillChapterDetails(manga);
            writeManga(manga);
        } else writeManga(manga);
    }

    /**
     * The key names here must match those read by readManga and parseManga. Only the name and link
     * of each page are written, not its number.
     */
    public static final void writeManga(Manga manga) {

        try {
            String mangaName = manga.name;
            JSONObject json = new JSONObject();
            json.put("Name", manga.name);
            json.put("Chapter", manga.chapter);
            json.put("ChapterLink", manga.chapterLink);
            json.put("Desc", manga.desc);
            json.put("Genres", manga.genres);
            json.put("Link", manga.link);
            json.put("Views", manga.views);
            json.put("ImgLink", manga.imgLink);
            // ChapterDownloadTask reads this flag back and does nothing for a manga stored with it
            // false.
            json.put("isDownloading", manga.isDownloading);
            json.put("Storage", manga.storage);
            json.put("isNew", manga.isNew);
            json.put("UpdateDate", manga.updateDate);
            json.put("Status", manga.status);

            JSONArray chapterJSONArray = new JSONArray();
            for (Manga.Chapter chapter : manga.chapters) {
                JSONObject chapterJson = new JSONObject();
                chapterJson.put("Name", chapter.name);
                chapterJson.put("Link", chapter.link);
                chapterJson.put("DownloadStatus", chapter.downloadStatus);
                chapterJson.put("DownloadNumber", chapter.downloadNumber);
                chapterJson.put("isRead", chapter.isRead);

                JSONArray imgPageJsonArray = new JSONArray();
                JSONObject pageJson;
                for (Manga.MangaPage page : chapter.pages) {
                    pageJson = new JSONObject();
                    pageJson.put("Name", page.name);
                    pageJson.put("Link", page.imgLink);
                    imgPageJsonArray.put(pageJson);
                }

                chapterJson.put("ImageList", imgPageJsonArray);
                chapterJSONArray.put(chapterJson);

            }
            // A manga with no chapters is written without a ChapterList key, and readManga then
            // skips the chapter section.
            if (chapterJSONArray.length() > 0) json.put("ChapterList", chapterJSONArray);

            storeJson(json, mangaName);

        } catch (JSONException e) {
            // A JSON error is only printed, and the stored copy is left unchanged because
            // storeJson is never reached.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the store is unavailable, so both persist methods go straight to
     * writeManga, which then writes nothing.
     */
    public static final boolean isStored(String mangaName) {
        if (MangaUtils.getStore() == null) return false;
        return MangaUtils.getStore().hasKey("MANGA-" + mangaName);
    }

    public static final Manga readManga(String name) {
        Manga manga = null;

        try {
            manga = new Manga();
            // An unavailable store makes this throw, and the outer catch turns that into a null
            // result.
            String mangaJson = MangaUtils.getStore().getString("MANGA-" + name);
            JSONObject json = new JSONObject(mangaJson);

            // Name is the only required field: without it the whole read fails and null is
            // returned.
            manga.name = json.getString("Name");
            manga.chapter = json.has("Chapter") ? json.getString("Chapter") : "";
            manga.chapterLink = json.has("ChapterLink") ? json.getString("ChapterLink") : "";
            manga.desc = json.has("Desc") ? json.getString("Desc") : "";
            manga.genres = json.has("Genres") ? json.getString("Genres") : "";
            manga.link = json.has("Link") ? json.getString("Link") : "";
            manga.views = json.has("Views") ? json.getString("Views") : "";
            manga.imgLink = json.has("ImgLink") ? json.getString("ImgLink") : "";
            manga.isDownloading = json.has("isDownloading") ? json.getBoolean("isDownloading") : false;
            manga.isNew = json.has("isNew") ? json.getBoolean("isNew") : false;
            manga.storage = json.has("Storage") ? json.getString("Storage") : "";
            manga.updateDate = json.has("UpdateDate") ? json.getString("UpdateDate") : "";
            manga.status = json.has("Status") ? json.getString("Status") : "";

            if (json.has("ChapterList")) {
                JSONArray chapterJSONArray = json.getJSONArray("ChapterList");
                JSONObject chapterJson;
                Manga.Chapter chapter;
                for (int i = 0; i < chapterJSONArray.length(); i++) {
                    chapterJson = (JSONObject) chapterJSONArray.get(i);
                    chapter = new Manga.Chapter();
                    // Each chapter needs a Name. Status and count default to 0 when absent.
                    chapter.name = chapterJson.getString("Name");
                    chapter.link = chapterJson.has("Link") ? chapterJson.getString("Link") : "";
                    chapter.downloadStatus = chapterJson.has("DownloadStatus") ? chapterJson.getInt("DownloadStatus") : 0;
                    chapter.downloadNumber = chapterJson.has("DownloadNumber") ? chapterJson.getInt("DownloadNumber") : 0;
                    chapter.isRead = chapterJson.has("isRead") ? chapterJson.getBoolean("isRead") : false;

                    try {
                        // A chapter whose ImageList can't be read keeps no pages at all rather
                        // than a partial list, and is still added. ChapterDownloadTask then lists
                        // its pages again.
                        JSONArray imgPageJsonArray = chapterJson.getJSONArray("ImageList");
                        JSONObject pageJson;
                        Manga.MangaPage page;
                        for (int j = 0; j < imgPageJsonArray.length(); j++) {
                            pageJson = (JSONObject) imgPageJsonArray.get(j);
                            page = new Manga.MangaPage();
                            page.name = pageJson.getString("Name");
                            page.imgLink = pageJson.getString("Link");
                            chapter.pages.add(page);
                        }
                    } catch (Exception e) {
                        chapter.pages.clear();
                        e.printStackTrace();
                    }
                    manga.chapters.add(chapter);
                }
            }
        } catch (Exception e) {
            // Any failure in the manga fields or the chapter list throws away the partly built
            // object.
            manga = null;
            e.printStackTrace();
        }
        return manga;
    }

    /**
     * Uses the same mapping as readManga, but reads a JSON string passed in instead of the store.
     */
    public static final Manga parseManga(String json) {
        Manga manga = null;
        try {
            manga = new Manga();
            JSONObject jsonObj = new JSONObject(json);
            manga.name = jsonObj.getString("Name");
            manga.chapter = jsonObj.has("Chapter") ? jsonObj.getString("Chapter") : "";
            manga.chapterLink = jsonObj.has("ChapterLink") ? jsonObj.getString("ChapterLink") : "";
            manga.desc = jsonObj.has("Desc") ? jsonObj.getString("Desc") : "";
            manga.genres = jsonObj.has("Genres") ? jsonObj.getString("Genres") : "";
            manga.link = jsonObj.has("Link") ? jsonObj.getString("Link") : "";
            manga.views = jsonObj.has("Views") ? jsonObj.getString("Views") : "";
            manga.imgLink = jsonObj.has("ImgLink") ? jsonObj.getString("ImgLink") : "";
            manga.isDownloading = jsonObj.has("isDownloading") ? jsonObj.getBoolean("isDownloading") : false;
            manga.isNew = jsonObj.has("isNew") ? jsonObj.getBoolean("isNew") : false;
            manga.storage = jsonObj.has("Storage") ? jsonObj.getString("Storage") : "";
            manga.updateDate = jsonObj.has("UpdateDate") ? jsonObj.getString("UpdateDate") : "";
            manga.status = jsonObj.has("Status") ? jsonObj.getString("Status") : "";

            if (jsonObj.has("ChapterList")) {
                JSONArray chapterJSONArray = jsonObj.getJSONArray("ChapterList");
                JSONObject chapterJson;
                Manga.Chapter chapter;
                for (int i = 0; i < chapterJSONArray.length(); i++) {
                    chapterJson = (JSONObject) chapterJSONArray.get(i);
                    chapter = new Manga.Chapter();
                    chapter.name = chapterJson.getString("Name");
                    chapter.link = chapterJson.has("Link") ? chapterJson.getString("Link") : "";
                    chapter.downloadStatus = chapterJson.has("DownloadStatus") ? chapterJson.getInt("DownloadStatus") : 0;
                    chapter.downloadNumber = chapterJson.has("DownloadNumber") ? chapterJson.getInt("DownloadNumber") : 0;
                    chapter.isRead = chapterJson.has("isRead") ? chapterJson.getBoolean("isRead") : false;

                    try {
                        JSONArray imgPageJsonArray = chapterJson.getJSONArray("ImageList");
                        JSONObject pageJson;
                        Manga.MangaPage page;
                        for (int j = 0; j < imgPageJsonArray.length(); j++) {
                            pageJson = (JSONObject) imgPageJsonArray.get(j);
                            page = new Manga.MangaPage();
                            page.name = pageJson.getString("Name");
                            page.imgLink = pageJson.getString("Link");
                            chapter.pages.add(page);
                        }
                    } catch (Exception e) {
                        chapter.pages.clear();
                        e.printStackTrace();
                    }
                    manga.chapters.add(chapter);
                }
            }
        } catch (Exception e) {
            manga = null;
            e.printStackTrace();
        }
        return manga;
    }

    /**
     * Writes nothing when the store is unavailable. NUL characters are stripped from both the key
     * name and the JSON text before saving, and the backup manager, if set, is told the data
     * changed.
     */
    public static final void storeJson(JSONObject json, String name) {
        String output = json.toString();
        if (MangaUtils.getStore() != null) {
            name = name.replaceAll("\\x00", "");
            output = output.replaceAll("\\x00", "");
            MangaUtils.getStore().putString("MANGA-" + name, output);
            if (MangaUtils.backupManager != null) MangaUtils.backupManager.dataChanged();
        }
    }

}
