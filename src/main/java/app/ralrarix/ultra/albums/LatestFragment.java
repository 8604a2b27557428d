/*
 * Shows a paged list of the newest songs from the server, adding one page per SongsTask request as
 * the user scrolls near the end. Each non-empty page is appended to songs and page moves forward.
 * The first page builds the adapter, and later pages, loaded with reloading set, only notify it.
 * Tapping a song copies songs into the shared player queue under the key "lat" when another list
 * owns the queue, then sets the position and starts PlayerService. Between onStart and onStop the
 * fragment listens on the app event bus and refreshes its rows on sticky Album events.
 */
package app.ralrarix.ultra.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.SongListAdapter;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.LatestSongsCallback;
import app.ralrarix.ultra.content.network.SongsTask;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment extends Fragment {

    /**
     * Every song fetched so far, in page order; the player queue is copied from this list.
     */
    private ArrayList<Song> songs;
    private SongListAdapter songAdapter;
    /**
     * Always one of three string resources before updateEmptyView reaches its empty branch; the
     * text itself chooses the layout shown.
     */
    private String errorMessage;
    private SearchApi songHelper;
    private String listType = "lat"; // Key of this list in the player's shared state
    /**
     * Next page to request; it starts at 1 and grows only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * noSongsFound stops scroll loads after an empty page; reloading turns true at the first
     * scroll load and stays true, after which setupAdapter only notifies; loading blocks
     * overlapping scroll loads until onEnd runs or the network check fails.
     */
    private Boolean noSongsFound = false, reloading = false, loading = false;

    private CircularProgressBar progressBar;
    private RecyclerView songList;
    private FrameLayout emptyView;
    private SearchView searchView;

    public LatestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_latest, container, false);
        setHasOptionsMenu(true);

        songHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {

                AppState.onlineQueue = true;

                //Add list to media player
                if(!AppState.queueSource.equals(listType)){
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = listType;
                    // Flags in shared state that the queue was swapped.
                    AppState.queueChanged = true;
                }

                // Stores the tapped position as the play index; it lines up with songs because the
                // queue was copied from that list.
                AppState.playbackPosition = position;
                Intent audioIntent = new Intent(getActivity(), PlayerService.class);
                audioIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(audioIntent);
            }
        });

        songs = new ArrayList<>();

        progressBar = fragmentView.findViewById(R.id.pb_latest);
        songList = fragmentView.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        // Turns off nested scrolling so the list scrolls smoothly inside its parent.
        songList.setNestedScrollingEnabled(false);

        emptyView = fragmentView.findViewById(R.id.fl_empty);
        // The page parameter shadows the field; the request always uses the field, which counts
        // only non-empty pages that loaded.
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // loading is set before posting, so more scroll callbacks during the wait are
                // dropped.
                if(!LatestFragment.this.noSongsFound && !LatestFragment.this.loading){
                    LatestFragment.this.loading = true;
                    // A zero delay still moves the load to a later turn of the main loop, outside
                    // the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LatestFragment.this.reloading = true;
                            loadLatestSongs();
                        }
                    }, 0);
                }
            }
        });

        // Requests page 1 at once, with reloading false, so the answer builds a new adapter.
        loadLatestSongs();

        return fragmentView;
    }


    private void loadLatestSongs(){

        // Without a network the internet error panel is shown and loading is cleared, so a later
        // scroll or the retry button can try again.
        if(songHelper.isNetworkAvailable()){
            new SongsTask(new LatestSongsCallback() {

                @Override
                public void onStart() {
                    // The spinner only replaces the list while it is empty; later pages load while
                    // the list stays visible.
                    if(songs.size() == 0 ) {
                        songs.clear();
                        emptyView.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String result, String success, String message, ArrayList<Song> serverSongs) {

                    if(getActivity() != null){
                        // Any result other than "1" shows the server error panel; a success of
                        // "-1" shows an unauthorized dialog with the server's message and adds
                        // nothing.
                        if(result.equals("1")){

                            if(success.equals("-1")){
                                songHelper.showErrorDialog(
                                        getString(R.string.error_unauth_access),
                                        message);
                            }else {
                                if(serverSongs.size() != 0 ){
                                    songs.addAll(serverSongs);

                                    // Only on scroll loads, and only while this list owns the
                                    // player queue, the queue is rebuilt with every song so far,
                                    // and a Playlist event is posted on the event bus.
                                    if(reloading && AppState.queueSource.equals(listType)){
                                        AppState.songQueue.clear();
                                        AppState.songQueue.addAll(songs);
                                        try {
                                            AppEventBus.getInstance().post(new Playlist("","", null));
                                        } catch (Exception exception) { exception.printStackTrace(); }
                                    }

                                    // E.g. after page 1 returns songs, the next scroll asks for
                                    // page 2.
                                    page++;
                                    setupAdapter();
                                }else{
                                    // An empty page ends scroll loading; updateEmptyView shows the
                                    // panel only when songs is still empty, so earlier pages stay
                                    // visible.
                                    noSongsFound = true;
                                    errorMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }

                        }else{
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }

                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

            }, songHelper.buildRequest("latest", page,"","","","","","","","","","","","","","","", null) ).execute();
        }else{
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            loading = false;
        }

    }


    /**
     * While reloading is false a new adapter is made and the empty panel refreshed; afterwards
     * songs has grown in place, so a notify is enough.
     */
    private void setupAdapter(){

        if(!reloading){
            songAdapter = new SongListAdapter(getActivity(), songs, new AdapterCallback(){

                @Override
                public void onItemClick(int position) {
                    songHelper.openItem(position,"");
                }

                @Override
                public void onDataChanged() {
                }

            },"online");
            songList.setAdapter(songAdapter);
            updateEmptyView();
        }else {
            songAdapter.notifyDataSetChanged();
        }

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        // Passes the menu on to the base class after the search item is set up.
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) { return false; }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filters only while the search field is expanded and the adapter exists.
            if(songAdapter != null && !searchView.isIconified()) {
                songAdapter.getFilter().filter(s);
                songAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };




    /**
     * The empty branch is only reached with errorMessage set: setupAdapter runs only after songs
     * were added, and every other call sets the message first. E.g. no network shows
     * layout_err_internet.
     */
    public void updateEmptyView(){

        if(songs.size() > 0){
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            songList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View emptyLayout = null;
            if(errorMessage.equals(getString(R.string.err_no_songs_found))){
                emptyLayout = inflater.inflate(R.layout.layout_err_nodata, null);
            }else if (errorMessage.equals(getString(R.string.err_internet_not_conn))){
                emptyLayout = inflater.inflate(R.layout.layout_err_internet, null);
            }else if (errorMessage.equals(getString(R.string.err_server))){
                emptyLayout = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView message = emptyLayout.findViewById(R.id.tv_empty_msg);
            message.setText(errorMessage);

            // Retry requests the same page again; since songs is empty, onStart shows the spinner.
            emptyLayout.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadLatestSongs();
                }
            });
            emptyView.addView(emptyLayout);
        }

    }




    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events arrive only while the fragment is
        // started.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }


    /**
     * Runs on the main thread, and may receive a sticky Album posted before registration; before
     * the first page there is no adapter, so the exception is caught and printed. Removing the
     * sticky event stops it from arriving again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album album) {
        try {
            songAdapter.notifyDataSetChanged();
        } catch (Exception exception) { exception.printStackTrace(); }

        AppEventBus.getInstance().removeStickyEvent(album);
    }


}
