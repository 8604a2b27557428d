// Stand-in for com.irfaan008.irbottomnavigation.SpaceOnClickListener (SpaceNavigationView library,
// not served): taps on the bottom navigation.
package com.irfaan008.irbottomnavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
