/*
 * Start and result of a login, carrying the user's id and name.
 */
package app.ralrarix.ultra.interfaces;

public interface LoginCallback {
    void onStart();

    void onResult(String result, String success, String message, String userId, String name);
}
