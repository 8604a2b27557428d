/*
 * Reports item clicks and an emptied list from an adapter to its screen.
 */
package app.ralrarix.ultra.interfaces;

public interface AdapterCallback {
    void onItemClick(int position);

    void onDataChanged();
}
