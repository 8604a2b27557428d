/*
 * Drives playback through the app: taps in song lists start PlayerService, and the tests check its
 * static player, the shared AppState queue, position and source, and the player panel's title,
 * toggle icon, rating and report dialog. startApp builds MainActivity and waits for All Songs and
 * an online session. tap and press click a view and then run the started services through
 * TestHost.runServices, so the service has acted before the asserts. Clock jumps through
 * ShadowLooper let songs end and the panel's slide finish.
 */
package app.ralrarix.ultra.audiomix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlayerService and the player panel, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Kept so that tests can pause, stop and destroy the activity, as leaving the app does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        TestHost.setUpHost();
        // Cleared so that startApp can wait for the app to set it again once its online session is
        // up.
        AppState.serverAvailable = false;
    }

    // The player is static: leave none playing for the next test class, whose queue may be empty
    @After
    public void tearDown() {
        if (PlayerService.player != null) {
            PlayerService.player.release();
            PlayerService.player = null;
        }
    }

    // Starts the app and waits for All Songs and the online session
    private RecyclerView startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.rv_song_by_cat);
        // More than two rows must be laid out, so that rows 0 to 2 exist for the taps.
        TestHost.waitFor(() -> list.getChildCount() > 2 && AppState.serverAvailable);
        return list;
    }

    private void tap(RecyclerView list, int row) {
        // The click goes to the row's inner layout, then services run so the play intent is
        // handled before returning.
        list.getChildAt(row).findViewById(R.id.ll_songlist).performClick();
        TestHost.runServices();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        TestHost.runServices();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_player_title)).getText().toString();
    }

    private boolean showsPause() {
        ImageView toggle = activity.findViewById(R.id.iv_player_toggle);
        // The toggle shows pause while playing; the check reads which resource its drawable was
        // created from.
        return shadowOf(toggle.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    // Draws frames while the clock runs, as a device does, so the panel's slide ends
    private void drawFrames() {
        View root = activity.getWindow().getDecorView();
        // One canvas the size of the window; 40 steps of 50 ms give the panel two seconds of clock
        // time and drawn frames to finish sliding.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    // Home, then Recently played in its bottom bar
    private RecyclerView openRecent() throws Exception {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_home));
        TestHost.settle(100);
        ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(1).performClick();
        // The recent list appears later, so it is looked up again on each check until it has a
        // row.
        TestHost.waitFor(() -> activity.findViewById(R.id.rv_recent) != null
                && ((RecyclerView) activity.findViewById(R.id.rv_recent)).getChildCount() > 0);
        return activity.findViewById(R.id.rv_recent);
    }

    @Test
    public void tapInAllSongsPlaysTheSong() throws Exception {
        RecyclerView list = startApp();
        // The panel stays hidden until something plays; after the tap and the frames it is
        // collapsed to its bar.
        assertEquals(PanelState.HIDDEN, activity.slidingPanel.getPanelState());
        tap(list, 1);
        drawFrames();
        assertEquals(PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
        assertEquals("Night Drive", title());
        assertTrue(PlayerService.isPlaying() && showsPause());
        // Only the playing row shows the equalizer.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.equalizer_view).getVisibility());
        // Recently played lists the song just played first.
        assertEquals("Night Drive", TestHost.texts(openRecent().getChildAt(0)).get(0));
    }

    @Test
    public void panelButtonsAndSongEnds() throws Exception {
        tap(startApp(), 0);
        // The bar's toggle pauses and the panel's toggle resumes, and the icon follows each time.
        press(R.id.iv_player_bar_toggle);
        assertFalse(PlayerService.isPlaying() || showsPause());
        press(R.id.iv_player_toggle);
        assertTrue(PlayerService.isPlaying() && showsPause());
        // previous from the first song wraps to the last of the 10 loaded
        press(R.id.iv_player_previous);
        assertEquals(9, AppState.playbackPosition);
        assertEquals("Slow Thunder", title());
        // the last song ends: the first one plays
        ShadowLooper.idleMainLooper(600001, TimeUnit.MILLISECONDS);
        assertEquals("Summer Rain", title());
        assertTrue(PlayerService.isPlaying());
        press(R.id.iv_player_next);
        assertEquals("Night Drive", title());
    }

    @Test
    public void tapInAnotherListReplacesTheQueue() throws Exception {
        RecyclerView list = startApp();
        tap(list, 0);
        ArrayList<Song> queue = new ArrayList<>(AppState.songQueue);
        // a second tap in the same list only moves the position
        tap(list, 2);
        assertEquals(queue, AppState.songQueue);
        assertEquals(2, AppState.playbackPosition);
        assertEquals("Ocean Breeze", title());

        RecyclerView recent = openRecent();
        // Recently played holds Ocean Breeze then Summer Rain, newest first, so row 1 rebuilds a
        // queue of those two and plays Summer Rain.
        tap(recent, 1);
        assertEquals("recent", AppState.queueSource);
        assertEquals(2, AppState.songQueue.size());
        assertEquals("Summer Rain", title());
        queue = new ArrayList<>(AppState.songQueue);
        // Row 0 of the same list keeps that queue and plays Ocean Breeze.
        tap(recent, 0);
        assertEquals(queue, AppState.songQueue);
        assertEquals("Ocean Breeze", title());
    }

    @Test
    public void leavingTheAppStopsOnlyAPausedPlayer() throws Exception {
        tap(startApp(), 0);
        // Paused: destroying the activity makes the service drop its player.
        press(R.id.iv_player_toggle);
        controller.pause().stop().destroy();
        TestHost.runServices();
        assertNull(PlayerService.player);

        // Playing: the player survives the activity being destroyed.
        tap(startApp(), 1);
        controller.pause().stop().destroy();
        TestHost.runServices();
        assertTrue(PlayerService.isPlaying());
    }

    @Test
    public void rateAndReportTheSong() throws Exception {
        // A user id and name are written to the user preferences before startApp, so they are in
        // place when the song opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1").putString("user_name", "Anna Berg").commit();
        tap(startApp(), 1);
        final RatingBar bar = activity.findViewById(R.id.rb_player_rating);
        // The song's rating arrives asynchronously and shows as 3.
        TestHost.waitFor(() -> bar.getRating() == 3);
        bar.setRating(5);
        // setRating reports to the listener with fromUser false, so the user's change is sent by
        // calling the listener directly with true.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5, true);
        TestHost.waitFor(() -> "Thanks for rating".equals(ShadowToast.getTextOfLatestToast()));
        // The shown average is replaced by the one returned after rating.
        assertEquals("Average rating: 5", ((TextView) activity.findViewById(R.id.tv_player_avg_rate)).getText().toString());

        press(R.id.btn_player_report);
        // An empty report is stopped before sending: a toast asks for text and the dialog stays
        // open.
        activity.dialog.findViewById(R.id.btn_report_send).performClick();
        assertEquals(activity.getString(R.string.player_err_enter_report), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.dialog.isShowing());
        ((TextView) activity.dialog.findViewById(R.id.et_report)).setText("The sound stops halfway");
        // a refused report keeps the dialog and its text; a refused rating keeps the average
        MusicServer.refusing = true;
        activity.dialog.findViewById(R.id.btn_report_send).performClick();
        TestHost.waitFor(() -> "This app is not authorised".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.dialog.isShowing());
        // The toast count is read before the refused rating so that its error toast can be
        // awaited.
        int toasts = ShadowToast.shownToastCount();
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1, true);
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Average rating: 5", ((TextView) activity.findViewById(R.id.tv_player_avg_rate)).getText().toString());
        MusicServer.refusing = false;
        // Once the server accepts again, the kept text is sent and the dialog closes.
        activity.dialog.findViewById(R.id.btn_report_send).performClick();
        TestHost.waitFor(() -> !activity.dialog.isShowing());
        assertEquals("Report sent, thank you", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithEmptyQueueShowsTheLastPlayedSong() throws Exception {
        RecyclerView list = startApp();
        // Night Drive plays last, then is paused and the app left, so the service drops its
        // player.
        tap(list, 2);
        tap(list, 1);
        press(R.id.iv_player_toggle);
        controller.pause().stop().destroy();
        TestHost.runServices();
        // a new run of the app: the queue is empty
        AppState.songQueue.clear();
        AppState.queueSource = "";
        startApp();
        // With an empty queue the panel shows the last played song, and the toggle plays it.
        assertEquals("Night Drive", title());
        press(R.id.iv_player_toggle);
        assertTrue(PlayerService.isPlaying());
        assertEquals("Night Drive", title());
    }

    @Test
    public void songWithoutAutoPlayPlaysFromItsLocalPath() throws Exception {
        // A song with a local path; with onlineQueue false the service plays that path rather than
        // the song's URL.
        Song song = new Song("1", "1", "Blue Horizons", "Luna Park", AppState.baseUrl.replace("api.php", "audio/1.mp3"),
                "", "", "Summer Rain", "3:45", "", "0", "5", "120", "14");
        song.setLocalPath("/sdcard/Music/summer_rain.mp3");
        AppState.songQueue.add(song);
        AppState.onlineQueue = false;
        // The service is started directly with the play action, as assertPlays shows a tap does.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction("action.ACTION_PLAY"));
        TestHost.runServices();
        assertEquals(DataSource.toDataSource("/sdcard/Music/summer_rain.mp3"), shadowOf(PlayerService.player).getDataSource());
        PlaylistHelper helper = new PlaylistHelper(RuntimeEnvironment.getApplication());
        // The song is recorded among recent songs for the false flag and not for the true one.
        assertEquals(1, helper.getRecentSongs(false, "10").size());
        assertEquals(0, helper.getRecentSongs(true, "10").size());
    }
}
