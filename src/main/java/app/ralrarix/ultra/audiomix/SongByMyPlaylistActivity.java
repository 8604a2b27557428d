/*
 * Shows the songs of one of the user's playlists, read through PlaylistHelper.getPlaylistSongs
 * with true as its second argument. onCreate sets the title, the queue tag "myplaylist" plus the
 * id and listType "playlist", then loadSongs refills and shows the list.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;

import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.utils.PlaylistHelper;

/**
 * The songs of one of the user's online playlists. Extra: "item" (the Playlist).
 */
public class SongByMyPlaylistActivity extends SongListActivity {

    private Playlist playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlist = (Playlist) getIntent().getSerializableExtra("item");
        getSupportActionBar().setTitle(playlist.getName());
        category = "myplaylist" + playlist.getId();
        listType = "playlist";

        loadSongs();
    }

    @Override
    protected void loadSongs() {
        // Clearing first keeps the empty state's retry from adding the songs twice.
        songs.clear();
        songs.addAll(new PlaylistHelper(this).getPlaylistSongs(playlist.getId(), true));
        errorMessage = getString(R.string.err_no_songs_found);
        showSongList();
    }
}
