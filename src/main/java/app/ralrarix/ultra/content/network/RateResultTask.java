/*
 * Submits a rating request and passes the server's success flag and message, plus rate_avg as an
 * int, to a RateCallback. onStart runs before the request and onResult on the UI thread
 * afterwards.
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.RateCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateResultTask extends AsyncTask<String, String, String> {

    private RateCallback callback;
    private RequestBody request;
    private String message = "";
    private String success = "0";
    /**
     * Stays "0" when no entry has rate_avg, so the callback then gets 0.
     */
    private String rateAvg = "0";

    public RateResultTask(RateCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... arg0) {
        JSONArray array;
        JSONObject object;

        String response = ApiClient.call(AppState.baseUrl, request);
        try {

            array = new JSONObject(response).getJSONArray("ONLINE_MP3");
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);

                success = object.getString("success");
                message = object.getString("msg");

                // rate_avg is optional for each entry, while success and msg are required. A
                // missing required key throws, and the task reports "0".
                if (object.has("rate_avg")){
                    rateAvg = object.getString("rate_avg");
                }

            }
            return "1";
        }catch (Exception e){
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // rate_avg is converted here on the UI thread, so "4" arrives as 4. String.valueOf leaves
        // result as it is, since it is already a String.
        this.callback.onResult(String.valueOf(result), success, message, Integer.parseInt(rateAvg));
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }

}
