package app.ralrarix.ultra.albums;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.o;

import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.OfflineMusicActivity;
import app.ralrarix.ultra.audiomix.R;

import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.k;
import com.irfaan008.irbottomnavigation.l;

public class DashboardFragment extends Fragment {
    static SpaceNavigationView bottomNav;
    private i fragmentManager;

    @Override
    public View k0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        n1(true);

        fragmentManager = x();
        bottomNav = (SpaceNavigationView) view.findViewById(R.id.space);
        bottomNav.m(savedInstanceState);
        bottomNav.f(new k(L(R.string.home), R.mipmap.ic_home_bottom));
        bottomNav.f(new k(L(R.string.recent), R.mipmap.ic_recent));
        bottomNav.f(new k(L(R.string.artist), R.mipmap.ic_categories));
        bottomNav.f(new k(L(R.string.latest), R.mipmap.ic_latest));

        showFragment(new HomeFragment(), L(R.string.home));
        bottomNav.setSpaceOnClickListener(new l() {
            @Override
            public void a(int itemIndex, String itemName) {
                Fragment fragment;
                switch (itemIndex) {
                    case 0:
                        fragment = new HomeFragment();
                        showFragment(fragment, L(R.string.home));
                        break;
                    case 1:
                        fragment = new RecentlyPlayedFragment();
                        showFragment(fragment, L(R.string.recently_played));
                        break;
                    case 2:
                        fragment = new ArtistsFragment();
                        showFragment(fragment, L(R.string.artist));
                        break;
                    case 3:
                        fragment = new LatestFragment();
                        showFragment(fragment, L(R.string.latest));
                        break;
                }
            }

            @Override
            public void b() {
                Intent intent = new Intent(m(), OfflineMusicActivity.class);
                v1(intent);
            }

            @Override
            public void c(int itemIndex, String itemName) {

            }
        });
        return view;
    }

    public void showFragment(Fragment fragment, String fragmentTag) {
        o fragmentTransaction = fragmentManager.a();
        fragmentTransaction.q(4097);
        if (fragmentTag.equals(L(R.string.search))) {
            fragmentTransaction.m(fragmentManager.f().get(fragmentManager.d()));
            fragmentTransaction.b(R.id.fragment_dash, fragment, fragmentTag);
            fragmentTransaction.e(fragmentTag);
        } else {
            fragmentTransaction.o(R.id.fragment_dash, fragment, fragmentTag);
        }
        fragmentTransaction.g();
        ((MainActivity) m()).A().w(fragmentTag);
    }

}
