/*
 * Binds each chapter of one manga to a list row that shows the chapter name, a downloaded/total
 * page count, and a faded look once the chapter is read. getView reuses rows through a view holder
 * kept in the row tag, and paints the row at selectedPosition light gray. A row click does four
 * things in order: it records the position, moves the manga's name to the front of the stored
 * "RECENT" list, writes the manga through MangaStore, and opens ChapterActivity. The manga goes
 * over in the static ChapterActivity.mangaInfo field, set before the intent starts, and the
 * chapter index goes as the "iPosChapter" extra.
 */
package com.norlerio.manga_en_espanol.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.R;
import com.norlerio.manga_en_espanol.activity.ChapterActivity;
import com.norlerio.manga_en_espanol.common.Manga;
import com.norlerio.manga_en_espanol.common.MangaStore;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private Manga manga;
	/**
	 * Index of the highlighted row, set by the constructor, by row clicks and by
	 * setSelectedPosition; a value outside 0..count-1 highlights no row.
	 */
	private int selectedPosition;
	
	private class ChapterViewHolder {
        TextView nameView;      // chapter name 
        TextView downloadView;  // status (down/total)
    } 

	public ChapterAdapter(Context ctx, Manga manga, int position) {
		context = ctx;
		this.manga = manga;
		inflater = LayoutInflater.from(context);
		selectedPosition = position;
	}

    @Override  
    public int getCount() { 
        // The chapter list is read live, so its size at bind time decides how many rows the list
        // asks for.
        return manga.chapters.size(); 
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
		ChapterViewHolder holder;
		
        // The holder stored in the tag lets recycled rows skip the findViewById lookups.
        if (convertView == null) {  
            // This is a new view we inflate the new layout  
            convertView = inflater.inflate(R.layout.detail_cell, null);
            
            holder = new ChapterViewHolder();
    		holder.nameView = (TextView)convertView.findViewById(R.id.txtChapterName);
    		holder.downloadView = (TextView)convertView.findViewById(R.id.txtDownload);
    		
    		convertView.setTag(holder);
        } else {
            holder = (ChapterViewHolder)convertView.getTag();
        }  

        final Manga.Chapter chapter = manga.chapters.get(position);  
        
		holder.nameView.setText(chapter.name);
		
		// The count appears once at least one page is downloaded; status 2 gets the blue color and
		// any other status gray. Example: 7 of 20 pages gives "7/20".
		if (chapter.downloadNumber > 0) {
			// highlight if download finished
			if (chapter.downloadStatus == 2)
				holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
			else
				holder.downloadView.setTextColor(Color.GRAY);
			
			holder.downloadView.setText(chapter.downloadNumber + "/" + chapter.pages.size());
			
		} else {
			// Cleared explicitly because a recycled row may still hold another chapter's count.
			holder.downloadView.setText("");	// no download yet
		}
		
		// set transparent if it is viewed 
		if (chapter.isRead) {
			holder.nameView.setAlpha(0.6f);
			holder.downloadView.setAlpha(0.6f);
			
		} else {
			// Both branches set alpha, so a recycled row never keeps the faded look of a read
			// chapter.
			holder.nameView.setAlpha(1.0f);
			holder.downloadView.setAlpha(1.0f);
		}
					
		// update manga item with selected background color
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only this row is repainted here; a row highlighted earlier stays gray until the
				// list rebinds it.
				selectedPosition = position;
				view.setBackgroundColor(Color.LTGRAY);
				
				// move manga name to the top of the recent reading list
				ArrayList<String> mangas = MangaUtils.getStore(context).getStringList("RECENT");
				// Removing first keeps the name from appearing twice; if it was absent, nothing is
				// removed and the name is simply prepended.
				mangas.remove(manga.name);
				mangas.add(0, manga.name);
				MangaUtils.getStore(context).putStringList("RECENT", mangas);
				
				// save manga info.
				MangaStore.writeManga(manga);
				
				// Go to ChapterActivity 
				ChapterActivity.mangaInfo = manga;
		        Intent intent = new Intent(context, ChapterActivity.class);
		        intent.putExtra("iPosChapter", position);		// pass selected chapter position
		        context.startActivity(intent);
			}
		});
		
		// Decided on every bind, since a recycled row may carry the gray of another position.
		if (position == selectedPosition) 
			convertView.setBackgroundColor(Color.LTGRAY);
		else 
			convertView.setBackgroundColor(Color.TRANSPARENT);
        
        return convertView;  
    }

	/**
	 * Only stores the index; rows repaint when the list next rebinds them.
	 */
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}
}
