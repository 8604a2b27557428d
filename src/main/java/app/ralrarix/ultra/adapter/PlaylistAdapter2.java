/*
 * Shows server playlists as square covers sized from SearchApi.getGridItemSize(2, 5), and turns
 * null entries into loading rows that isFullSpan lets span the grid. getItemViewType and
 * onCreateViewHolder share the codes 1 and 0. Creating a loading row also keeps its ProgressBar,
 * so onNoMoreItems can hide it once paging ends. Type-to-filter goes through a lazily built
 * PlaylistFilter, which matches lowercased name substrings over allPlaylists and swaps the shown
 * list when it publishes.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.model.Playlist2;
import app.ralrarix.ultra.utils.SearchApi;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Recycler view adapter for a grid of the server's playlists, with type-to-filter. A null entry
 * marks a loading row that spans the whole grid width.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter {

    /**
     * playlists is the list on screen and may be a filtered subset; allPlaylists is the caller's
     * full list.
     */
    private ArrayList<Playlist2> playlists, allPlaylists;
    /**
     * Side of each square cover in pixels, computed once in the constructor.
     */
    private int itemSize;
    private PlaylistFilter filter;
    // The bar of the last loading row created, if any.
    private ProgressBar progressBar;

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        this.playlists = playlists;
        this.allPlaylists = playlists;

        itemSize = new SearchApi(context).getGridItemSize(2, 5);
    }

    /**
     * Reads the shown list; entries for loading rows are null.
     */
    public Playlist2 getItem(int position) {
        return playlists.get(position);
    }

    /**
     * True only for a null loading entry; the position must be in range.
     */
    public boolean isFullSpan(int position) {
        return playlists.get(position) == null;
    }

    /**
     * The last page has come: the loading row stops showing its bar.
     */
    public void onNoMoreItems() {
        // Null until a loading row has been created, and then the call does nothing.
        if (progressBar != null) {
            // GONE also removes the space the bar took in its row.
            progressBar.setVisibility(View.GONE);
        }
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
    public int getItemViewType(int position) {
        // 1 means a playlist and 0 means a null loading row.
        return (playlists.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Loading rows need no binding.
        if (holder instanceof PlaylistViewHolder) {

            PlaylistViewHolder h = (PlaylistViewHolder) holder;

            // The cover gets an itemSize square, and CENTER_CROP fills it by trimming pictures of
            // other shapes.
            h.coverView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            h.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            h.nameView.setText(playlists.get(position).getName());
            // Picasso replaces an earlier request for the same cover view when the holder is
            // recycled.
            RequestCreator creator = Picasso.get()
                    .load(playlists.get(position).getImage());
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(h.coverView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 1 comes from getItemViewType for a non-null playlist; any other value builds a loading
        // row.
        if (viewType == 1) {
            return new PlaylistViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_albums, parent, false));
        } else {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_progressbar, parent, false);
            // Each new loading row overwrites this reference, so onNoMoreItems reaches the newest
            // one.
            progressBar = view.findViewById(R.id.progressBar);
            return new ProgressViewHolder(view);
        }
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RoundedImageView coverView;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_album_name);
            coverView = itemView.findViewById(R.id.iv_albums);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(View v) {
            super(v);
        }
    }

    private class PlaylistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on Filter's worker thread; lowercasing both sides lets "chill" match "Chill
            // Hits".
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Playlist2> filtList = new ArrayList<>();
                for (int i = 0, l = allPlaylists.size(); i < l; i++) {
                    String nameString = allPlaylists.get(i).getName();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allPlaylists.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                // An empty query returns allPlaylists itself, not a copy.
                synchronized (this) {
                    filterResults.values = allPlaylists;
                    filterResults.count = allPlaylists.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread; the shown list becomes the filtered list or allPlaylists.
            playlists = (ArrayList<Playlist2>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
