/*
 * Holds an artist's id, name and image as read-only strings.
 */
package app.ralrarix.ultra.model;

public class Artist {

    private String id, name, image;

    /**
     * The thumb argument is not stored.
     */
    public Artist(String id, String name, String image, String thumb) {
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
