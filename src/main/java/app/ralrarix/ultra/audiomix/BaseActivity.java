/*
 * Wraps each screen in a drawer, a toolbar and a sliding player panel, and keeps the panel in step
 * with the shared AppState queue. onCreate reads the login state and settings into AppState and
 * builds the drawer with the panel hidden. Only ContentLoader.loadContent finds the panel's views
 * and attaches their listeners, so until it runs titleView is null and every refresh path skips
 * showSong. Refreshes come from onStart, playSong and the event bus handlers, which are registered
 * only between onStart and onStop. Panel buttons become startService intents for PlayerService,
 * while ratings and reports go to the server as SearchApi requests whose answers are checked
 * against shownSongId.
 */
package app.ralrarix.ultra.audiomix;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ralrarix.ultra.content.network.RateResultTask;
import app.ralrarix.ultra.content.network.RateTask;
import app.ralrarix.ultra.content.network.ReportTask;
import app.ralrarix.ultra.interfaces.RateCallback;
import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The drawer, the toolbar and the sliding player panel around the screens. The panel shows the
 * queue's current song, sends its buttons to PlayerService and rates and reports the song.
 */
public class BaseActivity extends AppCompatActivity {

    public SlidingUpPanelLayout slidingPanel;
    public NavigationView navigationView;
    public Dialog dialog;
    public ContentLoader contentLoader = new ContentLoader();

    private SearchApi playerHelper;
    private ImageView coverView, barToggleView, toggleView, previousView, nextView;
    private TextView titleView, artistView, avgRateView;
    private RatingBar ratingBar;
    private Button reportButton;
    /**
     * Id of the song whose rating fields were last reset. showSong compares against it so
     * play/pause events do not wipe the rating, and the network callbacks compare against it to
     * drop answers that arrive after the panel has moved to another song.
     */
    private String shownSongId = "";

    /**
     * Loads the panel and the session state for MainActivity's two start paths.
     */
    public class ContentLoader {

        // Online start, after app_details was read: the server's user features can be used
        public void loadContent() {
            // Read by showSong: the rating and report controls appear only when this is true and
            // the queue is online.
            AppState.serverAvailable = true;
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.nav_suggest).setVisible(true);
            menu.findItem(R.id.nav_login).setVisible(true);
            // The same drawer item serves for login and logout, so its title and icon follow
            // AppState.loggedIn; LoginActivity clears the stored user when it is opened while
            // logged in.
            menu.findItem(R.id.nav_login).setTitle(AppState.loggedIn ? R.string.logout : R.string.login);
            menu.findItem(R.id.nav_login).setIcon(AppState.loggedIn ? R.mipmap.logout : R.mipmap.login);
            menu.findItem(R.id.nav_profile).setVisible(AppState.loggedIn);
            // Views must be found before setupListeners attaches to them; reversing the two calls
            // would leave the listener targets null.
            setupViews();
            setupListeners();
        }

        // Offline start: device songs only, no server features
        public void loadOffline() {
            // Neither setupViews nor setupListeners runs on this path, so the panel's view fields
            // stay null and the panel is never shown.
            AppState.serverAvailable = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value already set is kept, so only the first start in the process fills it from
        // resources.
        if (AppState.baseUrl == null) {
            AppState.baseUrl = getString(R.string.server_url);
        }
        // A missing or empty user_id means logged out; LoginActivity writes the id after a
        // successful login.
        AppState.loggedIn = !userId().equals("");
        // The current AppState value is the default when nothing was saved; SettingActivity writes
        // this key.
        AppState.recentCount = getSharedPreferences("settings", MODE_PRIVATE).getString("recent_count", AppState.recentCount);

        setContentView(R.layout.activity_base);
        playerHelper = new SearchApi(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Draws the toolbar's drawer icon to match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        slidingPanel = findViewById(R.id.slidingPanel);
        // Shown once a song is in the queue
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers the last sticky Album at once, so onSongChange also runs here if a
        // song was posted earlier.
        AppEventBus.getInstance().register(this);
        // onQueueChange is not sticky, so queue changes posted while the activity was stopped are
        // missed; this direct refresh catches them.
        if (titleView != null) {
            showSong();
        }
    }

    @Override
    protected void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    // The playing song or its play/pause state changed
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongChange(Album album) {
        if (titleView != null) {
            showSong();
        }
    }

    // The queue changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueChange(Playlist playlist) {
        if (titleView != null) {
            showSong();
        }
    }

    public void setupViews() {
        coverView = findViewById(R.id.iv_player_cover);
        titleView = findViewById(R.id.tv_player_title);
        artistView = findViewById(R.id.tv_player_artist);
        barToggleView = findViewById(R.id.iv_player_bar_toggle);
        toggleView = findViewById(R.id.iv_player_toggle);
        previousView = findViewById(R.id.iv_player_previous);
        nextView = findViewById(R.id.iv_player_next);
        avgRateView = findViewById(R.id.tv_player_avg_rate);
        ratingBar = findViewById(R.id.rb_player_rating);
        reportButton = findViewById(R.id.btn_player_report);
        // Fills the panel from the current queue at once instead of waiting for the next event.
        showSong();
    }

    public void setupListeners() {
        // One listener is shared by the bar's toggle and the panel's toggle, so both send the same
        // action.
        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction("action.ACTION_TOGGLE");
            }
        };
        barToggleView.setOnClickListener(toggleListener);
        toggleView.setOnClickListener(toggleListener);
        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction("action.ACTION_PREVIOUS");
            }
        });
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction("action.ACTION_NEXT");
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // showSong and loadRating set the bar from code; this check keeps those calls from
                // being sent as the user's own rating.
                if (fromUser) {
                    if (AppState.loggedIn) {
                        // The cast truncates, so a half-star value such as 3.5 is sent as 3.
                        sendRating((int) rating);
                    } else {
                        // Undoes the tap; this reset is not from the user, so the listener ignores
                        // it.
                        bar.setRating(0);
                        Toast.makeText(BaseActivity.this, getString(R.string.player_err_login), Toast.LENGTH_SHORT).show();
                        playerHelper.startLogin();
                    }
                }
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppState.loggedIn) {
                    showReportDialog();
                } else {
                    Toast.makeText(BaseActivity.this, getString(R.string.player_err_login), Toast.LENGTH_SHORT).show();
                    playerHelper.startLogin();
                }
            }
        });
    }

    /**
     * When not granted, returns false and on API 23 or later asks for the permission with request
     * code 1; it returns before the user answers, so the caller must check again afterwards. Below
     * API 23 the check alone decides.
     */
    public Boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        }
        return true;
    }

    // Shows the song as the queue's current one, ready to play, and tags the queue with source
    public void playSong(Song song, String source) {
        // Only records state; nothing is sent to PlayerService here, so playback starts only when
        // an action reaches the service.
        AppState.queueSource = source;
        // List.indexOf gives the first entry equal to song, so the song is expected to be in
        // AppState.songQueue already.
        AppState.playbackPosition = AppState.songQueue.indexOf(song);
        // Server songs have no local path
        AppState.onlineQueue = song.getLocalPath() == null;
        if (titleView != null) {
            showSong();
        }
    }

    private String userId() {
        return getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
    }

    private void sendAction(String action) {
        // With an empty queue nothing is started, so the service is not created just to do
        // nothing.
        if (AppState.songQueue.size() > 0) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction(action);
            startService(intent);
        }
    }

    private void showSong() {
        // Also hides when the stored position points past the end, e.g. position 3 after the queue
        // shrank to 2 songs.
        if (AppState.songQueue.size() == 0 || AppState.playbackPosition >= AppState.songQueue.size()) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            return;
        }
        // Only a hidden panel is raised to collapsed; an expanded panel stays as the user left it.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        Song song = AppState.songQueue.get(AppState.playbackPosition);
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        // Reads the service's static player, so this is false before the first play and after a
        // stop or an error.
        int icon = PlayerService.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        barToggleView.setImageResource(icon);
        toggleView.setImageResource(icon);
        if (song.getImage() == null || song.getImage().isEmpty()) {
            coverView.setImageResource(R.drawable.placeholder_song);
        } else {
            // Picasso shows the placeholder while the image loads and fills coverView
            // asynchronously.
            Picasso.get().load(song.getImage()).placeholder(R.drawable.placeholder_song).into(coverView);
        }

        // Rating and report are the server's, for server songs only
        int rateVisibility = AppState.serverAvailable && AppState.onlineQueue ? View.VISIBLE : View.GONE;
        avgRateView.setVisibility(rateVisibility);
        ratingBar.setVisibility(rateVisibility);
        reportButton.setVisibility(rateVisibility);

        // The rating fields are reset only when the song changes, because this method also runs on
        // each play/pause event.
        if (!song.getId().equals(shownSongId)) {
            shownSongId = song.getId();
            avgRateView.setText(getString(R.string.player_avg_rate, song.getAverageRating()));
            ratingBar.setRating(0);
            // The user's own rating is fetched only when logged in and the controls are visible;
            // otherwise the bar stays at 0.
            if (rateVisibility == View.VISIBLE && AppState.loggedIn) {
                loadRating(song.getId());
            }
        }
    }

    private void loadRating(final String songId) {
        new RateTask(new RateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String result, String success, String message, int rate) {
                // Ignores the answer if another song is shown by now.
                if (songId.equals(shownSongId)) {
                    ratingBar.setRating(rate);
                }
            }
        }, playerHelper.buildRequest("get_rating", 0, songId, userId(), "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
    }

    private void sendRating(int rate) {
        // Captured now so that both the request and the later check refer to the rated song, even
        // if the panel moves on before the reply.
        final String songId = shownSongId;
        new RateResultTask(new RateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String result, String success, String message, int rateAvg) {
                // result "1" means the server answered. Its message is shown whether or not
                // success is "1", and the average changes only on success and only while the rated
                // song is still shown.
                if (result.equals("1")) {
                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                    if (success.equals("1") && songId.equals(shownSongId)) {
                        avgRateView.setText(getString(R.string.player_avg_rate, String.valueOf(rateAvg)));
                    }
                } else {
                    Toast.makeText(BaseActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                }
            }
        }, playerHelper.buildRequest("song_rating", 0, songId, userId(), "", "", "", "", "", "", String.valueOf(rate), "", "", "", "", "", "", null)).execute();
    }

    private void showReportDialog() {
        // Captured when the dialog opens, so a song change while typing does not redirect the
        // report.
        final String songId = shownSongId;
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_report);
        final EditText reportText = dialog.findViewById(R.id.et_report);
        dialog.findViewById(R.id.btn_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = reportText.getText().toString().trim();
                // The text is trimmed first, so a report of only spaces is refused without a
                // request.
                if (message.isEmpty()) {
                    Toast.makeText(BaseActivity.this, getString(R.string.player_err_enter_report), Toast.LENGTH_SHORT).show();
                    return;
                }
                new ReportTask(new StatusCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(String result, String success, String msg) {
                        if (result.equals("1")) {
                            Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                            if (success.equals("1")) {
                                // The dialog stays open on a refused report, so the text can be
                                // edited and sent again.
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(BaseActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, playerHelper.buildRequest("song_report", 0, songId, userId(), "", "", "", "", "", "", "", message, "", "", "", "", "", null)).execute();
            }
        });
        dialog.show();
    }
}
