package app.ralrarix.ultra.audiomix;

import android.os.Bundle;

import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

/**
 * The songs of an album, an artist or a home banner. Extras: "type" (R.string.albums,
 * R.string.artist or R.string.banner), "id", "name", and for a banner "songs" (its songs, so no
 * request is made).
 */
public class SongByCatActivity extends SongListActivity {

    private String type, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        category = type + id;

        loadSongs();
    }

    @Override
    protected void loadSongs() {
        if (type.equals(getString(R.string.banner))) {
            songs.addAll((ArrayList<Song>) getIntent().getSerializableExtra("songs"));
            errorMessage = getString(R.string.err_no_songs_found);
            showSongList();
        } else if (type.equals(getString(R.string.albums))) {
            requestSongs("album_songs", id);
        } else {
            requestSongs("artist_songs", id);
        }
    }
}
