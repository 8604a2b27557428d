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
            String jsonString = ApiClient.call(AppState.baseUrl, request);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonCategories = jsonObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonCategories.length(); i++) {
                JSONObject catObj = jsonCategories.getJSONObject(i);

                if (!catObj.has("success")) {
                    String id = catObj.getString("pid");
                    String name = catObj.getString("playlist_name");
                    String thumbnail = catObj.getString("playlist_image");
                    String thumbnail_sm = catObj.getString("playlist_image_thumb");
                    Playlist2 playlist = new Playlist2(id, name, thumbnail, thumbnail_sm);

                    playlists.add(playlist);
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
        listener.onEnd(result, success, msg, playlists);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
