/*
 * Requests the user's profile. When the reply entry carries user_id, name, email and phone are
 * stored in AppState.userProfile as a CurrentSong. The server's success flag and message go to the
 * StatusCallback, with onStart before the request and onResult on the UI thread afterwards.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.model.CurrentSong;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileTask extends AsyncTask<String, String, String> {

    private StatusCallback callback;
    private RequestBody request;
    private String success = "0";
    private String message = "";

    public ProfileTask(StatusCallback callback, RequestBody request) {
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
                success = object.getString("success");
                // optString returns "" for a missing msg instead of throwing, unlike the success
                // read just above.
                message = object.optString("msg");
                // The null fallback marks a missing user_id. Only then is the profile skipped.
                String user_id = object.optString("user_id", null);

                if (user_id != null) {
                    // With user_id present, name, email and phone are all required. A missing one
                    // throws before AppState.userProfile is replaced.
                    String name = object.getString("name");
                    String email = object.getString("email");
                    String phone = object.getString("phone");
                    AppState.userProfile = new CurrentSong(user_id, name, email, phone);
                } else {
                    // Without user_id, the server's success is overridden to "0", and
                    // AppState.userProfile is left unchanged.
                    success = "0";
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
        this.callback.onResult(result, success, message);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }

}
