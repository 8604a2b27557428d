/*
 * Lists downloaded songs whose mp3 files still exist in the app's temp folder on external storage,
 * with search filtering and tap-to-play. LoadDownloadsTask clears the list and shows the spinner,
 * loads it on a background thread through loadDownloadedSongs, then calls setupAdapter, which
 * builds the adapter and sets the empty state. A tap copies the list into the shared AppState
 * queue if another source filled it, then starts PlayerService with the play action. While
 * started, the fragment receives sticky Album events, each of which redraws the list.
 */
package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import app.ralrarix.ultra.adapter.DownloadsAdapter;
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

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {

    /**
     * Filled on the background thread and given to the adapter only in onPostExecute, after
     * loading has finished.
     */
    private ArrayList<Song> songs;

    private SearchApi itemOpener;
    private PlaylistHelper songStore;

    private DownloadsAdapter adapter;

    private RecyclerView songList;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private String emptyMessage = "";
    private SearchView searchView;
    /**
     * Written into AppState.queueSource to mark the shared queue as copied from this list.
     */
    private String sourceKey = "download";

    /**
     * For each file in the folder, the first stored record whose id plus ".mp3" equals the file
     * name gets its local path set and is appended. For example, file "42.mp3" matches the record
     * with id 42. Files without a record are skipped, and the order follows listFiles. A missing
     * folder makes listFiles return null, which leaves the list empty. An exception is printed and
     * keeps whatever was added before it.
     */
    private void loadDownloadedSongs() {
        try {
            ArrayList<Song> downloadedSongs = songStore.getDownloadedSongs();

            File fileDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + "temp");

            File[] files = fileDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    for (int i = 0; i < downloadedSongs.size(); i++) {
                        if (file.getName().equals(downloadedSongs.get(i).getId() + ".mp3")) {
                            Song song = downloadedSongs.get(i);
                            song.setLocalPath(file.getAbsolutePath());
                            songs.add(song);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class LoadDownloadsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Cleared on the main thread before the background work starts, so a reload never
            // doubles entries.
            songs.clear();

            emptyContainer.setVisibility(View.GONE);
            songList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            loadDownloadedSongs();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips the adapter and views if the fragment has lost its activity while loading.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void setupAdapter() {
        adapter = new DownloadsAdapter(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                itemOpener.openItem(position, "");
            }

            @Override
            public void onDataChanged() {

            }
        }, "downloads");
        songList.setAdapter(adapter);
        updateEmptyState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop. Because the subscription is sticky, an event
        // posted while stopped arrives on the next registration.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Any posted Album event redraws the rows. Removing the sticky copy stops it being delivered
     * again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album myEvent) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        AppEventBus.getInstance().removeStickyEvent(myEvent);
    }

    /**
     * The retry button is hidden because the list is reloaded only when the view is created again.
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);

            emptyContainer.setVisibility(View.VISIBLE);

            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.layout_err_nodata, null);

            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            (v.findViewById(R.id.btn_empty_try)).setVisibility(View.GONE);
            emptyContainer.addView(v);
        }
    }

    SearchView.OnQueryTextListener queryListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Filters only while the search view is expanded, so change events fired while
                    // it collapses are ignored.
                    if (adapter != null && !searchView.isIconified()) {
                        adapter.getFilter().filter(query);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to the SearchView's default handling;
                    // filtering already happened while typing.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater
                .inflate(R.layout.activity_song_by_cat, container, false);

        songStore = new PlaylistHelper(getActivity());

        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                // Marks the queue as local files, unlike FavouritesFragment, which sets it true.
                AppState.onlineQueue = false;
                // The queue is rebuilt only when another source filled it. Repeated taps here only
                // change the position, and queueChanged is raised only on a rebuild.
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

        emptyMessage = getString(R.string.err_no_songs_found);

        // A new, empty list for each created view, filled by the task started below.
        songs = new ArrayList<>();
        // a list loaded again is not the one the queue was copied from
        if (AppState.queueSource.equals(sourceKey)) AppState.queueSource = "";

        progressBar = view.findViewById(R.id.pb_song_by_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);
        songList = view.findViewById(R.id.rv_song_by_cat);

        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);

        // Scans the disk again every time the view is created.
        new LoadDownloadsTask().execute();

        setHasOptionsMenu(true);

        return view;
    }
}
