/*
 * Shows artists as square cells sized once from SearchApi.getGridItemSize(3, 5), with each picture
 * loaded by Picasso over a placeholder. getFilter hands out one lazily built ArtistFilter. Its
 * performFiltering matches the lowercased query as a substring of each lowercased name in
 * allArtists, and publishResults swaps the shown list and redraws. Filtering never changes
 * allArtists, and an empty query puts that same list object back on screen.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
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
 * Recycler view adapter for a three-column grid of artists with type-to-filter. The list must not
 * hold nulls.
 */
public class ArtistAdapter2 extends RecyclerView.Adapter<ArtistAdapter2.ArtistViewHolder> {

    /**
     * artists is the list on screen and may be a filtered subset; allArtists keeps the full list.
     */
    private ArrayList<Artist> artists, allArtists;
    private int itemSize;
    /**
     * Built on the first getFilter call and reused for later queries.
     */
    private ArtistFilter filter;

    public ArtistAdapter2(Context context, ArrayList<Artist> artists) {
        this.artists = artists;
        allArtists = artists;

        itemSize = new SearchApi(context).getGridItemSize(3, 5);
    }

    /**
     * Reads the shown list, so a position taken while filtered maps to the filtered artist.
     */
    public Artist getItem(int position) {
        return artists.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new ArtistFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ArtistAdapter2.ArtistViewHolder holder, int position) {
        // Every cell's image is reset to an itemSize square, replacing the params the layout gave
        // it.
        holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
        holder.nameView.setText(artists.get(position).getName());
        RequestCreator creator = Picasso.get()
                .load(artists.get(position).getImage());
        // Device artists have no picture ("null"), so the placeholder stays.
        creator.placeholder(R.drawable.placeholder_song);
        creator.into(holder.imageView);
    }

    @Override
    public ArtistAdapter2.ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArtistViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_artist, parent, false));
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

    private class ArtistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on Filter's worker thread; lowercasing both sides makes "BEAT" match the name
            // "Heartbeat".
            charSequence = charSequence.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (charSequence.toString().length() > 0) {
                ArrayList<Artist> filtList = new ArrayList<>();
                // Matches keep their order from allArtists.
                for (int i = 0, l = allArtists.size(); i < l; i++) {
                    String nameString = allArtists.get(i).getName();
                    if (nameString.toLowerCase().contains(charSequence))
                        filtList.add(allArtists.get(i));
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                // An empty query returns allArtists itself rather than a copy.
                synchronized (this) {
                    filterResults.values = allArtists;
                    filterResults.count = allArtists.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread; artists becomes the new filtered list or allArtists, and a
            // full redraw follows because rows may come and go anywhere.
            artists = (ArrayList<Artist>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
