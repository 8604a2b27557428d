package app.ralrarix.ultra.adapter;

import android.content.Context;

import java.util.ArrayList;

import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.model.Song;

/**
 * The downloaded songs, in the same rows, song menu and type-to-filter as SongListAdapter.
 */
public class DownloadsAdapter extends SongListAdapter {

    public DownloadsAdapter(Context context, ArrayList<Song> songs, AdapterCallback adapterCallback, String listType) {
        super(context, songs, adapterCallback, listType);
    }
}
