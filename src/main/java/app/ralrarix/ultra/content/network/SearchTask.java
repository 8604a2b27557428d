/*
 * Runs a combined search in the background and parses the ONLINE_MP3 object into three lists:
 * albums, artists and songs. These are handed together to the callback on the main thread.
 * onPreExecute calls onStart first, and onPostExecute passes "1" if every array was parsed or "0"
 * if anything threw.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.ApiClient;

import app.ralrarix.ultra.interfaces.SearchCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Song;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends AsyncTask<String, String, String> {

    private SearchCallback listener;
    /**
     * The lists are filled on the background thread and read only in onPostExecute, which runs
     * after doInBackground finishes.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private RequestBody request;

    public SearchTask(SearchCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Here ONLINE_MP3 is read as a JSON object holding named arrays, not as a top-level
            // array.
            JSONObject baseJsonObject = new JSONObject(ApiClient.call(AppState.baseUrl, request)).getJSONObject("ONLINE_MP3");

            // The arrays are read in a fixed order: albums, then artists, then songs. A missing
            // array or key throws into the catch, so the lists after it stay empty, the lists
            // before it keep their entries, and the result is "0".
            JSONArray jsonAlbums = baseJsonObject.getJSONArray("search_album");
            for (int i = 0; i < jsonAlbums.length(); i++) {
                JSONObject albumObject = jsonAlbums.getJSONObject(i);

                String id = albumObject.getString("aid");
                String name = albumObject.getString("album_name");
                String image = albumObject.getString("album_image");
                String thumb = albumObject.getString("album_image_thumb");
                albums.add(new Album(id, name, image, thumb));
            }

            JSONArray jsonArtists = baseJsonObject.getJSONArray("search_artist");
            for (int i = 0; i < jsonArtists.length(); i++) {
                JSONObject artistObject = jsonArtists.getJSONObject(i);

                // Artist entries use the key "id", whereas album entries use "aid".
                String id = artistObject.getString("id");
                String name = artistObject.getString("artist_name");
                String image = artistObject.getString("artist_image");
                String thumb = artistObject.getString("artist_image_thumb");
                artists.add(new Artist(id, name, image, thumb));
            }

            JSONArray jsonSongs = baseJsonObject.getJSONArray("search_songs");
            for (int i = 0; i < jsonSongs.length(); i++) {
                JSONObject songObject = jsonSongs.getJSONObject(i);

                String id = songObject.getString("id");
                String cat_id = songObject.getString("cat_id");
                String category_name = songObject.getString("category_name");
                String mp3_artist = songObject.getString("mp3_artist");
                String mp3_title = songObject.getString("mp3_title");
                String mp3_url = songObject.getString("mp3_url");
                String mp3_description = songObject.getString("mp3_description");
                String mp3_duration = songObject.getString("mp3_duration");
                // Only the thumbnail paths get spaces replaced, so "my cover.jpg" becomes
                // "my%20cover.jpg"; mp3_url and the other fields are passed through as read.
                String mp3_thumbnail_b = songObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                String mp3_thumbnail = songObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                String total_rate = songObject.getString("total_rate");
                String rate_avg = songObject.getString("rate_avg");
                String total_views = songObject.getString("total_views");
                String total_download = songObject.getString("total_download");

                // The constructor order differs from the order the fields are read: the url comes
                // before both thumbnails, the title after them, and the duration before the
                // description.
                songs.add(new Song(id, cat_id, category_name, mp3_artist, mp3_url, mp3_thumbnail_b, mp3_thumbnail, mp3_title, mp3_duration, mp3_description, total_rate, rate_avg, total_views, total_download));
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback receives songs, then artists, then albums, which is the reverse of the
        // parsing order.
        listener.onEnd(result, songs, artists, albums);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
