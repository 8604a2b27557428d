/*
 * Hosts the app's main screen. It has a navigation drawer that swaps library screens into one
 * fragment container or launches other activities, a sliding player panel, and menu items that
 * depend on login state. On creation it fills the layout, ties the drawer menu to updateLoginMenu,
 * then either authenticates and loads online content or loads offline content, and always shows
 * the all songs screen. Screen changes go through replaceFragment, which keeps at most one screen
 * stacked on the all songs base. onBackPressed unwinds the drawer, dialog, panel and that stack in
 * turn. Shared state lives in static AppState flags and the static PlayerService player.
 */
package app.ralrarix.ultra.audiomix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ralrarix.ultra.albums.AllSongsFragment;
import app.ralrarix.ultra.albums.AlbumsFragment;
import app.ralrarix.ultra.albums.ArtistsFragment;
import app.ralrarix.ultra.albums.DashboardFragment;
import app.ralrarix.ultra.albums.DownloadsFragment;
import app.ralrarix.ultra.albums.FavouritesFragment;
import app.ralrarix.ultra.albums.MyPlaylistFragment;
import app.ralrarix.ultra.albums.PlaylistFragment;
import app.ralrarix.ultra.interfaces.AuthCallback;
import app.ralrarix.ultra.interfaces.SyncCallback;
import app.ralrarix.ultra.content.network.AuthTask;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.ItemLoader;
import app.ralrarix.ultra.utils.SearchApi;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.EventListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * EventListener is a marker interface with no methods, so implementing it adds no callbacks;
 * drawer clicks arrive through onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {
    /**
     * Drawer menu items looked up in onCreate; they stay null until then, which is why
     * updateLoginMenu checks loginItem first.
     */
    MenuItem loginItem, profileItem, suggestItem;
    SearchApi searchApi;
    /**
     * Set in onCreate and passed to every replaceFragment call; onBackPressed also reads its back
     * stack.
     */
    FragmentManager fragmentManager;
    /**
     * Created in onCreate before either load path runs, since both the online and offline paths
     * call its load.
     */
    ItemLoader itemLoader = null;

    /**
     * When the server is reachable, a logged-in user sees the profile item and a logout title and
     * icon, and a logged-out user sees a login title and icon with no profile item. When the
     * server is unreachable, the login, profile and suggest items are hidden. Called from onCreate
     * and again on each onResume.
     */
    private void updateLoginMenu() {
        if (loginItem != null) {

            if (AppState.serverAvailable) {
                if (AppState.loggedIn) {
                    profileItem.setVisible(true);
                    loginItem.setTitle(getResources().getString(R.string.logout));
                    loginItem.setIcon(getResources().getDrawable(R.mipmap.logout));
                } else {
                    profileItem.setVisible(false);
                    loginItem.setTitle(getResources().getString(R.string.login));
                    loginItem.setIcon(getResources().getDrawable(R.mipmap.login));
                }
            } else {
                suggestItem.setVisible(false);
                loginItem.setVisible(false);
                profileItem.setVisible(false);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets views inflated by this activity pick up
        // its custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void showExitDialog() {
        AlertDialog.Builder builder;

        // On Lollipop and later the dialog uses the ThemeDialog style; older versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        // The cancel handler is empty because the dialog closes itself when a button is pressed.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the TRUE set in onCreate, so the static flag tracks whether this activity
        // exists.
        AppState.activityVisible = Boolean.FALSE;

        android.media.MediaPlayer player = PlayerService.player;

        // The player service is stopped only when a player exists and is idle; if music is
        // playing, the service keeps running after this activity is destroyed.
        if (player != null && !player.isPlaying()) {
            Intent stopIntent = new Intent(getApplicationContext(), PlayerService.class);
            stopIntent.setAction("action.ACTION_STOP");
            startService(stopIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshed on each resume because the AppState login and server flags are static and can
        // change while another screen is in front.
        updateLoginMenu();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawer = findViewById(R.id.drawer_layout);

        // Each back press undoes only one thing, in this order: open drawer, showing dialog,
        // expanded player panel, stacked screen. Only when none of these applies does it offer to
        // exit.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (slidingPanel
                .getPanelState().equals(
                        SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // replaceFragment leaves at most one back-stack entry over the base fragment. With one
            // entry this reads index 0, the base fragment that the pop is about to show again, and
            // its tag becomes the title.
            String frag_title = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1).getTag();
            if (frag_title.equals(getString(R.string.dashboard)) ||
                    frag_title.equals(getString(R.string.home)) ||
                    frag_title.equals(getString(R.string.categories)) ||
                    frag_title.equals(getString(R.string.latest))) {
                // If the revealed screen's tag names one of the home-type screens, the drawer
                // highlight moves back to home.
                navigationView.setCheckedItem(R.id.nav_home);
            }

            getSupportActionBar().setTitle(frag_title);
            // The superclass call pops the back stack, removing the added screen and undoing its
            // hide of the base fragment.
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.content_frame);
        // content_main is inflated into the frame from the inherited layout, so R.id.fragment
        // exists before any fragment transaction.
        getLayoutInflater().inflate(R.layout.content_main, frameLayout);

        // navigationView, slidingPanel, contentLoader and dialog are inherited fields. The menu
        // items must be found before updateLoginMenu runs, or its null check skips the update.
        final Menu menu = navigationView.getMenu();
        loginItem = menu.findItem(R.id.nav_login);
        profileItem = menu.findItem(R.id.nav_profile);
        suggestItem = menu.findItem(R.id.nav_suggest);

        updateLoginMenu();

        AppState.activityVisible = Boolean.TRUE;
        searchApi = new SearchApi(MainActivity.this);
        searchApi.attachWindow(getWindow());


        fragmentManager = getSupportFragmentManager();

        navigationView.setNavigationItemSelectedListener(this);
        //init load
        itemLoader = new ItemLoader(this, new SyncCallback() {
            @Override
            public void onUpdate() {

            }
        });


        // Online, loading waits for the result from authenticateAndLoad. Offline, local items and
        // offline content load at once, and views and listeners are set up here.
        if (searchApi.isNetworkAvailable()) {
            authenticateAndLoad();
        } else {
            itemLoader.load();
            contentLoader.loadOffline();
            setupViews();
            setupListeners();
        }

        // Runs in both branches without waiting for authentication, so all songs is the base
        // screen from the start.
        showDefaultFragment();

    }

    @Override
    public Boolean checkStoragePermission() {
        // Returns true only when write storage access is already granted. Otherwise, on
        // Marshmallow and later, it asks for write storage and phone state with request code 1 and
        // returns false; the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean success = false;
        // Code 1 comes from checkStoragePermission: if its first permission, write storage, is
        // granted, downloads opens, which the earlier drawer click could not do. Code 999 falls
        // through to the generic check below, and any other code is ignored.
        switch (requestCode) {
            case 999:
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    success = true;
                    replaceFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }
                if (!success) {
                    Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }

        // Reached only for code 999: a denial shows the same toast, and a grant does nothing more.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            success = true;

        }
        if (!success) {
            Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
        }
    }

    public void authenticateAndLoad() {
        // The task is started with execute and reports through this callback. A success value of
        // "-1" shows an error dialog with the returned message; any other value loads items and
        // online content.
        new AuthTask(this, new AuthCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result, final String success, String message) {
                if (!success.equals("-1")) {
                    itemLoader.load();
                    contentLoader.loadContent();
                } else {
                    searchApi.showErrorDialog(getString(R.string.error_unauth_access), message);
                }
            }
        }).execute();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Library screens swap into the fragment container through replaceFragment, profile,
        // offline library, suggestion and settings open separate activities, and login is handed
        // to searchApi.
        switch (menuItem.getItemId()) {

            case R.id.nav_login:
                searchApi.startLogin();
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.nav_home:
                replaceFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_allsongs:
                replaceFragment(new AllSongsFragment(), getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_favourite:
                replaceFragment(new FavouritesFragment(), getString(R.string.favourite), fragmentManager);
                break;
            case R.id.nav_artist:
                replaceFragment(new ArtistsFragment(), getString(R.string.artist), fragmentManager);
                break;
            case R.id.nav_albums:
                replaceFragment(new AlbumsFragment(), getString(R.string.albums), fragmentManager);
                break;
            case R.id.nav_playlist:
                replaceFragment(new PlaylistFragment(), getString(R.string.playlist), fragmentManager);
                break;
            case R.id.nav_myplaylist:
                replaceFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), fragmentManager);

                break;
            case R.id.nav_music_library:
                startActivity(new Intent(this, OfflineMusicActivity.class));
                break;
            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.nav_downloads:
                // Without storage permission nothing opens here; checkStoragePermission asks for
                // it and onRequestPermissionsResult opens downloads if it is granted.
                if (checkStoragePermission()) {
                    replaceFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true marks the clicked item as selected in the drawer, which is closed for
        // every item.
        return true;
    }

    private void showDefaultFragment() {
        // The all songs name makes replaceFragment use replace, so this screen becomes the base
        // with no back-stack entry.
        replaceFragment(new AllSongsFragment(), getResources().getString(R.string.all_songs), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_allsongs);
    }

    // Clears the back stack; the all songs screen replaces the base fragment, any other is added on top of it
    public void replaceFragment(Fragment fragment, String fragmentName, FragmentManager fm) {

        // popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
        // queued per entry. executePendingTransactions then applies them, leaving only the base
        // fragment.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        fm.executePendingTransactions();
        FragmentTransaction tr = fm.beginTransaction();

        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (!fragmentName.equals(getString(R.string.all_songs))) {
            // After the pops the back-stack count is 0, so index 0 is the base fragment, hidden
            // rather than removed so back can show it again. Example: from all songs, opening
            // albums hides all songs and adds albums with one entry; opening artists next pops
            // albums, then hides all songs and adds artists.
            tr.hide(fm.getFragments().get(fm.getBackStackEntryCount()));
            tr.add(R.id.fragment, fragment, fragmentName);
            tr.addToBackStack(fragmentName);
        } else {
            // Replace removes every fragment in the container, so all songs becomes the new base
            // and no back entry is kept.
            tr.replace(R.id.fragment, fragment, fragmentName);
        }

        tr.commit();
        // The title is set at once while the commit is applied later. An expanded player panel is
        // collapsed so the new screen can be seen.
        getSupportActionBar().setTitle(fragmentName);
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }


}
