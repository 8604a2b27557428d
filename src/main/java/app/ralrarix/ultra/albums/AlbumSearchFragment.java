/*
 * Shows album search results in a two-column grid, fetching one page at a time through
 * AlbumSearchTask and appending each page to one albums list that the adapter shares. loadAlbums
 * builds the request from page and AppState.searchText. Its callback grows the list and advances
 * page, then either builds the adapter or only notifies it, depending on appendingPage. The
 * endless scroll listener asks for the next page, guarded by noMoreAlbums and loadingMore.
 * Submitting a query resets page, flags and list before loading again. updateEmptyState swaps the
 * grid for an error layout picked by errorMessage. onCreateView creates searchApi and the list
 * that every other method relies on.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.AlbumAdapter;
import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.content.network.AlbumSearchTask;
import app.ralrarix.ultra.interfaces.AlbumSearchCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumSearchFragment extends Fragment {

    /**
     * Owned by the fragment and handed to the adapter as the same object, so appending here and
     * calling notifyDataSetChanged is enough to show a new page.
     */
    private ArrayList<Album> albums;
    private RecyclerView albumsList;
    private AlbumAdapter albumAdapter;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private String errorMessage;
    /**
     * Next page to request; starts at 1 and only grows when a page returns albums, so after two
     * non-empty pages it is 3.
     */
    private int page = 1;
    /**
     * noMoreAlbums stops scroll loads after an empty page until the next submit; appendingPage
     * makes setupAdapter notify instead of rebuilding; loadingMore blocks a second scroll load
     * while one is pending.
     */
    private Boolean noMoreAlbums = false, appendingPage = false, loadingMore = false;
    private SearchApi searchApi;
    // The last page request, whose answer a new search drops
    private AlbumSearchTask pageRequest;

    public AlbumSearchFragment() {
    }

    /**
     * Without a network the internet error layout is shown at once and no task is created;
     * loadingMore is cleared so a later scroll can retry.
     */
    private void loadAlbums() {
        if (searchApi.isNetworkAvailable()) {
            AlbumSearchTask task = new AlbumSearchTask(
                    new AlbumSearchCallback() {
                        @Override
                        public void onStart() {
                            // The full-screen spinner is shown only while the list is empty, so
                            // loading a further page leaves the grid in place.
                            if (albums.size() == 0) {
                                albums.clear();
                                emptyView.setVisibility(View.GONE);
                                albumsList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onResult(String result, String success, String message, ArrayList<Album> newAlbums) {
                            // The answer can arrive after the fragment has left its activity; it
                            // is then ignored, which also avoids getString on a detached fragment.
                            if (getActivity() != null) {
                                if (result.equals("1")) {
                                    // A success of "-1" shows the server message in an error
                                    // dialog and leaves the list and page unchanged.
                                    if (success.equals("-1")) {
                                        searchApi.showErrorDialog(getString(R.string.error_unauth_access), message);
                                    } else {
                                        if (newAlbums.size() != 0) {
                                            page++;
                                            albums.addAll(newAlbums);
                                            setupAdapter();
                                        } else {
                                            // An empty page ends paging; on the first page this
                                            // shows the no-albums layout, while on a later page
                                            // updateEmptyState keeps the grid because albums is
                                            // non-empty.
                                            noMoreAlbums = true;
                                            errorMessage = getString(R.string.err_no_albums_found);
                                            // An exception from hiding the adapter's loading row,
                                            // including when no adapter exists yet, is printed and
                                            // ignored so the empty state is still updated.
                                            try {
                                                albumAdapter.hideProgress();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            updateEmptyState();
                                        }
                                    }
                                } else {
                                    errorMessage = getString(R.string.err_server);
                                    updateEmptyState();
                                }
                                // Spinner and loadingMore are reset on every handled answer,
                                // letting the next scroll fetch again.
                                progressBar.setVisibility(View.GONE);
                                loadingMore = false;
                            }
                        }
                    },
                    searchApi.buildRequest("song_search", page, "", "", AppState.searchText, "album", "", "", "", "", "", "", "", "", "", "", "", null)
            );
            task.execute();
            // Kept so that the next submit can call cancel on it.
            pageRequest = task;
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loadingMore = false;
        }
    }

    /**
     * The first page creates the adapter over albums and refreshes the empty state; later pages
     * only notify, because the adapter already holds the same list.
     */
    private void setupAdapter() {
        if (!appendingPage) {
            albumAdapter = new AlbumAdapter(getActivity(), albums, true);
            albumsList.setAdapter(albumAdapter);
            updateEmptyState();
        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The error layout is picked by comparing errorMessage with the three error strings; its retry
     * button reruns loadAlbums with the current page and search text.
     */
    public void updateEmptyState() {
        if (albums.size() > 0) {
            albumsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated failures from stacking error layouts.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nestedView = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                nestedView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                nestedView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                nestedView = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) nestedView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            nestedView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });
            emptyView.addView(nestedView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // With a network, resets paging to page 1, clears the list and notifies any adapter so
            // the old grid empties at once, cancels the previous task, then loads. Returning true
            // marks the submit as handled.
            if (searchApi.isNetworkAvailable()) {
                page = 1;
                appendingPage = false;
                noMoreAlbums = false;
                // spaces are encoded for the request URL
                AppState.searchText = query.replace(" ", "%20");
                albums.clear();
                if (albumAdapter != null) {
                    albumAdapter.notifyDataSetChanged();
                }
                if (pageRequest != null) {
                    pageRequest.cancel(false);
                }
                loadAlbums();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default behaviour; only a submit
            // searches.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums, container, false);
        // When SearchApi reports a category click at pos, opens SongByCatActivity with the id and
        // name of that album from the adapter.
        searchApi = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String type) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                i.putExtra("type", getString(R.string.albums));
                i.putExtra("id", albumAdapter.getItem(pos).getId());
                i.putExtra("name", albumAdapter.getItem(pos).getName());
                startActivity(i);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));
        albums = new ArrayList<>();
        emptyView = v.findViewById(R.id.fl_empty);
        progressBar = v.findViewById(R.id.pb_albums);
        albumsList = v.findViewById(R.id.rv_albums);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        albumsList.setLayoutManager(layoutManager);
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);
        // The listener's own page argument is unused; the fragment's page field drives each
        // request.
        albumsList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreAlbums && !loadingMore) {
                    loadingMore = true;
                    // A zero delay posts the load as a later main-thread message, outside the
                    // scroll callback; appendingPage is set first so the answer notifies the
                    // adapter instead of replacing it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            appendingPage = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });
        albumsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are routed to searchApi.openItem with an empty type string.
                searchApi.openItem(position, "");
            }
        }));
        // The first load uses whatever AppState.searchText holds when the fragment is created.
        loadAlbums();
        setHasOptionsMenu(true);
        return v;
    }

}
