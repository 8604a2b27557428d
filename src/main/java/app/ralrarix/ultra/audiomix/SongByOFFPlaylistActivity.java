/*
 * Shows the songs of a device playlist, read through PlaylistHelper.getPlaylistSongs with false as
 * its second argument. The queue tag is "offplaylist" plus the id.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;

import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.utils.PlaylistHelper;

/**
 * The songs of one of the device's playlists, played from their files. Extra: "item" (the
 * Playlist).
 */
public class SongByOFFPlaylistActivity extends SongListActivity {

    private Playlist playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlist = (Playlist) getIntent().getSerializableExtra("item");
        getSupportActionBar().setTitle(playlist.getName());
        category = "offplaylist" + playlist.getId();
        // Set before loadSongs so that a tap marks the queue as local files.
        online = false;
        listType = "offplaylist";

        loadSongs();
    }

    @Override
    protected void loadSongs() {
        // Cleared first because the empty state's retry button calls loadSongs again.
        songs.clear();
        songs.addAll(new PlaylistHelper(this).getPlaylistSongs(playlist.getId(), false));
        errorMessage = getString(R.string.err_no_songs_found);
        showSongList();
    }
}
