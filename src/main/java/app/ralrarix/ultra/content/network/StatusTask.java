/*
 * Sends a request in the background and reads back only a success code and a message from the
 * ONLINE_MP3 array, then reports them with a "1" or "0" parse result through onResult on the main
 * thread.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.ApiClient;

import app.ralrarix.ultra.interfaces.StatusCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask extends AsyncTask<String, String, String> {

    private StatusCallback listener;
    /**
     * If the array is empty, "0" and "" are reported with a "1" result.
     */
    private String success = "0";
    private String msg = "";
    private RequestBody request;

    public StatusTask(StatusCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONArray statusArray = new JSONObject(ApiClient.call(AppState.baseUrl, request)).getJSONArray("ONLINE_MP3");

            for (int i = 0; i < statusArray.length(); i++) {
                JSONObject statusObject = statusArray.getJSONObject(i);

                // Each element must have both keys and overwrites the previous pair, so the last
                // element wins; a missing key throws, the result becomes "0", and the values read
                // so far are kept.
                success = statusObject.getString("success");
                msg = statusObject.getString("msg");
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, success, msg);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
