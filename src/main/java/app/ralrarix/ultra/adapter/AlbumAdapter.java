/*
 * Shows albums in a grid where each non-null entry becomes a cover-and-name cell and each null
 * entry becomes a progress row, so a caller can append null as a loading placeholder. The
 * constructor keeps the given list under two names: albums is what is displayed, and allAlbums is
 * the unfiltered source that the filter searches. AlbumFilter builds a new list of name matches on
 * a worker thread, and publishResults then swaps albums to that list and redraws. An empty query
 * swaps albums back to allAlbums itself. Cover cells are square, with a side computed once from
 * SearchApi.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.utils.SearchApi;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Recycler view adapter for showing list of albums in grid
 */

public class AlbumAdapter extends RecyclerView.Adapter  {

    /**
     * The list currently displayed; a filter may replace it, and positions in getItemCount,
     * getItem and binding all refer to this list.
     */
    private ArrayList<Album> albums;
    private Boolean hideArtist;
    /**
     * Side length, in pixels, used for both the width and the height of each cover, computed once
     * in the constructor.
     */
    private int itemSize = 0;
    /**
     * Unfiltered source; it starts as the same list object as albums and is what every query
     * searches.
     */
    private ArrayList<Album> allAlbums;
    private AlbumFilter filter;

    public AlbumAdapter(Context context, ArrayList<Album> albums, Boolean hideArtist) {
        this.albums = albums;
        this.hideArtist = hideArtist;
        allAlbums=albums;

        itemSize=new SearchApi(context).getGridItemSize(2,5);
    }

    /**
     * True for null entries, which render as progress rows instead of album cells.
     */
    public boolean isPlaceholder(int position) {
        return albums.get(position) == null;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 selects an album cell and 0 a progress row; onCreateViewHolder relies on these exact
        // values.
        if (albums.get(position) != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Progress rows need no binding, so only album holders are filled in.
        if (holder instanceof AlbumViewHolder) {


            AlbumViewHolder h = (AlbumViewHolder) holder;

            //Adjusting album grid size
            h.coverView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize,itemSize));
            h.nameView.setText(albums.get(position).getName());
            h.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso loads the cover asynchronously and shows the placeholder drawable until the
            // image arrives.
            RequestCreator creator = Picasso.get()
                    .load(albums.get(position).getImage());
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(h.coverView);
            h.nameView.setTypeface(h.nameView.getTypeface(), Typeface.BOLD);
            // The artist line is shown only when hideArtist is false; otherwise this method leaves
            // its visibility untouched.
            if (!hideArtist) {
                h.artistView.setVisibility(View.VISIBLE);
                h.artistView.setText(albums.get(holder.getAdapterPosition()).getArtist());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            return new AlbumViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_albums, parent, false));
        } else {
            return new ProgressViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_progressbar, parent, false));
        }

    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AlbumFilter();
        }
        return filter;
    }
    public Album getItem(int position) {
        return albums.get(position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, artistView;
        RoundedImageView coverView;


        AlbumViewHolder(View itemView) {
            super(itemView);
            artistView = itemView.findViewById(R.id.tv_album_artist);
            nameView = itemView.findViewById(R.id.tv_album_name);
            coverView = itemView.findViewById(R.id.iv_albums);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so it holds the bar of the most recently created progress holder, across all
         * adapter instances.
         */
        private static ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
    /**
     * Acts only on the bar of the last progress holder created, through the static field, so a
     * progress row must have been created before this is called.
     */
    public void hideProgress() {
        ProgressViewHolder.progressBar.setVisibility(View.GONE);
    }
    private class AlbumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lowercasing the query here and each name below makes the match ignore case; for
            // example, the query "Rock" matches an album named "Hard ROCK Live".
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Album> filtList = new ArrayList<>();
                for (int i = 0, l = allAlbums.size(); i < l; i++) {
                    // Null placeholders get an empty name, so a non-empty query never matches them
                    // and progress rows drop out of the result.
                    String nameString = allAlbums.get(i) == null ? "" : allAlbums.get(i).getName();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allAlbums.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                // An empty query returns the original list object, not a copy, so albums and
                // allAlbums become the same list again.
                synchronized (this) {
                    filterResults.values = allAlbums;
                    filterResults.count = allAlbums.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread after performFiltering; notifyDataSetChanged redraws every row
            // from the new list.
            albums = (ArrayList<Album>) filterResults.values;
            notifyDataSetChanged();
        }
    }


}
