/*
 * Start and end of a song request; SongListActivity reads result "1" as a server reply.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

public interface LatestSongsCallback {
    void onStart();

    void onEnd(String result, String success, String message, ArrayList<Song> songs);
}
