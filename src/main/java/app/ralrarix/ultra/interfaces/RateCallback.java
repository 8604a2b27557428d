/*
 * Start and result of a rating request, with an int rate.
 */
package app.ralrarix.ultra.interfaces;

public interface RateCallback {
    void onStart();

    void onResult(String result, String success, String message, int rate);
}
