package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import app.ralrarix.ultra.listener.AlbumSearchCallback;
import app.ralrarix.ultra.listener.CategoryClickListener;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.EndlessScrollListener;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumSearchFragment extends Fragment {

    private ArrayList<Album> albums;
    private RecyclerView albumsList;
    private AlbumAdapter albumAdapter;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private String errorMessage;
    private int page = 1;
    private Boolean noMoreAlbums = false, reloading = false, loadingMore = false;
    private SearchApi searchApi;

    public AlbumSearchFragment() {
    }

    private void loadAlbums() {
        if (searchApi.isNetworkAvailable()) {
            AlbumSearchTask task = new AlbumSearchTask(
                    new AlbumSearchCallback() {
                        @Override
                        public void onSearchStarted() {
                            if (albums.size() == 0) {
                                albums.clear();
                                emptyView.setVisibility(View.GONE);
                                albumsList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSearchResult(String success, String error_code, String msg, ArrayList<Album> result) {
                            if (m() != null) {
                                if (success.equals("1")) {
                                    if (error_code.equals("-1")) {
                                        searchApi.showErrorDialog(getString(R.string.error_unauth_access), msg);
                                    } else {
                                        if (result.size() != 0) {
                                            page++;
                                            albums.addAll(result);
                                            setupAdapter();
                                        } else {
                                            noMoreAlbums = true;
                                            errorMessage = getString(R.string.err_no_albums_found);
                                            try {
                                                albumAdapter.hideLoadMore();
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
                                progressBar.setVisibility(View.GONE);
                                loadingMore = false;
                            }
                        }
                    },
                    searchApi.buildRequest("song_search", page, "", "", AppState.searchQuery, "album", "", "", "", "", "", "", "", "", "", "", "", null)
            );
            task.execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void setupAdapter() {
        if (!reloading) {
            albumAdapter = new AlbumAdapter(m(), albums, true);
            albumsList.setAdapter(albumAdapter);
            updateEmptyState();
        } else {
            albumAdapter.g();
        }
    }

    public void updateEmptyState() {
        if (albums.size() > 0) {
            albumsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // show-as-action flags for the search item
        b.g.p.g_2.g(menu.findItem(R.id.menu_search), 9);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean b(String query) {
            if (searchApi.isNetworkAvailable()) {
                page = 1;
                reloading = false;
                noMoreAlbums = false;
                // spaces are encoded for the request URL
                AppState.searchQuery = query.replace(" ", "%20");
                albums.clear();
                if (albumAdapter != null) {
                    albumAdapter.g();
                }
                loadAlbums();
            } else {
                Toast.makeText(m(), F().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean a(String newText) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums, container, false);
        searchApi = new SearchApi(m(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String category) {
                Intent i = new Intent(m(), SongByCatActivity.class);
                i.putExtra("type", getString(R.string.albums));
                i.putExtra("id", albumAdapter.getItem(pos).getId());
                i.putExtra("name", albumAdapter.getItem(pos).getName());
                startActivity(i);
            }
        });
        ((MainActivity) m()).A().w(getString(R.string.search_albums));
        albums = new ArrayList<>();
        emptyView = (FrameLayout) v.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_albums);
        albumsList = (RecyclerView) v.findViewById(R.id.rv_albums);
        GridLayoutManager layoutManager = new GridLayoutManager(m(), 2);
        albumsList.setLayoutManager(layoutManager);
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);
        albumsList.l(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreAlbums && !loadingMore) {
                    loadingMore = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            reloading = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });
        albumsList.k(new RecyclerItemClickListener(m(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchApi.handleItemClick(position, "");
            }
        }));
        loadAlbums();
        n1(true);
        return v;
    }

}
