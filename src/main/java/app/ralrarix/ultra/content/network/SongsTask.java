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
            String jsonString = ApiClient.call(AppState.baseUrl, request);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonSongs = jsonObject.getJSONArray("ONLINE_MP3");

            // some responses wrap the songs in a "songs_list" array inside the first element
            if (jsonSongs.length() > 0) {
                if (jsonSongs.getJSONObject(0).has("songs_list")) {
                    JSONObject songsObject = jsonSongs.getJSONObject(0);
                    jsonSongs = songsObject.getJSONArray("songs_list");
                }
            }

            for (int i = 0; i < jsonSongs.length(); i++) {
                JSONObject catObj = jsonSongs.getJSONObject(i);

                if (!catObj.has("success")) {
                    String id = catObj.getString("id");
                    String cat_id = catObj.getString("cat_id");
                    String category_name = catObj.getString("category_name");
                    String mp3_artist = catObj.getString("mp3_artist");
                    String mp3_title = catObj.getString("mp3_title");
                    String mp3_url = catObj.getString("mp3_url");
                    String mp3_description = catObj.getString("mp3_description");
                    String mp3_duration = catObj.getString("mp3_duration");
                    String mp3_thumbnail_b = catObj.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String mp3_thumbnail = catObj.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String total_rate = catObj.getString("total_rate");
                    String rate_avg = catObj.getString("rate_avg");
                    String total_views = catObj.getString("total_views");
                    String total_download = catObj.getString("total_download");

                    Song song = new Song(id, cat_id, category_name, mp3_artist, mp3_url, mp3_thumbnail_b, mp3_thumbnail, mp3_title, mp3_duration, mp3_description, total_rate, rate_avg, total_views, total_download);
                    songs.add(song);
                } else {
                    success = catObj.getString("success");
                    msg = catObj.getString("msg");
                }
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onEnd(result, success, msg, songs);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
