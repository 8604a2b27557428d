// Stand-in for com.irfaan008.irbottomnavigation.SpaceItem (SpaceNavigationView library, not served):
// one bottom navigation entry, a name and an icon.
package com.irfaan008.irbottomnavigation;

public class SpaceItem {

    private String itemName;
    private int itemIcon;

    public SpaceItem(String itemName, int itemIcon) {
        this.itemName = itemName;
        this.itemIcon = itemIcon;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemIcon() {
        return itemIcon;
    }
}
