/*
 * Holds one song's fields as strings, plus an optional local file path set after construction. It
 * is Serializable, so a list of songs can be passed as an intent extra, as the banner screen does.
 * Online songs carry their URL in url, while device songs built from MediaStore put the file path
 * in both url and localPath.
 */
package app.ralrarix.ultra.model;

import java.io.Serializable;

public class Song implements Serializable {

    /**
     * Every value, including counts and ratings, is kept as a string; localPath is the only field
     * not set by the constructor.
     */
    private String id, categoryId, categoryName, artist, url, imageBig, image, title, duration, description, totalRate, averageRating, views, downloads, localPath;

    /**
     * Arguments are stored in the order given. Offline screens pass "" for description and "0" for
     * the four counters.
     */
    public Song(String id, String categoryId, String categoryName, String artist, String url, String imageBig, String image, String title, String duration, String description, String totalRate, String averageRating, String views, String downloads) {
        this.id = id;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.artist = artist;
        this.url = url;
        this.imageBig = imageBig;
        this.image = image;
        this.title = title;
        this.duration = duration;
        this.description = description;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.views = views;
        this.downloads = downloads;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getImageBig() {
        return imageBig;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Stays null unless called; SongByOfflineActivity sets it to the file path.
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
