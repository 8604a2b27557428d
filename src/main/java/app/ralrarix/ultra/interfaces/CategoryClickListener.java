/*
 * Reports a tapped item's position and a type; SongListActivity starts playback from it.
 */
package app.ralrarix.ultra.interfaces;

public interface CategoryClickListener {
    void onCategoryClick(int position, String type);
}
