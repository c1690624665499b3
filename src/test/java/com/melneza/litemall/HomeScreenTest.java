/*
 * Loads MainActivity against the stub server and waits until the feed's first row is the carousel
 * and at least one goods item is listed. It then checks that the bottom bar holds exactly the
 * three tab labels in order. Finally it prints the tabs, the number of carousel slides and the
 * goods names to standard output.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.model.HomeSection;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The app's first screen and its tabs; also what the README's start command runs (its first load: HomeFeedTest). */
public class HomeScreenTest extends AppTest {

    @Test
    public void homeShowsTabsAndPrintsWhatItLists() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        HomeAdapter adapter = (HomeAdapter) list.getAdapter();
        List<String> goods = new ArrayList<>();
        // The names are collected again on every check because the adapter may change between
        // checks; the names from the check that passed are the ones printed.
        waitFor(() -> {
            goods.clear();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                HomeSection section = (HomeSection) adapter.getItem(i);
                if (section.getGoodsDetail() != null) {
                    goods.add(section.getGoodsDetail().getName());
                }
            }
            return adapter.getItemViewType(0) == 1001 && !goods.isEmpty();
        });
        // getChildAt(0) is the carousel only because the list has not been scrolled, so the first
        // laid-out row is position 0.
        Banner banner = list.getChildAt(0).findViewById(R.id.banner);
        int slides = ((ViewPager) banner.getChildAt(0)).getAdapter().getCount();

        ViewGroup tabs = activity.findViewById(R.id.bottom_navigation);
        List<String> tabNames = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabNames.add(((TextView) tabs.getChildAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        // List.toString puts the names in brackets separated by ", ", so this fails on a missing
        // or extra tab as well as on a different order.
        assertEquals("[首页, 任务, 我的]", tabNames.toString());
        System.out.println("Home screen tabs: " + String.join(" | ", tabNames));
        System.out.println("Carousel: " + slides + " slides");
        for (String name : goods) {
            System.out.println("Goods: " + name);
        }
    }
}
