/*
 * Sends a POST request with the given body through one shared OkHttp client and returns the
 * response text, or "" on any exception.
 */
package app.ralrarix.ultra.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /**
     * A single client is shared by all calls, so its connection pool is reused.
     */
    private static OkHttpClient client = new OkHttpClient();

    public static String call(String url, RequestBody body) {
        try {
            Request request = new Request.Builder().url(url).post(body).build();
            // execute() is synchronous and blocks, so callers must run it off the main thread.
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
