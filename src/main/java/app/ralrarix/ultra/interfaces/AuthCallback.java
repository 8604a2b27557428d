/*
 * Signals the start of a request, then its two status strings and message.
 */
package app.ralrarix.ultra.interfaces;

public interface AuthCallback {
    void onStart();

    void onResult(String result, String success, String message);
}
