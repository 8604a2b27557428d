/*
 * Shows the device's audio albums in a two-column grid. A background task reads the albums from
 * the media store into the shared AppState.deviceAlbums list, and an AlbumAdapter is then bound
 * over that list. The load only starts from setUserVisibleHint, once the view exists and before
 * loaded is set; setupAdapter creates the adapter a single time and sets loaded. Grid taps go to
 * SearchApi.openItem, and the listener given to it opens SongByOfflineActivity for the album at
 * that position. The search menu filters the adapter as the query text changes.
 */
package app.ralrarix.ultra.albums;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import app.ralrarix.ultra.adapter.AlbumAdapter;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByOfflineActivity;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class AlbumsFragment2 extends Fragment{

    private AlbumAdapter albumAdapter ;
    /**
     * Filled from a string resource in onCreateView and shown by updateEmptyView when no albums
     * exist.
     */
    private String emptyMessage = "";
    /**
     * Becomes true only in setupAdapter after the adapter is attached, and from then on stops
     * setUserVisibleHint from starting further loads.
     */
    private Boolean loaded = false;
    /**
     * Receives each grid tap through openItem; the listener built in onCreateView turns the
     * position into an album screen.
     */
    private SearchApi albumHelper;

    private CircularProgressBar progressBar;
    private RecyclerView albumGrid;
    private FrameLayout emptyView;
    private SearchView searchView;

    public AlbumsFragment2() {
    }

    public static AlbumsFragment2 newInstance(int sectionNumber) {
        return new AlbumsFragment2();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // The albumGrid check covers a hint that arrives before onCreateView, when onPreExecute
        // would touch views that do not exist yet; such a hint starts nothing, and loading waits
        // for the next visible hint.
        if (isVisibleToUser && albumGrid != null && !loaded) {
            new LoadAlbumsTask().execute();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_albums, container, false);

        // Reads the id and name from albumAdapter at the tapped position, so it relies on the
        // adapter having been set by setupAdapter or re-attached below.
        albumHelper = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                Intent songsIntent = new Intent(getActivity(), SongByOfflineActivity.class);
                songsIntent.putExtra("id", albumAdapter.getItem(position).getId());
                songsIntent.putExtra("name", albumAdapter.getItem(position).getName());
                // The type extra carries the localized albums label rather than a fixed key.
                songsIntent.putExtra("type", getString(R.string.albums) );
                startActivity(songsIntent);
            }
        });


        emptyMessage = getString(R.string.err_no_albums_found);

        progressBar = fragmentView.findViewById(R.id.pb_albums);
        emptyView = fragmentView.findViewById(R.id.fl_empty);
        albumGrid = fragmentView.findViewById(R.id.rv_albums);
        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        albumGrid.setLayoutManager(gridLayoutManager);
        albumGrid.setItemAnimator(new DefaultItemAnimator());
        albumGrid.setHasFixedSize(true);

        // Each tap's adapter position is passed on to albumHelper with an empty type.
        albumGrid.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                albumHelper.openItem(position, "");
            }
        }));

        // a view made again shows the adapter that the first one got
        if (albumAdapter != null) albumGrid.setAdapter(albumAdapter);
        // Without this, onCreateOptionsMenu is never called and the search menu never appears.
        setHasOptionsMenu(true);

        return fragmentView;
    }


    /**
     * Builds the adapter over AppState.deviceAlbums on the first call only; later calls just
     * refresh the empty panel.
     */
    private void setupAdapter(){

        if(albumAdapter == null) {
            albumAdapter = new AlbumAdapter(getActivity(), AppState.deviceAlbums, false);
            albumGrid.setAdapter(albumAdapter);
            // Set after the adapter is attached, so a failed or detached load leaves loaded false
            // and a later visible hint tries again.
            loaded = true;
        }

        updateEmptyView();
    }


    /**
     * Picks between the grid and the empty panel from the shared list size; with 0 albums, the
     * grid is hidden and the panel shows err_no_albums_found with no retry button.
     */
    public void updateEmptyView(){

        if(AppState.deviceAlbums.size() > 0){
            albumGrid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            albumGrid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clears any earlier copy first, so repeated calls do not stack several empty layouts.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View emptyLayout = inflater.inflate(R.layout.layout_err_nodata, null);

            ((TextView) emptyLayout.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);

            // No retry button, because the data is local and a retry would read the same media
            // store again.
            emptyLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            emptyView.addView(emptyLayout);
        }

    }


    //Load the albums in a background thread
    class LoadAlbumsTask extends AsyncTask<String, String, String> {

        /**
         * Hides both the grid and the empty panel while the spinner shows; it needs the views from
         * onCreateView, which the check in setUserVisibleHint ensures.
         */
        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            albumGrid.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            // Skips the query when the shared list already holds albums, for example from an
            // earlier instance, so the list is not filled twice.
            if(AppState.deviceAlbums.size() == 0)
                loadAlbumsFromMediaStore();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment was detached while the task ran, the views are left alone and loaded
            // stays false.
            if(getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs on the task's background thread and appends straight into the shared
     * AppState.deviceAlbums list; it needs getActivity() to be non-null.
     */
    private void loadAlbumsFromMediaStore() {

        Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] albumColumn = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        Cursor cursor = getActivity().getContentResolver().query(albumUri, albumColumn, null, null, null);

        // An empty cursor fails moveToFirst, so nothing is added and updateEmptyView later shows
        // the empty panel.
        if (cursor != null && cursor.moveToFirst()) {
            do {

                // Turns the numeric id into text, e.g. 42 becomes "42".
                String album_id = "" + cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String album_image = "file://" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                String album_artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));

                // The same art URI fills both image fields of the Album.
                AppState.deviceAlbums.add(new Album(album_id, album_name, album_image, album_image, album_artist));

            } while (cursor.moveToNext());
        }
        // Closed whether or not any rows were read.
        if (cursor != null) {
            cursor.close();
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added earlier, so only this fragment's search item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) { return false; }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filters only while the search field is expanded and an adapter exists; searchView is
            // always set before this listener is attached in onCreateOptionsMenu.
            if(albumAdapter != null && !searchView.isIconified()) {
                albumAdapter.getFilter().filter(s);
                albumAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };



}
