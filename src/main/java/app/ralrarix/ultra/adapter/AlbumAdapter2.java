/*
 * Binds each album to a cell from layout_albums_home that shows its bold name and a Picasso-loaded
 * cover, with a placeholder drawable until the image arrives. It has a single view type, no
 * filtering and no progress rows, so every entry must be a non-null album.
 */
package app.ralrarix.ultra.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.model.Album;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class AlbumAdapter2 extends RecyclerView.Adapter<AlbumAdapter2.HomeAlbumViewHolder> {

    private ArrayList<Album> albums;

    /**
     * Displays the given list directly, since only the reference is stored.
     */
    public AlbumAdapter2(ArrayList<Album> albums) {
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when rows are inserted or removed before
        // it.
        return position;
    }


    @Override
    public void onBindViewHolder(AlbumAdapter2.HomeAlbumViewHolder holder, int position) {

            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
            holder.nameView.setText(albums.get(position).getName());
              RequestCreator creator = Picasso.get()
                    .load(albums.get(position).getImage());
            // The placeholder stays in the cover view until Picasso delivers the loaded image.
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(holder.coverView);




    }

    @Override
    public AlbumAdapter2.HomeAlbumViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new HomeAlbumViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_albums_home, parent, false));
    }

    class HomeAlbumViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RoundedImageView coverView;


        HomeAlbumViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_albums); nameView = itemView.findViewById(R.id.tv_album_name);
        }
    }
}
