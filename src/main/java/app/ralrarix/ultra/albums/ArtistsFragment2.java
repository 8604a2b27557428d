package app.ralrarix.ultra.albums;

import android.app.Service;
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

import app.ralrarix.ultra.adapter.ArtistAdapter2;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByOfflineActivity;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import androidx.core.view.MenuItemCompat;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Lists the device's artists in a three-column grid. The data lives in the shared
 * AppState.deviceArtists list rather than in a field, so it outlives this fragment and is queried only
 * while that list is empty.
 */
public class ArtistsFragment2 extends Fragment {

    private SearchView searchView;
    private ArtistAdapter2 adapter;
    private SearchApi itemOpener;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    private RecyclerView recyclerView;
    private String emptyMessage = "";
    /**
     * Set once the adapter is bound. After that, setUserVisibleHint no longer starts a load task.
     */
    private Boolean loaded = false;

    public ArtistsFragment2() {
    }

    public static ArtistsFragment2 newInstance(int columnCount) {
        return new ArtistsFragment2();
    }

    /**
     * Appends every MediaStore artist to AppState.deviceArtists without clearing it, so callers must
     * check that the list is empty first or artists repeat. Any exception is printed and leaves
     * the rows added before it.
     */
    private void loadArtists() {
        try {
            Uri artistsUri = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] proj = {"_id", "artist"};
            Cursor cursor = getActivity().getContentResolver().query(artistsUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Ids are kept as decimal strings of the MediaStore row id, so row 42 becomes
                    // "42".
                    String artistId = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
                    String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                    AppState.deviceArtists.add(new Artist(artistId, artistName, "null", "null"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        itemOpener = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                intent.putExtra("type", getString(R.string.artist));
                // Id and name come through the adapter, so position must refer to the adapter's
                // current items.
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        // Kept in a field because updateEmptyState runs later, from the load task.
        emptyMessage = getString(R.string.err_no_artist_found);
        // init vars
        progressBar = rootView.findViewById(R.id.pb_cat);
        emptyView = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_cat);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                itemOpener.openItem(position, "");
            }
        }));
        // a view made again shows the adapter that the first one got
        if (adapter != null) recyclerView.setAdapter(adapter);
        // show option menu
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Only the first call creates the adapter, and it wraps AppState.deviceArtists directly. Every
     * call still re-checks the empty state.
     */
    private void bindAdapter() {
        if (adapter == null) {
            adapter = new ArtistAdapter2(getActivity(), AppState.deviceArtists);
            recyclerView.setAdapter(adapter);
            loaded = true;
        }
        updateEmptyState();
    }

    public void updateEmptyState() {
        if (AppState.deviceArtists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Cleared first so that repeated calls do not stack copies of the message view.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View messageView = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) messageView.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // No retry is offered for an empty artist list.
            messageView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(messageView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A null recyclerView means onCreateView has not run, and LoadArtistsTask would touch
        // missing views. Loading starts only when setUserVisibleHint is called with true, the views exist, and
        // loaded is still false.
        if (isVisibleToUser && recyclerView != null) {
            if (!loaded)
                new LoadArtistsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (!(adapter == null || searchView.isIconified())) {
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();
            }
            // Returns true whether or not a filter ran.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    class LoadArtistsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Skips the query when the shared list is already filled. onPostExecute still binds
            // the adapter.
            if (AppState.deviceArtists.size() == 0) {
                loadArtists();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // bindAdapter passes getActivity() to the adapter, so binding is skipped when getActivity() is null.
            if (getActivity() != null) {
                bindAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
