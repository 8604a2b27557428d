/*
 * Plays the shared song queue in response to action intents sent with startService; onBind returns
 * null, so it cannot be bound. onStartCommand maps each action to a queue step, and play()
 * prepares the song at AppState.playbackPosition asynchronously. The prepared, completion and
 * error callbacks then start that song, advance to the next one, or release the player. The
 * MediaPlayer is static so that BaseActivity can read the play state through isPlaying().
 */
package app.ralrarix.ultra.audiomix;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import app.ralrarix.ultra.content.network.StatusTask;
import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.SearchApi;

/**
 * Plays AppState.songQueue with the platform MediaPlayer. Every change of the playing song or of
 * its play/pause state is posted as the sticky Album event.
 */
public class PlayerService extends Service {

    /**
     * Null until play() first builds it, and again after a stop or an error.
     */
    public static MediaPlayer player;
    /**
     * Set only in onPrepared; toggles are ignored while it is false, so pause and start are never
     * called on an unprepared player.
     */
    private boolean prepared = false;
    private PlaylistHelper playlistHelper;

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playlistHelper = new PlaylistHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action does nothing.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case "action.ACTION_PLAY":
                play();
                break;
            case "action.ACTION_TOGGLE":
                if (player == null) {
                    play();
                } else if (prepared) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                    postState();
                }
                break;
            case "action.ACTION_NEXT":
                next();
                break;
            case "action.ACTION_PREVIOUS":
                if (AppState.songQueue.size() > 0) {
                    // Adding the size before the modulo keeps the result non-negative, e.g.
                    // position 0 in a 5-song queue gives (0-1+5)%5 = 4, the last song.
                    AppState.playbackPosition = (AppState.playbackPosition - 1 + AppState.songQueue.size()) % AppState.songQueue.size();
                    play();
                }
                break;
            case "action.ACTION_STOP":
                stopPlayer();
                postState();
                // The state is posted before the service stops; with player null, isPlaying is
                // false and the panel shows the play icon.
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        playlistHelper.close();
        super.onDestroy();
    }

    private void next() {
        if (AppState.songQueue.size() > 0) {
            // Wraps to the start, e.g. position 4 in a 5-song queue gives 0, so finishing the last
            // song restarts the queue.
            AppState.playbackPosition = (AppState.playbackPosition + 1) % AppState.songQueue.size();
            play();
        }
    }

    private void play() {
        if (AppState.songQueue.size() == 0) {
            return;
        }
        // A position left past the end by a shrunken queue restarts from the first song.
        if (AppState.playbackPosition >= AppState.songQueue.size()) {
            AppState.playbackPosition = 0;
        }
        final Song song = AppState.songQueue.get(AppState.playbackPosition);
        // Read once, so the data source, the recent entry and the view count all use the same
        // value.
        final boolean online = AppState.onlineQueue;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    prepared = true;
                    mediaPlayer.start();
                    postState();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    next();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Handled here, so a song that cannot play does not start the next one; the next
                    // toggle tries it again
                    stopPlayer();
                    postState();
                    return true;
                }
            });
        } else {
            // Returns the existing player to its idle state so that a new data source can be set.
            player.reset();
        }
        prepared = false;

        try {
            player.setDataSource(online ? song.getUrl() : song.getLocalPath());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The song is recorded as played when preparation starts, not when its audio actually
        // begins.
        playlistHelper.addToRecent(song, online);
        if (online) {
            new StatusTask(new StatusCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String success, String message) {
                }
            }, new SearchApi(this).buildRequest("song_view", 0, song.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        }
        // Posted at once so the panel shows the new song before it is prepared; onPrepared posts
        // again once it plays.
        postState();
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            // Nulling the player makes isPlaying() false and lets the next toggle build a new
            // player through play().
            player = null;
        }
        prepared = false;
    }

    // The sticky Album event: the playing song or its play/pause state changed
    private void postState() {
        // Guards the get; otherwise subscribers receive an Album built from empty strings.
        if (AppState.songQueue.size() > AppState.playbackPosition) {
            Song song = AppState.songQueue.get(AppState.playbackPosition);
            AppEventBus.getInstance().postSticky(new Album(song.getId(), song.getTitle(), song.getImageBig(), song.getImage(), song.getArtist()));
        } else {
            AppEventBus.getInstance().postSticky(new Album("", "", "", ""));
        }
    }
}
