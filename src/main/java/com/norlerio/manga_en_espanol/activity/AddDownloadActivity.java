/*
 * Lists the chapter names of the static mangaInfo in the same order as mangaInfo.chapters, so list
 * row i is chapter i. The All checkbox checks or unchecks every row. OK copies the checked rows
 * into the chapters, saves the manga, moves its name to the front of the stored DOWNLOAD list and
 * calls startDownload. Cancel only finishes with RESULT_CANCELED.
 */
package com.norlerio.manga_en_espanol.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;

/**
 * Lets the user check the chapters to download; confirming queues them and starts the download.
 */
public class AddDownloadActivity extends AppCompatActivity {

    // set by the caller before this activity starts
    public static Manga mangaInfo;

    private ListView chapterList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_download);
        // mangaInfo must be set before this runs; its name becomes the title.
        getSupportActionBar().setTitle(mangaInfo.name);

        ArrayList<String> names = new ArrayList<>();
        for (Manga.Chapter chapter : mangaInfo.chapters)
            names.add(chapter.name);

        chapterList = (ListView) findViewById(R.id.lstChapters);
        chapterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        chapterList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        ((CheckBox) findViewById(R.id.cbxAll)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every row is set, including rows the user toggled by hand, so unchecking All
                // also clears those manual choices.
                for (int i = 0; i < chapterList.getCount(); i++)
                    chapterList.setItemChecked(i, isChecked);
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queueCheckedChapters();
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation is reapplied on each resume, so a change to the setting shows when the
        // user returns here.
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
    }

    private void queueCheckedChapters() {
        // the chapters of this pick are the selected ones
        for (int i = 0; i < mangaInfo.chapters.size(); i++) {
            Manga.Chapter chapter = mangaInfo.chapters.get(i);
            // Selected is overwritten for every chapter, so an earlier selection that is unchecked
            // now is dropped. Status is set only for checked rows: a checked chapter at status 2
            // goes back to 1, and an unchecked one keeps its old status.
            chapter.selected = chapterList.isItemChecked(i);
            if (chapter.selected)
                chapter.downloadStatus = 1;
        }
        mangaInfo.isDownloading = true;
        MangaStore.writeManga(mangaInfo);

        // Removing the name before inserting it at index 0 keeps one entry per manga, newest
        // first. For example, [A, B] with B picked becomes [B, A].
        ArrayList<String> downloads = MangaUtils.getStore(this).getStringList("DOWNLOAD");
        downloads.remove(mangaInfo.name);
        downloads.add(0, mangaInfo.name);
        MangaUtils.getStore(this).putStringList("DOWNLOAD", downloads);

        MangaUtils.startDownload(mangaInfo.name);
    }
}
