/*
 * Fills each horizontal row with a song's title, artist and cover, with the cover loaded by
 * Picasso over a placeholder. Each bind attaches a click listener that reports the holder's
 * current adapter position to the callback, which decides what a tap does. Songs are read from the
 * caller's list on every bind, so the caller must notify the adapter after changing it.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.model.Song;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Recycler view adapter for the horizontal song rows of the home and search screens. A tap hands
 * the song's position to the callback. The list must not hold nulls.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    private ArrayList<Song> songs;
    private AdapterCallback listener;

    /**
     * The context is not kept; rows are inflated from the parent's context.
     */
    public SongAdapter(Context context, ArrayList<Song> songs, AdapterCallback adapterCallback) {
        this.songs = songs;
        this.listener = adapterCallback;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names the slot rather than the song.
        return position;
    }

    @Override
    public void onBindViewHolder(final SongAdapter.SongViewHolder holder, int position) {
        holder.titleView.setText(songs.get(position).getTitle());
        holder.artistView.setText(songs.get(position).getArtist());
        // Picasso loads in the background and replaces an earlier request for the same cover view,
        // so a recycled row does not end up with the previous song's picture.
        RequestCreator creator = Picasso.get()
                .load(songs.get(position).getImage());
        creator.placeholder(R.drawable.placeholder_song);
        creator.into(holder.coverView);

        // Set again on every bind, so a recycled holder does not keep an old row's listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it matches the row as it is now.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public SongAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the row view itself.
        return new SongViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_song_home, parent, false));
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, artistView;
        RoundedImageView coverView;

        SongViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_song_home_title);
            artistView = itemView.findViewById(R.id.tv_song_home_artist);
            coverView = itemView.findViewById(R.id.iv_song_home);
        }
    }
}
