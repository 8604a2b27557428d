/*
 * Searches online songs for AppState.searchText and lists them with SongListAdapter, one page per
 * SongsTask, growing the list as the user scrolls. The scroll listener, loadSongs and onEnd share
 * songs, page and three flags. A scroll appends a null loading row and sends the next request;
 * onEnd removes that row, appends the results and advances page. The CategoryClickListener copies
 * songs into AppState.songQueue when the queue came from elsewhere, then starts PlayerService.
 * Between onStart and onStop the fragment listens on AppEventBus and redraws the list.
 */
package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.SongListAdapter;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.content.network.SongsTask;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.LatestSongsCallback;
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

/**
 * All songs found for the search words (AppState.searchText), page by page like AllSongsFragment.
 */
public class SongSearchFragment extends Fragment {

    /**
     * Shared by the adapter and the queue code; it may end with a null loading row while a page is
     * being fetched.
     */
    private ArrayList<Song> songs;
    private RecyclerView songView;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private LinearLayout adContainer;

    private SongListAdapter adapter;
    private SearchApi musicHelper;
    /**
     * Set before each showEmptyState call that can reach the empty layout, and that layout is
     * chosen by this text.
     */
    private String errorMessage;

    // stored in AppState.queueSource to tag the queue: the search words make it this list's own
    private String sourceTag;
    /**
     * Next page to request; it starts at 1 and rises only after a page that brought songs.
     */
    private int page = 1;
    /**
     * isRequestPending blocks a second scroll request until onEnd or the offline branch clears it.
     * reachedEnd stops paging after an empty page. isLoadingMore tells onEnd that a loading row
     * was added.
     */
    private Boolean isLoadingMore = false, reachedEnd = false, isRequestPending = false;

    public SongSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        // Example: searching "love" gives the tag "searchlove", so a queue built from any other
        // list or search has a different tag.
        sourceTag = "search" + AppState.searchText;

        musicHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                AppState.onlineQueue = true;

                // The queue is copied only when it came from elsewhere; playing again within this
                // search only moves the position.
                if (!AppState.queueSource.equals(sourceTag)) {
                    AppState.songQueue.clear();
                    AppState.songQueue.addAll(songs);
                    AppState.queueSource = sourceTag;
                    AppState.queueChanged = true;
                }

                AppState.playbackPosition = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        songs = new ArrayList<>();

        adContainer = rootView.findViewById(R.id.ll_adView);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.pb_song_by_cat);
        songView = rootView.findViewById(R.id.rv_song_by_cat);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songView.setLayoutManager(layoutManager);
        songView.setItemAnimator(new DefaultItemAnimator());
        songView.setHasFixedSize(true);

        songView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int p, int totalItemsCount) {
                // one page request at a time; the null entry is the loading row
                if (!reachedEnd && !isRequestPending) {
                    // Set before the loading row is added, so another scroll callback cannot send
                    // a second request.
                    isRequestPending = true;
                    songs.add(null);
                    // Notified at once so the loading row shows while the request runs; onEnd
                    // removes it from that same last index.
                    adapter.notifyItemInserted(songs.size() - 1);
                    isLoadingMore = true;
                    loadSongs();
                }
            }
        });

        musicHelper.showBannerAd(adContainer);
        // The first load runs while songs is empty, so onStart shows the central spinner instead
        // of a loading row.
        loadSongs();

        return rootView;
    }

    private void loadSongs() {
        if (musicHelper.isNetworkAvailable()) {
            // SongsTask sends the "song_search" request that SearchApi.buildRequest builds for the
            // current page and AppState.searchText, and reports back through onStart and onEnd.
            new SongsTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // Only the first page swaps the list for the central spinner; later pages use
                    // the loading row.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        songView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String result, String success, String message, ArrayList<Song> result_songs) {
                    // Example: with 20 songs and the loading row at index 20, remove takes index
                    // 20 and notifyItemRemoved gets 20, the new size. This step runs before the
                    // activity check.
                    if (isLoadingMore) {
                        // drop the loading row
                        songs.remove(songs.size() - 1);
                        adapter.notifyItemRemoved(songs.size());
                    }

                    if (getActivity() != null) {
                        // Any result other than "1" counts as a server error; with "1", success
                        // "-1" opens the unauthorized-access dialog with the server's message.
                        if (result.equals("1")) {
                            if (success.equals("-1")) {
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else if (result_songs.size() != 0) {
                                songs.addAll(result_songs);

                                // the queue built from this list grows with it
                                if (isLoadingMore && AppState.queueSource.equals(sourceTag)) {
                                    // Refilled from the grown songs list so that positions in the
                                    // queue keep matching the list.
                                    AppState.songQueue.clear();
                                    AppState.songQueue.addAll(songs);
                                    AppEventBus.getInstance().post(new Playlist("", "", null));
                                }
                                // page rises only here, so a failed or empty response retries the
                                // same page.
                                page++;
                                showSongList();
                            } else {
                                // An empty page ends paging; if songs already has items,
                                // showEmptyState keeps them visible.
                                reachedEnd = true;
                                errorMessage = getString(R.string.err_no_songs_found);
                                showEmptyState();
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }

                        progressBar.setVisibility(View.GONE);
                        // Cleared only while the fragment is attached to an activity, so that the
                        // next scroll can request again.
                        isRequestPending = false;
                    }
                }
            }, musicHelper.buildRequest("song_search", page, "", "", AppState.searchText, "songs", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            // Offline, no request is sent: the error is shown and any loading row is removed.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            // remove(null) drops the loading row if there is one; the index notified is the size
            // after removal, which was the row's position.
            if (songs.remove(null)) {
                adapter.notifyItemRemoved(songs.size());
            }
            isRequestPending = false;
        }
    }

    private void showSongList() {
        // Built on the first page that brings songs and reused after that, since songs stays the
        // same list object.
        if (adapter == null) {
            adapter = new SongListAdapter(getActivity(), songs, new AdapterCallback() {
                @Override
                public void onItemClick(int position) {
                    musicHelper.openItem(position, "");
                }

                @Override
                public void onDataChanged() {
                }
            }, "online");
            songView.setAdapter(adapter);
            // songs is non-empty here, so this call shows the list and hides the empty area.
            showEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart lets a sticky equalizer event posted while the fragment was
        // stopped arrive on return.
        AppEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getInstance().unregister(this);
        super.onStop();
    }

    // the playing song or its state changed: move the equalizer
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEqualizerChange(Album event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removed after handling so the same sticky event is not delivered again on the next
        // register.
        AppEventBus.getInstance().removeStickyEvent(event);
    }

    public void showEmptyState() {
        if (songs.size() > 0) {
            songView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            View view;
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is picked by matching errorMessage against these string resources.
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            } else {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            }

            // Each error layout must hold tv_empty_msg and btn_empty_try.
            TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
            tv_msg.setText(errorMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retries the page held in page, which rises only after songs arrive.
                    loadSongs();
                }
            });
            emptyContainer.addView(view);
        }
    }
}
