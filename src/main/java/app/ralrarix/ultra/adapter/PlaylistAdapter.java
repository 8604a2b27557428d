/*
 * Lists playlists by name in cells that each have a delete button, filtered by a lazily built
 * PlaylistFilter that matches name substrings case-insensitively against allPlaylists. A delete
 * asks PlaylistHelper to remove the playlist by id for the online or device set. It then drops the
 * same object from the in-memory lists, redraws, and tells the callback through onDataChanged.
 * Because allPlaylists is the caller's list, deletes change that list directly; an empty query
 * puts it back on screen.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.utils.PlaylistHelper;

import java.util.ArrayList;

/**
 * Recycler view adapter for a grid of the user's playlists, with type-to-filter. Each cell has a
 * delete button; a tap on the cell hands its position to the callback.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * playlists is the list on screen and may be a filtered subset; allPlaylists is the caller's
     * full list.
     */
    private ArrayList<Playlist> playlists, allPlaylists;
    /**
     * Receives both the cell tap and the notice after a delete.
     */
    private AdapterCallback listener;
    /**
     * Built from the constructor's context and used only for deletes.
     */
    private PlaylistHelper playlistHelper;
    // true: the playlists of online songs, false: of device songs
    private Boolean online;
    private PlaylistFilter filter;

    /**
     * Both fields start as the caller's list, so until a filter runs the shown and full lists are
     * one object.
     */
    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, AdapterCallback adapterCallback, Boolean online) {
        this.playlists = playlists;
        this.allPlaylists = playlists;
        this.listener = adapterCallback;
        this.online = online;
        playlistHelper = new PlaylistHelper(context);
    }

    /**
     * Reads the shown list, so a position taken while filtered maps to the filtered playlist.
     */
    public Playlist getItem(int position) {
        return playlists.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new PlaylistFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final PlaylistAdapter.PlaylistViewHolder holder, int position) {
        holder.nameView.setText(playlists.get(position).getName());

        // Listeners are set on every bind, replacing those from the holder's earlier row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time in the shown list; the same object is then removed by
                // equality from the full list.
                Playlist playlist = playlists.get(holder.getAdapterPosition());
                playlistHelper.removePlaylist(playlist.getId(), online);
                // Removed from the full list and, while a filter is active, from the shown one.
                allPlaylists.remove(playlist);
                // Skipped when both fields are one list, because the remove above already changed
                // it.
                if (playlists != allPlaylists) {
                    playlists.remove(playlist);
                }
                // Full redraw, since the row's position can differ between the two lists.
                notifyDataSetChanged();
                // Called after both lists change, so the callback sees the playlist gone.
                listener.onDataChanged();
            }
        });
    }

    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_playlist, parent, false));
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView deleteButton;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_playlist_name);
            deleteButton = itemView.findViewById(R.id.iv_playlist_delete);
        }
    }

    private class PlaylistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on Filter's worker thread. Example: "Rock" becomes "rock" and keeps "Soft Rock"
            // and "rockets" but not "Jazz".
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Playlist> filtList = new ArrayList<>();
                for (int i = 0, l = allPlaylists.size(); i < l; i++) {
                    String nameString = allPlaylists.get(i).getName();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allPlaylists.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                // An empty query returns allPlaylists itself, so after the filter is cleared the
                // delete code takes the single-list path.
                synchronized (this) {
                    filterResults.values = allPlaylists;
                    filterResults.count = allPlaylists.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread; the delete code tests this reference against allPlaylists.
            playlists = (ArrayList<Playlist>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
