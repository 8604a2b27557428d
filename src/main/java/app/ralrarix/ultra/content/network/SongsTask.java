/*
 * Fetches a list of songs in the background and parses the ONLINE_MP3 array into Song objects. It
 * collects any success/msg status record along the way and reports everything through the callback
 * on the main thread. It accepts either a flat array of songs or one whose first element wraps
 * them in songs_list. onPreExecute calls onStart, and onPostExecute calls onEnd with "1" on a full
 * parse or "0" after an exception.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.ApiClient;

import app.ralrarix.ultra.interfaces.LatestSongsCallback;
import app.ralrarix.ultra.model.Song;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongsTask extends AsyncTask<String, String, String> {

    private LatestSongsCallback listener;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * The defaults "0" and "" are reported unless a status record appears in the array.
     */
    private String success = "0";
    private String msg = "";

    private RequestBody request;

    public SongsTask(LatestSongsCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONArray jsonSongs = new JSONObject(ApiClient.call(AppState.baseUrl, request)).getJSONArray("ONLINE_MP3");

            // some responses wrap the songs in a "songs_list" array inside the first element
            if (jsonSongs.length() > 0) {
                // For example, a response of the form {"ONLINE_MP3":[{"songs_list":[...]}]} is
                // unwrapped to the inner array; otherwise the top-level array is parsed directly,
                // and an empty array skips the check.
                if (jsonSongs.getJSONObject(0).has("songs_list")) {
                    jsonSongs = jsonSongs.getJSONObject(0).getJSONArray("songs_list");
                }
            }

            for (int i = 0; i < jsonSongs.length(); i++) {
                JSONObject songObject = jsonSongs.getJSONObject(i);

                // An element with a success key is a status record, not a song; if there are
                // several, the last one's values are kept.
                if (!songObject.has("success")) {
                    String id = songObject.getString("id");
                    String cat_id = songObject.getString("cat_id");
                    String category_name = songObject.getString("category_name");
                    String mp3_artist = songObject.getString("mp3_artist");
                    String mp3_title = songObject.getString("mp3_title");
                    String mp3_url = songObject.getString("mp3_url");
                    String mp3_description = songObject.getString("mp3_description");
                    String mp3_duration = songObject.getString("mp3_duration");
                    // Spaces in both thumbnail paths are encoded as %20, so "a b.jpg" becomes
                    // "a%20b.jpg"; the audio url is left unchanged.
                    String mp3_thumbnail_b = songObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String mp3_thumbnail = songObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String total_rate = songObject.getString("total_rate");
                    String rate_avg = songObject.getString("rate_avg");
                    String total_views = songObject.getString("total_views");
                    String total_download = songObject.getString("total_download");

                    songs.add(new Song(id, cat_id, category_name, mp3_artist, mp3_url, mp3_thumbnail_b, mp3_thumbnail, mp3_title, mp3_duration, mp3_description, total_rate, rate_avg, total_views, total_download));
                } else {
                    success = songObject.getString("success");
                    msg = songObject.getString("msg");
                }
            }

            // "1" is returned even when no songs were parsed; a missing key aborts the loop,
            // keeping the songs added so far, and the result is "0".
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        // The song list passed here may be partial when the result is "0".
        listener.onEnd(result, success, msg, songs);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
