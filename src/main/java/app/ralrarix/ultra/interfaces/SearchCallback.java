/*
 * Signals the start of a search, then one status string with the matching songs, artists and
 * albums delivered together.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

public interface SearchCallback {
    void onStart();

    void onEnd(String result, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums);
}
