/*
 * Binds a list of mangas to rows showing the cover, update date, chapter text, views, description,
 * and new and favorite badges, reusing rows through a view holder kept in the row tag. Covers come
 * from a cached thumbnail file named after the manga, or else from a background ImageLoaderTask.
 * In normal mode a row click records the highlighted position, rebinds the list, and opens
 * DetailActivity with the manga passed in the static DetailActivity.mangaInfo field. In selection
 * mode check boxes appear, and clicks on the row or the box add or remove the manga's name in
 * selectedNames. Each bind restores check state and background from selectionMode, selectedNames
 * and selectedPosition.
 */
package com.norlerio.manga_en_espanol.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.activity.DetailActivity;
import com.norlerio.manga_en_espanol.common.ImageLoaderTask;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;
import java.util.List;

public class MangaAdapter extends BaseAdapter {
    /**
     * getView reads this on every bind, so a change shows only after the list is rebound.
     */
    public boolean selectionMode = false;		// flag for show/hide selection check box
    /**
     * Names of checked mangas; getView restores each check box from it, and matching is by
     * manga.name.
     */
    public List<String> selectedNames;
	private LayoutInflater inflater;
	private Context context;
	private List<Manga> items;
	/**
	 * Highlighted row outside selection mode; a row click sets it and then rebinds all rows.
	 */
	private int selectedPosition;	
	
	private class MangaViewHolder {
        TextView title;
        TextView updateView;
        TextView chaptersView; 
        TextView viewsView;
        TextView descView;
        ImageView coverView;
        ImageView newBadge;
        ImageView favoritesBadge;
        CheckBox checkBox;
    } 

	/**
	 * The list is kept by reference, so items the caller adds or removes show after
	 * notifyDataSetChanged.
	 */
	public MangaAdapter(Context context, ArrayList<Manga> items, int position) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
		selectedPosition = position;
		selectedNames = new ArrayList<>();
	}

    @Override  
    public int getCount() { 
        // One row per manga in the list held by reference.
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
        MangaViewHolder holder;
        
        if (convertView == null) {  
            // This is a new view we inflate the new layout  
            convertView = inflater.inflate(R.layout.manga_cell, null);
            
            holder = new MangaViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.txtManga);
            holder.updateView = (TextView)convertView.findViewById(R.id.txtUpdate);
            holder.chaptersView = (TextView)convertView.findViewById(R.id.txtChapters);
            holder.viewsView = (TextView)convertView.findViewById(R.id.txtViews);
            holder.descView = (TextView)convertView.findViewById(R.id.txtDesc);
            holder.coverView = (ImageView)convertView.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView)convertView.findViewById(R.id.imgNew);
            holder.favoritesBadge = (ImageView)convertView.findViewById(R.id.imgFavorites);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbxManga);
            convertView.setTag(holder);
            
        } else {
            holder = (MangaViewHolder)convertView.getTag();
        }  

        // Rows show the in-memory item directly; unlike the download list, no stored copy is read.
        Manga manga = items.get(position);
        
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
			// INVISIBLE keeps the space the date would take, so rows keep one layout.
			holder.updateView.setVisibility(View.INVISIBLE);
		}
        
        // set chapters/views count and description
        holder.chaptersView.setText(manga.chapter);
        holder.viewsView.setText(manga.views);
        holder.descView.setText(manga.desc);
        
        // Set Thumbnail: use the saved bitmap or load it in background
        String fileName = manga.name + ".jpg";
		// Uses the cached thumbnail if there is one; otherwise an async task downloads and saves
		// it under the manga name.
		// The cover view is tagged with the file it shows, so a late load for the manga that had
		// this row before leaves it alone.
		final ImageView coverView = holder.coverView;
		// Thumbnails are saved under the manga name plus ".jpg" in MangaUtils.coverPath, so later
		// binds find the cached file.
		coverView.setTag(fileName);
		Bitmap bitmap = MangaUtils.loadThumbnail(fileName, MangaUtils.coverPath);
		if (bitmap != null) {
			holder.coverView.setImageBitmap(bitmap);
		} else {
			new ImageLoaderTask(holder.coverView) {
				@Override
				protected void showBitmap(Bitmap bmp) {
					if (fileName.equals(coverView.getTag()))
						super.showBitmap(bmp);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[]{manga.imgLink, fileName, MangaUtils.coverPath});
		}
		
        // Show favorites/new icons
        // newBadge flag
        if (manga.isNew)
        	holder.newBadge.setVisibility(View.VISIBLE);
        else
        	holder.newBadge.setVisibility(View.INVISIBLE);
        
        // favorite flag
        if (manga.isFavorite)
        	holder.favoritesBadge.setVisibility(View.VISIBLE);
        else
        	holder.favoritesBadge.setVisibility(View.INVISIBLE);
        	  	
        // update manga item with selected background color
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The position is the one captured when this listener was set during the last bind
				// of the row.
				Manga manga = items.get(position);		// get selected manga
				if (!selectionMode) {
					// Setting the position before notifyDataSetChanged lets the rebind paint this
					// row gray and every other row transparent.
					selectedPosition = position;
					view.setBackgroundColor(Color.LTGRAY);
					// Rebinds the rows, so the one highlighted before goes back to transparent.
					notifyDataSetChanged();
					
					// jump to manga page
					DetailActivity.mangaInfo = manga;
			        Intent intent = new Intent(context, DetailActivity.class);
			        context.startActivity(intent);
				} else {
					// The row's tag is its view holder, so the click toggles this row's own check
					// box.
					MangaViewHolder viewHolder = (MangaViewHolder)view.getTag();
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
		// restored check state decides it.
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
			// matches the selection.
			if (holder.checkBox.isChecked()) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
        
        return convertView;  
    }
}
