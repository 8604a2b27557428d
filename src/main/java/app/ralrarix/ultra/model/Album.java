/*
 * Holds an album's id, name, image and an optional artist.
 */
package app.ralrarix.ultra.model;

public class Album {

    private String id, name, image, artist;

    /**
     * The thumb argument is not kept, and artist stays null with this constructor.
     */
    public Album(String id, String name, String image, String thumb) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    /**
     * Delegates to the four-argument constructor, then sets the artist.
     */
    public Album(String id, String name, String image, String thumb, String artist) {
        this(id, name, image, thumb);
        this.artist = artist;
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

    public String getArtist() {
        return artist;
    }
}
