/*
 * Shows one song title per list row, with a checkbox tied to the song selection held in static
 * state on MediaActivity. getView reuses or inflates a row, sets the title, and stores the row's
 * musicItem as the checkbox tag. It then sets the checked state from isSongSelected and attaches a
 * listener that adds or removes that tagged item when the box is clicked.
 */
package me.belrilio.services;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

class songAdapter extends MusicAdapter
{
	public songAdapter(Context c, musicItem[] d)
	{
		super(c,d);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi=convertView;
		if(convertView==null)
			vi = inflater.inflate(context.getResources().getIdentifier("row", "layout", context.getPackageName()), null);
		
		TextView text = (TextView)vi.findViewById(context.getResources().getIdentifier("headertext", "id", context.getPackageName()));
		text.setText(data[position].title);
		
		 View.OnClickListener ccListener = new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	        		// The box has already toggled when onClick runs, so isChecked gives the state
	        		// the user just chose.
	        		if(((CompoundButton) v).isChecked()){
	        			// Checking only appends the item to selectedSongs; unlike unchecking, it
	        			// does not consult isSongSelected first.
	        			MediaActivity.selectedSongs.add((musicItem) v.getTag());
	        			}
	        		else {
	        			// Removal goes by songId and is skipped when that id is not in the
	        			// selection.
	        			if(MediaActivity.isSongSelected(((musicItem) v.getTag()).songId))
	        			MediaActivity.removeSong(((musicItem) v.getTag()).songId);
	        		}
	        	}           
	        }; 
	        
	        // The checkbox is found in two steps: first the checkboxSection view, then the
	        // checkbox inside it.
	        CheckBox cb=(CheckBox)vi.findViewById(context.getResources().getIdentifier("checkboxSection", "id", context.getPackageName())).findViewById(context.getResources().getIdentifier("checkbox", "id", context.getPackageName()));
	        
	     	cb.setTag(data[position]);
	     	// reflect the current selection in the checkbox
	     	if(MediaActivity.isSongSelected(data[position].songId)){
	     		cb.setChecked(true);
	     	}
	     	else{
	     		cb.setChecked(false);
	     	}
	        cb.setOnClickListener(ccListener);
						
		return vi;
	}
}
