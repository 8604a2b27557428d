/*
 * Shows the favourite songs stored by PlaylistHelper in a vertical list, with search filtering and
 * tap-to-play. The list is read synchronously in onCreateView, so there is no background task, and
 * the empty-state layout is built inline with its retry button hidden. A tap copies the list into
 * the shared AppState queue if another source filled it, marks the queue as online, and starts
 * PlayerService with the play action. While started, the fragment receives sticky Album events,
 * which redraw the rows.
 */
package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouritesFragment extends Fragment {

    private ArrayList<Song> songs;

    private SearchApi itemOpener;

    private SongListAdapter adapter;

    private RecyclerView songList;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    /**
     * Written into AppState.queueSource to mark the shared queue as copied from favourites.
     */
    private String sourceKey = "fav";

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so sticky events posted in the meantime arrive on the
        // next onStart.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album myEvent) {
        // Any Album event redraws all rows, then its sticky copy is removed so it isn't delivered
        // again.
        adapter.notifyDataSetChanged();
        AppEventBus.getInstance().removeStickyEvent(myEvent);
    }

    SearchView.OnQueryTextListener queryListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Filters only while the search view is expanded.
                    if (adapter != null && !searchView.isIconified()) {
                        adapter.getFilter().filter(query);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater
                .inflate(R.layout.activity_song_by_cat, container, false);

        PlaylistHelper playlistHelper = new PlaylistHelper(getActivity());

        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                // Unlike downloads, favourites are queued as online items.
                AppState.onlineQueue = true;
                // Copies the list only when another source owns the queue; otherwise only the
                // playback position changes.
                if (!AppState.queueSource.equals(sourceKey)) {
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = sourceKey;
                    AppState.queueChanged = true;
                }
                AppState.playbackPosition = position;

                Intent svc = new Intent(getActivity(), PlayerService.class);
                svc.setAction("action.ACTION_PLAY");

                getActivity().startService(svc);
            }
        });

        songs = new ArrayList<>();
        // Favourites are read once per view creation, so changes made elsewhere appear only after
        // the view is created again.
        songs.addAll(playlistHelper.getFavourites());
        // a list loaded again is not the one the queue was copied from
        if (AppState.queueSource.equals(sourceKey)) AppState.queueSource = "";

        emptyContainer = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_song_by_cat);
        // Hidden at once, since the data is already loaded on the main thread.
        progressBar.setVisibility(View.GONE);
        songList = view.findViewById(R.id.rv_song_by_cat);

        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);

        // The "fav" tag passed here matches sourceKey.
        adapter = new SongListAdapter(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                itemOpener.openItem(position, "");
            }

            @Override
            public void onDataChanged() {

            }
        }, "fav");
        songList.setAdapter(adapter);
        // Decided once here; the adapter's filtering does not change which container is visible.
        if (songs.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            songList.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater messageInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = messageInflater.inflate(R.layout.layout_err_nodata, null);

            (v.findViewById(R.id.btn_empty_try)).setVisibility(View.GONE);
            emptyContainer.addView(v);
        }

        setHasOptionsMenu(true);

        return view;
    }
}
