/*
 * Fills a navigation drawer list from parallel title, icon and count arrays, reusing rows through
 * a view holder. An icon or count is hidden when its array is shorter than the position, or when
 * the count entry is null. The row whose position equals selectedIndex[0] gets a light gray
 * background. The array is kept by reference and only its first element is read, so the caller
 * moves the highlight by changing that element and rebinding. Positions 0 to 5 and 8 get fixed
 * bold styles, with 5 and 8 drawn as white, non-clickable rows; every other position gets normal
 * white text at size 14.
 */
package com.norlerio.manga_en_espanol.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerio.manga_en_espanol.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
	/**
	 * May be shorter than titles; positions past its end show no icon.
	 */
	private int[] icons;
	private List<String> titles;
	/**
	 * May be shorter than titles or hold null entries; either case hides the count.
	 */
	private String[] counts;
	private Context context;
	/**
	 * Only element 0 is read, as the highlighted position.
	 */
	private int[] selectedIndex;
	
	private class DrawerViewHolder {
        TextView titleView; 
        ImageView iconView; 
        TextView countView; 
    } 

	public DrawerAdapter(Context ctx, List<String> titles, String[] counts, int[] images, int[] selectedIndex) {
		context = ctx;
		this.titles = titles;
		this.counts = counts;
		icons = images;
		inflater = LayoutInflater.from(context);
		this.selectedIndex = selectedIndex;
	}

    @Override  
    public int getCount() {
        // Titles alone decide the row count; icons and counts are looked up by the same position.
        return titles.size(); 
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
	public View getView(int position, View convertView, ViewGroup parent) { 
    	DrawerViewHolder holder;
		
        if (convertView == null) {  
            // This is a new view we inflate the new layout  
            convertView = inflater.inflate(R.layout.drawer_list, null);
            
	   		holder = new DrawerViewHolder();
	   		holder.titleView = (TextView)convertView.findViewById(R.id.textView1);
	   		holder.iconView = (ImageView)convertView.findViewById(R.id.imageView1);
	   		holder.countView = (TextView)convertView.findViewById(R.id.txt_count);
	   		convertView.setTag(holder);
        } else {
            holder = (DrawerViewHolder)convertView.getTag();
        }  
        
        // Set title name
        holder.titleView.setText(titles.get(position));
        
        // Example: with 3 icons, positions 3 and later have their icon view set to GONE.
        if (icons.length <= position) {
        	holder.iconView.setVisibility(View.GONE);
        } else {
        	holder.iconView.setVisibility(View.VISIBLE);
	        holder.iconView.setImageResource(icons[position]);
        }
        
	    // hide count view if there is no count for this position
		if (counts.length <= position) {
			holder.countView.setVisibility(View.GONE);
		} else if (counts[position] == null) {
			holder.countView.setVisibility(View.GONE);
        } else {
			holder.countView.setVisibility(View.VISIBLE);
	        holder.countView.setText(counts[position]);
        }
        
        // Set before the switch, so the white background of positions 5 and 8 overrides the
        // highlight.
        if (position == selectedIndex[0]) 
			convertView.setBackgroundColor(Color.LTGRAY);
		else 
			convertView.setBackgroundColor(Color.TRANSPARENT);
        
		// Bold and size 16 are applied on every bind and undone only in the default case, so a
		// recycled row always gets the style of its new position.
		holder.titleView.setTypeface(null, Typeface.BOLD);
		holder.titleView.setTextSize(16);
        
        switch (position) {
        case 0:
			holder.titleView.setTextColor(Color.parseColor("#FEFB00"));
        	break;
		case 1:
			holder.titleView.setTextColor(Color.parseColor("#AD101B"));
			break;
		case 2:
			holder.titleView.setTextColor(Color.parseColor("#008E00"));
			break;
		case 3:
			holder.titleView.setTextColor(Color.parseColor("#AA7941"));
			break;
		case 4:
			holder.titleView.setTextColor(Color.parseColor("#000000"));
			break;
		case 5:
			// Positions 5 and 8 are drawn as white rows that neither take clicks nor focus.
			convertView.setBackgroundColor(Color.WHITE);
			convertView.setClickable(false);
			convertView.setFocusable(false);
			holder.titleView.setTextColor(Color.parseColor("#000000"));
			break;
		case 8:
			convertView.setBackgroundColor(Color.WHITE);
			convertView.setClickable(false);
			convertView.setFocusable(false);
			holder.titleView.setTextColor(Color.parseColor("#000000"));
			break;
		// Every position not listed above, including 6 and 7, gets plain white text at size 14.
		default: 
			holder.titleView.setTypeface(null, Typeface.NORMAL);
			holder.titleView.setTextColor(Color.parseColor("#FFFFFF"));
			holder.titleView.setTextSize(14);
        }
        
        return convertView;  
    }
}
