/*
 * Static state shared by all screens for the life of the process. SongListActivity writes the
 * queue fields, namely songQueue, queueSource, queueChanged, onlineQueue and playbackPosition,
 * just before starting PlayerService. Other fields hold server settings, ad settings and user
 * data.
 */
package app.ralrarix.ultra.utils;

import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.AppDetails;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.CurrentSong;
import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

public class AppState {

    /**
     * Replaced as a whole by SongListActivity when its list differs from the current queue.
     */
    public static ArrayList<Song> songQueue = new ArrayList<>();
    /**
     * Index into songQueue of the song to play.
     */
    public static int playbackPosition = 0;
    /**
     * The category tag of the list that filled songQueue, for example "offline" plus type plus id.
     */
    public static String queueSource = "";
    /**
     * Set to true when the queue is rebuilt.
     */
    public static Boolean queueChanged = false;
    /**
     * True when songQueue holds online songs, false for local files.
     */
    public static Boolean onlineQueue = false;
    public static String searchText = "";
    public static String baseUrl = null;
    public static Boolean downloadsAllowed = false;
    public static ArrayList<Album> deviceAlbums = new ArrayList<>();
    public static ArrayList<Artist> deviceArtists = new ArrayList<>();
    public static Boolean serverAvailable = false;
    public static Boolean loggedIn = false;
    public static AppDetails appDetails;
    public static CurrentSong userProfile;
    public static Boolean showBanner = false;
    public static Boolean showInterstitial = false;
    public static String bannerAdId = "";
    public static String interstitialAdId = "";
    public static String publisherId = "";
    public static String packageName = "";
    public static int interstitialClicks = 0;
    public static String recentCount = "10";
    public static Boolean activityVisible = false;
}
