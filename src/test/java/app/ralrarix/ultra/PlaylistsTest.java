/*
 * Robolectric tests of favourites, user playlists (web and device), and recently played, driven
 * through the app's screens, plus direct checks of PlaylistHelper's rules. setUp starts the host,
 * sets the recent limit to "10" and opens a PlaylistHelper on the application, which the tests use
 * both to seed data and to check what the screens stored. Screen helpers build MainActivity, find
 * fragments by title tag, and wait for rows. menu and choose open a row's popup and click an entry
 * by title, reading the popup from the window manager's newest view. The test itself subscribes to
 * Playlist events to count queue changes.
 */
package app.ralrarix.ultra;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.ralrarix.ultra.audiomix.*;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.*;

import static app.ralrarix.ultra.audiomix.TestHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, playlists and recently played, from the app's screens, and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private Context app;
    private PlaylistHelper store;
    /**
     * Counts Playlist events delivered while this test is registered on the app event bus.
     */
    private int queueEvents;

    @Before
    public void setUp() throws Exception {
        startServer();
        setUpHost();
        // The limit is a string; the recently played test lowers it to "3".
        AppState.recentCount = "10";
        app = RuntimeEnvironment.getApplication();
        store = new PlaylistHelper(app);
    }

    @Subscribe
    public void onQueueChanged(Playlist event) {
        queueEvents++;
    }

    private static Song song(String id) {
        Song song = new Song(id, "1", "Pop", "Artist", "http://127.0.0.1/" + id + ".mp3", null, null, "Song " + id, "3:00", "", "0", "0", "0", "0");
        song.setLocalPath("/music/" + id + ".mp3");
        return song;
    }

    private static List<String> ids(List<Song> songs) {
        return songs.stream().map(Song::getId).collect(Collectors.toList());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * navItem 0 leaves the activity on the screen it opens with.
     */
    private static MainActivity start(int navItem) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (navItem != 0) {
            activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(navItem));
        }
        settle(100);
        return activity;
    }

    /**
     * Fragments are tagged with their title's text, so the string resource finds the screen.
     */
    private static View screen(MainActivity activity, int title) {
        return activity.getSupportFragmentManager().findFragmentByTag(str(title)).getView();
    }

    private static RecyclerView list(Activity activity, int id) throws Exception {
        waitFor(() -> activity.findViewById(id) != null && ((RecyclerView) activity.findViewById(id)).getChildCount() > 0);
        return activity.findViewById(id);
    }

    /**
     * Reads the first text of each laid-out child, so it reflects what is on screen rather than
     * the adapter's count.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    /**
     * Waits until the on-screen rows equal the given titles exactly, in order, so a search passes
     * only once filtering has finished.
     */
    private static void search(Activity activity, String words, RecyclerView list, String... shown) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(words, false);
        waitFor(() -> rows(list).equals(asList(shown)));
    }

    private static void tap(View row) {
        row.findViewById(R.id.ll_songlist).performClick();
    }

    /** Taps the row's menu button: the titles the popup lists. */
    private static List<String> menu(View row) {
        row.findViewById(R.id.iv_songlist_option).performClick();
        // The main looper is idled so the popup is shown before its list is read.
        idle();
        List<String> out = new ArrayList<>();
        ListView popup = popup();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            out.add(((MenuItem) popup.getAdapter().getItem(i)).getTitle().toString());
        }
        return out;
    }

    private static ListView popup() {
        // The newest view added to the window manager is taken as the popup, and its first
        // ListView found depth-first is the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    private static void choose(View row, int title) {
        // The position is the title's index in the popup's order.
        int position = menu(row).indexOf(str(title));
        popup().performItemClick(null, position, 0);
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Children are searched before the view itself, so the first match found depth-first is
        // returned, and the view itself only when no child matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private static void addPlaylist(View screen, String name) {
        screen.findViewById(R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        // The dialog stays open exactly when the trimmed name is empty: "  " leaves it showing and
        // "Road Trip" closes it.
        assertEquals(name.trim().isEmpty(), dialog.isShowing());
    }

    @Test
    public void songMenuFavouritesCopiesQueuesSearchesYoutubeAndShares() throws Exception {
        MainActivity activity = start(0);
        View row = list(activity, R.id.rv_song_by_cat).getChildAt(0);
        // With an offline queue the menu offers neither add to queue nor the YouTube search.
        AppState.onlineQueue = false;
        List<String> shown = menu(row);
        assertFalse(shown.contains(str(R.string.popup_add_queue)) || shown.contains(str(R.string.popup_youtube)));
        choose(row, R.string.popup_add_fav);
        assertTrue(store.isFavourite("1"));
        choose(row, R.string.popup_copy_description);
        assertEquals("Summer Rain by Luna Park, from the album Blue Horizons.",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // An online queue and an installed YouTube package add the queue and YouTube entries, and
        // the favourite added above turns the first entry into remove.
        AppState.onlineQueue = true;
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        assertTrue(menu(row).containsAll(asList(str(R.string.remove_from_fav), str(R.string.popup_add_queue), str(R.string.popup_youtube))));
        choose(row, R.string.remove_from_fav);
        assertFalse(store.isFavourite("1"));
        // Registering only around add to queue makes exactly one event count, and the queue
        // becomes just song "1".
        AppEventBus.getInstance().register(this);
        choose(row, R.string.popup_add_queue);
        AppEventBus.getInstance().unregister(this);
        assertEquals(1, queueEvents);
        assertEquals(asList("1"), ids(AppState.songQueue));

        choose(row, R.string.popup_youtube);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Summer Rain", search.getStringExtra("query"));
        choose(row, R.string.popup_share);
        // The share goes through a chooser whose wrapped intent carries the title, a newline, then
        // the song's audio URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Summer Rain\nhttp.*/audio/1.mp3"));
    }

    @Test
    public void songMenuAddsToAPlaylistMadeInItsDialogRefusingAnEmptyName() throws Exception {
        View row = list(start(0), R.id.rv_song_by_cat).getChildAt(0);
        // The empty name is refused with enter_playlist_name; "Road" is created with
        // playlist_added. The list dialog then shows Road first, and picking it stores song 1
        // there.
        for (String name : new String[]{"", "Road"}) {
            choose(row, R.string.popup_add_song);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
            find(naming.getWindow().getDecorView(), EditText.class).setText(name);
            naming.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(str(name.isEmpty() ? R.string.enter_playlist_name : R.string.playlist_added), ShadowToast.getTextOfLatestToast());
        }
        ListView playlists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Road", playlists.getAdapter().getItem(0));
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        assertEquals(str(R.string.utils_added_to_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getPlaylists(true).size());
        assertEquals(asList("1"), ids(store.getPlaylistSongs(store.getPlaylists(true).get(0).getId(), true)));
    }

    @Test
    public void myPlaylistsAddFilterOpenRemoveAndDelete() throws Exception {
        MainActivity activity = start(R.id.nav_myplaylist);
        View screen = screen(activity, R.string.myplaylist);
        assertTrue(texts(screen).contains(str(R.string.err_no_playlist_found)));
        // The blank name adds nothing. Road Trip and Chill follow in creation order, so index 1 of
        // getPlaylists(true) is Chill, the one "chi" leaves.
        addPlaylist(screen, "  ");
        addPlaylist(screen, "Road Trip");
        addPlaylist(screen, "Chill");
        RecyclerView grid = list(activity, R.id.rv_myplaylist);
        assertEquals(asList("Road Trip", "Chill"), rows(grid));
        search(activity, "chi", grid, "Chill");
        String chill = store.getPlaylists(true).get(1).getId();
        // Songs go into Chill through the store before its screen opens, so the screen reads them.
        store.addToPlaylist(chill, song("1"), true);
        store.addToPlaylist(chill, song("2"), true);
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByMyPlaylistActivity.class.getName(), open.getComponent().getClassName());
        Activity songScreen = Robolectric.buildActivity(SongByMyPlaylistActivity.class, open).setup().get();
        RecyclerView songs = list(songScreen, R.id.rv_song_by_cat);
        assertEquals(asList("Song 1", "Song 2"), rows(songs));
        choose(songs.getChildAt(0), R.string.remove);
        assertEquals(asList("2"), ids(store.getPlaylistSongs(chill, true)));
        waitFor(() -> rows(songs).equals(asList("Song 2")));
        choose(songs.getChildAt(0), R.string.remove);
        assertTrue(texts(songScreen.findViewById(R.id.fl_empty)).contains(str(R.string.err_no_songs_found)));

        // Deleting the filtered row removes Chill. Clearing the search shows Road Trip alone,
        // whose deletion empties the store and shows fl_empty.
        grid.getChildAt(0).findViewById(R.id.iv_playlist_delete).performClick();
        search(activity, "", grid, "Road Trip");
        grid.getChildAt(0).findViewById(R.id.iv_playlist_delete).performClick();
        assertEquals(0, store.getPlaylists(true).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_empty).getVisibility());
    }

    @Test
    public void devicePlaylistsOpenPlayFromFilesAndRemove() throws Exception {
        ActivityController<OfflineMusicActivity> opened = Robolectric.buildActivity(OfflineMusicActivity.class).setup();
        Activity library = opened.get();
        ((ViewPager) library.findViewById(R.id.vp_offline)).setCurrentItem(2);
        settle(100);
        addPlaylist(library.findViewById(R.id.button_add_myplaylist).getRootView(), "Car");
        String car = store.getPlaylists(false).get(0).getId();
        store.addToPlaylist(car, song("5"), false);
        // Web is a web playlist holding the same song 5, so removal from the device playlist can
        // be checked against it.
        String web = store.addPlaylist("Web", true).get(0).getId();
        store.addToPlaylist(web, song("5"), true);

        list(library, R.id.rv_myplaylist).getChildAt(0).performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(SongByOFFPlaylistActivity.class.getName(), open.getComponent().getClassName());
        RecyclerView songs = list(Robolectric.buildActivity(SongByOFFPlaylistActivity.class, open).setup().get(), R.id.rv_song_by_cat);
        tap(songs.getChildAt(0));
        runServices();
        // A device playlist plays the song's local path, not its URL.
        assertEquals(DataSource.toDataSource("/music/5.mp3"), shadowOf(PlayerService.player).getDataSource());
        choose(songs.getChildAt(0), R.string.remove);
        assertEquals(0, store.getPlaylistSongs(car, false).size());
        assertEquals(1, store.getPlaylistSongs(web, true).size());

        // back on the library after the playlist went on another screen
        store.removePlaylist(car, false);
        // After the playlist is removed through the store, pausing and resuming the library is
        // expected to show the empty view beside its list.
        opened.pause().resume();
        assertTrue(((View) library.findViewById(R.id.rv_myplaylist).getParent()).findViewById(R.id.fl_empty).isShown());
    }

    @Test
    public void favouritesListFilterAndPlay() throws Exception {
        MainActivity activity = start(R.id.nav_favourite);
        View empty = screen(activity, R.string.favourite).findViewById(R.id.fl_empty);
        // With no favourites the screen shows err_no_data_found. The two added later appear only
        // after leaving and reopening the screen.
        assertTrue(empty.isShown() && texts(empty).equals(asList(str(R.string.err_no_data_found))));
        store.addToFavourite(song("1"));
        store.addToFavourite(song("2"));
        activity.onBackPressed();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_favourite));
        settle(100);
        RecyclerView songs = screen(activity, R.string.favourite).findViewById(R.id.rv_song_by_cat);
        waitFor(() -> rows(songs).equals(asList("Song 1", "Song 2")));
        search(activity, "2", songs, "Song 2");
        tap(songs.getChildAt(0));
        // The tapped filtered row queues both favourites, unfiltered, at position 1, the tapped
        // song's place in the full list.
        assertEquals(asList("1", "2"), ids(AppState.songQueue));
        assertEquals(1, AppState.playbackPosition);
        assertEquals("action.ACTION_PLAY", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void recentlyPlayedShowsTheNewestFirstFiltersAndPlays() throws Exception {
        // With a limit of 3 and four songs added, the screen lists 4, 3, 2, newest first, and song
        // 1 is dropped.
        AppState.recentCount = "3";
        for (String id : new String[]{"1", "2", "3", "4"}) {
            store.addToRecent(song(id), true);
        }
        MainActivity activity = start(R.id.nav_home);
        ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(1).performClick();
        RecyclerView songs = list(activity, R.id.rv_recent);
        assertEquals(asList("Song 4", "Song 3", "Song 2"), rows(songs));
        search(activity, "2", songs, "Song 2");
        tap(songs.getChildAt(0));
        // Tapping filtered Song 2 queues all three rows at position 2 and plays its URL.
        assertEquals(asList("4", "3", "2"), ids(AppState.songQueue));
        assertEquals(2, AppState.playbackPosition);
        runServices();
        assertEquals(DataSource.toDataSource("http://127.0.0.1/2.mp3"), shadowOf(PlayerService.player).getDataSource());

        // the song played is now the newest: on Recent again a tap plays the row tapped
        ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(3).performClick();
        ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(1).performClick();
        RecyclerView again = list(activity, R.id.rv_recent);
        waitFor(() -> rows(again).equals(asList("Song 2", "Song 4", "Song 3")));
        tap(again.getChildAt(1));
        assertEquals("4", AppState.songQueue.get(AppState.playbackPosition).getId());
    }

    @Test
    public void storeKeepsOneFavouriteRecentOrderAndOnlineApartFromOffline() {
        // Adding favourite 1 twice keeps one entry.
        store.addToFavourite(song("1"));
        store.addToFavourite(song("1"));
        assertEquals(1, store.getFavourites().size());
        store.removeFromFavourite("1");
        assertFalse(store.isFavourite("1"));

        // Adding 1, 2, 3, 1 moves the repeated 1 to the front, giving 1, 3, 2; a limit of "2" cuts
        // that to 1, 3, and offline song 7 is kept in its own list.
        for (String id : new String[]{"1", "2", "3", "1"}) {
            store.addToRecent(song(id), true);
        }
        store.addToRecent(song("7"), false);
        assertEquals(asList("1", "3", "2"), ids(store.getRecentSongs(true, "10")));
        assertEquals(asList("1", "3"), ids(store.getRecentSongs(true, "2")));
        assertEquals(asList("7"), ids(store.getRecentSongs(false, "10")));

        String online = store.addPlaylist("On", true).get(0).getId();
        String offline = store.addPlaylist("Off", false).get(0).getId();
        store.addToPlaylist(online, song("1"), true);
        // Adding song 1 twice to the web playlist keeps one copy. removeFromPlaylist with false
        // clears it only from device playlists, and removing the web playlist leaves the device
        // one.
        store.addToPlaylist(online, song("1"), true);
        store.addToPlaylist(offline, song("1"), false);
        store.removeFromPlaylist("1", false);
        assertEquals(1, store.getPlaylistSongs(online, true).size());
        assertEquals(0, store.getPlaylistSongs(offline, false).size());
        store.removePlaylist(online, true);
        assertEquals(0, store.getPlaylists(true).size());
        assertEquals(1, store.getPlaylists(false).size());
    }
}
