/*
 * Shows a combined search in which one request returns songs, artists and albums, each in its own
 * horizontal list with a count, inside a results layout that hides empty sections.
 * loadSearchResults sends page 1 of the query in AppState.searchText; its callback fills the three
 * lists, sets the counts and builds adapters, and updateEmptyState then chooses between the
 * sections and an error layout. Submitting a query clears the lists and loads again. Tapping a
 * song plays the whole song list from that position through PlayerService, and tapping an artist
 * or album opens SongByCatActivity. The "all" buttons push the per-type search fragments onto the
 * back stack; AlbumSearchFragment reads the same AppState.searchText.
 */
package app.ralrarix.ultra.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.SearchCallback;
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
    /**
     * The three result lists are owned by the fragment and passed to the adapters; the submit path
     * clears all three before a new search.
     */
    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArtistAdapter artistAdapter;
    private AlbumAdapter2 albumAdapter;
    private RecyclerView songsList, artistsList, albumsList;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    /**
     * The totals show counts in parentheses, such as "(12)"; the buttons open the full per-type
     * searches.
     */
    private TextView artistsTotal, albumsTotal, songsTotal, artistsButton, albumsButton, songsAllButton;
    private LinearLayout resultsLayout, songsSection, artistsSection, albumsSection;
    private String errorMessage;
    private SearchApi searchApi;

    public SearchFragment() {
    }

    /**
     * Without a network the internet error layout is shown and no request is made.
     */
    private void loadSearchResults() {
        if (searchApi.isNetworkAvailable()) {
            new SearchTask(
                    new SearchCallback() {
                        @Override
                        public void onStart() {
                            songs.clear();
                            // Results and empty view are both hidden while the request runs, so
                            // neither stale state shows behind the spinner.
                            emptyView.setVisibility(View.GONE);
                            resultsLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onEnd(String result, ArrayList<Song> result_song, ArrayList<Artist> result_artist, ArrayList<Album> result_album) {
                            if (getActivity() != null) {
                                if (result.equals("1")) {
                                    // Preset to the no-data message, so that if all three lists
                                    // come back empty, updateEmptyState in setupAdapters shows the
                                    // no-data layout.
                                    errorMessage = getString(R.string.err_no_data_found);
                                    songs.addAll(result_song);
                                    artists.addAll(result_artist);
                                    albums.addAll(result_album);
                                    // The counts come from the lists after appending, so 3
                                    // returned albums gives "(3)".
                                    albumsTotal.setText("(" + albums.size() + ")");
                                    artistsTotal.setText("(" + artists.size() + ")");
                                    songsTotal.setText("(" + songs.size() + ")");
                                    setupAdapters();
                                } else {
                                    errorMessage = getString(R.string.err_server);
                                    updateEmptyState();
                                }
                            }
                            // Runs outside the activity check, so the spinner is hidden after
                            // every answer.
                            progressBar.setVisibility(View.GONE);
                        }
                    },
                    searchApi.buildRequest("song_search", 1, "", "", AppState.searchText, "", "", "", "", "", "", "", "", "", "", "", "", null)
            ).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Fresh adapters are built over the same lists on each result, then the sections are shown or
     * hidden.
     */
    private void setupAdapters() {
        songAdapter = new SongAdapter(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onDataChanged() {
            }

            @Override
            public void onItemClick(int pos) {
                // Copies the whole current song list into the shared queue, marks it online and
                // stores the tapped position, all before the play action is sent to PlayerService;
                // tapping the third song stores pos 2.
                AppState.onlineQueue = true;
                AppState.songQueue.clear();
                AppState.songQueue.addAll(songs);
                // tag the queue as this list's, so another list rebuilds it on its next tap
                AppState.queueSource = "search_results";
                AppState.queueChanged = true;
                AppState.playbackPosition = pos;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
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
        // Any non-empty list shows the results layout, and each section appears only if its own
        // list has items; 0 songs, 2 artists and 5 albums hide only the songs section.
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
            // The error layout is picked by comparing errorMessage with the three error strings;
            // its retry button reruns loadSearchResults.
            emptyView.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated failures from stacking error layouts.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // With a network, stores the query, clears all three lists and notifies any existing
            // adapters so the old results vanish before the new request; without one, only a toast
            // appears.
            if (searchApi.isNetworkAvailable()) {
                // spaces are encoded for the request URL
                AppState.searchText = query.replace(" ", "%20");
                songs.clear();
                artists.clear();
                albums.clear();
                if (songAdapter != null) {
                    songAdapter.notifyDataSetChanged();
                }
                if (albumAdapter != null) {
                    albumAdapter.notifyDataSetChanged();
                }
                if (artistAdapter != null) {
                    artistAdapter.notifyDataSetChanged();
                }
                loadSearchResults();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default behaviour; only a submit
            // searches.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        // The type string picks which list pos indexes: the artist string reads artists, the
        // albums string reads albums, and any other type starts SongByCatActivity with no extras.
        searchApi = new SearchApi(getActivity(), new CategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                if (type.equals(getString(R.string.artist))) {
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artists.get(pos).getId());
                    intent.putExtra("name", artists.get(pos).getName());
                } else if (type.equals(getString(R.string.albums))) {
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(pos).getId());
                    intent.putExtra("name", albums.get(pos).getName());
                }
                startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        // Both banner containers are filled through searchApi.
        LinearLayout adView = rootView.findViewById(R.id.ll_adView);
        LinearLayout adView2 = rootView.findViewById(R.id.ll_adView2);
        searchApi.showBannerAd(adView);
        searchApi.showBannerAd(adView2);
        emptyView = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.pb_search);

        artistsList = rootView.findViewById(R.id.rv_search_artist);
        // All three result lists scroll horizontally.
        artistsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        artistsList.setItemAnimator(new DefaultItemAnimator());
        artistsList.setHasFixedSize(true);

        albumsList = rootView.findViewById(R.id.rv_search_albums);
        albumsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);

        songsList = rootView.findViewById(R.id.rv_search_songs);
        songsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        songsList.setItemAnimator(new DefaultItemAnimator());
        songsList.setHasFixedSize(true);

        resultsLayout = rootView.findViewById(R.id.ll_search);
        songsSection = rootView.findViewById(R.id.ll_search_song);
        artistsSection = rootView.findViewById(R.id.ll_search_artist);
        albumsSection = rootView.findViewById(R.id.ll_search_albums);
        artistsTotal = rootView.findViewById(R.id.tv_search_artist_tot);
        albumsTotal = rootView.findViewById(R.id.tv_search_albums_tot);
        songsTotal = rootView.findViewById(R.id.tv_search_songs_tot);
        artistsButton = rootView.findViewById(R.id.tv_search_artist);
        songsAllButton = rootView.findViewById(R.id.tv_search_songs_all);
        albumsButton = rootView.findViewById(R.id.tv_search_albums);

        // Artist and album taps pass the same type strings that the category listener above
        // checks.
        artistsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchApi.openItem(position, getString(R.string.artist));
            }
        }));

        albumsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchApi.openItem(position, getString(R.string.albums));
            }
        }));

        songsAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSearchFragment fragment = new SongSearchFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment whose index in the manager's list equals the back stack
                // count; with no entries that is index 0. The new fragment is then added into the
                // R.id.fragment container, and adding to the back stack lets Back return here.
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, fragment, getString(R.string.search_songs));
                ft.addToBackStack(getString(R.string.search_songs));
                ft.commit();
            }
        });

        artistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistSearchFragment fragment = new ArtistSearchFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, fragment, getString(R.string.search_artist));
                ft.addToBackStack(getString(R.string.search_artist));
                ft.commit();
            }
        });

        albumsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumSearchFragment fragment = new AlbumSearchFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, fragment, getString(R.string.search_albums));
                ft.addToBackStack(getString(R.string.search_albums));
                ft.commit();
            }
        });

        // The first load uses whatever AppState.searchText holds when the view is created.
        loadSearchResults();

        setHasOptionsMenu(true);
        return rootView;
    }

}
