/*
 * Runs an album search request off the UI thread and turns the ONLINE_MP3 reply array into Album
 * objects for an AlbumSearchCallback. Entries without a success key are albums. An entry with that
 * key carries the server status instead, which is how the server reports a search with no albums
 * or a refused one. onResult receives the task result, that status and the list on the UI thread,
 * after onStart was called before the request.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.AlbumSearchCallback;
import app.ralrarix.ultra.model.Album;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumSearchTask extends AsyncTask<String, String, String> {


    private AlbumSearchCallback callback;
    /**
     * Filled only in doInBackground and handed to the callback as is. On a parse error it keeps
     * the albums read before the failure.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private RequestBody request;
    private String success = "0";
    private String message = "";

    public AlbumSearchTask(AlbumSearchCallback callback, RequestBody request) {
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
                // The key check decides per entry, so one array may mix albums and a status entry,
                // and both are kept.
                if (!object.has("success")) {
                    String aid = object.getString("aid");
                    String albumName = object.getString("album_name");
                    String albumImage = object.getString("album_image");
                    String albumImageThumb = object.getString("album_image_thumb");
                    albums.add(new Album(aid, albumName, albumImage, albumImageThumb));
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
        this.callback.onResult(result, success, message, albums);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }
}
