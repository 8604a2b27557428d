package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;

/**
 * Recycler view adapter for the downloaded songs, in the same rows as SongListAdapter, with
 * type-to-filter. The list must not hold nulls.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.SongViewHolder> {

    /**
     * songs is what is displayed and may be a filtered subset. allSongs is the full list used for
     * searching and for click indexes.
     */
    private ArrayList<Song> songs, allSongs;

    private AdapterCallback listener;

    private SongFilter filter;

    private SearchApi songManager;

    // listType names the list ("downloads"); these rows look the same for every list.
    public DownloadsAdapter(Context context, ArrayList<Song> songs, AdapterCallback adapterCallback, String listType) {
        this.songs = songs;
        this.allSongs = songs;
        this.listener = adapterCallback;

        songManager = new SearchApi(context);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    /**
     * Maps an id to its index in the full unfiltered list, so clicks report positions in allSongs
     * even while a filter is active.
     */
    private int indexOfSong(String id) {
        int res = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            if (id.equals(allSongs.get(i).getId())) {
                res = i;
                break;
            }
        }
        return res;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final DownloadsAdapter.SongViewHolder holder, int position) {
        Song song = songs.get(position);

        holder.viewsView.setText(songManager.formatNumber(Double.parseDouble(song.getViews())));
        holder.downloadsView.setText(songManager.formatNumber(Double.parseDouble(song.getDownloads())));
        holder.nameView.setText(song.getTitle());
        holder.durationView.setText(song.getDuration());
        RequestCreator creator = Picasso.get()
                .load(song.getImage());
        creator.placeholder(R.drawable.placeholder_song);
        creator.into(holder.coverView);
        holder.avgRateView.setTypeface(holder.avgRateView.getTypeface(), Typeface.BOLD);
        holder.avgRateView.setText(song.getAverageRating());
        holder.ratingBar.setRating(Float.parseFloat(song.getAverageRating()));
        holder.categoryView.setText(song.getCategoryName());

        // Only the row of the song that is playing shows a moving equalizer.
        if (PlayerService.isPlaying() && AppState.songQueue.get(AppState.playbackPosition).getId().equals(song.getId())) {
            holder.equalizerView.setVisibility(View.VISIBLE);
            holder.equalizerView.animateBars();
        } else {
            holder.equalizerView.setVisibility(View.GONE);
            holder.equalizerView.stopBars();
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(indexOfSong(songs.get(holder.getAdapterPosition()).getId()));
            }
        });
    }

    @Override
    public DownloadsAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_recent_songs, parent, false);
        return new SongViewHolder(view);
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView viewsView, downloadsView, nameView, durationView, avgRateView, categoryView;
        ImageView coverView;
        RelativeLayout rootLayout;
        RatingBar ratingBar;
        EqualizerView equalizerView;

        SongViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.ll_songlist);
            viewsView = (TextView) itemView.findViewById(R.id.tv_songlist_views);
            downloadsView = (TextView) itemView.findViewById(R.id.tv_songlist_downloads);
            nameView = (TextView) itemView.findViewById(R.id.tv_songlist_name);
            durationView = (TextView) itemView.findViewById(R.id.tv_songlist_duration);
            avgRateView = (TextView) itemView.findViewById(R.id.tv_songlist_avg_rate);
            equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizer_view);
            categoryView = (TextView) itemView.findViewById(R.id.tv_songlist_cat);
            coverView = (ImageView) itemView.findViewById(R.id.iv_songlist);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rb_songlist);
            // The song is on the device already: no option menu here. The button keeps its place,
            // which the equalizer and the texts are laid out against.
            itemView.findViewById(R.id.iv_songlist_option).setVisibility(View.INVISIBLE);
        }
    }

    private class SongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Song> filtList = new ArrayList<>();
                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    String nameString = allSongs.get(i).getTitle();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allSongs.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                synchronized (this) {
                    filterResults.values = allSongs;
                    filterResults.count = allSongs.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            songs = (ArrayList<Song>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
