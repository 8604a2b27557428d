/*
 * Lists songs with cover, title, view and download counts, duration, category and average rating,
 * shows null entries as progress rows, and gives each row a popup menu of actions. It keeps songs,
 * which is displayed, and allSongs, the full list. SongFilter matches titles and swaps songs, and
 * a row tap reports that song's index in allSongs through the AdapterCallback. Which popup entries
 * appear depends on listType and on global AppState flags, and the actions go through SearchApi
 * and PlaylistHelper, both built from the Context in the constructor. A row shows an animated
 * equalizer when its song is the one PlayerService is playing from AppState's queue.
 */
package app.ralrarix.ultra.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.SearchApi;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter {

    /**
     * songs is displayed and may be a filter result; allSongs is the unfiltered list and starts as
     * the same object.
     */
    private ArrayList<Song> songs, allSongs;

    /**
     * Chooses the popup behaviour: "playlist" and "offplaylist" turn the add entry into remove,
     * "offline" adds with false, and any other value adds with true.
     */
    private String listType;

    /**
     * Must be an Activity whenever a storage permission request is made, because
     * checkStoragePermission casts it.
     */
    private Context context;

    /**
     * Receives row taps as indexes into allSongs, and onDataChanged when a removal empties the
     * displayed list.
     */
    private AdapterCallback listener;

    private SongFilter filter;

    private SearchApi songManager;

    private PlaylistHelper playlistHelper;

    public SongListAdapter(Context mContext, ArrayList<Song> songs, AdapterCallback adapterCallback, String listType) {

        this.songs = songs;
        this.allSongs = songs;
        this.context = mContext;
        this.listType = listType;
        this.listener = adapterCallback;

        songManager = new SearchApi(context);
        playlistHelper = new PlaylistHelper(context);
    }

    /**
     * Returns true only when write storage permission is already granted. Otherwise, on API 23 and
     * above, it requests write storage and phone state permissions with request code 999 and
     * returns false without waiting for the answer.
     */
    public Boolean checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                            999);

            }
            return false;
        }
        return true;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    /**
     * Linear search for the first song in allSongs with this id, returning its index, or 0 when
     * none matches. For example, with allSongs ids [a, b, c] and a filtered list showing only b,
     * it returns 1.
     */
    private int indexOfSong(String songId) {
        int res = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            if (songId.equals(allSongs.get(i).getId())) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * position indexes songs, the displayed list, and is captured when the option button is
     * tapped.
     */
    private void showPopupMenu(ImageView v, final int position) {

        // inflate menu
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.popup_song, popup.getMenu());
        // Both "playlist" and "offplaylist" end with "playlist", so in either list the add entry
        // becomes remove.
        if (this.listType.endsWith("playlist")) {
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        }

        // Entries are hidden according to the global flags as they stand when the menu opens.
        if (!AppState.onlineQueue)
            popup.getMenu().findItem(R.id.popup_add_queue).setVisible(false);

        if (!songManager.isYoutubeInstalled())
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);

        if (!AppState.downloadsAllowed)
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);

        // The favourite title reflects the state when the menu opens; the click handler checks
        // again before toggling.
        if (playlistHelper.isFavourite(songs.get(position).getId())) {
            popup.getMenu().findItem(R.id.popup_add_fav).setTitle(context.getResources().getString(R.string.remove_from_fav));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_add_song: {
                        switch (listType) {
                            case "offplaylist":
                            case "playlist":
                                // Passes true for "playlist" and false for "offplaylist".
                                playlistHelper.removeFromPlaylist(songs.get(position).getId(), listType.equals("playlist"));
                                // while a filter shows a subset, the full list loses the song too
                                if (songs != allSongs) allSongs.remove(songs.get(position));
                                // The allSongs removal above must run first, because
                                // songs.get(position) identifies the object; when no filter is
                                // active, both names share one list, so this single removal is
                                // enough.
                                songs.remove(position);
                                // Only this row is animated out; later rows shift up by one.
                                notifyItemRemoved(position);
                                Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();
                                if (songs.size() == 0) {
                                    listener.onDataChanged();
                                }
                                break;
                            case "offline":
                                songManager.addToPlaylist(songs.get(position), false);
                                break;
                            default:
                                songManager.addToPlaylist(songs.get(position), true);
                                break;
                        }
                        return true;
                    }
                    case R.id.popup_download: {
                        // A download starts only when permission is already held, and the
                        // emptiness check keeps songs.get from running on an empty list.
                        if (checkStoragePermission()) {
                            if (songs.size() > 0) {
                                songManager.downloadSong(songs.get(position));
                                Toast.makeText(context, context.getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, context.getString(R.string.err_no_songs_selected), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            checkStoragePermission();
                        }
                        return true;
                    }
                    case R.id.popup_copy_description: {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(songs.get(position).getTitle(), songs.get(position).getDescription()));
                        Toast.makeText(context, "Copied to Clipboard", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    case R.id.popup_youtube: {
                        // Searches the YouTube app for the song title; NEW_TASK lets the start
                        // work from a non-Activity context.
                        Intent intent = new Intent(Intent.ACTION_SEARCH);
                        intent.setPackage("com.google.android.youtube");
                        intent.putExtra("query", songs.get(position).getTitle());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    }
                    case R.id.popup_add_queue: {

                        // Appends to the shared play queue, then posts an empty Playlist on the
                        // app event bus so subscribers are notified after the queue grows.
                        AppState.songQueue.add(songs.get(position));

                        AppEventBus.getInstance().post(new Playlist("", "", null));

                        Toast.makeText(context, context.getString(R.string.add_to_queue), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    case R.id.popup_add_fav: {
                        // Toggles from the current stored state, not from the title set when the
                        // menu opened.
                        if (playlistHelper.isFavourite(songs.get(position).getId())) {
                            playlistHelper.removeFromFavourite(songs.get(position).getId());
                            Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
                        } else {
                            playlistHelper.addToFavourite(songs.get(position));
                            Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    case R.id.popup_share: {
                        songManager.shareSong(songs.get(position), true);
                        return true;
                    }
                    default:
                        // Unhandled items are still reported as consumed.
                        return true;
                }
            }
        });
        // Showing the popup menu
        popup.show();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows are removed or the filter swaps the
        // list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for a song row and 0 for a null placeholder shown as a progress row;
        // onCreateViewHolder matches these values.
        return (songs.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        if (holder1 instanceof SongViewHolder) {

            SongViewHolder holder = (SongViewHolder) holder1;

            // Counts arrive as strings and are parsed as doubles before SearchApi formats them; a
            // non-numeric string throws NumberFormatException.
            holder.viewsView.setText(songManager.formatNumber(Double.parseDouble(songs.get(position).getViews())));
            holder.downloadsView.setText(songManager.formatNumber(Double.parseDouble(songs.get(position).getDownloads())));
            holder.nameView.setText(songs.get(position).getTitle());
            holder.durationView.setText(songs.get(position).getDuration());
              RequestCreator creator = Picasso.get()
                    .load(songs.get(position).getImage());
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(holder.coverView);
            holder.avgRateView.setTypeface(holder.avgRateView.getTypeface(), Typeface.BOLD);
            holder.avgRateView.setText(songs.get(position).getAverageRating());


            // The average rating string is parsed as a float for the bar; a non-numeric value
            // throws NumberFormatException.
            holder.ratingBar.setRating(Float.parseFloat(songs.get(position).getAverageRating()));

            // The equalizer shows only while PlayerService is playing and the queue entry at
            // playbackPosition has this row's id; it updates only when the row is rebound.
            if (PlayerService.isPlaying() && AppState.songQueue.get(AppState.playbackPosition).getId().equals(songs.get(position).getId())) {
                holder.equalizerView.setVisibility(View.VISIBLE);
                holder.equalizerView.animateBars();
            } else {
                holder.equalizerView.setVisibility(View.GONE);
                holder.equalizerView.stopBars();
            }

            songs.get(position).getCategoryId();
            holder.categoryView.setText(songs.get(position).getCategoryName());


            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at tap time and checks that it is still inside songs,
                    // then maps it to the allSongs index so the callback gets the unfiltered
                    // position.
                    if (songs.size() > holder.getAdapterPosition()) {
                        listener.onItemClick(indexOfSong(songs.get(holder.getAdapterPosition()).getId()));
                    }
                }
            });

            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the adapter position at tap time rather than the bound position, so
                    // rows that shifted after a removal open the right song.
                    showPopupMenu(holder.optionButton, holder.getAdapterPosition());
                }
            });

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            return new SongViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_recent_songs, parent, false));
        } else {
            return new ProgressViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_progressbar, parent, false));
        }

    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView viewsView, downloadsView, nameView, durationView,  avgRateView,categoryView;
        ImageView coverView, optionButton, downloadIcon;
        RelativeLayout rootLayout;
        RatingBar ratingBar;
        EqualizerView equalizerView;

        SongViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.ll_songlist);
            viewsView = itemView.findViewById(R.id.tv_songlist_views);
            downloadsView = itemView.findViewById(R.id.tv_songlist_downloads);
            nameView = itemView.findViewById(R.id.tv_songlist_name);
            durationView = itemView.findViewById(R.id.tv_songlist_duration);
            avgRateView = itemView.findViewById(R.id.tv_songlist_avg_rate);
            equalizerView = itemView.findViewById(R.id.equalizer_view);
            categoryView = itemView.findViewById(R.id.tv_songlist_cat);
            coverView = itemView.findViewById(R.id.iv_songlist);
            optionButton = itemView.findViewById(R.id.iv_songlist_option);
            ratingBar = itemView.findViewById(R.id.rb_songlist);
            downloadIcon = itemView.findViewById(R.id.iv_downlaod_icon);

            // Download count and icon visibility are decided once per holder, from the flag's
            // value when the holder is created.
            if (!AppState.downloadsAllowed) {
                downloadsView.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }
        }
    }

    private class SongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lowercasing both the query and each title makes the match ignore case; for example,
            // "love" matches "Endless LOVE".
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Song> filtList = new ArrayList<>();
                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    // Null placeholders get an empty title, so a non-empty query never matches
                    // them and progress rows drop out.
                    String nameString = allSongs.get(i) == null ? "" : allSongs.get(i).getTitle();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allSongs.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                // An empty query returns allSongs itself, so songs and allSongs become the same
                // object again.
                synchronized (this) {
                    filterResults.values = allSongs;
                    filterResults.count = allSongs.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // After a non-empty query, songs is a separate list from allSongs, which the remove
            // action checks so it can keep both in step.
            songs = (ArrayList<Song>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept per holder; progress rows are never bound, so nothing here reads it after creation.
         */
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
}
