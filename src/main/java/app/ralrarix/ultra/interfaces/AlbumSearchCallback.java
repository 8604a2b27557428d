/*
 * Signals the start of an album request, then its status strings, message and albums.
 */
package app.ralrarix.ultra.interfaces;

import app.ralrarix.ultra.model.Album;

import java.util.ArrayList;

public interface AlbumSearchCallback {
    void onStart();

    void onResult(String result, String success, String message, ArrayList<Album> albums);
}
