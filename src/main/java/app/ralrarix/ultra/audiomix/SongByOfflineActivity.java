/*
 * Lists the device songs of one album or artist by querying MediaStore with the id extra. Each row
 * becomes a Song whose url and local path are the file path and whose images are the album art
 * URI. The cursor is read in full before the list is shown. A null cursor leaves songs empty, so
 * the no-data layout appears.
 */
package app.ralrarix.ultra.audiomix;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import app.ralrarix.ultra.model.Song;

/**
 * The songs of one album or artist of the device (MediaStore), played from their files. Extras:
 * "id", "name", "type" (R.string.albums or R.string.artist).
 */
public class SongByOfflineActivity extends SongListActivity {

    private String type, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        category = "offline" + type + id;
        online = false;
        listType = "offline";

        loadSongs();
    }

    @Override
    protected void loadSongs() {
        // Any type other than R.string.albums filters by artist id.
        String selection = type.equals(getString(R.string.albums))
                ? MediaStore.Audio.Media.ALBUM_ID + "=?" : MediaStore.Audio.Media.ARTIST_ID + "=?";
        // Read by index below, so this order fixes what getLong(0) to getString(5) return.
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, new String[]{id}, null);

        songs.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String songId = String.valueOf(cursor.getLong(0));
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String albumId = String.valueOf(cursor.getLong(3));
                // Example: 185000 ms gives 185 seconds, which is formatted as "3:05".
                long seconds = cursor.getLong(4) / 1000;
                String duration = String.format("%d:%02d", seconds / 60, seconds % 60);
                String path = cursor.getString(5);
                // Built from the album id, so every song of one album gets the same art URI.
                String image = "content://media/external/audio/albumart/" + albumId;

                // The album id fills categoryId and the artist fills categoryName, while
                // description is blank and rating, views and downloads are fixed at "0".
                Song song = new Song(songId, albumId, artist, artist, path, image, image, title, duration, "", "0", "0", "0", "0");
                song.setLocalPath(path);
                songs.add(song);
            }
            cursor.close();
        }

        errorMessage = getString(R.string.err_no_songs_found);
        showSongList();
    }
}
