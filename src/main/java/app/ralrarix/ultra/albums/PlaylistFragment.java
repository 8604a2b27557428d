/*
 * Shows server playlists in a two-column grid with endless scrolling and filters the loaded items
 * as the search text changes. onCreateView resets paging and loads page 1 through loadPlaylists.
 * Each later page is started by the scroll listener, and isRequestPending allows one request at a
 * time. PlaylistsTask calls onEnd, which appends a non-empty page and advances page, or marks
 * reachedEnd and tells the adapter onNoMoreItems. Unlike the song list, no placeholder row is
 * added while loading. Tapping an item goes through the RecyclerView touch listener to
 * musicHelper.openItem.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByServerPlaylistActivity;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;
import app.ralrarix.ultra.adapter.PlaylistAdapter2;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.PlaylistsCallback;
import app.ralrarix.ultra.model.Playlist2;
import app.ralrarix.ultra.content.network.PlaylistsTask;

import androidx.core.view.MenuItemCompat;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    /**
     * Passed to the adapter by reference, so later pages added here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Playlist2> playlists;
    private RecyclerView playlistView;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;

    private PlaylistAdapter2 adapter;
    private SearchApi musicHelper;
    private String errorMessage;
    /**
     * Assigned in onCreateOptionsMenu and read by queryListener to check whether the search box is
     * expanded.
     */
    private SearchView searchView;
    /**
     * Next page to request. It advances only when a non-empty page arrives.
     */
    private int page = 1;
    /**
     * isLoadingMore becomes true on the first scroll load and stays true, so every later page
     * reuses the existing adapter.
     */
    private Boolean isLoadingMore = false, reachedEnd = false;
    private Boolean isRequestPending = false;
    /**
     * Held in a field so the span lookup can read its span count.
     */
    private GridLayoutManager gridManager;


    public PlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        musicHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                // The extras are the playlist type string and the adapter item at the tapped
                // position.
                Intent intent = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                intent.putExtra("type", getString(R.string.playlist));
                intent.putExtra("item", adapter.getItem(position));
                startActivity(intent);
            }
        });

        playlists = new ArrayList<>();
        // a new view's list starts again from the first page
        page = 1;
        isLoadingMore = false;
        reachedEnd = false;

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.pb_albums);
        playlistView = rootView.findViewById(R.id.rv_albums);

        gridManager = new GridLayoutManager(getActivity(), 2);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items the adapter marks as full span get gridManager.getSpanCount() spans. Every other
                // item takes 1 of the 2 spans, so two regular items share a row.
                return adapter.isFullSpan(position)
                        ? gridManager.getSpanCount()
                        : 1;
            }
        });
        playlistView.setLayoutManager(gridManager);
        playlistView.setItemAnimator(new DefaultItemAnimator());
        playlistView.setHasFixedSize(true);
        playlistView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View v, int position) {
                        musicHelper.openItem(position, "");
                    }
                })
        );

        playlistView.addOnScrollListener(new EndlessScrollListener(gridManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // one page request at a time: scroll events while a page loads ask for nothing more
                if(isRequestPending){
                    return;
                }
                if(!reachedEnd){
                    isRequestPending = true;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingMore = true;
                            loadPlaylists();
                        }
                    }, 0);
                }else {
                    // Once reachedEnd is set, each further scroll event calls onNoMoreItems again.
                    adapter.onNoMoreItems();
                }
            }
        });

        loadPlaylists();
        setHasOptionsMenu(true);
        return rootView;
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submit is not handled here; filtering already happens as the text changes.
            return false;
        }
        @Override
        public boolean onQueryTextChange(String s) {
            // No adapter exists until the first non-empty page arrives, so earlier typing is
            // ignored. Filtering also runs only while the search box is expanded.
            if(adapter!=null){
                if(!searchView.isIconified()){
                    adapter.getFilter().filter(s);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

    private void loadPlaylists(){

        if(musicHelper.isNetworkAvailable()){
            PlaylistsTask playlistsTask = new PlaylistsTask(new PlaylistsCallback() {
                @Override
                public void onStart() {
                    if(playlists.size()==0){
                        playlists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        playlistView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String result, String success, String message, ArrayList<Playlist2> serverPlaylists) {
                    // Cleared first and outside the getActivity() check, so a response after
                    // detachment still lets later scrolls load.
                    isRequestPending = false;

                    // When getActivity() returns null, the whole result is dropped, including hiding the
                    // progress bar.
                    if(getActivity()!=null){
                        // Only result "1" is treated as a served response. Within it, success "-1"
                        // shows the unauthorized error and leaves the list, page and reachedEnd
                        // unchanged. Any other result shows the server error state.
                        if(result.equals("1")){
                            if(success.equals("-1")){
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            }else {
                                if(serverPlaylists.size()!=0){
                                    // Incremented before appending. For example, a non-empty page
                                    // 1 moves the next request to page 2.
                                    page++;
                                    playlists.addAll(serverPlaylists);
                                    showPlaylists();
                                }else {
                                    reachedEnd = true;
                                    errorMessage = getString(R.string.err_no_playlist_found);
                                    // Wrapped so that any exception here, including when no
                                    // adapter exists yet because no page has arrived, is printed
                                    // and the empty state is still shown.
                                    try {
                                        adapter.onNoMoreItems();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // When earlier pages exist, this keeps the grid visible and
                                    // shows no error view.
                                    showEmptyState();
                                }
                            }
                        }else{
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, musicHelper.buildRequest("playlist", page, "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", null));
            // The page is sent both in the built request and as the execute argument.
            playlistsTask.execute(String.valueOf(page));
        }else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            // Cleared so that a later scroll or the retry button can send a request once online.
            isRequestPending = false;
        }
    }

    private void showPlaylists(){
        // The first page builds the adapter over the playlists list itself. Later pages were
        // already appended to that same list by addAll, so only adapter.notifyDataSetChanged() is called on the
        // existing adapter.
        if(!isLoadingMore){
            // Built once for the first non-empty page and kept for all later pages.
            adapter = new PlaylistAdapter2(getActivity(), playlists);
            playlistView.setAdapter(adapter);

            showEmptyState();
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With playlists present the grid is shown. Otherwise the error layout is chosen by matching
     * errorMessage against three string resources, and its retry button calls loadPlaylists again.
     */
    public void showEmptyState(){
        if(playlists.size()>0){
            playlistView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }else {
            playlistView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            View view = null;
            // Removes the previous error view before a new one is added.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            }else if(errorMessage.equals(getString(R.string.err_internet_not_conn))){
                view = inflater.inflate(R.layout.layout_err_internet, null);
            }else if(errorMessage.equals(getString(R.string.err_server))){
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
            tv_msg.setText(errorMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPlaylists();
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears existing items first, so the menu holds only what menu_search inflates.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
}
