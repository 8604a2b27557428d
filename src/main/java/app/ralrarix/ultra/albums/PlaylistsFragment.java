/*
 * Shows the saved playlists in a two-column grid and lets the user add one through a dialog.
 * onCreateView creates the PlaylistHelper, fills the local playlists list from getPlaylists(false)
 * and hands that same list to the PlaylistAdapter. Later refreshes clear and refill the list in
 * place, notify the adapter and call updateEmptyState, which swaps the grid for a "no playlist"
 * message whenever the list is empty. Refreshes happen after adding a playlist, on every resume
 * but the first, and when the fragment becomes visible once the adapter exists. A tap goes through
 * SearchApi to open SongByOFFPlaylistActivity with the chosen playlist.
 */
package app.ralrarix.ultra.albums;

import android.app.Dialog;
import android.app.Service;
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
import app.ralrarix.ultra.audiomix.SongByOFFPlaylistActivity;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.SearchApi;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {

    /**
     * Created in onCreateView, so every refresh path needs the views to have been made first; the
     * adapter null checks guard this too.
     */
    private PlaylistHelper playlistRepository;
    private PlaylistAdapter adapter;
    /**
     * The adapter holds this exact list object, so it is always refreshed with clear() then
     * addAll() and never replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<Playlist> playlists;
    private SearchApi itemOpener;

    private RecyclerView recyclerView;
    private Button addButton;
    private FrameLayout emptyView;
    /**
     * Stays false until the first onResume, which then skips a reload because onCreateView has
     * just filled the list.
     */
    private Boolean loaded = false;
    private SearchView searchView;

    public PlaylistsFragment() {
    }

    public static PlaylistsFragment newInstance(int columnCount) {
        return new PlaylistsFragment();
    }

    // show dialog to get new playlist name from user
    private void showAddPlaylistDialog(){
        // Builds a title-less dialog with a name field, an add button and a close icon; the
        // playlist is created only from the add button.
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText name = dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeBtn = dialog.findViewById(R.id.iv_addplay_close);
        Button addBtn = dialog.findViewById(R.id.button_addplay_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name such as "   " trims to empty, so the click does nothing and the dialog
                // stays open; a non-blank name is passed on untrimmed.
                if (!name.getText().toString().trim().isEmpty()){
                    playlists.clear();
                    // The return value of addPlaylist is taken as the whole new playlist set, so
                    // the old contents are cleared first to avoid showing each playlist twice.
                    playlists.addAll(playlistRepository.addPlaylist(name.getText().toString(), Boolean.FALSE));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The transparent window background lets only the dialog layout itself show; the entry and
        // exit animation comes from R.style.DialogAnimation.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Called after show(), once the dialog window exists, to make it full width with a height
        // that fits its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // show keyboard
        Handler handler = new Handler();
        // The posted Runnable runs on a later turn of this thread's message loop, after show() has
        // returned, so the field is on screen when it takes focus and the soft keyboard is
        // requested.
        handler.post(new Runnable() {
            @Override
            public void run() {
                name.requestFocus();
                inputMethodManager.showSoftInput(name, 0);
            }
        });
    }

    private void updateEmptyState(){
        if (playlists.size() > 0){
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The old message view is removed first, so repeated calls on an empty list show one
            // message instead of a growing stack.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView tvEmptyMsg = rootView.findViewById(R.id.tv_empty_msg);
            tvEmptyMsg.setText(getString(R.string.err_no_playlist_found));
            rootView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(rootView);
        }
    }

    @Override
    public void onResume() {
        // reload on every return except the first one
        if (loaded && adapter != null){
            // Every resume after the first reloads from the helper, so playlists changed in
            // another screen show up on return.
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            adapter.notifyDataSetChanged();
            updateEmptyState();
        } else {
            loaded = true;
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The adapter is null until onCreateView runs, and so is playlistRepository, so this check
        // keeps an early visibility call from touching either.
        if (isVisibleToUser && adapter != null){
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search item from R.menu.menu_search in the menu.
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
            // Filtering runs only once the adapter exists and the search view is expanded; text
            // changes while it is iconified are ignored.
            if (!(adapter == null || searchView.isIconified())) {
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves the submit to the SearchView's default handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        // init
        playlistRepository = new PlaylistHelper(getActivity());
        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByOFFPlaylistActivity.class);
                // The adapter's item at the tapped position is sent whole under the "item" extra.
                intent.putExtra("item", adapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        playlists.addAll(playlistRepository.getPlaylists(false));
        addButton = rootView.findViewById(R.id.button_add_myplaylist);
        emptyView = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_myplaylist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // listen add button onclick
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });
        // adapter
        adapter = new PlaylistAdapter(getActivity(), playlists, new AdapterCallback() {
            @Override
            public void onDataChanged() {
                // Lets changes made inside the adapter refresh the empty message as well.
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                itemOpener.openItem(position, "");
            }
        }, Boolean.FALSE);
        recyclerView.setAdapter(adapter);
        // Sets the first visible state right away, since the list was filled synchronously above.
        updateEmptyState();
        setHasOptionsMenu(true);

        return rootView;
    }

}
