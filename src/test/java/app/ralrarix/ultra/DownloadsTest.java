/*
 * Robolectric tests of downloading a song from the All songs row menu, of the Downloads screen
 * that lists recorded songs having a file in the app's temp folder, and of the device music
 * library read from a fake MediaStore provider. setUp clears AppState's static device album and
 * artist lists, then starts the host. Tests grant or withhold the storage permission in startApp
 * before MainActivity is built. Drawer navigation goes through drawer, rows are waited for with
 * list, and taps, toolbar searches and popup menu choices go through tap, search and menuClick.
 * Playback is checked on the shadow of PlayerService.player after TestHost.runServices.
 */
package app.ralrarix.ultra;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.*;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import app.ralrarix.ultra.albums.AllSongsFragment;
import app.ralrarix.ultra.audiomix.*;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading songs, the Downloads list, and the device's own music. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // These lists are static state, so entries loaded by an earlier test would still be there;
        // the library test expects exactly two albums.
        AppState.deviceAlbums.clear();
        AppState.deviceArtists.clear();
        TestHost.startServer();
        TestHost.setUpHost();
    }

    // The song these tests play must not look playing to the next test
    @After
    public void tearDown() {
        PlayerService.player = null;
    }

    /**
     * The permission is granted on the application's shadow before the activity is built, so
     * checks made while it starts see it.
     */
    private void startApp(boolean storage) {
        if (storage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns whatever sits in R.id.fragment after settling. If the switch is refused, this is
     * still the previous screen, as the permission test relies on.
     */
    private Fragment drawer(int item) throws Exception {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(item));
        TestHost.settle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Waits until the list is visible and has at least one child laid out.
     */
    private static RecyclerView list(Fragment fragment, int id) throws Exception {
        final RecyclerView list = fragment.getView().findViewById(id);
        TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /**
     * Sends a down/up pair 50 ms apart at the centre of the child, through the list's own touch
     * dispatch.
     */
    private static void tap(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Types into the toolbar's search
    private static void search(Activity screen, String text) {
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The action view is expanded first so the SearchView is attached. The query is passed
        // with submit false, so it is typed but not submitted.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(text, false);
    }

    // Taps the entry of the shown popup menu that has this title
    private static void menuClick(String title) {
        // Descends through first children of the popup content until it reaches the ListView, then
        // scans the adapter for the title and clicks that position, with a null view and the
        // position as id.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        ListView menu = (ListView) content;
        int i = 0;
        while (!menu.getAdapter().getItem(i).toString().equals(title)) {
            i++;
        }
        menu.performItemClick(null, i, i);
    }

    // The server's download count of song 1, the first of all songs.
    private static int serverDownloads() throws Exception {
        // Builds an all_songs request for page 1 with every filter empty, and reads total_download
        // from the first entry of the ONLINE_MP3 array.
        String body = ApiClient.call(AppState.baseUrl, new SearchApi(RuntimeEnvironment.getApplication())
                .buildRequest("all_songs", 1, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
        return new JSONObject(body).getJSONArray("ONLINE_MP3").getJSONObject(0).getInt("total_download");
    }

    @Test
    public void downloadFromAllSongsThenPlayItFromDownloads() throws Exception {
        startApp(true);
        // The count is read before downloading, so the check below needs exactly one more
        // download, whatever earlier tests did.
        final int before = serverDownloads();
        RecyclerView songs = list(activity.getSupportFragmentManager().findFragmentById(R.id.fragment), R.id.rv_song_by_cat);
        assertTrue(TestHost.texts(songs.getChildAt(0)).contains("Summer Rain"));
        // The row's option button opens the popup; choosing download must produce the done toast
        // and raise the server's count by one.
        songs.getChildAt(0).findViewById(R.id.iv_songlist_option).performClick();
        menuClick(activity.getString(R.string.popup_download));
        TestHost.waitFor(() -> activity.getString(R.string.utils_download_done).equals(ShadowToast.getTextOfLatestToast()));
        TestHost.waitFor(() -> serverDownloads() == before + 1);

        // Downloads now lists just that song. Tapping it plays the file "<app_name>/temp/1.mp3"
        // under external storage, which must be non-empty, from an offline queue.
        RecyclerView rows = list(drawer(R.id.nav_downloads), R.id.rv_song_by_cat);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(TestHost.texts(rows).contains("Summer Rain"));
        rows.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        TestHost.runServices();
        File file = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/temp/1.mp3");
        assertTrue(file.length() > 0);
        assertFalse(AppState.onlineQueue);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(PlayerService.player).getDataSource());
    }

    @Test
    public void downloadsWithoutStoragePermissionShowsTheToastAndNothing() throws Exception {
        // Every permission in the last request is answered DENIED. The toast appears, All songs
        // stays shown, and no fragment tagged with the Downloads title is added.
        startApp(false);
        Fragment shown = drawer(R.id.nav_downloads);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertTrue(shown instanceof AllSongsFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.downloads)));
    }

    /**
     * Builds a song with an empty audio URL and an image URL derived from baseUrl, enough for the
     * Downloads rows.
     */
    private static Song song(String id, String title) {
        String image = AppState.baseUrl.replace("api.php", "img/song" + id + "_s.png");
        return new Song(id, "1", "Cat", "Artist", "", image, image, title, "3:00", "", "0", "0", "0", "0");
    }

    @Test
    public void downloadsListOnlyRecordedSongsWithTheirOwnFilesAndFilter() throws Exception {
        startApp(true);
        PlaylistHelper store = new PlaylistHelper(activity);
        store.addToDownloads(song("1", "Summer Rain"));
        store.addToDownloads(song("11", "Late Summer"));
        store.addToDownloads(song("3", "Ocean Breeze"));
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/temp");
        dir.mkdirs();
        for (String name : new String[]{"11.mp3", "1.mp3", "7.mp3"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        RecyclerView rows = list(drawer(R.id.nav_downloads), R.id.rv_song_by_cat);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(TestHost.texts(rows).containsAll(Arrays.asList("Late Summer", "Summer Rain")));

        // "LATE" matches "Late Summer" and not "Summer Rain", so the filter ignores case.
        search(activity, "LATE");
        TestHost.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Late Summer", TestHost.texts(rows).get(0));
        rows.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        TestHost.runServices();
        // The filtered row plays 11.mp3, not 1.mp3, even though "1" is a prefix of "11": each row
        // uses its own id's file.
        assertEquals(DataSource.toDataSource(new File(dir, "11.mp3").getPath()), shadowOf(PlayerService.player).getDataSource());

        // a download more, and Downloads opened again: its rows play their own files
        new FileOutputStream(new File(dir, "3.mp3")).close();
        // Once 3.mp3 exists, reopening lists three rows. The loop taps Ocean Breeze at whatever
        // position it lands.
        RecyclerView again = list(drawer(R.id.nav_downloads), R.id.rv_song_by_cat);
        TestHost.waitFor(() -> again.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            if (TestHost.texts(again.getChildAt(i)).contains("Ocean Breeze")) {
                again.getChildAt(i).findViewById(R.id.ll_songlist).performClick();
            }
        }
        TestHost.runServices();
        assertEquals(DataSource.toDataSource(new File(dir, "3.mp3").getPath()), shadowOf(PlayerService.player).getDataSource());
    }

    /** The device's MediaStore as the host gives it; songs' columns in the order the app asks for them. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row 0 of each table holds the column names, and the rows after it are the records.
         * album_id and artist_id in MEDIA match _id in ALBUMS and ARTISTS.
         */
        static final String[][] MEDIA = {{"_id", "title", "artist", "album_id", "duration", "_data", "artist_id"},
                {"101", "Morning Walk", "Ana Reyes", "21", "185000", "/sdcard/Music/morning_walk.mp3", "11"},
                {"103", "Harbour Lights", "Tom Field", "22", "240000", "/sdcard/Music/harbour_lights.mp3", "12"}};
        static final String[][] ALBUMS = {{"_id", "album", "artist", "album_art", "numsongs"},
                {"21", "Quiet Streets", "Ana Reyes", null, "1"}, {"22", "Sea Songs", "Tom Field", null, "1"}};
        static final String[][] ARTISTS = {{"_id", "artist"}, {"11", "Ana Reyes"}, {"12", "Tom Field"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is chosen by the URI path ending in "albums" or "artists", otherwise
            // MEDIA; projection and order are ignored. A selection such as "album_id=?" loses "=?"
            // to name the column, and rows equal to args[0] are kept, so "album_id=?" with "22"
            // returns only Harbour Lights. A null selection returns every row.
            String[][] table = uri.getPath().endsWith("albums") ? ALBUMS : uri.getPath().endsWith("artists") ? ARTISTS : MEDIA;
            List<String> columns = Arrays.asList(table[0]);
            MatrixCursor cursor = new MatrixCursor(table[0]);
            for (int r = 1; r < table.length; r++) {
                if (selection == null || table[r][columns.indexOf(selection.replace("=?", ""))].equals(args[0])) {
                    cursor.addRow(table[r]);
                }
            }
            return cursor;
        }

        // Nothing else is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void musicLibraryShowsFiltersAndPlaysTheDevicesMusic() throws Exception {
        // "media" is MediaStore's authority, so the app's MediaStore queries reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        startApp(true);
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_music_library));
        // The drawer's library item starts OfflineMusicActivity, and the test builds it from that
        // started intent.
        OfflineMusicActivity library = Robolectric.buildActivity(OfflineMusicActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestHost.settle(100);
        ViewPager pager = library.findViewById(R.id.vp_offline);
        RecyclerView albums = pager.findViewById(R.id.rv_albums);
        TestHost.waitFor(() -> albums.getChildCount() == 2);
        // Each album row's texts include its artist, so the check covers "Tom Field" as well as
        // the two album names.
        assertTrue(TestHost.texts(albums).containsAll(Arrays.asList("Quiet Streets", "Sea Songs", "Tom Field")));

        pager.setCurrentItem(1);
        RecyclerView artists = pager.findViewById(R.id.rv_cat);
        TestHost.waitFor(() -> artists.getVisibility() == View.VISIBLE && artists.getChildCount() == 2);
        assertTrue(TestHost.texts(artists).containsAll(Arrays.asList("Ana Reyes", "Tom Field")));

        pager.setCurrentItem(2);
        TestHost.settle(100);
        pager.setCurrentItem(0);
        TestHost.settle(100);
        // rv_albums is looked up again after paging away and back, instead of reusing the earlier
        // reference.
        RecyclerView albumsAgain = pager.findViewById(R.id.rv_albums);
        search(library, "sea");
        // "sea" keeps Sea Songs and drops Quiet Streets, so the filter ignores case.
        TestHost.waitFor(() -> albumsAgain.getAdapter() != null && albumsAgain.getAdapter().getItemCount() == 1 && albumsAgain.getChildCount() == 1);
        assertTrue(TestHost.texts(albumsAgain).contains("Sea Songs"));
        tap(albumsAgain, 0);
        Intent songsOfAlbum = shadowOf(library).getNextStartedActivity();
        // The album row starts its songs screen with the album's _id, 22. That screen lists the
        // MEDIA rows whose album_id is 22 under the album's title, and plays the row's _data path
        // from an offline queue.
        assertEquals("22", songsOfAlbum.getStringExtra("id"));
        SongByOfflineActivity songsScreen = Robolectric.buildActivity(SongByOfflineActivity.class, songsOfAlbum).setup().get();
        RecyclerView songs = songsScreen.findViewById(R.id.rv_song_by_cat);
        TestHost.waitFor(() -> songs.getChildCount() == 1);
        assertEquals("Sea Songs", songsScreen.getSupportActionBar().getTitle());
        assertTrue(TestHost.texts(songs).contains("Harbour Lights"));
        songs.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        TestHost.runServices();
        assertFalse(AppState.onlineQueue);
        assertEquals(DataSource.toDataSource("/sdcard/Music/harbour_lights.mp3"), shadowOf(PlayerService.player).getDataSource());
    }
}
