/*
 * Builds a home screen of banners, trending songs, recently played songs, artists and albums from
 * one HomeTask request. onCreateView finds the views and creates a SearchApi holding a
 * CategoryClickListener that acts on a tap by its type string. It then calls loadHomeData, whose
 * callback fills the shared lists and attaches one adapter per section. Song taps rebuild the
 * shared AppState queue when needed and start PlayerService, while artist, album and banner taps
 * open SongByCatActivity with id and name extras. The "all" links and a submitted search add
 * another fragment on top of this one and put it on the back stack.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ralrarix.ultra.adapter.AlbumAdapter2;
import app.ralrarix.ultra.adapter.ArtistAdapter;
import app.ralrarix.ultra.adapter.BannerAdapter;
import app.ralrarix.ultra.adapter.SongAdapter;
import app.ralrarix.ultra.audiomix.BaseActivity;
import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SongByCatActivity;
import app.ralrarix.ultra.interfaces.AdapterCallback;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.HomeCallback;
import app.ralrarix.ultra.content.network.HomeTask;
import app.ralrarix.ultra.model.Album;
import app.ralrarix.ultra.model.Artist;
import app.ralrarix.ultra.model.Banner;
import app.ralrarix.ultra.model.Song;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.PlaylistHelper;
import app.ralrarix.ultra.utils.RecyclerItemClickListener;
import app.ralrarix.ultra.utils.SearchApi;

import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

  private EnchantedViewPager bannerPager;
  /**
   * Horizontal lists for each section; their adapters are created only once a successful result
   * arrives in loadHomeData.
   */
  private RecyclerView artistList, songList, albumList, recentList;
  /**
   * Songs from PlaylistHelper's recent history; the recent section is shown only when this holds
   * at least three items.
   */
  private ArrayList<Song> recentSongs;
  private ArrayList<Banner> banners;

  /**
   * These lists back both the adapters and the click listener, which reads them by tapped
   * position, so their order must match what the adapters display.
   */
  private ArrayList<Artist> artists;
  private ArrayList<Album> albums;
  private ArrayList<Song> trendingSongs;
  private BannerAdapter bannerAdapter;
  private ArtistAdapter artistAdapter;
  private SongAdapter songAdapter, recentAdapter;
  private AlbumAdapter2 albumAdapter;
  private LinearLayout homeLayout;
  private SearchApi apiHelper;
  /**
   * Tag for the list the shared queue was last copied from: "trend" or "recent".
   */
  private String currentSection = "";
  private CircularProgressBar progressBar;
  private FrameLayout emptyLayout;
  private PlaylistHelper dataManager;
  private String errorMessage;
  /**
   * Containers that SearchApi fills with banner ads after every home result.
   */
  private LinearLayout adLayout, adLayout2;
  private TextView artistAllText, songsAllText, albumsAllText, recentAllText;
  private LinearLayout artistLayout, trendingLayout, albumsLayout, recentLayout;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView =
        inflater.inflate(R.layout.fragment_home, container, false);

    setHasOptionsMenu(true);

    // Created before loadHomeData runs, because that method and every click handler call into
    // apiHelper.
    apiHelper = new SearchApi(getActivity(), new CategoryClickListener() {
      @Override
      public void onCategoryClick(final int position, final String type) {
        Intent intent;
        if (type.equals(getString(R.string.songs))) {
          AppState.onlineQueue = true;
          currentSection = "trend";
          // The queue is replaced only when it came from another list. For example, if queueSource
          // is already "trend" and the user taps trending song 4, the queue stays as it is and
          // only playbackPosition becomes 4.
          if (!AppState.queueSource.equals(currentSection)) {
            AppState.songQueue.clear();
            AppState.songQueue.addAll(trendingSongs);
            AppState.queueSource = currentSection;
            // Flags the new queue contents so other code reading AppState can notice the change.
            AppState.queueChanged = true;
          }
          AppState.playbackPosition = position;
          intent = new Intent(getActivity(), PlayerService.class);
        } else if (type.equals(getString(R.string.recent))) {
          currentSection = "recent";
          AppState.onlineQueue = true;
          if (!AppState.queueSource.equals(currentSection)) {
            AppState.songQueue.clear();
            AppState.songQueue.addAll(recentSongs);
            AppState.queueSource = currentSection;
            AppState.queueChanged = true;
          }
          AppState.playbackPosition = position;
          intent = new Intent(getActivity(), PlayerService.class);
        } else if (type.equals(getString(R.string.artist))) {
          // Artists open the category screen directly and return before the player service code at
          // the end.
          Intent artistIntent = new Intent(getContext(), SongByCatActivity.class);
          artistIntent.putExtra("type", getContext().getString(R.string.artist));
          artistIntent.putExtra("id", artists.get(position).getId());
          artistIntent.putExtra("name", artists.get(position).getName());
          getContext().startActivity(artistIntent);
          return;
        } else if (type.equals(getString(R.string.albums))) {
          intent = new Intent(getActivity(), SongByCatActivity.class);
          intent.putExtra("type", getString(R.string.albums));
          intent.putExtra("id", albums.get(position).getId());
          intent.putExtra("name", albums.get(position).getName());
          startActivity(intent);
          return;
        } else if (type.equals(getString(R.string.banner))) {
          intent = new Intent(getActivity(), SongByCatActivity.class);
          intent.putExtra("type", getString(R.string.banner));
          intent.putExtra("id", banners.get(position).getId());
          intent.putExtra("name", banners.get(position).getName());
          // Banners also pass their own song collection, so the opened screen receives the
          // banner's songs as well as its id.
          intent.putExtra("songs", banners.get(position).getSongs());
          startActivity(intent);
          return;
        } else {
          // An unknown type does nothing, so no service is started.
          return;
        }
        // Only the trending and recent branches reach this point, with the queue and position
        // already set.
        intent.setAction("action.ACTION_PLAY");
        getActivity().startService(intent);
      }
    });
    dataManager = new PlaylistHelper(getActivity());

    adLayout = rootView.findViewById(R.id.ll_adView);
    adLayout2 = rootView.findViewById(R.id.ll_adView2);

    // The lists start empty; onResult only appends to them and nothing clears them, so each
    // successful load adds its items to what is already there.
    recentSongs = new ArrayList<>();
    artists = new ArrayList<>();
    banners = new ArrayList<>();
    albums = new ArrayList<>();
    trendingSongs = new ArrayList<>();

    progressBar = rootView.findViewById(R.id.pb_home);
    emptyLayout = rootView.findViewById(R.id.fl_empty);
    LayoutInflater layoutInflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The error view is inflated into emptyLayout once. Its retry button runs the whole load
    // again.
    View emptyView = layoutInflater.inflate(R.layout.layout_err_internet, null);
    emptyLayout.addView(emptyView);

    emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadHomeData();
      }
    });
    bannerPager = rootView.findViewById(R.id.viewPager_home);
    // Banner pages are scaled and keep full opacity while they scroll.
    bannerPager.useScale();
    bannerPager.removeAlpha();
    artistList = rootView.findViewById(R.id.rv_home_artist);
    artistList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    artistList.setItemAnimator(new DefaultItemAnimator());
    // Fixed size lets RecyclerView skip a layout pass when adapter contents change.
    artistList.setHasFixedSize(true);
    albumList = rootView.findViewById(R.id.rv_home_albums);
    albumList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    albumList.setItemAnimator(new DefaultItemAnimator());
    albumList.setHasFixedSize(true);
    songList = rootView.findViewById(R.id.rv_home_songs);
    songList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    songList.setItemAnimator(new DefaultItemAnimator());
    songList.setHasFixedSize(true);
    recentList = rootView.findViewById(R.id.rv_home_recent);
    recentList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    recentList.setItemAnimator(new DefaultItemAnimator());
    recentList.setHasFixedSize(true);
    homeLayout = rootView.findViewById(R.id.ll_home);
    trendingLayout = rootView.findViewById(R.id.ll_trending);
    artistLayout = rootView.findViewById(R.id.ll_artist);
    albumsLayout = rootView.findViewById(R.id.ll_albums);
    recentLayout = rootView.findViewById(R.id.ll_recent);

    artistAllText = rootView.findViewById(R.id.tv_home_artist_all);
    songsAllText = rootView.findViewById(R.id.tv_home_songs_all);
    albumsAllText = rootView.findViewById(R.id.tv_home_albums_all);
    recentAllText = rootView.findViewById(R.id.tv_home_recent_all);

    // Runs after every view used by the callbacks has been looked up. The adapters themselves are
    // attached later, when the result arrives.
    loadHomeData();

    // Artist and album taps are caught at the RecyclerView level and passed to apiHelper with the
    // same type strings the category listener compares against.
    artistList.addOnItemTouchListener(
        new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
          @Override
          public void onItemClick(View childView, int position) {
            apiHelper.openItem(position, getString(R.string.artist));
          }
        }));
    albumList.addOnItemTouchListener(
        new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
          @Override
          public void onItemClick(View childView, int position) {
            apiHelper.openItem(position, getString(R.string.albums));
          }
        }));

    // The "all" links hide the current fragment and add the full list on top of it
    artistAllText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ArtistsFragment artistsFragment = new ArtistsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Hides the fragment whose index in the manager's list equals the back stack depth. With
        // no entries on the back stack, that is index 0.
        ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
        ft.add(R.id.fragment, artistsFragment, getString(R.string.artist));
        ft.addToBackStack(getString(R.string.artist));
        ft.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
      }
    });

    albumsAllText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlbumsFragment albumsFragment = new AlbumsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
        ft.add(R.id.fragment, albumsFragment, getString(R.string.albums));
        ft.addToBackStack(getString(R.string.albums));
        ft.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
      }
    });

    songsAllText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AllSongsFragment allSongsFragment = new AllSongsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
        ft.add(R.id.fragment, allSongsFragment, getString(R.string.all_songs));
        ft.addToBackStack(getString(R.string.all_songs));
        ft.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));
      }
    });

    recentAllText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // "See all" for recent songs switches the dashboard's bottom navigation to item 1
          // instead of adding a fragment. Any exception is only printed.
          DashboardFragment.bottomNav.changeCurrentItem(1);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    return rootView;
  }

  private void updateSectionVisibility() {
    // The recent section needs at least three songs: with 2 it is hidden, with 3 it is shown. The
    // other sections are hidden only when their list is empty.
    if (recentSongs.size() < 3) {
      recentLayout.setVisibility(View.GONE);
    } else {
      recentLayout.setVisibility(View.VISIBLE);
    }
    if (trendingSongs.size() == 0) {
      trendingLayout.setVisibility(View.GONE);
    } else {
      trendingLayout.setVisibility(View.VISIBLE);
    }
    if (artists.size() == 0) {
      artistLayout.setVisibility(View.GONE);
    } else {
      artistLayout.setVisibility(View.VISIBLE);
    }
    if (albums.size() == 0) {
      albumsLayout.setVisibility(View.GONE);
    } else {
      albumsLayout.setVisibility(View.VISIBLE);
    }
  }

  private void loadHomeData() {
    // Without a network the request is never made; the error layout shows the no-connection
    // message and the progress bar is hidden.
    if (apiHelper.isNetworkAvailable()) {
      new HomeTask(new HomeCallback() {
        @Override
        public void onStart() {
          emptyLayout.setVisibility(View.GONE);
          homeLayout.setVisibility(View.GONE);
          progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResult(String result, ArrayList<Banner> bannerList,
            ArrayList<Album> albumList, ArrayList<Artist> artistList,
            ArrayList<Song> songList) {
          // A result that arrives after the fragment has left its activity is dropped, because
          // getString and the view updates below need an attached activity.
          if (getActivity() != null) {
            // The string "1" marks success; any other value shows the server error text in the
            // empty layout.
            if (result.equals("1")) {
              banners.addAll(bannerList);
              albums.addAll(albumList);
              artists.addAll(artistList);
              trendingSongs.addAll(songList);
              // Adds up to the amount PlaylistHelper gives for the limit "15" from its recent
              // history.
              recentSongs.addAll(dataManager.getRecentSongs(true, "15"));
              // a list loaded again is not the one the queue was copied from
              if (AppState.queueSource.equals("recent")) AppState.queueSource = "";

              // Nothing queued yet: queue the trending songs and hand the first one to the player
              if (AppState.songQueue.size() == 0 && songList.size() > 0) {
                // Only the fresh trending list from this result is queued, and its first song
                // starts playing through the host BaseActivity.
                AppState.songQueue.addAll(songList);
                ((BaseActivity) getActivity()).playSong(AppState.songQueue.get(0), "home");
              }
              // Must run after the lists are filled, because visibility depends on their sizes.
              updateSectionVisibility();
              bannerAdapter = new BannerAdapter(getActivity(), banners, apiHelper);
              bannerPager.setAdapter(bannerAdapter);
              // With more than two banners the pager starts on the second page. For example, 3
              // banners open at item 1, while 2 banners stay at item 0.
              if (bannerAdapter.getCount() > 2) bannerPager.setCurrentItem(1);
              artistAdapter = new ArtistAdapter(artists);
              // HomeFragment.this is needed because the callback's parameters artistList, songList
              // and albumList hide the fields of the same names.
              HomeFragment.this.artistList.setAdapter(artistAdapter);
              songAdapter = new SongAdapter(getActivity(), trendingSongs, new AdapterCallback() {
                @Override
                public void onItemClick(int position) {
                  // The connection is checked again at tap time, so a song tapped while offline
                  // shows a toast instead of starting playback.
                  if (apiHelper.isNetworkAvailable()) {
                    apiHelper.openItem(position, getString(R.string.songs));
                  } else {
                    Toast.makeText(getActivity(),
                        getResources().getString(R.string.err_internet_not_conn),
                        Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onDataChanged() {

                }
              });
              HomeFragment.this.songList.setAdapter(songAdapter);
              recentAdapter = new SongAdapter(getActivity(), recentSongs, new AdapterCallback() {
                @Override
                public void onItemClick(int position) {
                  if (apiHelper.isNetworkAvailable()) {
                    // Recent songs are handled the same way as trending ones, but under the recent
                    // type, so the category listener rebuilds the queue from recentSongs.
                    apiHelper.openItem(position, getString(R.string.recent));
                  } else {
                    Toast.makeText(getActivity(),
                        getResources().getString(R.string.err_internet_not_conn),
                        Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onDataChanged() {

                }
              });
              recentList.setAdapter(recentAdapter);
              albumAdapter = new AlbumAdapter2(albums);
              HomeFragment.this.albumList.setAdapter(albumAdapter);
              // The content layout is shown only on success; on failure it stays hidden from
              // onStart.
              homeLayout.setVisibility(View.VISIBLE);
              errorMessage = getString(R.string.err_no_artist_found);
            } else {
              errorMessage = getString(R.string.err_server);
              ((TextView) emptyLayout.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
              emptyLayout.setVisibility(View.VISIBLE);
            }
            // The spinner is hidden in both the success and the error branch.
            progressBar.setVisibility(View.GONE);
          }
          // Ads are requested after every result, success or failure, outside the activity check.
          apiHelper.showBannerAd(adLayout);
          apiHelper.showBannerAd(adLayout2);
        }
      }, apiHelper.buildRequest("home", 0, "", "", "", "",
          "", "", "", "", "", "", "", "", "",
          "", "", null)).execute();
    } else {
      ((TextView) emptyLayout.findViewById(R.id.tv_empty_msg)).setText(R.string.err_internet_not_conn);
      emptyLayout.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first stops search items from being added twice, and removes entries left by other
    // menus.
    menu.clear();
    inflater.inflate(R.menu.menu_search, menu);
    // The search item collapses into an icon and expands into a SearchView when tapped.
    MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

    SearchView sv = (SearchView) menu.findItem(R.id.menu_search).getActionView();
    sv.setOnQueryTextListener(searchListener);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Created when the fragment object is built, so it exists before onCreateOptionsMenu attaches
   * it.
   */
  androidx.appcompat.widget.SearchView.OnQueryTextListener searchListener =
      new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
          // Spaces are encoded before the text is stored in AppState. For example, "rock music" is
          // stored as "rock%20music".
          AppState.searchText = s.replace(" ", "%20");
          SearchFragment searchFragment = new SearchFragment();
          FragmentManager fragmentManager = getFragmentManager();
          FragmentTransaction ft = fragmentManager.beginTransaction();
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
          // Hides the fragment registered under the home tag, then adds the search results on top
          // and puts them on the back stack.
          ft.hide(fragmentManager.findFragmentByTag(getString(R.string.home)));
          ft.add(R.id.fragment, searchFragment, getString(R.string.search));
          ft.addToBackStack(getString(R.string.search));
          ft.commit();
          return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
          // Returning false leaves typing to the SearchView's default handling; a search runs only
          // on submit.
          return false;
        }
      };
}
