/*
 * Shows a paged, endlessly scrolling list of all songs from the server and starts playback through
 * PlayerService when a song is tapped. onCreateView resets the paging state and calls loadSongs
 * for page 1. After that, the scroll listener appends a null loading row and calls loadSongs
 * again, and isRequestPending keeps a single request in flight. SongsTask reports back through
 * onEnd. A non-empty page is appended and advances page, then either builds the adapter or
 * refreshes it; an empty or failed page leads to the error-specific empty state. When the playback
 * queue came from this list, later pages are copied into AppState.songQueue and announced on
 * AppEventBus.
 */
package app.ralrarix.ultra.albums;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.SearchApi;
import app.ralrarix.ultra.adapter.SongListAdapter;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.LatestSongsCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.content.network.SongsTask;

import androidx.core.view.MenuItemCompat;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllSongsFragment extends Fragment {

    /**
     * Backs the adapter directly, so adding or removing entries here changes what the RecyclerView
     * shows. While a page loads it may end with a null loading row.
     */
    private ArrayList<Song> songs;
    private RecyclerView songView;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private LinearLayout adContainer;

    private SongListAdapter adapter;
    private SearchApi musicHelper;
    private String errorMessage;

    /**
     * This value is what the click handler stores in AppState.queueSource to tag the queue.
     */
    private String category = "all";
    /**
     * Next page number sent to buildRequest. It rises only after a non-empty page, so an error or
     * unauthorized response asks for the same page again on the next load.
     */
    private int page = 1;
    /**
     * isLoadingMore is false for the first load and set true by the first scroll load, and it is
     * never reset to false while this view exists. reachedEnd is set by an empty page and stops
     * further scroll loads.
     */
    private Boolean isLoadingMore = false, reachedEnd = false, isRequestPending = false;
    boolean adPending = false;

    public AllSongsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        // Set on each view creation and cleared in onEnd after the banner is requested.
        adPending = true;

        // The listener ignores its type argument and only uses position.
        musicHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                // Set on every tap, whether or not the queue is rebuilt below.
                AppState.onlineQueue = true;

                // queueSource records which list filled the queue, here category "all". The queue
                // is rebuilt only when it came from elsewhere, so repeated taps keep the existing
                // queue.
                if(!AppState.queueSource.equals(category)){
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = category;
                    // Raised only when the queue was replaced, not on repeated taps from this
                    // list.
                    AppState.queueChanged = true;
                }

                // Updated on every tap, so tapping another row of the same list changes the track
                // without rebuilding the queue.
                AppState.playbackPosition = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                // The service is started only after the AppState fields above are set.
                getActivity().startService(intent);
            }
        });

        // A fresh list and page 1 mean a recreated view reloads from the start instead of reusing
        // earlier pages.
        songs = new ArrayList<>();
        // a new view's list starts again from the first page
        page = 1;
        isLoadingMore = false;
        reachedEnd = false;

        adContainer = rootView.findViewById(R.id.ll_adView);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.pb_song_by_cat);
        songView = rootView.findViewById(R.id.rv_song_by_cat);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songView.setLayoutManager(layoutManager);
        songView.setItemAnimator(new DefaultItemAnimator());
        songView.setHasFixedSize(true);

        songView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            // The page argument from the listener is not used; loadSongs reads the field page.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Allows one page request at a time. The flag is cleared in onEnd or offline, so
                // further scroll events add no second null row and send no duplicate request.
                if(!reachedEnd && !isRequestPending){
                    isRequestPending = true;
                    // null entry is the loading row at the end of the list
                    songs.add(null);
                    adapter.notifyItemInserted(songs.size());
                    // A zero delay still posts to the next main-thread message, so the load runs
                    // after this scroll callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingMore = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        // First load runs with isLoadingMore false, so showSongList creates the adapter.
        loadSongs();

        setHasOptionsMenu(true);
        return rootView;
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {

            // Only spaces are encoded, for example "love song" is stored as "love%20song".
            AppState.searchText = s.replace(" ", "%20");
            SearchFragment nextFrag = new SearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back-stack count. With no entries that
            // is index 0, and after one search is on the stack it is index 1.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, nextFrag, getString(R.string.search));
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();
            // Returning false leaves the SearchView's default submit handling in place.
            return false;
        }
        @Override
        public boolean onQueryTextChange(String s) {
            // Text changes are consumed without filtering this list.
            return true;
        }
    };

    private void loadSongs(){

        // When offline, no request is made and the internet error is shown instead.
        if(musicHelper.isNetworkAvailable()){
            new SongsTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // The progress bar replaces the list only when nothing is loaded yet, that is
                    // on the first load or a retry from the empty state.
                    if(songs.size() == 0){
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        songView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String result, String success, String message, ArrayList<Song> newSongs) {
                    // isLoadingMore stays true after the first scroll load. Each later response
                    // therefore removes the last entry, which onLoadMore added as the null row
                    // just before the request. This runs before the getActivity() check, so the row is
                    // removed even when the rest of the result is dropped.
                    if(isLoadingMore){
                        // drop the loading row
                        songs.remove(songs.size()-1);
                        adapter.notifyItemRemoved(songs.size());
                    }

                    if(getActivity()!=null){
                        if(result.equals("1")){
                            if(success.equals("-1")){
                                // The list, page and reachedEnd stay unchanged, so a later scroll
                                // or retry requests the same page.
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else if(newSongs.size()!=0){
                                songs.addAll(newSongs);

                                // Only when this list owns the queue is the whole extended list
                                // copied in, so playback can continue into the new page.
                                if(isLoadingMore && AppState.queueSource.equals(category)){
                                    AppState.songQueue.clear();
                                    AppState.songQueue.addAll(songs);

                                    try {
                                        Playlist playlist = new Playlist("", "", null);
                                        // Any exception from posting is printed, and the page is
                                        // still shown below.
                                        AppEventBus.getInstance().post(playlist);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                page++;
                                showSongList();
                            }else {
                                // showEmptyState shows the error view only if songs is empty. When
                                // earlier pages exist, the list simply stays visible and scrolling
                                // stops requesting.
                                reachedEnd = true;
                                errorMessage = getString(R.string.err_no_songs_found);
                                showEmptyState();
                            }
                        }else{
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }

                        progressBar.setVisibility(View.GONE);
                        // Cleared only when an activity is attached. A response that arrives after
                        // detachment leaves the flag set.
                        isRequestPending= false;
                    }

                    // The ad is requested once per onCreateView, after the first response of any
                    // kind. This happens even when getActivity() is null, because it sits outside that
                    // check.
                    if(adPending){
                        musicHelper.showBannerAd(adContainer);
                        adPending = false;
                    }
                }
            }, musicHelper.buildRequest("all_songs", page, "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", null)).execute();
        }else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            // remove(null) returns true only if a loading row was present, so the adapter is
            // notified only then.
            if(songs.remove(null)){
                adapter.notifyItemRemoved(songs.size());
            }
            // Cleared so that a later scroll can try again once the network is back.
            isRequestPending = false;
        }
    }

    private void showSongList(){
        // The first page builds the adapter over the songs list itself. Later pages only call
        // adapter.notifyDataSetChanged(), since addAll already extended that list.
        if(!isLoadingMore){
            // Row clicks go to musicHelper.openItem with an empty second argument, and data-change
            // callbacks are ignored.
            adapter = new SongListAdapter(getActivity(), songs, new AdapterCallback() {
                @Override
                public void onDataChanged() {

                }

                @Override
                public void onItemClick(int position) {
                    musicHelper.openItem(position, "");
                }
            }, "online");
            songView.setAdapter(adapter);

            // Called here to switch from the progress state to the list, or to the empty view if
            // songs is empty.
            showEmptyState();
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so events arrive while the fragment is
        // started. A sticky Album posted meanwhile arrives on the next registration.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {

        AppEventBus.getInstance().unregister(this);
        super.onStop();

    }

    /**
     * As a sticky subscriber, this also receives an Album posted before registration, delivered on
     * the main thread. The event is passed to removeStickyEvent() after the list refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEqualizerChange(Album event) {
        adapter.notifyDataSetChanged();

        AppEventBus.getInstance().removeStickyEvent(event);
    }

    /**
     * With songs present the list is shown. Otherwise the empty view is picked by comparing
     * errorMessage to three string resources, and its retry button calls loadSongs with the
     * current page and flags.
     */
    public void showEmptyState(){
        if(songs.size()>0){
            songView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }else {
            songView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            View view = null;
            // Clears the previous error view so repeated calls do not stack views.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(errorMessage.equals(getString(R.string.err_no_songs_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            }else if(errorMessage.equals(getString(R.string.err_internet_not_conn))){
                view = inflater.inflate(R.layout.layout_err_internet, null);
            }else if(errorMessage.equals(getString(R.string.err_server))){
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears existing items before inflating, so only the search item from menu_search
        // remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
}
