/*
 * Loads albums from the server page by page into a two-column grid, with a spinner during the
 * first load and an error panel with a retry button when there is nothing to show. onCreateView
 * sets up the grid, click and scroll listeners and starts the first loadAlbums call. Each result
 * either appends a page and advances the page counter, or marks the end of the list. loadAlbums,
 * showAlbums and updateView share the albums list, the page counter and the reachedEnd, loading
 * and appendingPage flags. Submitting a search query stores the text in AppState and stacks an
 * AlbumSearchFragment over this fragment.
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

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import app.ralrarix.ultra.adapter.AlbumAdapter;
import app.ralrarix.ultra.interfaces.AlbumSearchCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.content.network.AlbumSearchTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {
    private RecyclerView albumsView;
    private GridLayoutManager gridLayout;
    private AlbumAdapter albumsAdapter;
    private SearchApi apiHelper;

    private ArrayList<Album> albums;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    /**
     * The page number sent with each request starts at 1 and rises only after a non-empty page
     * arrives, so a failed, empty or retried fetch asks for the same page again.
     */
    private int page = 1;
    /**
     * Set once a page comes back with no albums; from then on the scroll listener stops asking for
     * more, and nothing here resets it.
     */
    private Boolean reachedEnd = false;
    /**
     * Stays false until the first scroll-triggered load, and tells showAlbums whether to build a
     * new adapter or refresh the existing one.
     */
    private Boolean appendingPage = false;
    /**
     * Set by the scroll listener before it posts a load and cleared when the result arrives or the
     * network check fails, so scroll-triggered requests don't overlap.
     */
    private Boolean loading = false;
    /**
     * Holds one of three string resources, and updateView compares against that text to choose
     * which error layout to inflate.
     */
    private String errorMessage;

    private void loadAlbums() {
        if (apiHelper.isNetworkAvailable()) {
            new AlbumSearchTask(new AlbumSearchCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only while the list is still empty, so loading
                    // later pages leaves the grid on screen.
                    if (albums.size() == 0) {
                        albums.clear();

                        emptyContainer.setVisibility(View.GONE);
                        albumsView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result, String success, String message, ArrayList<Album> albumsList) {
                    // The result can arrive after the fragment has left its activity; getString
                    // needs an attached fragment, so the whole result is dropped then.
                    if(getActivity() != null) {
                        // "1" means the task parsed the response; a success value of "-1" is the
                        // server reporting unauthorised access, which gets a dialog instead of
                        // list changes.
                        if (result.equals("1")) {
                            if (success.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (albumsList.size() != 0) {
                                    // For example, if page 1 returns 10 albums, page becomes 2 and
                                    // the next scroll to the bottom requests page 2.
                                    page++;
                                    albums.addAll(albumsList);
                                    showAlbums();
                                } else {
                                    reachedEnd = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // albumsAdapter is still null when the very first page comes
                                    // back empty, because showAlbums has not run yet; the catch
                                    // absorbs that case.
                                    try {
                                        albumsAdapter.hideProgress();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // If albums were already loaded, updateView keeps the grid
                                    // visible; the no-data panel appears only when the list is
                                    // empty.
                                    updateView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateView();
                        }
                        // The spinner is hidden and loading cleared on every outcome, including
                        // the unauthorised-access case.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, apiHelper.buildRequest("album_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateView();
            loading = false;
        }
    }

    /**
     * On the first page this creates the adapter around the shared albums list. Later pages only
     * need a notify, because the adapter holds that same list that addAll just grew.
     */
    private void showAlbums() {
        if (!appendingPage) {
            albumsAdapter = new AlbumAdapter(getActivity(), albums, true);
            albumsView.setAdapter(albumsAdapter);
            updateView();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    public void updateView() {
        if (albums.size() > 0) {
            albumsView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumsView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old content is cleared first so that repeated failures don't stack several error
            // panels.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = null;
            // Picks the no-data, no-internet or server layout by matching the stored message text.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                v = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                v = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                v = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry calls loadAlbums again with the current page, which has not advanced after a
            // failure.
            v.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAlbums();
                }
            });

            emptyContainer.addView(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only the search item from this fragment's menu
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces become %20 before the query is shared through AppState, so "rock ballads" is
            // stored as "rock%20ballads".
            AppState.searchText = query.replace(" ", "%20");

            // hide the current fragment and show the search results on top of it
            AlbumSearchFragment searchFragment = new AlbumSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // With an empty back stack this hides the fragment at index 0 of the manager's list;
            // each search pushed onto the stack moves the index one place forward.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search_albums));
            // Adding to the back stack lets Back remove the search results and bring the hidden
            // fragment back.
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to SearchView's default handling, so only a submitted
            // query opens a search.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        // The category callback opens SongByCatActivity for the tapped album, passing the albums
        // type label with that album's id and name from the adapter.
        apiHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int intPosition, String type) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                i.putExtra("type", getString(R.string.albums));
                i.putExtra("id", albumsAdapter.getItem(intPosition).getId());
                i.putExtra("name", albumsAdapter.getItem(intPosition).getName());
                startActivity(i);
            }
        });

        // The list is created once here; later pages are appended to it rather than replaced.
        albums = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        albumsView = rootView.findViewById(R.id.rv_albums);
        gridLayout = new GridLayoutManager(getActivity(), 2);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Placeholder rows span both columns and ordinary album cells take one of the two.
                return albumsAdapter.isPlaceholder(position) ? gridLayout.getSpanCount() : 1;
            }
        });
        albumsView.setLayoutManager(gridLayout);
        albumsView.setItemAnimator(new DefaultItemAnimator());
        albumsView.setHasFixedSize(true);

        albumsView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps on grid items are passed to apiHelper.openItem with the tapped position.
                apiHelper.openItem(position, "");
            }
        }));

        albumsView.addOnScrollListener(new EndlessScrollListener(gridLayout) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The fragment's own page field is used for the request, not the page count passed
                // in by the listener.
                if (!AlbumsFragment.this.reachedEnd && !AlbumsFragment.this.loading) {
                    AlbumsFragment.this.loading = true;
                    // The load is posted to run after the current scroll callback returns;
                    // appendingPage is set first so showAlbums refreshes the adapter instead of
                    // rebuilding it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            AlbumsFragment.this.appendingPage = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        loadAlbums();

        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }
}
