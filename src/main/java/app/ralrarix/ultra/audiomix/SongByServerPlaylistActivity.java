/*
 * Shows the songs of a server playlist, fetched with the playlist_songs method and its id. The
 * screen tags the queue "serverplaylist" plus the id and keeps the online defaults.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;

import app.ralrarix.ultra.model.Playlist2;

/**
 * The songs of a server playlist. Extras: "item" (the Playlist2) and "type".
 */
public class SongByServerPlaylistActivity extends SongListActivity {

    private Playlist2 playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlist = (Playlist2) getIntent().getSerializableExtra("item");
        getSupportActionBar().setTitle(playlist.getName());
        category = "serverplaylist" + playlist.getId();

        loadSongs();
    }

    @Override
    protected void loadSongs() {
        // Runs asynchronously, and the callback in requestSongs shows the songs or the error.
        requestSongs("playlist_songs", playlist.getId());
    }
}
