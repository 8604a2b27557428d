/*
 * Keeps favourites, downloads, recently played songs and playlists in one SQLite database through
 * SQLiteOpenHelper, which creates the five tables on first open. Every song table carries the same
 * fifteen text columns, written by toValues and read back into Song objects by readSongs, so both
 * must follow SONG_COLUMNS. The recent, playlist and playlist_song tables add an online column
 * filled by flag, and each query on them filters by it, which keeps the online and device lists
 * apart. Repeats are settled by UNIQUE constraints: inserts into favourite, download and
 * playlist_song ignore the conflict, while addToRecent deletes the old row first.
 */
package app.ralrarix.ultra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

/**
 * The app's own song store: favourites, playlists, recently played and downloaded songs. Playlists
 * and recently played songs are kept apart for online (server) and offline (device) songs.
 */
public class PlaylistHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "playlist.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_FAV = "favourite";
    private static final String TABLE_RECENT = "recent";
    private static final String TABLE_DOWNLOAD = "download";
    private static final String TABLE_PLAYLIST = "playlist";
    private static final String TABLE_PLAYLIST_SONG = "playlist_song";

    // The song columns, in the order of the Song constructor, then the local path
    private static final String[] SONG_COLUMNS = {"sid", "cat_id", "cat_name", "artist", "url", "image_big", "image", "title",
            "duration", "description", "total_rate", "avg_rate", "views", "downloads", "path"};
    /**
     * Must name the same columns as SONG_COLUMNS; readSongs looks each one up by name, so a column
     * added to one and not the other breaks reads.
     */
    private static final String SONG_COLUMNS_SQL = "sid TEXT, cat_id TEXT, cat_name TEXT, artist TEXT, url TEXT, image_big TEXT, image TEXT, title TEXT, "
            + "duration TEXT, description TEXT, total_rate TEXT, avg_rate TEXT, views TEXT, downloads TEXT, path TEXT";

    /**
     * SQLiteOpenHelper calls onCreate on the first getReadableDatabase or getWritableDatabase when
     * the file does not exist yet.
     */
    public PlaylistHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(sid) lets a song be a favourite once; a second addToFavourite hits
        // CONFLICT_IGNORE and changes nothing.
        db.execSQL("CREATE TABLE " + TABLE_FAV + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS_SQL + ", UNIQUE(sid))");
        // The key is the song id together with online, so the same id may sit once in the online
        // list and once in the device list.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, online INTEGER, " + SONG_COLUMNS_SQL + ", UNIQUE(sid, online))");
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS_SQL + ", UNIQUE(sid))");
        // Nothing makes names unique here, so two playlists of one kind may share a name; only _id
        // tells them apart.
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, online INTEGER)");
        // pid holds the playlist's _id as text. Both kinds draw their _id from the one playlist
        // table, so UNIQUE(pid, sid) lets a song be in a given playlist once.
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST_SONG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, online INTEGER, " + SONG_COLUMNS_SQL + ", UNIQUE(pid, sid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills every song column; callers add online and pid themselves where a table has them.
     */
    private ContentValues toValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("sid", song.getId());
        values.put("cat_id", song.getCategoryId());
        values.put("cat_name", song.getCategoryName());
        values.put("artist", song.getArtist());
        values.put("url", song.getUrl());
        values.put("image_big", song.getImageBig());
        values.put("image", song.getImage());
        values.put("title", song.getTitle());
        values.put("duration", song.getDuration());
        values.put("description", song.getDescription());
        values.put("total_rate", song.getTotalRate());
        values.put("avg_rate", song.getAverageRating());
        values.put("views", song.getViews());
        values.put("downloads", song.getDownloads());
        values.put("path", song.getLocalPath());
        return values;
    }

    /**
     * Reads by column name, so SELECT * results with extra columns such as _id and online work
     * too. The first fourteen values go to the Song constructor in column order and the fifteenth
     * is set as the local path. The cursor is closed here, and an empty cursor gives an empty
     * list.
     */
    private ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            String[] row = new String[SONG_COLUMNS.length];
            for (int i = 0; i < SONG_COLUMNS.length; i++) {
                row[i] = cursor.getString(cursor.getColumnIndex(SONG_COLUMNS[i]));
            }
            Song song = new Song(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], row[9], row[10], row[11], row[12], row[13]);
            song.setLocalPath(row[14]);
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    /**
     * The same helper builds both the stored value and every where-argument, so the two always
     * match.
     */
    private String flag(boolean online) {
        return online ? "1" : "0";
    }

    public boolean isFavourite(String id) {
        // Only the sid column is fetched; any matching row means the song is a favourite.
        Cursor cursor = getReadableDatabase().query(TABLE_FAV, new String[]{"sid"}, "sid=?", new String[]{id}, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public void addToFavourite(Song song) {
        getWritableDatabase().insertWithOnConflict(TABLE_FAV, null, toValues(song), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFromFavourite(String id) {
        getWritableDatabase().delete(TABLE_FAV, "sid=?", new String[]{id});
    }

    public ArrayList<Song> getFavourites() {
        // Ordered by _id, so the oldest favourite comes first.
        return readSongs(getReadableDatabase().query(TABLE_FAV, SONG_COLUMNS, null, null, null, null, "_id"));
    }

    public ArrayList<Playlist> getPlaylists(boolean online) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_PLAYLIST, new String[]{"_id", "name"}, "online=?", new String[]{flag(online)}, null, null, "_id");
        while (cursor.moveToNext()) {
            // The song list is left null; songs are fetched on their own with getPlaylistSongs.
            playlists.add(new Playlist(cursor.getString(0), cursor.getString(1), null));
        }
        cursor.close();
        return playlists;
    }

    public ArrayList<Playlist> addPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", flag(online));
        getWritableDatabase().insert(TABLE_PLAYLIST, null, values);
        // Returns the refreshed list of that kind, which now holds the new playlist at its end.
        return getPlaylists(online);
    }

    public void removePlaylist(String id, boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // Both deletes also match online, so an id passed with the wrong kind removes neither the
        // playlist nor its songs.
        db.delete(TABLE_PLAYLIST, "_id=? AND online=?", new String[]{id, flag(online)});
        db.delete(TABLE_PLAYLIST_SONG, "pid=? AND online=?", new String[]{id, flag(online)});
    }

    public void addToPlaylist(String playlistId, Song song, boolean online) {
        ContentValues values = toValues(song);
        values.put("pid", playlistId);
        values.put("online", flag(online));
        getWritableDatabase().insertWithOnConflict(TABLE_PLAYLIST_SONG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Song> getPlaylistSongs(String playlistId, boolean online) {
        return readSongs(getReadableDatabase().query(TABLE_PLAYLIST_SONG, SONG_COLUMNS, "pid=? AND online=?", new String[]{playlistId, flag(online)}, null, null, "_id"));
    }

    // The song leaves every playlist of this kind that holds it
    public void removeFromPlaylist(String songId, boolean online) {
        getWritableDatabase().delete(TABLE_PLAYLIST_SONG, "sid=? AND online=?", new String[]{songId, flag(online)});
    }

    public ArrayList<Song> getRecentSongs(boolean online, String count) {
        // Bound arguments are strings, so the count is cast to an integer in SQL. Rows come newest
        // first; with recentCount "10" at most ten songs come back, and a count that is not a
        // number casts to 0, giving an empty list.
        return readSongs(getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_RECENT + " WHERE online=? ORDER BY _id DESC LIMIT CAST(? AS INTEGER)",
                new String[]{flag(online), count}));
    }

    // A song played again leaves its old row and goes to the top
    public void addToRecent(Song song, boolean online) {
        // Deleting before inserting gives the song a new, higher _id, so getRecentSongs lists it
        // first, and the UNIQUE(sid, online) key can never clash on the insert.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_RECENT, "sid=? AND online=?", new String[]{song.getId(), flag(online)});
        ContentValues values = toValues(song);
        values.put("online", flag(online));
        db.insert(TABLE_RECENT, null, values);
    }

    public ArrayList<Song> getDownloadedSongs() {
        return readSongs(getReadableDatabase().query(TABLE_DOWNLOAD, SONG_COLUMNS, null, null, null, null, "_id"));
    }

    public void addToDownloads(Song song) {
        // A song already in downloads is ignored by UNIQUE(sid), so downloading it twice keeps a
        // single row.
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOAD, null, toValues(song), SQLiteDatabase.CONFLICT_IGNORE);
    }
}
