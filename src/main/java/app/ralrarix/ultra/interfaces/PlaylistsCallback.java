/*
 * Signals the start of a playlist request, then its status strings, message and playlists.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Playlist2;

import java.util.ArrayList;

public interface PlaylistsCallback {
    void onStart();

    void onEnd(String result, String success, String message, ArrayList<Playlist2> playlists);
}
