/*
 * Start and result of a request; SuggestionActivity shows the message when result is "1".
 */
package app.ralrarix.ultra.interfaces;

public interface StatusCallback {
    void onStart();

    void onResult(String result, String success, String message);
}
