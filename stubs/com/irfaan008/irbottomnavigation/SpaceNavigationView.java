// Stand-in for com.irfaan008.irbottomnavigation.SpaceNavigationView (SpaceNavigationView library,
// not served): a row of items (icon and name) with a centre button in the middle.
package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SpaceNavigationView extends LinearLayout {

    private ArrayList<SpaceItem> items = new ArrayList<>();
    private ArrayList<TextView> itemNames = new ArrayList<>();
    private SpaceOnClickListener listener;
    private int currentItem = 0;
    private static final int ACTIVE = Color.parseColor("#E91E63");

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * The bundle is ignored here and the row always starts on the first item, unlike the
     * SpaceNavigationView library, which restores the selected item from a bundle that its own
     * onSaveInstanceState filled.
     */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved by the callers, so every start opens on the first item.
        currentItem = 0;
    }

    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        buildRow();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    public void changeCurrentItem(int index) {
        selectItem(index);
        if (listener != null) {
            listener.onItemClick(index, items.get(index).getItemName());
        }
    }

    private void selectItem(int index) {
        currentItem = index;
        for (int i = 0; i < itemNames.size(); i++) {
            itemNames.get(i).setTextColor(i == currentItem ? ACTIVE : Color.GRAY);
        }
    }

    /**
     * Rebuilds the whole row: the first half of the items, the centre button, then the rest.
     */
    private void buildRow() {
        removeAllViews();
        itemNames.clear();
        int half = (items.size() + 1) / 2;
        for (int i = 0; i < items.size(); i++) {
            if (i == half) {
                addView(makeCentreButton());
            }
            addView(makeItemView(i));
        }
        if (items.size() == half) {
            addView(makeCentreButton());
        }
        selectItem(currentItem);
    }

    private View makeCentreButton() {
        TextView centre = new TextView(getContext());
        centre.setText("\u266B");
        centre.setTextSize(24);
        centre.setGravity(Gravity.CENTER);
        centre.setTextColor(Color.WHITE);
        centre.setBackgroundColor(ACTIVE);
        centre.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        centre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        return centre;
    }

    private View makeItemView(final int index) {
        LinearLayout itemView = new LinearLayout(getContext());
        itemView.setOrientation(VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        itemView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(items.get(index).getItemIcon());
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        icon.setLayoutParams(new LayoutParams(size, size));
        itemView.addView(icon);

        TextView name = new TextView(getContext());
        name.setText(items.get(index).getItemName());
        name.setGravity(Gravity.CENTER);
        itemView.addView(name);
        itemNames.add(name);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == currentItem) {
                    if (listener != null) {
                        listener.onItemReselected(index, items.get(index).getItemName());
                    }
                } else {
                    changeCurrentItem(index);
                }
            }
        });
        return itemView;
    }
}
