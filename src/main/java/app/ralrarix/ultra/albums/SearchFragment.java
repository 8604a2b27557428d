package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.AlbumAdapter2;
import app.ralrarix.ultra.adapter.ArtistAdapter;
import app.ralrarix.ultra.adapter.SongAdapter;
import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.content.network.SearchTask;
import app.ralrarix.ultra.listener.AdapterCallback;
import app.ralrarix.ultra.listener.CategoryClickListener;
import app.ralrarix.ultra.listener.SearchCallback;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private SearchView searchView;
    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArtistAdapter artistAdapter;
    private AlbumAdapter2 albumAdapter;
    private RecyclerView songsList, artistsList, albumsList;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private TextView artistsTotal, albumsTotal, songsTotal, artistsButton, albumsButton, songsAllButton;
    private LinearLayout resultsLayout, songsSection, artistsSection, albumsSection;
    private String errorMessage;
    private SearchApi searchApi;

    public SearchFragment() {
    }

    private void loadSearchResults() {
        if (searchApi.isNetworkAvailable()) {
            SearchTask task = new SearchTask(
                    new SearchCallback() {
                        @Override
                        public void onSearchStarted() {
                            songs.clear();
                            emptyView.setVisibility(View.GONE);
                            resultsLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSearchResult(String success, ArrayList<Song> result_song, ArrayList<Artist> result_artist, ArrayList<Album> result_album) {
                            if (m() != null) {
                                if (success.equals("1")) {
                                    errorMessage = getString(R.string.err_no_data_found);
                                    songs.addAll(result_song);
                                    artists.addAll(result_artist);
                                    albums.addAll(result_album);
                                    albumsTotal.setText("(" + albums.size() + ")");
                                    artistsTotal.setText("(" + artists.size() + ")");
                                    songsTotal.setText("(" + songs.size() + ")");
                                    setupAdapters();
                                } else {
                                    errorMessage = getString(R.string.err_server);
                                    updateEmptyState();
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    },
                    searchApi.buildRequest("song_search", 1, "", "", AppState.searchQuery, "", "", "", "", "", "", "", "", "", "", "", "", null)
            );
            task.execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void setupAdapters() {
        songAdapter = new SongAdapter(m(), songs, new AdapterCallback() {
            @Override
            public void onAdapterStarted() {
            }

            @Override
            public void onItemClick(int pos) {
                AppState.isQueueUpdated = true;
                AppState.playQueue.clear();
                AppState.playQueue.addAll(songs);
                AppState.isNewPlayback = true;
                AppState.playPosition = pos;
                Intent intent = new Intent(m(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                m().startService(intent);
            }
        });
        songsList.setAdapter(songAdapter);
        artistAdapter = new ArtistAdapter(artists);
        artistsList.setAdapter(artistAdapter);
        albumAdapter = new AlbumAdapter2(albums);
        albumsList.setAdapter(albumAdapter);
        updateEmptyState();
    }

    public void updateEmptyState() {
        if (songs.size() > 0 || albums.size() > 0 || artists.size() > 0) {
            resultsLayout.setVisibility(View.VISIBLE);
            if (songs.size() > 0) {
                songsSection.setVisibility(View.VISIBLE);
            } else {
                songsSection.setVisibility(View.GONE);
            }
            if (artists.size() > 0) {
                artistsSection.setVisibility(View.VISIBLE);
            } else {
                artistsSection.setVisibility(View.GONE);
            }
            if (albums.size() > 0) {
                albumsSection.setVisibility(View.VISIBLE);
            } else {
                albumsSection.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nestedView = null;
            if (errorMessage.equals(getString(R.string.err_no_data_found))) {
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
                    loadSearchResults();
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
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean b(String query) {
            if (searchApi.isNetworkAvailable()) {
                // spaces are encoded for the request URL
                AppState.searchQuery = query.replace(" ", "%20");
                songs.clear();
                artists.clear();
                albums.clear();
                if (songAdapter != null) {
                    songAdapter.g();
                }
                if (albumAdapter != null) {
                    albumAdapter.g();
                }
                if (artistAdapter != null) {
                    artistAdapter.g();
                }
                loadSearchResults();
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
        View v = inflater.inflate(R.layout.activity_search, container, false);
        searchApi = new SearchApi(m(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String category) {
                Intent i = new Intent(m(), SongByCatActivity.class);
                if (category.equals(getString(R.string.artist))) {
                    i.putExtra("type", getString(R.string.artist));
                    i.putExtra("id", artists.get(pos).getId());
                    i.putExtra("name", artists.get(pos).getName());
                } else if (category.equals(getString(R.string.albums))) {
                    i.putExtra("type", getString(R.string.albums));
                    i.putExtra("id", albums.get(pos).getId());
                    i.putExtra("name", albums.get(pos).getName());
                }
                startActivity(i);
            }
        });
        ((MainActivity) m()).A().w(getString(R.string.search));
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        LinearLayout adView = (LinearLayout) v.findViewById(R.id.ll_adView);
        LinearLayout adView2 = (LinearLayout) v.findViewById(R.id.ll_adView2);
        searchApi.showBannerAd(adView);
        searchApi.showBannerAd(adView2);
        emptyView = (FrameLayout) v.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_search);

        artistsList = (RecyclerView) v.findViewById(R.id.rv_search_artist);
        LinearLayoutManager artistsListLayoutManager = new LinearLayoutManager(m(), LinearLayoutManager.HORIZONTAL, false);
        artistsList.setLayoutManager(artistsListLayoutManager);
        artistsList.setItemAnimator(new DefaultItemAnimator());
        artistsList.setHasFixedSize(true);

        albumsList = (RecyclerView) v.findViewById(R.id.rv_search_albums);
        LinearLayoutManager albumsListLayoutManager = new LinearLayoutManager(m(), LinearLayoutManager.HORIZONTAL, false);
        albumsList.setLayoutManager(albumsListLayoutManager);
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);

        songsList = (RecyclerView) v.findViewById(R.id.rv_search_songs);
        LinearLayoutManager songsListLayoutManager = new LinearLayoutManager(m(), LinearLayoutManager.HORIZONTAL, false);
        songsList.setLayoutManager(songsListLayoutManager);
        songsList.setItemAnimator(new DefaultItemAnimator());
        songsList.setHasFixedSize(true);

        resultsLayout = (LinearLayout) v.findViewById(R.id.ll_search);
        songsSection = (LinearLayout) v.findViewById(R.id.ll_search_song);
        artistsSection = (LinearLayout) v.findViewById(R.id.ll_search_artist);
        albumsSection = (LinearLayout) v.findViewById(R.id.ll_search_albums);
        artistsTotal = (TextView) v.findViewById(R.id.tv_search_artist_tot);
        albumsTotal = (TextView) v.findViewById(R.id.tv_search_albums_tot);
        songsTotal = (TextView) v.findViewById(R.id.tv_search_songs_tot);
        artistsButton = (TextView) v.findViewById(R.id.tv_search_artist);
        songsAllButton = (TextView) v.findViewById(R.id.tv_search_songs_all);
        albumsButton = (TextView) v.findViewById(R.id.tv_search_albums);

        artistsList.k(new RecyclerItemClickListener(m(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchApi.handleItemClick(position, getString(R.string.artist));
            }
        }));

        albumsList.k(new RecyclerItemClickListener(m(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchApi.handleItemClick(position, getString(R.string.albums));
            }
        }));

        songsAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSearchFragment fragment = new SongSearchFragment();
                FragmentTransaction ft = x().a();
                ft.q(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.m(x().f().get(x().d()));
                ft.b(R.id.fragment, fragment, getString(R.string.search_songs));
                ft.e(getString(R.string.search_songs));
                ft.g();
            }
        });

        artistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistSearchFragment fragment = new ArtistSearchFragment();
                FragmentTransaction ft = x().a();
                ft.q(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.m(x().f().get(x().d()));
                ft.b(R.id.fragment, fragment, getString(R.string.search_artist));
                ft.e(getString(R.string.search_artist));
                ft.g();
            }
        });

        albumsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumSearchFragment fragment = new AlbumSearchFragment();
                FragmentTransaction ft = x().a();
                ft.q(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.m(x().f().get(x().d()));
                ft.b(R.id.fragment, fragment, getString(R.string.search_albums));
                ft.e(getString(R.string.search_albums));
                ft.g();
            }
        });

        loadSearchResults();

        n1(true);
        return v;
    }

}
