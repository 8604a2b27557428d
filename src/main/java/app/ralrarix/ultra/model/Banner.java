/*
 * Holds a home banner with its id, name, image and its songs list.
 */
package app.ralrarix.ultra.model;

import java.util.ArrayList;

public class Banner {

    private String id, name, image;
    private ArrayList<Song> songs;

    /**
     * description and totalSongs are not kept, and the songs list is stored as the same reference.
     */
    public Banner(String id, String name, String image, String description, String totalSongs, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.songs = songs;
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

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
