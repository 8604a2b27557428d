package app.ralrarix.ultra.audiomix;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ralrarix.ultra.albums.AlbumsFragment2;
import app.ralrarix.ultra.albums.ArtistsFragment2;
import app.ralrarix.ultra.albums.PlaylistsFragment;

import com.google.android.material.tabs.TabLayout;

/**
 * The device's music: albums, artists and the device's playlists in tabs. The pager gives each
 * page setUserVisibleHint, on which the fragments load (albums and artists from MediaStore into
 * AppState.deviceAlbums and AppState.deviceArtists).
 */
public class OfflineMusicActivity extends AppCompatActivity {

    private Fragment[] fragments;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_music);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_music_library));

        fragments = new Fragment[]{new AlbumsFragment2(), new ArtistsFragment2(), new PlaylistsFragment()};
        titles = new String[]{getString(R.string.albums), getString(R.string.artist), getString(R.string.playlist)};

        final ViewPager viewPager = findViewById(R.id.vp_offline);
        viewPager.setOffscreenPageLimit(fragments.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tab_offline)).setupWithViewPager(viewPager);

        // The first page is made visible before its view exists, so it is told again once the
        // pager has laid it out.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                fragments[viewPager.getCurrentItem()].setUserVisibleHint(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
