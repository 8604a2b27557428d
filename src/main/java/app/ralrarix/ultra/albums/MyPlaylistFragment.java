/*
 * Shows the user's saved playlists in a two-column grid and adds new ones through a dialog.
 * Playlists come from PlaylistHelper into a local list that PlaylistAdapter shows. Adding a
 * playlist refills that list with what addPlaylist returns, then notifies the adapter and
 * refreshes the empty panel. Taps go to SearchApi.openItem, and the listener given to it opens
 * SongByMyPlaylistActivity with the playlist at that position. The search menu filters the
 * adapter.
 */
package app.ralrarix.ultra.albums;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.PlaylistAdapter;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByMyPlaylistActivity;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.SearchApi;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {

    private FrameLayout emptyView;
    private Button addButton;
    private PlaylistHelper playlistHelper;
    /**
     * The adapter gets this one instance; adding a playlist refills it in place rather than
     * assigning a new list.
     */
    private ArrayList<Playlist> playlists;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView playlistGrid;
    private SearchView searchView;
    /**
     * Receives grid taps through openItem; its listener looks up the playlist in playlistAdapter
     * by position.
     */
    private SearchApi itemOpener;

    public MyPlaylistFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        playlistHelper = new PlaylistHelper(getActivity());
        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                // The Playlist object goes into the intent as a single extra under "item".
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);
            }
        });

        playlists = new ArrayList<>();
        // Loaded once per view; later changes come from the add dialog or the adapter's callback.
        playlists.addAll(playlistHelper.getPlaylists(true));

        addButton = fragmentView.findViewById(R.id.button_add_myplaylist);
        emptyView = fragmentView.findViewById(R.id.fl_empty);
        playlistGrid = fragmentView.findViewById(R.id.rv_myplaylist);

        playlistGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        playlistGrid.setItemAnimator(new DefaultItemAnimator());
        playlistGrid.setHasFixedSize(true);
        playlistGrid.setNestedScrollingEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });

        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new AdapterCallback(){

            // Lets adapter-side changes to the data update the empty panel too.
            @Override
            public void onDataChanged() {
                refreshEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                itemOpener.openItem(position,"");
            }

        }, true);

        playlistGrid.setAdapter(playlistAdapter);

        refreshEmptyState();

        setHasOptionsMenu(true);

        return fragmentView;
    }


    /**
     * Shows the grid when there is at least one playlist; otherwise it rebuilds the empty panel
     * with err_no_playlist_found and no retry button, since the data is local.
     */
    private void refreshEmptyState(){

        if(playlists.size() > 0){
            emptyView.setVisibility(View.GONE);
            playlistGrid.setVisibility(View.VISIBLE);
        }else{

            emptyView.setVisibility(View.VISIBLE);
            playlistGrid.setVisibility(View.GONE);
            // Cleared first so repeated calls do not stack several empty layouts.
            emptyView.removeAllViews();

            // getContext() needs the fragment to be attached; callers run from its view or dialog.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View emptyLayout = inflater.inflate(R.layout.layout_err_nodata, null);

            TextView message = emptyLayout.findViewById(R.id.tv_empty_msg);
            message.setText(getString(R.string.err_no_playlist_found));

            emptyLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            emptyView.addView(emptyLayout);
        }
    }


    /**
     * Builds the add-playlist dialog; the soft keyboard and focus go to the name field once the
     * dialog is on screen.
     */
    private void showAddPlaylistDialog(){

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);

        final EditText input = dialog.findViewById(R.id.et_dialog_addplay);
        ImageView close = dialog.findViewById(R.id.iv_addplay_close);
        Button add = dialog.findViewById(R.id.button_addplay_add);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A blank name such as "   " is ignored and the dialog stays open; the check
                // trims, but the name is passed as typed, so " Mix " keeps its spaces.
                if(!input.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The list is cleared and refilled with addPlaylist's return value, not
                    // appended to, so it matches what the helper returns.
                    playlists.addAll(playlistHelper.addPlaylist(input.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();

                    playlistAdapter.notifyDataSetChanged();
                    refreshEmptyState();
                    dialog.dismiss();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        // A transparent window background leaves only the dialog layout visible; the animation
        // style is set before show().
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The full-width size is applied after show().
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // Posted so the keyboard request runs after the dialog has been shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(input, 0);
                input.requestFocus();
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added earlier so only this fragment's search item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) { return false; }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filters only while the search field is expanded; searchView is assigned in
            // onCreateOptionsMenu before this listener is attached.
            if(playlistAdapter != null && !searchView.isIconified()) {
                playlistAdapter.getFilter().filter(s);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };
}
