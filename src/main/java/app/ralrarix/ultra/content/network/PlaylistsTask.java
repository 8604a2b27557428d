/*
 * Fetches a playlist list on a background thread with a prebuilt request body, turns the
 * ONLINE_MP3 array into Playlist2 objects and reports them through the callback on the main
 * thread. onPreExecute calls onStart, and onPostExecute calls onEnd with "1" if parsing finished
 * or "0" if any exception was thrown.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.ApiClient;

import app.ralrarix.ultra.interfaces.PlaylistsCallback;
import app.ralrarix.ultra.model.Playlist2;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistsTask extends AsyncTask<String, String, String> {

    private PlaylistsCallback listener;
    private ArrayList<Playlist2> playlists = new ArrayList<>();
    /**
     * The defaults "0" and "" are reported unless some array element carries a status record.
     */
    private String success = "0";
    private String msg = "";

    private RequestBody request;

    public PlaylistsTask(PlaylistsCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONArray jsonPlaylists = new JSONObject(ApiClient.call(AppState.baseUrl, request)).getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonPlaylists.length(); i++) {
                JSONObject playlistObject = jsonPlaylists.getJSONObject(i);

                // Elements holding a success key are status records, not playlists; if there are
                // several, the last one's values are kept.
                if (!playlistObject.has("success")) {
                    String id = playlistObject.getString("pid");
                    String name = playlistObject.getString("playlist_name");
                    String image = playlistObject.getString("playlist_image");
                    String thumb = playlistObject.getString("playlist_image_thumb");
                    playlists.add(new Playlist2(id, name, image, thumb));
                } else {
                    success = playlistObject.getString("success");
                    msg = playlistObject.getString("msg");
                }
            }

            // "1" is returned even when no playlists were found; a parse failure partway keeps the
            // playlists already added and returns "0".
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        // The collected list is passed on in both cases, so after a failure it may be partial.
        listener.onEnd(result, success, msg, playlists);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
