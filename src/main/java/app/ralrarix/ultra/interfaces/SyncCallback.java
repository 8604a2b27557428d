/*
 * A single notice, with no arguments, that an update happened.
 */
package app.ralrarix.ultra.interfaces;

public interface SyncCallback {
    void onUpdate();
}
