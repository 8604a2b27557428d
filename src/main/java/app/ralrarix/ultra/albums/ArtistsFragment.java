/*
 * Shows a three-column grid of artists loaded page by page from the server, adding a loading row
 * while the next page is fetched as the user scrolls. fetchArtists sends a request for the current
 * page through ArtistListTask. Its callback removes the loading row, then either appends the
 * results and advances page, or stores an error message and calls updateEmptyState, which builds a
 * matching error layout with a retry button. The artists list and the page, loading, noMoreResults
 * and reloadRequested fields are shared by the scroll listener, the callback and the adapter. The
 * first successful load creates the adapter, and later loads only notify it. Submitting the search
 * box hides the current fragment and adds a SearchFragment on the back stack.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.ArtistAdapter;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.interfaces.ArtistListCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.content.network.ArtistListTask;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import androidx.core.view.MenuItemCompat;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ArtistsFragment extends Fragment {

    /**
     * The list passed to ArtistAdapter, and the one onCategoryClick indexes by grid position.
     */
    private ArrayList<Artist> artists;

    private SearchApi apiHelper;
    private ArtistAdapter adapter;
    /**
     * Next page to request. It starts at 1 and advances only after a non-empty page arrives, so a
     * failed or empty fetch asks for the same page again.
     */
    private int page = 1;
    private GridLayoutManager gridManager;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private RecyclerView categoryList;
    private LinearLayout adContainer;
    /**
     * Set once a page comes back empty; after that onLoadMore makes no more requests.
     */
    private Boolean noMoreResults = false;
    /**
     * Stays false until the first scroll-triggered load. While it is false, updateAdapter builds a
     * new adapter; once it is true, updateAdapter only notifies the existing one.
     */
    private Boolean reloadRequested = false;
    /**
     * Set by onLoadMore and cleared when a result arrives or the network check fails, so only one
     * page request runs at a time.
     */
    private Boolean loading = false;
    /**
     * updateEmptyState compares this with the three error strings to choose which layout to
     * inflate.
     */
    private String emptyMessage;
    /**
     * Makes the banner ad load once per created view, after the first response.
     */
    boolean adPending = false;

    public ArtistsFragment() {

    }

    /**
     * Sends a request only when the network is available. Offline, it shows the no-internet
     * layout, drops any loading row and clears loading without sending anything.
     */
    private void fetchArtists() {
        if (apiHelper.isNetworkAvailable()) {
            ArtistListCallback callback = new ArtistListCallback() {
                @Override
                public void onStart() {
                    // Only the first load, with an empty list, hides the grid and shows the
                    // spinner. Later pages keep the grid visible and rely on the loading row.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        categoryList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result,
                                     String success,
                                     String message,
                                     ArrayList<Artist> artistList) {
                    // drop the loading row
                    if (artists.remove(null)) {
                        // After the removal, size equals the old index of the removed row. For
                        // example, 30 artists plus the null at index 30 leaves size 30, so
                        // position 30 is reported removed.
                        adapter.notifyItemRemoved(artists.size());
                    }
                    // Skips UI work if the fragment no longer has an activity, since getString and
                    // the dialog need one.
                    if (getActivity() != null) {
                        // Any result other than "1" is shown as a server error. Within "1",
                        // success "-1" opens an unauthorized dialog with the server's message.
                        if (result.equals("1")) {
                            if (success.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // An empty page ends paging. If artists were loaded before,
                                // updateEmptyState keeps the grid visible rather than showing the
                                // no-data layout.
                                if (artistList.size() == 0) {
                                    noMoreResults = true;
                                    emptyMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyState();
                                } else {
                                    page++;
                                    artists.addAll(artistList);
                                    updateAdapter();
                                }
                            }
                        } else {
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                    // Runs whatever the outcome of the first response, then clears the flag so
                    // later pages don't request the banner again.
                    if (adPending){
                        apiHelper.showBannerAd(adContainer);
                        adPending = false;
                    }
                }
            };
            // The request carries the action name and the current page. The page is also passed as
            // the task's execute argument.
            new ArtistListTask(callback, apiHelper.buildRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            if (artists.remove(null)) {
                adapter.notifyItemRemoved(artists.size());
            }
            loading = false;
        }
    }

    /**
     * The first call builds the adapter and sets the visibility state. Calls after a
     * scroll-triggered load only refresh the adapter, since the grid is already visible.
     */
    private void updateAdapter() {
        if (!reloadRequested) {
            adapter = new ArtistAdapter(getActivity(), artists);
            categoryList.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid if any artists exist. Otherwise it rebuilds the empty container from
     * emptyMessage; its retry button calls fetchArtists, which asks for the same page again.
     */
    public void updateEmptyState() {
        if (artists.size() > 0) {
            categoryList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.GONE);

            emptyContainer.setVisibility(View.VISIBLE);

            // Clearing first keeps repeated failures from stacking several error layouts.
            emptyContainer.removeAllViews();

            View v = null;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (emptyMessage.equals(getString(R.string.err_no_artist_found))) {
                v = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                v = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                v = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            (v.findViewById(R.id.btn_empty_try)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchArtists();
                }
            });
            emptyContainer.addView(v);
        }
    }

    /**
     * Typing does nothing here; only a submitted query opens the search screen.
     */
    SearchView.OnQueryTextListener queryListener =
            new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Spaces become %20 before the query is stored in the shared AppState.
                    AppState.searchText = query.replace(" ", "%20");
                    SearchFragment searchFragment = new SearchFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Hides the fragment at the index equal to the back stack count (index 0 when
                    // the stack is empty). The search screen is added on top and put on the back
                    // stack, so Back returns to the hidden screen.
                    fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                    fragmentTransaction.add(R.id.fragment, searchFragment, getString(R.string.search_artist));
                    fragmentTransaction.addToBackStack(getString(R.string.search_artist));
                    fragmentTransaction.commit();
                    return true;
                }
            };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items inflated earlier, so only this fragment's search item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater
                .inflate(R.layout.fragment_categories, container, false);
        adPending = true;
        // A category click opens SongByCatActivity for the artist at that grid position, passing
        // its id and name. The grid's touch listener reaches this through apiHelper.openItem.
        apiHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {

                Intent intent = new Intent(getContext(), SongByCatActivity.class);
                intent.putExtra("type", getContext().getString(R.string.artist));
                intent.putExtra("id", artists.get(position).getId());
                intent.putExtra("name", artists.get(position).getName());
                getContext().startActivity(intent);

            }
        });

        artists = new ArrayList<>();

        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);
        adContainer = view.findViewById(R.id.ll_adView);
        categoryList = view.findViewById(R.id.rv_cat);

        // Three columns. Positions the adapter marks as full span, such as the loading row, take
        // all three; every other item takes one.
        gridManager = new GridLayoutManager(getActivity(), 3);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFullSpan(position) ? gridManager.getSpanCount() : 1;
            }
        });
        categoryList.setLayoutManager(gridManager);
        categoryList.setItemAnimator(new DefaultItemAnimator());
        categoryList.setHasFixedSize(true);
        categoryList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                apiHelper.openItem(position, "");
            }


        }));
        // The listener's own page argument is ignored; the fragment's page field decides what is
        // requested.
        categoryList.addOnScrollListener(new EndlessScrollListener(gridManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreResults && !loading) {
                    loading = true;
                    // null entry is the full-width loading row at the end of the grid
                    artists.add(null);
                    adapter.notifyItemInserted(artists.size() - 1);
                    // A zero delay runs the fetch on a later main-thread turn, after this scroll
                    // callback returns. reloadRequested is set first, so the result only refreshes
                    // the adapter.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadRequested = true;
                            fetchArtists();
                        }
                    }, 0);
                }
            }
        });

        // First request, for page 1, when the view is created.
        fetchArtists();

        setHasOptionsMenu(true);

        return view;
    }

}
