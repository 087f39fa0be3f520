/*
 * Shows one artist name per list row, with a checkbox that reflects and edits the artist selection
 * held in static state on MediaActivity. getView reuses or inflates a row, fills the text, and
 * tags the checkbox with its item. It then syncs the checked state before attaching a click
 * listener that reads the item back from the tag.
 */
package me.belrilio.services;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

class artistAdapter extends MusicAdapter
{
	public artistAdapter(Context c,musicItem[] d)
	{
		super(c,d);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi=convertView;
		// A row is inflated only when no recycled view is passed in; the layout and ids are
		// resolved by name at run time.
		if(convertView==null)
			vi = inflater.inflate(context.getResources().getIdentifier("row", "layout", context.getPackageName()), null);
		
		TextView text = (TextView)vi.findViewById(context.getResources().getIdentifier("headertext", "id", context.getPackageName()));
		text.setText(data[position].artist);
		
        View.OnClickListener ccListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
        		// A CompoundButton toggles before its click listener runs, so a checked box here
        		// means the user has just selected it.
        		if(((CompoundButton) v).isChecked()){
        			MediaActivity.selectedArtists.add((musicItem) v.getTag());
        			MediaActivity.addArtist(((musicItem) v.getTag()).artist);
        		}else {
        			// Removal goes by artist name and is skipped when that name is not currently
        			// selected.
        			if(MediaActivity.isArtistSelected(((musicItem) v.getTag()).artist))
        				MediaActivity.removeArtist(((musicItem) v.getTag()).artist);
        		}
        		
        	}           
        }; 
        
        CheckBox cb=(CheckBox)vi.findViewById(context.getResources().getIdentifier("checkboxSection", "id", context.getPackageName())).findViewById(context.getResources().getIdentifier("checkbox", "id", context.getPackageName()));
        
     	cb.setTag(data[position]);
     	// A recycled row keeps the previous row's checked state, so the state is reset here from
     	// the stored selection.
     	if(MediaActivity.isArtistSelected(data[position].artist)){
     		cb.setChecked(true);
     	}else{
     		cb.setChecked(false);
     	}
        cb.setOnClickListener(ccListener);
             
		return vi;
	}
}
