/*
 * Drives MainActivity under Robolectric against the local MusicServer and checks the online lists:
 * All Songs, Latest, artists, albums, server playlists, banners, ads and search. Each test starts
 * the app fresh through start() or latest(), finds the visible fragment's view with top(), and
 * waits with list() until a RecyclerView holds an exact item count. Requests the app sends are
 * read back from the shared MusicServer.requests log through sent(), so tests can assert page
 * numbers, search words and search types in the order they were sent. Network callbacks land
 * asynchronously, so most steps go through TestHost.settle or waitFor before reading views.
 */
package app.ralrarix.ultra;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.TestHost;
import app.ralrarix.ultra.utils.AppState;
import musicserver.MusicServer;

import static app.ralrarix.ultra.audiomix.TestHost.settle;
import static app.ralrarix.ultra.audiomix.TestHost.texts;
import static app.ralrarix.ultra.audiomix.TestHost.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online lists against the music server stand-in, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {

    /**
     * Set by start() or directly in errorViewsFollowTheMessage; top(), nav() and search() all read
     * it, so one of those must have run first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        TestHost.setUpHost();
        // The request log is static and outlives each test, so it is emptied here so that sent()
        // only sees requests from this test's own app start.
        MusicServer.requests.clear();
    }

    /**
     * Builds a fresh MainActivity through its whole lifecycle and waits until the top fragment's
     * All Songs list holds its first page of 10 songs, then returns that list.
     */
    private RecyclerView start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return list(top(), R.id.rv_song_by_cat, 10);
    }

    // the view of the fragment on top
    private View top() throws Exception {
        // Settles pending work first so that a fragment transaction just committed already counts
        // as visible.
        settle(100);
        List<Fragment> shown = main.getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).collect(Collectors.toList());
        // The last visible fragment in the manager's list is taken as the one on top; with none
        // visible this get would throw.
        return shown.get(shown.size() - 1).getView();
    }

    /**
     * Waits until the adapter is set, reports exactly count items and at least one row is laid
     * out, so callers can click or read rows right away.
     */
    private static RecyclerView list(View root, int id, int count) throws Exception {
        RecyclerView view = root.findViewById(id);
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getItemCount() == count && view.getChildCount() > 0);
        return view;
    }

    /**
     * Selects the drawer item the way a user tap would, then runs the fragment transaction at once
     * so top() finds the new screen.
     */
    private void nav(int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigationView)).getMenu().findItem(id));
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private void search(String words, boolean submit) throws Exception {
        settle(100);
        // The search box is the toolbar menu's action view and is expanded before the query is
        // set; submit true fires a search, while false only changes the text, which Latest filters
        // on.
        SearchView view = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        view.setIconified(false);
        view.setQuery(words, submit);
    }

    // one part of each request the app sent for the method
    private static List<String> sent(String method, String part) {
        // Locked on the list itself because the server thread adds to it while the test reads; a
        // request lacking the part gives null, which the search-type asserts expect.
        synchronized (MusicServer.requests) {
            return MusicServer.requests.stream().filter(r -> r.get("method_name").equals(method)).map(r -> r.get(part)).collect(Collectors.toList());
        }
    }

    /**
     * Scrolls the row into view and idles the main looper so layout places it; findViewByPosition
     * returns null for a row that is not laid out.
     */
    private static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(position).performClick();
    }

    // a finger on a grid cell
    private static void tap(RecyclerView list, int position) {
        // Sends DOWN then UP 50 ms later at the cell's centre, so the list's own touch handling
        // sees a tap; the cell must already be laid out.
        View cell = list.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * getNextStartedService consumes the intent it returns, so each call checks the next start,
     * and the shared queue and position must match what the tap chose.
     */
    private static void assertPlays(int queueSize, int position) {
        assertEquals("action.ACTION_PLAY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(queueSize, AppState.songQueue.size());
        assertEquals(position, AppState.playbackPosition);
    }

    // the song list screen the app started: its songs show and a tap plays them
    private static void songsScreen(String id, int songs) throws Exception {
        // Robolectric records a started activity without launching it, so it is read from the
        // shadow application and built by hand from the intent's component class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id, intent.getStringExtra("id"));
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // Tapping row 1 of the new screen must play a queue of exactly its song count from
        // position 1.
        click(list(screen.getWindow().getDecorView(), R.id.rv_song_by_cat, songs), 1);
        assertPlays(songs, 1);
    }

    @Test
    public void startShowsTheFirstPageOfAllSongsInServerOrder() throws Exception {
        List<String> texts = texts(start());
        assertEquals("Summer Rain", texts.get(0));
        assertTrue(texts.indexOf("Night Drive") < texts.indexOf("Ocean Breeze"));
        // App details go with page 0 and All Songs with page 1, and each is sent only once at
        // start.
        assertEquals(asList("0"), sent("app_details", "page"));
        assertEquals(asList("1"), sent("all_songs", "page"));
        assertEquals("AudioMix", AppState.appDetails.getName());
    }

    @Test
    public void allSongsPagesUntilAnEmptyPageThenPlaysAndSearches() throws Exception {
        RecyclerView songs = start();
        // Row 9 of 10 asks for page 2, giving 14 songs; scrolling to row 13 asks for page 3, which
        // comes back empty.
        songs.scrollToPosition(9);
        list(top(), R.id.rv_song_by_cat, 14).scrollToPosition(13);
        waitFor(() -> sent("all_songs", "page").size() == 3);
        // Scrolling back up and down to the end again must send no further page, so after the
        // empty page the list stops asking.
        songs.scrollToPosition(0);
        settle(100);
        songs.scrollToPosition(13);
        settle(300);
        assertEquals(asList("1", "2", "3"), sent("all_songs", "page"));

        // Row 12 lies on page 2, so the played queue holds all 14 songs.
        click(songs, 12);
        assertPlays(14, 12);
        search("late summer", true);
        click(list(top(), R.id.rv_search_songs, 1), 0);
        assertPlays(1, 0);
        // The search words reach the server URL-encoded, and a plain song search sends no type.
        assertEquals(asList("late%20summer"), sent("song_search", "search_text"));
        assertEquals(asList((String) null), sent("song_search", "type"));
        // back on All Songs a tap rebuilds the queue the search result filled
        main.onBackPressed();
        click(songs, 12);
        assertPlays(14, 12);
    }

    // the dashboard's Latest, from the app's start
    private RecyclerView latest() throws Exception {
        start();
        nav(R.id.nav_home);
        ArrayList<View> found = new ArrayList<>();
        // The Latest label is found by its text inside the home space, and the click goes to its
        // parent row.
        main.findViewById(R.id.space).findViewsWithText(found, main.getString(R.string.latest), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        return list(top(), R.id.rv_latest, 10);
    }

    @Test
    public void aPageAskedForOfflineLoadsOnceTheNetworkIsBack() throws Exception {
        // The active network is kept so that it can be restored after each offline spell.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Runs the same check on All Songs and then on Latest, each from a fresh start.
        for (int screen = 0; screen < 2; screen++) {
            RecyclerView songs = screen == 0 ? start() : latest();
            // With no active network, reaching row 9 must not load a page, so the list stays at
            // 10.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            songs.scrollToPosition(9);
            settle(100);
            assertEquals(10, songs.getAdapter().getItemCount());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Once the network is back, scrolling away and back to the end must load the next
            // page, raising the list to 14.
            songs.scrollToPosition(0);
            settle(100);
            songs.scrollToPosition(9);
            waitFor(() -> songs.getAdapter().getItemCount() == 14);
        }
    }

    @Test
    public void aNewArtistOrAlbumSearchDropsTheAnswerToTheOneBefore() throws Exception {
        // Each row pairs the results link with the list it opens, artists then albums; searches
        // pairs the next words with the single result they must show.
        int[][] parts = {{R.id.tv_search_artist, R.id.rv_cat}, {R.id.tv_search_albums, R.id.rv_albums}};
        String[][] searches = {{"luna", "Luna Park"}, {"blue", "Blue Horizons"}};
        for (int i = 0; i < parts.length; i++) {
            start();
            search("ight", true);
            list(top(), R.id.rv_search_artist, 1);
            CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
            // The handler blocks any request whose body holds "ight" as a form part value, for up
            // to 10 seconds or until answer counts down, so the old search's answer is held back.
            HttpServer front = TestHost.front(body -> {
                // The CRLF framing matches a multipart form part whose whole value is "ight", so
                // requests for the new words pass through unheld.
                if (body.contains("\r\n\r\night\r\n")) {
                    asked.countDown();
                    try {
                        answer.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return null;
            });
            // Opening artist or album results sends the "ight" search with its type, which the
            // handler now holds.
            top().findViewById(parts[i][0]).performClick();
            waitFor(() -> asked.getCount() == 0);
            String[] next = searches[i];
            // The new search goes out while the old one is held; releasing the old one afterwards
            // makes its answer arrive last.
            search(next[0], true);
            answer.countDown();
            RecyclerView found = top().findViewById(parts[i][1]);
            waitFor(() -> texts(found).contains(next[1]));
            // After settling, the list must still show only the new result, so the late answer to
            // the older search was dropped.
            settle(300);
            assertEquals(asList(next[1]), texts(found));
            front.stop(0);
            // MusicServer is started again after the front server stops, so that the next round
            // begins from a plain server.
            TestHost.startServer();
        }
    }

    @Test
    public void latestPagesAndFiltersAsYouType() throws Exception {
        RecyclerView latest = latest();
        // Latest keeps its own order, with First Light first rather than All Songs' Summer Rain.
        assertEquals("First Light", texts(latest).get(0));
        latest.scrollToPosition(9);
        list(top(), R.id.rv_latest, 14);
        // submit false only changes the query text, which filters the 14 loaded songs down to two.
        search("rain", false);
        waitFor(() -> latest.getAdapter().getItemCount() == 2);
        assertTrue(texts(latest).containsAll(asList("Rain on the Window", "Summer Rain")));
    }

    @Test
    public void artistsGridLoadsWithAFullWidthRowAndOpensAnArtist() throws Exception {
        start();
        nav(R.id.nav_artist);
        // watched before the first page comes: the loading row shows while page 2 loads
        RecyclerView artists = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.artist)).getView().findViewById(R.id.rv_cat);
        int[] loadingRowSpan = {0};
        artists.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            public void onChildViewAttachedToWindow(View row) {
                // Adds the span of each attached row that holds a progress bar; the single loading
                // row must span 3, the grid's full width.
                loadingRowSpan[0] += row.findViewById(R.id.progressBar) == null ? 0 : ((GridLayoutManager.LayoutParams) row.getLayoutParams()).getSpanSize();
            }

            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        // Two artist pages are requested and four artists shown in all.
        waitFor(() -> sent("artist_list", "page").size() == 2 && artists.getAdapter().getItemCount() == 4);
        assertEquals(3, loadingRowSpan[0]);
        // Artist 1 opens a songs screen with id "2" holding four songs.
        tap(artists, 1);
        songsScreen("2", 4);

        search("night", true);
        list(top(), R.id.rv_search_artist, 1);
        // A search made from the artists screen is kept in AppState.searchText.
        assertEquals("night", AppState.searchText);
    }

    @Test
    public void artistAndAlbumSearchSendTheWordsAndTheirType() throws Exception {
        start();
        search("ight", true);
        top().findViewById(R.id.tv_search_artist).performClick();
        assertEquals(asList("The Night Owls"), texts(list(top(), R.id.rv_cat, 1)));
        main.onBackPressed();
        top().findViewById(R.id.tv_search_albums).performClick();
        assertEquals(asList("City Lights"), texts(list(top(), R.id.rv_albums, 1)));
        // After the first untyped search, each results link sends two typed requests; waiting for
        // all five keeps the log from being read before the last one lands.
        waitFor(() -> sent("song_search", "type").size() == 5);
        assertEquals(asList(null, "artist", "artist", "album", "album"), sent("song_search", "type"));
        assertEquals(asList("ight", "ight", "ight", "ight", "ight"), sent("song_search", "search_text"));
    }

    @Test
    public void albumsGridOpensAnAlbumAndSearchesAlbums() throws Exception {
        start();
        nav(R.id.nav_albums);
        // Four albums show in all, from two album_list pages.
        RecyclerView albums = list(top(), R.id.rv_albums, 4);
        waitFor(() -> sent("album_list", "page").size() == 2);
        // The album at position 2 opens a songs screen with id "3" holding four songs.
        tap(albums, 2);
        songsScreen("3", 4);

        search("quiet", true);
        assertEquals(asList("Quiet Storm"), texts(list(top(), R.id.rv_albums, 1)));
        // After searching from Albums, the action bar title becomes the album-search label.
        assertEquals(main.getString(R.string.search_albums), main.getSupportActionBar().getTitle());
    }

    @Test
    public void searchShowsWhatItFoundPlaysItAndOpensEachPart() throws Exception {
        start();
        search("ight", true);
        View found = top();
        RecyclerView songs = list(found, R.id.rv_search_songs, 3);
        // The counts (3) and (1) show beside the found song, artist and album.
        assertTrue(texts(found).containsAll(asList("(3)", "(1)", "Night Drive", "The Night Owls", "City Lights")));
        click(songs, 1);
        assertPlays(3, 1);
        // Both the found artist and the found album open a songs screen with id "2" holding four
        // songs.
        tap(list(found, R.id.rv_search_artist, 1), 0);
        songsScreen("2", 4);
        tap(list(found, R.id.rv_search_albums, 1), 0);
        songsScreen("2", 4);

        // The all-songs link opens the three found songs in a list, and the search is sent twice
        // more with type songs.
        found.findViewById(R.id.tv_search_songs_all).performClick();
        list(top(), R.id.rv_song_by_cat, 3);
        waitFor(() -> sent("song_search", "page").size() == 3);
        assertEquals(asList(null, "songs", "songs"), sent("song_search", "type"));
    }

    @Test
    public void serverPlaylistAndBannerOpenTheirSongs() throws Exception {
        start();
        nav(R.id.nav_playlist);
        // Server playlists show in the albums grid; the first opens a songs screen whose intent
        // carries no id, and the queue's source names the playlist.
        tap(list(top(), R.id.rv_albums, 3), 0);
        songsScreen(null, 4);
        assertEquals("serverplaylist1", AppState.queueSource);

        main.onBackPressed();
        nav(R.id.nav_home);
        ArrayList<View> found = new ArrayList<>();
        // The banner pager fills only after its request returns, so the lookup repeats until a
        // view with the banner text appears.
        waitFor(() -> {
            main.findViewById(R.id.viewPager_home).findViewsWithText(found, "Summer Hits", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // Cleared so that the next assert proves the banner opens its songs without sending a
        // single request.
        MusicServer.requests.clear();
        ((View) found.get(0).getParent()).performClick();
        songsScreen("1", 4);
        assertTrue(MusicServer.requests.isEmpty());
    }

    @Test
    public void errorViewsFollowTheMessage() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline at start, All Songs shows its empty view with the no-internet message and a
        // retry button.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = top().findViewById(R.id.fl_empty);
        assertEquals(asList(main.getString(R.string.err_internet_not_conn), main.getString(R.string.try_again)), texts(empty));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retrying once the network is back loads the first page of 10.
        empty.findViewById(R.id.btn_empty_try).performClick();
        list(top(), R.id.rv_song_by_cat, 10);

        search("jazz", true);
        View nothing = top().findViewById(R.id.fl_empty);
        // A search the server finds nothing for puts the no-data message in the empty view.
        waitFor(() -> texts(nothing).contains(main.getString(R.string.err_no_data_found)));

        MusicServer.refusing = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the server refusing, a new app start shows a dialog holding the server's message;
        // the count of two includes a dialog already shown earlier in this test.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(asList(main.getString(R.string.error_unauth_access), "This app is not authorised", "OK"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void bannerShowsAndEveryThirdTapShowsTheInterstitialFirst() throws Exception {
        RecyclerView songs = start();
        // The banner ad view shows the text Ad.
        assertEquals(asList("Ad"), texts(top().findViewById(R.id.ll_adView)));
        List<Integer> interstitials = new ArrayList<>();
        // Six taps on rows 0 to 5; a tap that raises the shown-dialog count is recorded as one
        // that showed an interstitial.
        for (int tap = 0; tap < 6; tap++) {
            int shown = ShadowDialog.getShownDialogs().size();
            click(songs, tap);
            assertPlays(10, tap);
            if (ShadowDialog.getShownDialogs().size() > shown) {
                interstitials.add(tap);
            }
        }
        assertEquals(2, interstitials.size());
        // Exactly two interstitials three taps apart, for example after taps 0 and 3, or 2 and 5.
        assertEquals(3, interstitials.get(1) - interstitials.get(0));
    }
}
