/*
 * Runs an artist list request off the UI thread and turns the ONLINE_MP3 reply array into Artist
 * objects for an ArtistListCallback. An entry holding a success key is read as the server's status
 * and message rather than as an artist, so an empty or refused listing still reaches the caller
 * with a reason. onStart runs before the request, and onResult gets the task result, status and
 * list on the UI thread.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.ArtistListCallback;
import app.ralrarix.ultra.model.Artist;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistListTask extends AsyncTask<String, String, String> {

    private ArtistListCallback callback;
    /**
     * Owned by this task and passed to the callback as is. If parsing throws midway, the artists
     * read so far stay in it.
     */
    private ArrayList<Artist> artists = new ArrayList<>();
    private RequestBody request;
    private String success = "0";
    private String message = "";

    public ArtistListTask(ArtistListCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... arg0) {

        JSONArray array;
        JSONObject object;

        try {
            object = new JSONObject(ApiClient.call(AppState.baseUrl, request));
            array = object.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                // Routing is per entry, so artists and one status entry in the same array are both
                // kept. With several status entries the last one wins.
                if (!object.has("success")) {
                    String id = object.getString("id");
                    String artistName = object.getString("artist_name");
                    String artistImage = object.getString("artist_image");
                    String artistImageThumb = object.getString("artist_image_thumb");
                    artists.add(new Artist(id, artistName, artistImage, artistImageThumb));
                } else {
                    success = object.getString("success");
                    message = object.getString("msg");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result, success, message, artists);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }

}
