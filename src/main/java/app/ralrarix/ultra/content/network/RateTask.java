/*
 * Sends a request and reads user_rate from the reply, passing it as an int to a RateCallback with
 * empty success and message strings. Its task result is a Boolean: true when the reply parsed and
 * false after any exception. It reaches the callback as the text "true" or "false".
 */
package app.ralrarix.ultra.content.network;

import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;

import app.ralrarix.ultra.interfaces.RateCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateTask extends AsyncTask<String, String, Boolean> {

    private RateCallback callback;
    RequestBody request;
    /**
     * Left at "0" when the ONLINE_MP3 array is empty. With several entries, the last user_rate
     * wins.
     */
    private String userRate = "0";

    public RateTask(RateCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        JSONArray array;
        JSONObject object;
        String response = ApiClient.call(AppState.baseUrl, this.request);
        try {
            array = new JSONObject(response).getJSONArray("ONLINE_MP3");
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                userRate = object.getString("user_rate");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // String.valueOf turns the Boolean into "true" or "false", not the "1" or "0" that
        // RateResultTask sends through the same callback type.
        this.callback.onResult(String.valueOf(result), "", "", Integer.parseInt(userRate));
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }

}
