/*
 * Binds album rows for the album level of MediaActivity. Each row shows an album title and a
 * checkbox that reflects whether the album is in MediaActivity.selectedAlbums. Ticking records the
 * album and adds all its songs through addAlbum. Unticking removes the album and its songs through
 * removeAlbum. The inflater, context and data array come from MusicAdapter, and rows are recycled,
 * so each bind resets the checkbox's tag and state.
 */
package me.belrilio.services;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

class albumAdapter extends MusicAdapter {
    public albumAdapter(Context context, musicItem[] data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            // A new row is inflated only when the ListView has no recycled view to give.
            vi = inflater.inflate(context.getResources().getIdentifier("row", "layout", context.getPackageName()), null);
        }
        TextView text = (TextView) vi.findViewById(context.getResources().getIdentifier("headertext", "id", context.getPackageName()));
        text.setText(data[position].albumTitle);
        // The item is read from the checkbox tag at click time, so a recycled row acts on the
        // album it currently shows.
        final View.OnClickListener ccListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CompoundButton cb = (CompoundButton)v;
                // The click arrives after the toggle, so isChecked already gives the new state.
                if (cb.isChecked()) {
                    MediaActivity.selectedAlbums.add((musicItem)v.getTag());
                    // addAlbum filters songs by MediaActivity.currentArtist, not by the artist
                    // stored on this row's item.
                    MediaActivity.addAlbum(((musicItem)v.getTag()).albumTitle);
                }
                else {
                    if (MediaActivity.isAlbumSelected(((musicItem)v.getTag()).albumTitle, ((musicItem)v.getTag()).artist)) {
                        MediaActivity.removeAlbum(((musicItem)v.getTag()).albumTitle, ((musicItem)v.getTag()).artist);
                    }
                }
            }
        };
        CheckBox cb = (CheckBox) vi.findViewById(context.getResources().getIdentifier("checkboxSection", "id", context.getPackageName())).findViewById(context.getResources().getIdentifier("checkbox", "id", context.getPackageName()));
        // The tag carries this row's musicItem to the shared click logic.
        cb.setTag(data[position]);
        // Both branches set the state explicitly, because a recycled view may still show the
        // previous row's tick.
        if (MediaActivity.isAlbumSelected(data[position].albumTitle, data[position].artist)) {
            cb.setChecked(true);
        }
        else {
            cb.setChecked(false);
        }
        cb.setOnClickListener(ccListener);
        return vi;
    }
}
