/*
 * Requests the app_details action and copies the returned settings into AppState's static fields:
 * ad ids and switches, the interstitial click count, the download switch, the package name and an
 * AppDetails object. The request body is built here by SearchApi from the Context given to the
 * constructor, so callers pass no request. onStart runs before the call and onResult afterwards on
 * the UI thread, with "1" when parsing finished and "0" after any exception.
 */
package app.ralrarix.ultra.content.network;

import android.content.Context;
import android.os.AsyncTask;

import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

import app.ralrarix.ultra.interfaces.AuthCallback;
import app.ralrarix.ultra.model.AppDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthTask extends AsyncTask<String, String, String> {

    private AuthCallback callback;
    private String success = "0";
    private String message = "";
    private SearchApi searchApi;

    public AuthTask(Context context, AuthCallback callback) {
        this.callback = callback;
        searchApi = new SearchApi(context);
    }

    @Override
    protected String doInBackground(String... arg0) {
        JSONArray array;
        JSONObject object;

        try {
            // Only the action name and 0 carry values here. Every other argument of buildRequest
            // is an empty string, and the last is null.
            object = new JSONObject(ApiClient.call(AppState.baseUrl, searchApi.buildRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)));

            // Unlike the other tasks, a reply without ONLINE_MP3 is not an error here: nothing is
            // set, and the task still returns "1" with success "0".
            if (object.has("ONLINE_MP3")) {
                array = object.getJSONArray("ONLINE_MP3");
                for (int i = 0; i < array.length(); i++) {

                    object = array.getJSONObject(i);

                    if (!object.has("success")) {

                        String appName = object.getString("app_name");
                        String appLogo = object.getString("app_logo");
                        String appDescription = object.getString("app_description");
                        String appVersion = object.getString("app_version");
                        String appAuthor = object.getString("app_author");
                        String appContact = object.getString("app_contact");
                        String appEmail = object.getString("app_email");
                        String appWebsite = object.getString("app_website");
                        String appPrivacyPolicy = object.getString("app_privacy_policy");
                        String appDevelopedBy = object.getString("app_developed_by");

                        // AppState is written field by field. If a later getString or parse
                        // throws, the fields already set keep their new values while appDetails is
                        // not replaced.
                        AppState.bannerAdId = object.getString("banner_ad_id");
                        AppState.interstitialAdId = object.getString("interstital_ad_id");

                        // Boolean.parseBoolean yields true only for "true", ignoring case. Any
                        // other text, such as "1", gives false.
                        AppState.showBanner = Boolean.parseBoolean(object.getString("banner_ad"));
                        AppState.showInterstitial = Boolean.parseBoolean(object.getString("interstital_ad"));
                        AppState.publisherId = object.getString("publisher_id");

                        AppState.interstitialClicks = Integer.parseInt(object.getString("interstital_ad_click"));
                        AppState.downloadsAllowed = Boolean.parseBoolean(object.getString("song_download"));

                        AppState.packageName = object.getString("package_name");

                        AppState.appDetails = new AppDetails(appName, appLogo, appDescription, appVersion, appAuthor, appContact, appEmail, appWebsite, appPrivacyPolicy, appDevelopedBy);

                    } else {
                        success = object.getString("success");
                        message = object.getString("msg");
                    }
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
