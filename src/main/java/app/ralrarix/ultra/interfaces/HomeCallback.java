/*
 * Signals the start of a home request, then one status string with its banner, album, artist and
 * song lists, and no message.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Banner;
import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

public interface HomeCallback {
    void onStart();

    void onResult(String result, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists, ArrayList<Song> songs);
}
