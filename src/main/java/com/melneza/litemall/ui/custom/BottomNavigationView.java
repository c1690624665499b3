/*
 * Builds a bottom bar of equal-width tabs, each an inflated icon-and-title view, and keeps one tab
 * visually selected. The constructor fills tabItems in initTabs and then inflates one child view
 * per item, so list index and child index always match. Taps, selectByKey and selectTab all end in
 * selectTab, which repaints every tab's icon and title state. A registered listener is told about
 * taps after the selection has already been updated.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melneza.litemall.R;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout {
    /**
     * Tab data in the same order as the child views; selectTab, selectByKey and getTabIndex use
     * one index for both this list and getChildCount().
     */
    protected List<TabItem> tabItems = new ArrayList<>();//items
    private int selectedIndex = 0;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onClick(int index, TabItem item);
    }

    /**
     * Pairs a tab's fixed data with the views bound later; iconView, titleView and position stay
     * unset until inflateTabViews runs.
     */
    public class TabItem {
        public String key;
        public ImageView iconView;
        public TextView titleView;
        public int position;

        public String title;
        public int selectedIconRes;
        public int unselectedIconRes;
        public boolean highlighted = false;

        /**
         * When nonzero and selection is animated, selectTab shows this resource instead of
         * selectedIconRes and casts it to AnimationDrawable, so it must be a frame animation; zero
         * means no animation.
         */
        public int animationRes;

        public TabItem(String title, int selectedIconRes, int unselectedIconRes, boolean highlighted) {
            super();
            this.title = title;
            this.selectedIconRes = selectedIconRes;
            this.unselectedIconRes = unselectedIconRes;
            this.highlighted = highlighted;
        }
    }

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initTabs must run first, because inflateTabViews creates one child per entry already in
        // tabItems.
        initTabs();
        inflateTabViews();
    }

    protected void initTabs() {

        TabItem tab;
        tab = new TabItem(getContext().getString(R.string.navigation_one), R.drawable.bottom_navigation_home_selected, R.drawable.bottom_navigation_home_unselected, false);
        // Keys are what selectByKey and getTabIndex match on; inflateTabViews selects this one at
        // start.
        tab.key = "key_feed_flow";
        tabItems.add(tab);

        tab = new TabItem(getContext().getString(R.string.navigation_two), R.drawable.bottom_navigation_task_selected, R.drawable.bottom_navigation_task_unselected, true);
        tab.key = "key_task";
        tabItems.add(tab);


        tab = new TabItem(getContext().getString(R.string.navigation_three), R.drawable.bottom_navigation_mine_selected, R.drawable.bottom_navigation_mine_unselected, false);
        tab.key = "key_person_center";
        tabItems.add(tab);


    }

    protected void inflateTabViews() {

        // Clearing first keeps a repeated call from adding a second set of tabs, and positions
        // restart at zero.
        removeAllViews();

        int position = 0;
        for (final TabItem item : tabItems) {
            // Inflated without a parent, so the layout params are supplied by addView below.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.litemall_bottom_navaiigation_layout, null);
            item.iconView = (ImageView) view.findViewById(R.id.tab_image);
            item.titleView = (TextView) view.findViewById(R.id.tab_text);
            ((TextView) view.findViewById(R.id.tab_text)).setText(item.title);
            item.position = position;

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection happens before the listener runs, so the listener already sees the
                    // tapped tab highlighted.
                    selectTab(item.position, true);
                    if (itemClickListener != null) {
                        itemClickListener.onClick(item.position, item);
                    }
                }
            });

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Equal weights split the row evenly, e.g. three tabs each take a third of the width.
            params.weight = 1.0F;
            addView(view, params);
            position++;
        }

        // The initial selection is not animated.
        selectByKey("key_feed_flow", false);
    }

    /**
     * Matching is a linear scan by key; if no tab has the key, the current selection is left
     * unchanged.
     */
    public void selectByKey(String key, boolean animate) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            if (tabItems.get(i).key.equals(key)) {
                selectTab(i, animate);
                return;
            }
        }
    }

    /**
     * Every tab is reset to its unselected look except the one at index; an out-of-range index
     * such as -1 leaves all tabs unselected and selectedIndex unchanged.
     */
    public void selectTab(int index, boolean animate) {

        int limit = getChildCount();
        if (limit > 0) {
            for (int i = 0; i < limit; i++) {
                TabItem item = tabItems.get(i);
                item.iconView.clearAnimation();
                // Clearing the animation and tag on every tab stops a previous frame animation
                // before the icon is replaced.
                item.iconView.setTag("");
                if (i == index) {
                    selectedIndex = i;
                    if (animate && item.animationRes != 0) {
                        item.iconView.setImageResource(item.animationRes);
                        AnimationDrawable animDrawable = (AnimationDrawable) item.iconView.getDrawable();
                        animDrawable.start();
                        item.titleView.setSelected(true);
                    } else {
                        item.iconView.setImageResource(item.selectedIconRes);
                        item.titleView.setSelected(true);
                    }
                } else {
                    item.iconView.setImageResource(item.unselectedIconRes);
                    item.titleView.setSelected(false);
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Returns the child index for a key, e.g. "key_task" gives 1, or -1 when nothing matches.
     */
    public int getTabIndex(String key) {

        int limit = getChildCount();
        for (int i = 0; i < limit; i++) {
            if (tabItems.get(i).key.equals(key)) {
                return i;
            }
        }

        return -1;
    }
}
