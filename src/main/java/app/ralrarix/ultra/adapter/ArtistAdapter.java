/*
 * Binds a list of Artist entries to recycler rows and picks an artist cell or a loading row by
 * whether the entry is null. getItemViewType and onCreateViewHolder share the view-type codes, so
 * a null entry gets a ProgressViewHolder, which onBindViewHolder leaves alone. isFullSpan lets a
 * grid stretch that loading row across its columns. In the grid form each image is first set to an
 * itemSize square, then Picasso loads the artist's picture into it over a placeholder.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.utils.SearchApi;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Recycler view adapter for artists: a grid (built with a context, images sized to the grid
 * columns, a null entry marks a loading row) or a horizontal list (built without one).
 */
public class ArtistAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, kept by reference, so the caller must notify the adapter after
     * changing it.
     */
    private ArrayList<Artist> artists;
    // 0 in the list form: the image keeps the size the layout gives it.
    private int itemSize = 0;

    /**
     * The square side is computed once here from SearchApi.getGridItemSize(3, 5) and reused for
     * every bind.
     */
    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        this.artists = artists;
        itemSize = new SearchApi(context).getGridItemSize(3, 5);
    }

    public ArtistAdapter(ArrayList<Artist> artists) {
        this.artists = artists;
    }

    /**
     * True only for a null loading entry; the position must be in range.
     */
    public boolean isFullSpan(int position) {
        return artists.get(position) == null;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names the slot rather than the artist.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means an artist and 0 means a null loading row.
        return (artists.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Loading rows are ProgressViewHolders and need no binding.
        if (holder instanceof ArtistViewHolder) {

            ArtistViewHolder h = (ArtistViewHolder) holder;

            if (itemSize > 0) {
                // The new params replace any margins or rules the layout gave the image with a
                // plain square.
                h.imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            }
            h.nameView.setText(artists.get(position).getName());
            // Picasso loads in the background and replaces an earlier request for the same
            // ImageView, so a recycled cell does not end up with the previous artist's picture.
            RequestCreator creator = Picasso.get()
                    .load(artists.get(position).getImage());
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(h.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            return new ArtistViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_artist, parent, false));
        } else {
            return new ProgressViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_progressbar, parent, false));
        }
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RoundedImageView imageView;

        ArtistViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_artist_name);
            imageView = itemView.findViewById(R.id.iv_artist);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(View v) {
            super(v);
        }
    }
}
