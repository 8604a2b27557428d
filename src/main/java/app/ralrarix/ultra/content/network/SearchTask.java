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
            String jsonString = ApiClient.call(AppState.baseUrl, request);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject baseJsonObject = jsonObject.getJSONObject("ONLINE_MP3");

            JSONArray jsonAlbums = baseJsonObject.getJSONArray("search_album");
            for (int i = 0; i < jsonAlbums.length(); i++) {
                JSONObject catObj = jsonAlbums.getJSONObject(i);

                String id = catObj.getString("aid");
                String name = catObj.getString("album_name");
                String thumbnail = catObj.getString("album_image");
                String thumbnail_sm = catObj.getString("album_image_thumb");
                Album album = new Album(id, name, thumbnail, thumbnail_sm);

                albums.add(album);
            }

            JSONArray jsonArtists = baseJsonObject.getJSONArray("search_artist");
            for (int i = 0; i < jsonArtists.length(); i++) {
                JSONObject catObj = jsonArtists.getJSONObject(i);

                String id = catObj.getString("id");
                String name = catObj.getString("artist_name");
                String thumbnail = catObj.getString("artist_image");
                String thumbnail_sm = catObj.getString("artist_image_thumb");
                Artist artist = new Artist(id, name, thumbnail, thumbnail_sm);

                artists.add(artist);
            }

            JSONArray jsonSongs = baseJsonObject.getJSONArray("search_songs");
            for (int i = 0; i < jsonSongs.length(); i++) {
                JSONObject catObj = jsonSongs.getJSONObject(i);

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
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onEnd(result, songs, artists, albums);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
