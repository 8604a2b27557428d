/*
 * Holds a server playlist's id, name and image, and is Serializable so it can be passed as the
 * "item" extra.
 */
package app.ralrarix.ultra.model;

import java.io.Serializable;

public class Playlist2 implements Serializable {

    private String id, name, image;

    /**
     * The thumb argument is not stored.
     */
    public Playlist2(String id, String name, String image, String thumb) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
