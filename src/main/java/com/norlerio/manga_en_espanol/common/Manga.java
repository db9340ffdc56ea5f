/*
 * Serializable data holder for a manga's listing text, its download, new and favourite flags, and
 * its chapters. Each chapter carries its download counters, read and selected flags, and its
 * pages. Every field starts non-null: strings empty, flags false, counts 0 and lists empty.
 */
package com.norlerio.manga_en_espanol.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One manga of the site with its chapters; MangaStore persists these fields.
 */
public class Manga implements Serializable {
    public String name = "";
    public String chapter = "";
    public String chapterLink = "";
    public String desc = "";
    public String genres = "";
    public String link = "";
    public String views = "";
    public String imgLink = "";
    public boolean isDownloading = false;
    public String storage = "";
    public boolean isNew = false;
    public String updateDate = "";
    public String status = "";
    public boolean isFavorite = false;
    public ArrayList<Chapter> chapters = new ArrayList<>();

    public static class Chapter implements Serializable {
        public String name = "";
        public String link = "";
        // 0 = not chosen, 1 = queued for download, 2 = all pages saved
        public int downloadStatus = 0;
        /**
         * ChapterActivity resets this and totalCount to 0 when it deletes a read chapter's files.
         */
        public int downloadNumber = 0;
        public int totalCount = 0;
        public boolean isRead = false;
        /**
         * AddDownloadActivity sets this from its check list for every chapter.
         */
        public boolean selected = false;
        public ArrayList<MangaPage> pages = new ArrayList<>();
    }

    public static class MangaPage implements Serializable {
        public String name = "";
        public String imgLink = "";
        /**
         * Numbered from 1 within the chapter; readPages builds the saved file name from this
         * number.
         */
        public int number = 0;
    }
}
