/*
 * Robolectric tests that start MainActivity against the local music server, switch the drawer to
 * Home, and check the dashboard's bottom bar, the home page's rows and links, its error and retry
 * states, and how its pager and rows depend on the home answer. Each setUp starts the server
 * through TestHost and records how many requests the server has logged so far, so homeCalls counts
 * only the current test's "home" requests. Tests that need recently played songs seed the store
 * with addRecent before the activity is built. The other helpers wrap lookups: dash for the
 * fragment in fragment_dash, top for the one in fragment, bar for a bottom-bar child, and started
 * for the last launched intent.
 */
package app.ralrarix.ultra;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Map;

import app.ralrarix.ultra.albums.*;
import app.ralrarix.ultra.audiomix.*;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.ApiClient;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import musicserver.MusicServer;
import okhttp3.MultipartBody;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's bottom bar and the home page, from the drawer's Home entry. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * URL returned by startServer; addRecent and the pager test build other URLs from it by
     * replacing "api.php", so ".../api.php" becomes ".../img/s.png" or ".../audio/2.mp3".
     */
    private static String server;
    private int requestsBefore;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // Read after the server has started, so requests logged by earlier tests fall before this
        // offset and are not counted.
        requestsBefore = MusicServer.requests.size();
        TestHost.setUpHost();
    }

    /**
     * Counts only the requests logged since setUp whose method_name is "home"; if 5 were logged
     * before and 7 are logged now, only the last 2 are examined.
     */
    private long homeCalls() {
        return MusicServer.requests.subList(requestsBefore, MusicServer.requests.size()).stream()
                .filter(r -> "home".equals(r.get("method_name"))).count();
    }

    /**
     * Songs get ids "1" to count and titles "Recent 1" onward, each with its own audio URL and one
     * shared image, and are added in that order, so "Recent <count>" is the newest. The true flag
     * puts them in the list that getRecentSongs(true, ...) reads, as the store test in
     * PlaylistsTest shows.
     */
    private void addRecent(int count) {
        PlaylistHelper helper = new PlaylistHelper(RuntimeEnvironment.getApplication());
        String image = server.replace("api.php", "img/s.png");
        for (int i = 1; i <= count; i++) {
            helper.addToRecent(new Song("" + i, "1", "Pop", "Artist " + i, server.replace("api.php", "audio/" + i + ".mp3"),
                    image, image, "Recent " + i, "3:00", "", "0", "0", "0", "0"), true);
        }
        helper.close();
    }

    /**
     * setup() takes the activity through create, start and resume, then the drawer's Home item is
     * handed straight to the activity's selection handler.
     */
    private void startOnHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_home));
    }

    /**
     * Waits until fragment_dash holds a HomeFragment whose ll_home content is on screen, then
     * returns that fragment's view.
     */
    private View homeLoaded() throws Exception {
        TestHost.waitFor(() -> dash() instanceof HomeFragment && dash().getView().findViewById(R.id.ll_home).isShown());
        return dash().getView();
    }

    private Fragment dash() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_dash);
    }

    /**
     * Calls waitFor with a condition that holds at once before the lookup, the same step click
     * takes after each click.
     */
    private Fragment top() throws Exception {
        TestHost.waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Index 2 of this bar starts OfflineMusicActivity instead of changing the dashboard, so
     * dashboard screens 0 to 3 sit at bar children 0, 1, 3 and 4.
     */
    private View bar(int child) {
        return ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(child);
    }

    /**
     * Drains the shadow's queue of started services or activities and returns the last one, or
     * null if none. Because the queue is drained, a later call sees only intents started after
     * this one.
     */
    private Intent started(boolean service) {
        Intent last = null;
        for (Intent i; (i = service ? shadowOf(activity).getNextStartedService() : shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /**
     * Sends a raw down/up pair, 50 ms apart and 5 px inside the first child's top-left corner, to
     * the RecyclerView itself. Handlers that watch the list's touch events see a tap that
     * performClick on the child would not deliver.
     */
    private void tapFirstRow(View home, int listId) {
        RecyclerView list = home.findViewById(listId);
        float x = list.getChildAt(0).getLeft() + 5, y = list.getChildAt(0).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Asserting isShown first makes a click on a hidden view fail the test rather than fire a
     * listener the user could not reach.
     */
    private void click(View view) throws Exception {
        assertTrue(view.isShown());
        view.performClick();
        TestHost.waitFor(() -> true);
    }

    @Test
    public void bottomBarOpensHomeRecentArtistsLatestAndTheDeviceMusic() throws Exception {
        addRecent(3);
        startOnHome();
        homeLoaded();
        assertEquals("Home", title());
        String[] titles = {"Home", "Recently Played", "Artist", "Latest"};
        Class<?>[] screens = {HomeFragment.class, RecentSongsFragment.class, ArtistsFragment.class, LatestFragment.class};
        // The item order 1, 2, 3, 0 ends back on Home. The bar index skips 2: item 2 maps to bar 3
        // (Artist) and item 3 to bar 4 (Latest).
        for (int item : new int[]{1, 2, 3, 0}) {
            click(bar(item < 2 ? item : item + 1));
            assertTrue(screens[item].isInstance(dash()));
            assertEquals(titles[item], title());
        }
        click(bar(2));
        assertEquals(OfflineMusicActivity.class.getName(), started(false).getComponent().getClassName());

        // Home's "all" link on the recent row switches the dashboard to Recently Played and gives
        // that tab's label, child 1 of bar(1), the color 0xFFE91E63.
        click(homeLoaded().findViewById(R.id.tv_home_recent_all));
        assertTrue(dash() instanceof RecentSongsFragment);
        assertEquals("Recently Played", title());
        assertEquals(0xFFE91E63, ((TextView) ((ViewGroup) bar(1)).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void theDashboardsScreenLeavesWithTheDashboard() throws Exception {
        // The Recently Played tab is opened first, so the dashboard is showing something other
        // than Home when All songs is opened from the drawer.
        startOnHome();
        homeLoaded();
        click(bar(1));
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_allsongs));
        Fragment allSongs = top();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_home));
        homeLoaded();
        // Going Home from the drawer covers All songs. Back then returns to All songs with exactly
        // one fragment left, so the dashboard and its screen are removed together.
        assertFalse(allSongs.getView().isShown());
        activity.onBackPressed();
        assertTrue(top() == allSongs && activity.getSupportFragmentManager().getFragments().size() == 1);
    }

    @Test
    public void homeShowsItsRowsFromOneRequestAndTheirTapsAndLinksWork() throws Exception {
        addRecent(3);
        startOnHome();
        View home = homeLoaded();
        assertEquals(1, homeCalls());
        ViewPager pager = home.findViewById(R.id.viewPager_home);
        assertEquals(3, pager.getAdapter().getCount());
        View page = null;
        // Keeps the last pager child whose texts include "Night Moods", so the test does not
        // depend on which child holds that banner.
        for (int i = 0; i < pager.getChildCount(); i++) {
            page = TestHost.texts(pager.getChildAt(i)).contains("Night Moods") ? pager.getChildAt(i) : page;
        }
        ImageView image = page.findViewById(R.id.iv_banner);
        // Waits until the banner's image view holds a bitmap 2 pixels wide, which shows the image
        // was fetched before the click.
        TestHost.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 2);
        click(page);
        Intent banner = started(false);
        assertEquals(SongByCatActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("Night Moods", banner.getStringExtra("name"));
        assertEquals(4, ((ArrayList<?>) banner.getSerializableExtra("songs")).size());

        // Tapping the second trending row (index 1) plays through the service with all 10 trending
        // songs queued under source "trend" and the position set to the tapped index, 1.
        click(((RecyclerView) home.findViewById(R.id.rv_home_songs)).getChildAt(1));
        assertEquals("action.ACTION_PLAY", started(true).getAction());
        assertEquals("trend", AppState.queueSource);
        assertEquals(10, AppState.songQueue.size());
        assertEquals(1, AppState.playbackPosition);

        tapFirstRow(home, R.id.rv_home_artist);
        assertEquals("Artist", started(false).getStringExtra("type"));
        tapFirstRow(home, R.id.rv_home_albums);
        assertEquals("Albums", started(false).getStringExtra("type"));

        // Row 0 of the recent row is the newest, "Recent 3" (added last by addRecent(3)), and it
        // heads the queue under source "recent".
        click(((RecyclerView) home.findViewById(R.id.rv_home_recent)).getChildAt(0));
        assertEquals(PlayerService.class.getName(), started(true).getComponent().getClassName());
        assertEquals("recent", AppState.queueSource);
        assertEquals("Recent 3", AppState.songQueue.get(0).getTitle());

        int[] links = {R.id.tv_home_songs_all, R.id.tv_home_artist_all, R.id.tv_home_albums_all};
        Class<?>[] lists = {AllSongsFragment.class, ArtistsFragment.class, AlbumsFragment.class};
        // Each "all" link puts its list fragment in R.id.fragment above the dashboard and hides
        // home. Back brings DashboardFragment back with home visible and without a new home
        // request.
        for (int i = 0; i < links.length; i++) {
            click(home.findViewById(links[i]));
            assertTrue(lists[i].isInstance(top()));
            assertFalse(home.isShown());
            activity.onBackPressed();
            assertTrue(top() instanceof DashboardFragment && home.isShown());
        }

        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView())
                .setQuery("summer", true);
        // Submitting "summer" in the toolbar's search opens SearchFragment and stores the text in
        // AppState.searchText.
        assertTrue(top() instanceof SearchFragment);
        assertEquals("summer", AppState.searchText);
        assertEquals(1, homeCalls());
    }

    @Test
    public void firstStartQueuesTheTrendingSongsAndShowsTheFirstInThePlayer() throws Exception {
        startOnHome();
        homeLoaded();
        assertEquals(10, AppState.songQueue.size());
        assertEquals("home", AppState.queueSource);
        assertEquals(0, AppState.playbackPosition);
        TextView playerTitle = activity.findViewById(R.id.tv_player_title);
        assertEquals(AppState.songQueue.get(0).getTitle(), playerTitle.getText().toString());
        assertTrue(playerTitle.isShown());
    }

    @Test
    public void homeThatFailsOrIsOfflineShowsItsErrorWhoseRetryLoadsHome() throws Exception {
        // With the server refusing, the failed first load still counts as one home request, and
        // fl_empty shows the server error with the retry label.
        MusicServer.refusing = true;
        startOnHome();
        TestHost.waitFor(() -> dash() != null && dash().getView().findViewById(R.id.fl_empty).isShown());
        View home = dash().getView(), error = home.findViewById(R.id.fl_empty);
        assertEquals(asList(activity.getString(R.string.err_server), activity.getString(R.string.try_again)), TestHost.texts(error));
        assertEquals(1, homeCalls());

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, retry switches the message to err_internet_not_conn and sends no
        // request, so homeCalls stays 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(home.findViewById(R.id.btn_empty_try));
        assertEquals(activity.getString(R.string.err_internet_not_conn), TestHost.texts(error).get(0));
        assertFalse(home.findViewById(R.id.ll_home).isShown());
        assertEquals(1, homeCalls());

        MusicServer.refusing = false;
        // With the server answering and a connected Wi-Fi network restored, retry loads home,
        // hides the error and makes the second home request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(home.findViewById(R.id.btn_empty_try));
        homeLoaded();
        assertFalse(error.isShown());
        assertEquals(2, homeCalls());
    }

    @Test
    public void recentRowNeedsThreeSongsEmptyRowsHideAndPagerOpensSecondOnlyAboveTwoBanners() throws Exception {
        // Fetches the real home answer, then removes the third banner (leaving two) and empties
        // latest_album. TestHost.front serves the edited answer to bodies containing a multipart
        // part whose value is exactly "home", and returns null for any other body.
        JSONObject answer = new JSONObject(ApiClient.call(server, new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("method_name", "home").addFormDataPart("page", "0").build()));
        answer.getJSONObject("ONLINE_MP3").getJSONArray("home_banner").remove(2);
        answer.getJSONObject("ONLINE_MP3").put("latest_album", new JSONArray());
        HttpServer front = TestHost.front(body -> body.contains("\r\n\r\nhome\r\n") ? answer.toString() : null);
        // Two recent songs: with this, the recent row and the empty albums row are gone and the
        // two-banner pager stays on page 0, while the artist and trending rows still show.
        addRecent(2);
        startOnHome();
        View home = homeLoaded();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewPager_home)).getCurrentItem());
        assertEquals(View.GONE, home.findViewById(R.id.ll_albums).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_recent).getVisibility());
        assertTrue(home.findViewById(R.id.ll_artist).isShown() && home.findViewById(R.id.ll_trending).isShown());

        front.stop(0);
        // After the front stops, AppState.baseUrl points at the plain server again. Three more
        // recent songs are added, and switching tabs away and back rebuilds home from the full
        // answer with three banners, so the pager opens on page 1 and both rows show.
        AppState.baseUrl = server;
        addRecent(3);
        click(bar(1));
        click(bar(0));
        home = homeLoaded();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager_home)).getCurrentItem());
        assertTrue(home.findViewById(R.id.ll_albums).isShown() && home.findViewById(R.id.ll_recent).isShown());
    }
}
