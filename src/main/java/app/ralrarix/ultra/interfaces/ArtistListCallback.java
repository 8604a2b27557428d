/*
 * Signals the start of an artist request, then its status strings, message and artists.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Artist;

import java.util.ArrayList;

public interface ArtistListCallback {
    void onStart();

    void onResult(String result, String success, String message, ArrayList<Artist> artists);
}
