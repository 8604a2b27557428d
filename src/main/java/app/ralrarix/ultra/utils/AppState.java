package app.ralrarix.ultra.utils;

import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.AppDetails;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.CurrentSong;
import app.ralrarix.ultra.model.Song;

import java.util.ArrayList;

public class AppState {

    public static ArrayList<Song> songQueue = new ArrayList<>();
    public static int playbackPosition = 0;
    public static String searchQuery = "";
    public static Boolean adsEnabled = false;
    public static Boolean autoPlay = false;
    public static String userEmail = "";
    public static String baseUrl = null;
    public static Boolean isOnline = false;
    public static ArrayList<Album> albums = new ArrayList<>();
    public static ArrayList<Artist> playlists = new ArrayList<>();
    public static Boolean sessionActive = false;
    public static Boolean loggedIn = false;
    public static AppDetails userSession;
    public static CurrentSong currentSong;
    public static Boolean showBanner = false;
    public static Boolean showAds = false;
    public static String countryCode = "";
    public static String region = "";
    public static String language = "";
    public static String sessionToken = "";
    public static int maxRetries = 0;
    public static String refreshInterval = "10";
    public static Boolean activityVisible = false;
}
