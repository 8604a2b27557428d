/*
 * Holds a device or user playlist's id and name, and is Serializable so it can travel as the
 * "item" intent extra.
 */
package app.ralrarix.ultra.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable {

    private String id, name;

    /**
     * The songs argument is not stored.
     */
    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
