/*
 * Lists mangas on the download screen. Each row shows the cover, update date, chapter count,
 * views, storage size, a downloaded/total chapter count, a percent figure and a play/pause/queue
 * button. getView prefers the manga stored by MangaStore under the item's name, falls back to the
 * in-memory item, then starts background tasks for the cover, the storage text and the percent.
 * The download button's tag holds its state (0 play, 1 pause, 2 queue). A click either starts a
 * download or cancels the thread and starts the next one, saving the manga's isDownloading flag
 * each time. Outside selection mode a row click opens DetailActivity; in selection mode clicks
 * toggle the manga's name in selectedNames.
 */
package com.norlerio.manga_en_espanol.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.common.ImageLoaderTask;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {
    /**
     * getView reads this on every bind, so after changing it the list must be rebound for rows to
     * show or hide their boxes.
     */
    public boolean selectionMode = false;		// flag for show/hide selection check box
    /**
     * Names of checked mangas, added and removed by row and check box clicks and used by getView
     * to restore each box; matching is by manga.name, so two mangas with the same name share one
     * check.
     */
    public List<String> selectedNames;
	private LayoutInflater inflater;
	private Context context;
    private Handler handler = new Handler();
	private List<Manga> items;
	/**
	 * Highlighted row outside selection mode; row clicks update it and then rebind the list.
	 */
	private int selectedPosition;	
	
	private class DownloadViewHolder {
        TextView title;
        TextView updateView;
        TextView chaptersView; 
        TextView viewsView;
        TextView downloadView;
        TextView storageView;
        TextView percentView;
        ImageView coverView;
        ImageView newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;
    } 

	public DownloadAdapter(Context context, ArrayList<Manga> items, int position) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
		selectedPosition = position;
		selectedNames = new ArrayList<>();
	}

    @Override  
    public int getCount() { 
        return items.size(); 
    }  

    @Override  
    public Object getItem(int position) {  
        return null;
    }  

    @Override  
    public long getItemId(int position) { 
        return 0; 
    }  

	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) { 
        DownloadViewHolder holder;
        
        if (convertView == null) {  
            // This is a new view we inflate the new layout  
            convertView = inflater.inflate(R.layout.download_cell, null);
            
            holder = new DownloadViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.txtManga);
            holder.updateView = (TextView)convertView.findViewById(R.id.txtUpdate);
            holder.chaptersView = (TextView)convertView.findViewById(R.id.txtChapters);
            holder.viewsView = (TextView)convertView.findViewById(R.id.txtViews);
            holder.downloadView = (TextView)convertView.findViewById(R.id.txtDownload);
            holder.storageView = (TextView)convertView.findViewById(R.id.txtStorage);
            holder.percentView = (TextView)convertView.findViewById(R.id.txtPercent);
            holder.coverView = (ImageView)convertView.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView)convertView.findViewById(R.id.imgNew);
            holder.downloadButton = (ImageButton)convertView.findViewById(R.id.btnDownload);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbxManga);
            convertView.setTag(holder);
            
        } else {
            holder = (DownloadViewHolder)convertView.getTag();
        } 
        
        // The stored copy carries the latest download status and storage info; when nothing is
        // stored under that name, the list's own object is shown.
        Manga manga = MangaStore.readManga(items.get(position).name);
        if (manga == null)
        	manga = items.get(position);
        
    	// Restore selection mode
        if (selectionMode) {
        	holder.checkBox.setVisibility(View.VISIBLE);
        	// Restores the check from selectedNames, because a recycled row may hold another
        	// manga's box state.
        	holder.checkBox.setChecked(selectedNames.contains(manga.name));
    	} else {
    		holder.checkBox.setVisibility(View.GONE);
		}
        
        // Set title name
        holder.title.setText(manga.name);
        
		// update info
		if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
			holder.updateView.setVisibility(View.VISIBLE);
			holder.updateView.setText(manga.updateDate);
		} else {
			// INVISIBLE rather than GONE keeps the space the date would take, so rows keep the
			// same layout.
			holder.updateView.setVisibility(View.INVISIBLE);
		}
        
        // set chapters/views count
        holder.chaptersView.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
        holder.viewsView.setText(manga.views);
        
        // Set Thumbnail: use the saved bitmap or load it in background
        String fileName = manga.name + ".jpg";
		// Cached thumbnails are set at once; otherwise a background task loads the image from
		// manga.imgLink into the cover view.
		// The cover and storage views are tagged with the manga they show, so a late load for the
		// manga that had this row before leaves them alone.
		final ImageView coverView = holder.coverView;
		final TextView storageView = holder.storageView;
		final String name = manga.name;
		coverView.setTag(name);
		storageView.setTag(name);
		Bitmap bitmap = MangaUtils.loadThumbnail(fileName, MangaUtils.coverPath);
		if (bitmap != null) {
			holder.coverView.setImageBitmap(bitmap);
		} else {
			new ImageLoaderTask(holder.coverView) {
				@Override
				protected void showBitmap(Bitmap bmp) {
					if (name.equals(coverView.getTag()))
						super.showBitmap(bmp);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[]{manga.imgLink, fileName, MangaUtils.coverPath});
		}
		
		// update storage info. on view
		if (manga.storage.isEmpty()) {		// if no info, compute it in background
			new MangaUtils.StorageInfoLoader(holder.storageView, manga.name) {
				@Override
				protected void showStorageInfo(String info) {
					if (name.equals(storageView.getTag()))
						super.showStorageInfo(info);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[]{MangaUtils.storagePath + "/" + manga.name});
		} else {
			holder.storageView.setText(manga.storage);
		}
		
        // update download status view
        int down = 0, total = 0;
        // Chapters with status 0 count toward neither number, and status 2 counts as downloaded.
        // Example: statuses 0, 1, 2, 2 give "2/3".
        for (Manga.Chapter chapter: manga.chapters) {			// iterate all chapters 
        	if (chapter.downloadStatus != 0) {    // count only chapters with a download status
        		total++;
        		if (chapter.downloadStatus == 2)
        			down++;
        	}
        } 
        holder.downloadView.setText(context.getString(R.string.download_manga_name) + ": " + down + "/" + total + " " + context.getString(R.string.chapter_name).toLowerCase());
        
		// update download button
		if (manga.isDownloading) {
			// A manga marked as downloading whose thread reports finished gets the queue icon with
			// tag 2; otherwise it gets pause with tag 1.
			if (MangaUtils.isThreadFinished(manga.name)) {
        		holder.downloadButton.setTag(2);
        		holder.downloadButton.setImageResource(R.drawable.queue);
			} else {
        		holder.downloadButton.setTag(1);
        		holder.downloadButton.setImageResource(R.drawable.pause);
			}
		} else {
    		// Tag 0 with the play icon means no download is marked, and a click will start one.
    		holder.downloadButton.setTag(0);
    		holder.downloadButton.setImageResource(R.drawable.play);
		}
		
        // Percent download status
		new MangaUtils.PercentLoader(holder.percentView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Manga[]{manga});
        
        // newBadge flag
        if (manga.isNew)
        	holder.newBadge.setVisibility(View.VISIBLE);
        else
        	holder.newBadge.setVisibility(View.INVISIBLE);
        	
        // add item button listener
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	ImageButton btn = (ImageButton)v;
            	
                // refresh manga data
                Manga manga = MangaUtils.refreshChapters(items.get(position));
            	
            	// Tags are boxed Integers, so equals(0) matches only tag 0; tags 1 and 2 both fall
            	// to the cancel branch.
            	if (btn.getTag().equals(0)) {  	// Ready->Download or Resume 
            		manga.isDownloading = true;
					MangaStore.writeManga(manga);
			    	MangaUtils.startDownload(manga.name);
					// Right after startDownload, the thread state picks the icon: if the thread
					// already reports finished, the button shows queue with tag 2.
					if (MangaUtils.isThreadFinished(manga.name)) {
						btn.setTag(2);
		        		btn.setImageResource(R.drawable.queue);
					} else {
						btn.setTag(1);
		        		btn.setImageResource(R.drawable.pause);
					}
				} else { 						// Cancel or Pause the thread
					// After this manga's thread is cancelled, the next thread is started, and the
					// cleared flag is saved so the next bind shows play.
					MangaUtils.cancelThread(manga.name);
		        	MangaUtils.startNextThread();

					// mark as not downloading
					manga.isDownloading = false;
					MangaStore.writeManga(manga);
		    		btn.setTag(0);
		    		btn.setImageResource(R.drawable.play);
				}
            }
        });
          	  	
        // update manga item with selected background color
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Reads the list item, not the stored copy that getView displayed.
				Manga manga = items.get(position);		// get selected manga
				if (!selectionMode) {
					selectedPosition = position;
					view.setBackgroundColor(Color.LTGRAY);
					// Rebinds the rows, so the one highlighted before goes back to transparent.
					notifyDataSetChanged();
					
					// Go to DetailActivity
					DetailActivity.mangaInfo = manga;
			        Intent intent = new Intent(context, DetailActivity.class);
			        context.startActivity(intent);
				} else {
					// The row's tag is its view holder, set at inflation, so the click reaches
					// this row's own check box.
					DownloadViewHolder viewHolder = (DownloadViewHolder)view.getTag();
					viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
					if (viewHolder.checkBox.isChecked()) {
						selectedNames.add(manga.name);
						view.setBackgroundColor(Color.LTGRAY);
					} else {
						selectedNames.remove(manga.name);
						view.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		});
		
		// Outside selection mode the highlight follows selectedPosition; in selection mode the
		// check state restored above decides it.
		if (!selectionMode) { 
			if (position == selectedPosition) 
				convertView.setBackgroundColor(Color.LTGRAY);
			else 
				convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// add click listener to each check box
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Manga manga = items.get(position);		// get selected manga
					CheckBox checkbox = (CheckBox)v;
					if (checkbox.isChecked()) {
						selectedNames.add(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.LTGRAY);
					} else {
						selectedNames.remove(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});
			// The check state was set from selectedNames earlier in this bind, so the background
			// matches it.
			if (holder.checkBox.isChecked()) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
        
        return convertView;  
    }
}
