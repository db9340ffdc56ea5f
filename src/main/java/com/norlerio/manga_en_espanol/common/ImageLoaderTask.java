/*
 * Shows an image in an ImageView from a background AsyncTask: a loading drawable first, then a
 * bitmap found locally or downloaded, or a placeholder if neither works.
 */
package com.norlerio.manga_en_espanol.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.norlerio.manga_en_espanol.R;

import java.net.URL;

public class ImageLoaderTask extends AsyncTask {

    ImageView imageView;

    public ImageLoaderTask(ImageView imageView) {
        this.imageView = imageView;
    }


    @Override
    protected void onPreExecute() {
        imageView.setImageResource(R.drawable.loading);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap) result);
    }

    /**
     * params[0] is the image URL, params[1] the file name and the optional params[2] a sub-folder.
     * The file is looked for in that sub-folder, then in storagePath. It is downloaded into the
     * sub-folder only if both miss.
     */
    protected Bitmap loadBitmap(String... params) {
        Bitmap bm = null;
        String subDir = "";
        if (params.length > 2) subDir = params[2];
        //check local storage, if not found then download
        bm = MangaUtils.loadThumbnail(params[1], subDir);

        if (bm == null) bm = MangaUtils.loadThumbnail(params[1], MangaUtils.storagePath);

        if (bm == null) {
            try {
                // Spaces become %20 and a doubled slash before images/ is collapsed before the URL
                // is built.
                String imageUrl = params[0].replaceAll(" ", "%20").replace("//images/", "/images/");
                MangaUtils.downloadToStorage(new URL(imageUrl), params[1], subDir);
                bm = MangaUtils.loadThumbnail(params[1], subDir);
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null) {
                    Log.e("DownloadImageTask Error", e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        }

        return bm;
    }

    protected void showBitmap(Bitmap bmp) {
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }
    }
}
