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

import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import app.ralrarix.ultra.adapter.ArtistAdapter2;
import app.ralrarix.ultra.interfaces.ArtistListCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.content.network.ArtistListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Searches artists by the submitted query and shows them in a three-column grid, loading further
 * pages as the list is scrolled.
 */
public class ArtistSearchFragment extends Fragment {

    private SearchApi apiHelper;

    // List of artist objects
    private ArrayList<Artist> artists;

    // Adapter class object
    private ArtistAdapter2 adapter;

    // Recyclerview instance
    private RecyclerView recyclerView;

    // Specifies page number
    private int page = 1;

    private CircularProgressBar progressBar;
    // Empty View container
    private FrameLayout emptyContainer;
    // Message to be displayed in empty view
    private String emptyMessage;

    private Boolean noMoreResults = false;

    private Boolean appendingPage = false;
    private Boolean loading = false;
    // The last page request, whose answer a new search drops
    private ArtistListTask pageRequest;
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (apiHelper.isNetworkAvailable()) {
                // Reset page and pagination state
                page = 1;
                // A false flag makes updateAdapter build a new adapter for the new result list
                // instead of only notifying the old one.
                appendingPage = false;
                noMoreResults = false;
                // The search term lives in AppState.searchText and is sent with every page request.
                // Only spaces are replaced with %20; other characters pass unchanged.
                AppState.searchText = query.replace(" ", "%20");
                // Emptying the list first makes onStart show the spinner and lets refreshView
                // treat the result as a fresh list.
                artists.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (pageRequest != null) {
                    pageRequest.cancel(false);
                }
                loadArtists();
            } else {
                // If no internet access show toast
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    // Empty Constructor
    public ArtistSearchFragment() {

    }

    // Called to create the fragment's view
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        apiHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String type) {
                Intent intent = new Intent(getContext(), SongByCatActivity.class);
                intent.putExtra("type", getContext().getString(R.string.artist));
                // The position indexes artists directly, so the grid must show items in list
                // order.
                intent.putExtra("id", artists.get(pos).getId());
                intent.putExtra("name", artists.get(pos).getName());
                getContext().startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle( getString(R.string.search_artist));

        // Array list instance
        artists = new ArrayList<Artist>();

        // FrameLayout instance
        emptyContainer = v.findViewById(R.id.fl_empty);
        // ProgressBar instance
        progressBar = v.findViewById(R.id.pb_cat);
        // RecyclerView instance
        recyclerView = v.findViewById(R.id.rv_cat);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreResults) {
                    if (!loading) {
                        // Scrolling can fire onLoadMore many times. Only one page request may run
                        // at a time until onResult clears the flag.
                        loading = true;
                        // Handler used to execute in UI thread
                        Handler handler = new Handler();
                        // A zero delay still runs the load on a later pass of this thread's
                        // message loop, after the scroll callback has returned.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Later pages set this flag so updateAdapter notifies the existing
                                // adapter. Building a new one would jump the grid back to the top.
                                appendingPage = true;
                                // Executes AsyncTask
                                loadArtists();
                            }
                        }, 0);
                    }
                }
            }
        });
        // Implement item click events
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view, position) -> apiHelper.openItem(position, "")));
        // Executes AsyncTask to load artists from server
        loadArtists();
        setHasOptionsMenu(true);
        return v;
    }

    private void loadArtists() {
        if (apiHelper.isNetworkAvailable()) {
            ArtistListTask send_request = new ArtistListTask(new ArtistListCallback() {

                @Override
                public void onStart() {
                    // The spinner hides the grid only on the first page. Later pages keep the
                    // current rows visible while loading.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result, String success, String message, ArrayList<Artist> artistList) {

                    // A result that arrives while getActivity() returns null is dropped, and loading then
                    // stays true.
                    if (getActivity() != null) {
                        if (result.equals("1")) { // if result is 1
                            // A success of "-1" shows the error dialog and leaves the page and the
                            // list unchanged.
                            if (success.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else if (artistList.size() == 0) { // if no more artists
                                // This stops onLoadMore from asking for more pages until a new
                                // search resets it.
                                noMoreResults = true; // set no more result
                                // Display empty message
                                emptyMessage = getString(R.string.err_no_artist_found);
                                // If earlier pages are loaded, for example page 3 comes back empty
                                // after two full pages, the list stays visible and no empty view
                                // is shown.
                                refreshView();
                            } else {
                                // if new artists loaded then increase page value
                                page = page + 1;
                                // Add loaded artist objects inside array list object
                                artists.addAll(artistList);
                                // Update Adapter
                                updateAdapter();
                            }
                        } else {
                            // Display error message
                            emptyMessage = getString(R.string.err_server);
                            refreshView();
                        }

                        progressBar.setVisibility(View.GONE);

                        // Cleared after every result including errors, and in the offline branch,
                        // which sends no request.
                        loading = false;
                    }


                }
            }, apiHelper.buildRequest("song_search", page, "", "", AppState.searchText, "artist",
                    "", "", "", "", "", "", "", "", "", "", "", null));
            send_request.execute();
            pageRequest = send_request;
        } else {
            // Display no internet message
            emptyMessage = getString(R.string.err_internet_not_conn);
            refreshView();
            loading = false;
        }

    }

    // Updating recyclerview adapter
    private void updateAdapter() {
        if (!appendingPage) {
            // On a fresh load
            // Initialize Adapter
            adapter = new ArtistAdapter2(getActivity(), artists);
            // Set adapter on recyclerview
            recyclerView.setAdapter(adapter);
            // Refresh view
            refreshView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    // Shows the artist list or the matching empty view
    public void refreshView() {

        // emptyMessage is matched by its text against the three strings below, so it must be set
        // to one of them before the list can be empty here.
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // Hide emptyContainer
            emptyContainer.setVisibility(View.GONE);

        } else {
            // Show an empty message
            recyclerView.setVisibility(View.GONE);
            // Show emptyContainer
            emptyContainer.setVisibility(View.VISIBLE);
            // Remove all views present in emptyContainer
            emptyContainer.removeAllViews();
            // Initialize View
            View v = null;
            // Get LayoutInflater instance
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If message received is regarding no data
            if (emptyMessage.equals(getString(R.string.err_no_artist_found))) {
                // Inflate the no data layout
                v = inflater.inflate(R.layout.layout_err_nodata, null);

            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                // If message received is regarding no network connection
                v = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                // If message received is regarding server error
                v = inflater.inflate(R.layout.layout_err_server, null);
            }
            // Fetch error message text view
            TextView tv = v.findViewById(R.id.tv_empty_msg);
            // Set message
            tv.setText(emptyMessage);
            // Fetch retry button
            View btn = v.findViewById(R.id.btn_empty_try);
            // OnClickListener implementation to retry connection
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry loading artists
                    loadArtists();
                }
            });
            // Add view in emptyContainer framelayout
            emptyContainer.addView(v);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes any items already in the menu, so only the search menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Show search item as a collapsible action view
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Fetch SearchView instance
        SearchView sv = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Set OnQueryListener
        sv.setOnQueryTextListener(queryListener);
    }

}
