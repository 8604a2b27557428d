/*
 * Loads the home screen data in one request. The ONLINE_MP3 object holds four arrays, home_banner,
 * latest_artist, latest_album and trending_songs, which are parsed in that order into lists of
 * Banner, Artist, Album and Song. Each banner also carries its own songs_list, parsed into a song
 * list for that banner. onStart runs before the request, and onResult runs afterwards on the UI
 * thread with the task result and all four lists. No server success flag or message is read here.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.HomeCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Banner;
import app.ralrarix.ultra.model.Song;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTask extends AsyncTask<String, String, String> {

    private HomeCallback callback;
    /**
     * The four lists are filled only in doInBackground. If parsing throws, they keep what was read
     * up to that point, so banners can be full while artists, albums and songs stay empty.
     */
    private ArrayList<Banner> banners = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();
    private RequestBody request;

    public HomeTask(HomeCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... arg0) {

        JSONObject object;
        try {
            // ONLINE_MP3 is read as an object here, not as the array the other tasks expect. An
            // array in that place makes getJSONObject throw, and the task returns "0".
            object = new JSONObject(ApiClient.call(AppState.baseUrl, request)).getJSONObject("ONLINE_MP3");

            //get banners
            JSONArray bannerArray = object.getJSONArray("home_banner");
            for (int i = 0; i < bannerArray.length(); i++) {
                JSONObject bannerObject = bannerArray.getJSONObject(i);

                String bid = bannerObject.getString("bid");
                String title = bannerObject.getString("banner_title");
                String sort = bannerObject.getString("banner_sort_info");
                String image = bannerObject.getString("banner_image");

                // total_songs is kept as the server's text and is not checked against the length
                // of songs_list.
                String totalSongs = bannerObject.getString("total_songs");
                JSONArray trackArray = bannerObject.getJSONArray("songs_list");

                // A new list per banner, so each Banner holds only its own tracks.
                ArrayList<Song> bannerSongs = new ArrayList<>();
                for (int j = 0; j < trackArray.length(); j++) {
                    JSONObject trackObject = trackArray.getJSONObject(j);
                    String id = trackObject.getString("id");
                    String cat_id = trackObject.getString("cat_id");
                    String category_name = trackObject.getString("category_name");
                    String mp3_artist = trackObject.getString("mp3_artist");
                    String mp3_title = trackObject.getString("mp3_title");
                    String mp3_url = trackObject.getString("mp3_url");
                    String mp3_description = trackObject.getString("mp3_description");
                    String mp3_duration = trackObject.getString("mp3_duration");
                    // Spaces in thumbnail addresses become %20, so "my cover.jpg" turns into
                    // "my%20cover.jpg". Other characters are left as they are.
                    String mp3_thumbnail_b = trackObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                    ;
                    String mp3_thumbnail_s = trackObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String total_rate = trackObject.getString("total_rate");
                    String rate_avg = trackObject.getString("rate_avg");
                    String total_views = trackObject.getString("total_views");
                    String total_download = trackObject.getString("total_download");

                    // Song takes its arguments in a different order from the reads above: url and
                    // both thumbnails come before the title, and duration before description. Keep
                    // that order if fields are added.
                    bannerSongs.add(new Song(id, cat_id, category_name, mp3_artist, mp3_url, mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration, mp3_description, total_rate, rate_avg, total_views, total_download));
                }
                // Banner takes the image before the sort info, the reverse of the order they are
                // read in.
                banners.add(new Banner(bid, title, image, sort, totalSongs, bannerSongs));
            }

            // get artists
            JSONArray artistArray = object.getJSONArray("latest_artist");
            // A missing latest_artist, latest_album or trending_songs key throws and ends parsing,
            // so every later section is left empty as well.
            for (int i = 0; i < artistArray.length(); i++) {
                JSONObject artistObject = artistArray.getJSONObject(i);
                String id = artistObject.getString("id");
                String artistName = artistObject.getString("artist_name");
                String artistImage = artistObject.getString("artist_image");
                String artistImageThumb = artistObject.getString("artist_image_thumb");
                artists.add(new Artist(id, artistName, artistImage, artistImageThumb));
            }

            // get albums
            JSONArray albumArray = object.getJSONArray("latest_album");
            for (int i = 0; i < albumArray.length(); i++) {
                JSONObject albumObject = albumArray.getJSONObject(i);
                String aid = albumObject.getString("aid");
                String albumName = albumObject.getString("album_name");
                String albumImage = albumObject.getString("album_image");
                String albumImageThumb = albumObject.getString("album_image_thumb");
                albums.add(new Album(aid, albumName, albumImage, albumImageThumb));
            }

            // get songs
            JSONArray songsArray = object.getJSONArray("trending_songs");
            // Parsed the same way as the banner tracks, including the %20 thumbnail rewrite and
            // the Song argument order.
            for (int i = 0; i < songsArray.length(); i++) {
                JSONObject songObject = songsArray.getJSONObject(i);
                String id = songObject.getString("id");
                String cat_id = songObject.getString("cat_id");
                String category_name = songObject.getString("category_name");
                String mp3_artist = songObject.getString("mp3_artist");
                String mp3_title = songObject.getString("mp3_title");
                String mp3_url = songObject.getString("mp3_url");
                String mp3_description = songObject.getString("mp3_description");
                String mp3_duration = songObject.getString("mp3_duration");
                String mp3_thumbnail_b = songObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                ;
                String mp3_thumbnail_s = songObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                String total_rate = songObject.getString("total_rate");
                String rate_avg = songObject.getString("rate_avg");
                String total_views = songObject.getString("total_views");
                String total_download = songObject.getString("total_download");

                songs.add(new Song(id, cat_id, category_name, mp3_artist, mp3_url, mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration, mp3_description, total_rate, rate_avg, total_views, total_download));
            }

            // Reached only when all four sections parsed.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

    }

    @Override
    protected void onPostExecute(String result) {
        // The lists themselves are passed, so the receiver holds the same list objects this task
        // filled.
        this.callback.onResult(result, this.banners, this.albums, this.artists, this.songs);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }


}
