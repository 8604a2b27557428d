/*
 * Shows the recently played songs in a vertical list and plays a tapped one through PlayerService.
 * onCreateView starts an AsyncTask that fills songs from PlaylistHelper.getRecentSongs(true,
 * AppState.recentCount) on a worker thread and builds the SongListAdapter over that list once it
 * is done. A tap copies the list into the shared AppState.songQueue unless AppState.queueSource
 * already says "recent", then sets the position and starts the service with "action.ACTION_PLAY".
 * Between onStart and onStop the fragment is registered on AppEventBus and redraws the list when a
 * sticky Album event arrives.
 */
package app.ralrarix.ultra.albums;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.SongListAdapter;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppEventBus;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.SearchApi;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentSongsFragment extends Fragment {

    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    /**
     * Filled once by the load task, then shared by reference with the adapter and copied into the
     * play queue on a tap.
     */
    private ArrayList<Song> songs;
    private PlaylistHelper repository;
    private SearchApi itemOpener;
    private FrameLayout emptyView;
    private SearchView searchView;
    /**
     * Stored in AppState.queueSource to mark the play queue as holding this list.
     */
    private String sourceId = "recent";

    public RecentSongsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop. Because the Album subscription is sticky, an event posted
        // while unregistered arrives here on registration.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Called only after the adapter is built; needs a non-null getContext() in the empty branch.
     */
    public void updateEmptyState(){
        if (songs.size() > 0){
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls from stacking several empty-message views.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            rootView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(rootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (!(adapter == null || searchView.isIconified())) {
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        // show option menu
        setHasOptionsMenu(true);
        // initialize
        repository = new PlaylistHelper(getActivity());
        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                // Set on every tap, whether or not the queue below is replaced.
                AppState.onlineQueue = true;
                // replace the play queue only when it holds another source
                if (!AppState.queueSource.equals(sourceId)){
                    // Example: with queueSource set to some other source, a tap clears the queue,
                    // copies all songs, sets queueSource to "recent" and flags queueChanged; a
                    // second tap in this list only changes playbackPosition.
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = sourceId;
                    AppState.queueChanged = Boolean.TRUE;
                }
                // The tapped position indexes the queue, which here holds the same songs in the
                // same order.
                AppState.playbackPosition = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                // onlineQueue, the queue and the position are all set before the service is started.
                getActivity().startService(intent);
            }
        });
        // Each view creation gets a new list, which is why a queue marked "recent" is unmarked
        // just below.
        songs = new ArrayList<>();
        // a list loaded again is not the one the queue was copied from
        if (AppState.queueSource.equals(sourceId)) AppState.queueSource = "";
        emptyView = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_recent);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // load recent songs
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // The list is filled on a worker thread while the adapter is still null, so the
                // search listener and item taps cannot reach it until onPostExecute.
                songs.addAll(repository.getRecentSongs(
                        true, AppState.recentCount));
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                // The adapter needs getActivity(), so nothing is built when it is null.
                if (getActivity() != null){
                    // The adapter is made on the main thread after loading, so its first draw
                    // already sees every loaded song; its onDataChanged callback does nothing
                    // here.
                    adapter = new SongListAdapter(getActivity(), songs, new AdapterCallback() {
                        @Override
                        public void onDataChanged() {

                        }

                        @Override
                        public void onItemClick(int position) {
                            itemOpener.openItem(position, "");
                        }
                    }, "online");
                    // The empty state is checked only now, when the list holds its final contents.
                    recyclerView.setAdapter(adapter);
                    updateEmptyState();
                }
                super.onPostExecute(result);
            }
        }.execute();
        return rootView;
    }

    // the sticky event is removed once handled
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album album){
        // An event that arrives before the load task has built the adapter redraws nothing but is
        // still removed below, so it is not delivered again later.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removed after handling so that the next registration in onStart does not deliver it again.
        AppEventBus.getInstance().removeStickyEvent(album);
    }

}
