/*
 * Base of the song list screens. onCreate sets up the toolbar, the RecyclerView and a SearchApi
 * whose click listener copies songs into AppState's queue and starts PlayerService. The subclass's
 * onCreate then sets its tags and calls loadSongs. Songs arrive either straight from a subclass or
 * through requestSongs, and both paths end in showSongList or showEmptyState, which show the list
 * or an error layout depending on whether songs is empty. The screen listens to the event bus only
 * between onStart and onStop.
 */
package app.ralrarix.ultra.audiomix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.SongListAdapter;
import app.ralrarix.ultra.content.network.SongsTask;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.LatestSongsCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The song list screens (songs of an album, an artist, a banner, a playlist): a toolbar over
 * activity_song_by_cat. Subclasses set category, online and listType, then fill songs in
 * loadSongs() and call showSongList() or showEmptyState().
 */
public abstract class SongListActivity extends AppCompatActivity {

    /**
     * Filled by loadSongs or requestSongs. The adapter and the playback queue are both built from
     * this list, so positions in it are queue positions.
     */
    protected ArrayList<Song> songs = new ArrayList<>();
    protected RecyclerView songView;
    protected CircularProgressBar progressBar;
    protected FrameLayout emptyContainer;
    protected LinearLayout adContainer;

    protected SongListAdapter adapter;
    protected SearchApi musicHelper;
    /**
     * Must be set before showEmptyState runs with no songs, because that method compares it and
     * displays it.
     */
    protected String errorMessage;

    // stored in AppState.queueSource to tag the queue this list fills
    protected String category = "";
    // true: online songs played from their URLs; false: local files
    protected Boolean online = true;
    /**
     * Passed to SongListAdapter; subclasses set "playlist", "offplaylist" or "offline".
     */
    protected String listType = "online";

    /**
     * Fills songs and ends by showing them. It is called from each subclass's onCreate and again
     * by the retry button in the empty state.
     */
    protected abstract void loadSongs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        musicHelper = new SearchApi(this, new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                AppState.onlineQueue = online;

                // The queue is rebuilt when it came from another list or this list changed size
                // (a song removed from a playlist).
                if (!AppState.queueSource.equals(category) || AppState.songQueue.size() != songs.size()) {
                    // Example: a queue tagged "serverplaylist7" with 12 songs is replaced when
                    // this list has 11 after a removal. With the same tag and size, only the
                    // position changes.
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = category;
                    AppState.queueChanged = true;
                }

                // The tapped row's index, which is valid in the queue because the queue is a copy
                // of songs.
                AppState.playbackPosition = position;
                Intent intent = new Intent(SongListActivity.this, PlayerService.class);
                // The intent carries only the action; the queue and position go through AppState,
                // set just above.
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
            }
        });

        adContainer = findViewById(R.id.ll_adView);
        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_cat);
        songView = findViewById(R.id.rv_song_by_cat);

        songView.setLayoutManager(new LinearLayoutManager(this));
        songView.setItemAnimator(new DefaultItemAnimator());
        // Lets RecyclerView skip re-measuring itself when the adapter contents change.
        songView.setHasFixedSize(true);

        musicHelper.showBannerAd(adContainer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The songs of one album, artist or server playlist (method album_songs, artist_songs or
    // playlist_songs, id of the item) from the server.
    protected void requestSongs(String method, String id) {
        // With no network, no task starts and the no-connection layout is shown at once.
        if (musicHelper.isNetworkAvailable()) {
            // SongsTask sends the request built from the method and item id, then reports through
            // onStart and onEnd.
            new SongsTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // Hides both the list and any earlier error view while loading, for example
                    // after a retry.
                    emptyContainer.setVisibility(View.GONE);
                    songView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEnd(String result, String success, String message, ArrayList<Song> result_songs) {
                    progressBar.setVisibility(View.GONE);
                    // Result "1" means a reply arrived. Success "-1" means access was refused, and
                    // only the dialog is shown.
                    if (result.equals("1")) {
                        if (success.equals("-1")) {
                            musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                        } else if (result_songs.size() != 0) {
                            songs.addAll(result_songs);
                            showSongList();
                        } else {
                            errorMessage = getString(R.string.err_no_songs_found);
                            showEmptyState();
                        }
                    } else {
                        // Any other result is reported with the server-error layout.
                        errorMessage = getString(R.string.err_server);
                        showEmptyState();
                    }
                }
            }, musicHelper.buildRequest(method, 1, id, "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    /**
     * Builds a new adapter over songs on every call, then lets showEmptyState choose between the
     * list and an error view.
     */
    protected void showSongList() {
        adapter = new SongListAdapter(this, songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                // Hands the row position to SearchApi.openItem.
                musicHelper.openItem(position, "");
            }

            @Override
            public void onDataChanged() {
                // the last song was removed from the playlist
                errorMessage = getString(R.string.err_no_songs_found);
                showEmptyState();
            }
        }, listType);
        songView.setAdapter(adapter);
        showEmptyState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a stopped screen receives no events.
        AppEventBus.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    // the playing song or its state changed: move the equalizer
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEqualizerChange(Album event) {
        // The event can arrive before showSongList has created an adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        AppEventBus.getInstance().removeStickyEvent(event);
    }

    public void showEmptyState() {
        // Example: 5 songs show the list. An empty server reply sets err_no_songs_found and
        // inflates the no-data layout.
        if (songs.size() > 0) {
            songView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            View view = null;
            // Removes the previous error view so that repeated calls do not stack layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is picked by matching errorMessage against these string resources.
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            } else {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            }

            TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
            tv_msg.setText(errorMessage);

            // Retry reruns the subclass's loadSongs.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyContainer.addView(view);
        }
    }
}
