/*
 * Performs a request that only reports a server status, reading success and msg from the
 * ONLINE_MP3 array and returning them to a StatusCallback. onStart is called before the network
 * call, and onResult on the UI thread afterwards with "1" or "0" depending on whether parsing
 * completed.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.StatusCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask2 extends AsyncTask<String, String, String> {

    private StatusCallback callback;
    private RequestBody request;
    /**
     * Reach the callback at these defaults when the reply array is empty or the reply fails to
     * parse.
     */
    private String success = "0";
    private String message = "";

    public StatusTask2(StatusCallback callback, RequestBody request) {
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
                // Overwritten on each pass, so only the final entry's success and msg are
                // reported.
                success = object.getString("success");
                message = object.getString("msg");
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
