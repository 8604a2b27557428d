/*
 * Hosts a bottom navigation bar with four tabs and a centre button. It swaps the screen shown in
 * the fragment_dash container and sets the action bar title to the screen's tag. showFragment
 * replaces the container's content for every tag except the search tag; for that one it hides the
 * current screen and adds the new one on the back stack. Home is shown on creation, and the centre
 * button starts OfflineMusicActivity. When the dashboard itself is removed, onDestroyView removes
 * the screen it placed.
 */
package app.ralrarix.ultra.albums;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.OfflineMusicActivity;
import app.ralrarix.ultra.audiomix.R;

import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceItem;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;

public class DashboardFragment extends Fragment {
    /**
     * Static, so every instance shares it; each onCreateView points it at the newest view.
     */
    static SpaceNavigationView bottomNav;
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setHasOptionsMenu(true);

        // Screens are committed through the manager that holds this fragment, not its child
        // manager, so they are not torn down with it automatically.
        fragmentManager = getFragmentManager();
        bottomNav = view.findViewById(R.id.space);
        // Restores the selected tab from saved state. It must run before the items are added.
        bottomNav.initWithSaveInstanceState(savedInstanceState);
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.artist), R.mipmap.ic_categories));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));

        // Home is shown on every view creation, before any tab is clicked.
        showFragment(new HomeFragment(), getString(R.string.home));
        bottomNav.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onItemClick(int itemIndex, String itemName) {
                // Indices follow the order of addSpaceItem above. Tab 1 is titled with the
                // recently_played string rather than its recent label.
                switch (itemIndex) {
                    case 0:
                        showFragment(new HomeFragment(), getString(R.string.home));
                        break;
                    case 1:
                        showFragment(new RecentSongsFragment(), getString(R.string.recently_played));
                        break;
                    case 2:
                        showFragment(new ArtistsFragment(), getString(R.string.artist));
                        break;
                    case 3:
                        showFragment(new LatestFragment(), getString(R.string.latest));
                        break;
                }
            }

            @Override
            public void onCentreButtonClick() {
                startActivity(new Intent(getActivity(), OfflineMusicActivity.class));
            }

            @Override
            public void onItemReselected(int itemIndex, String itemName) {

            }
        });
        return view;
    }

    public void showFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Only the search tag adds on top with a back stack entry. Tab switches replace the
        // content, so they never build up back stack entries.
        if (fragmentTag.equals(getString(R.string.search))) {
            // Hides the fragment at the index equal to the back stack count, the same rule
            // ArtistsFragment uses for its search screen.
            fragmentTransaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment_dash, fragment, fragmentTag);
            fragmentTransaction.addToBackStack(fragmentTag);
        } else {
            fragmentTransaction.replace(R.id.fragment_dash, fragment, fragmentTag);
        }
        fragmentTransaction.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragmentTag);
    }

    // The screen shown in the dashboard has no back stack entry of its own: it leaves with the dashboard
    @Override
    public void onDestroyView() {
        // Looks up whichever screen currently occupies the container.
        Fragment screen = fragmentManager.findFragmentById(R.id.fragment_dash);
        // isRemoving is false when the view is destroyed only for a configuration change, so the
        // screen survives that case.
        if (isRemoving() && screen != null) {
            fragmentManager.beginTransaction().remove(screen).commit();
        }
        super.onDestroyView();
    }

}
