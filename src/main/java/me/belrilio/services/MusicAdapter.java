package me.belrilio.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the artist, album and song adapters: holds the rows' items and the inflater for the
 * "row" layout; each subclass binds its own getView.
 */
abstract class MusicAdapter extends BaseAdapter {
    protected Context context;
    protected musicItem[] data;
    protected LayoutInflater inflater;

    public MusicAdapter(Context context, musicItem[] data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
