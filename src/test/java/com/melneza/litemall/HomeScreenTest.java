package com.melneza.litemall;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.model.HomeSection;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The app's first screen filled from the server; also what the README's start command runs. */
public class HomeScreenTest extends AppTest {

    @Test
    public void homeShowsServerCarouselGoodsAndTabs() throws Exception {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs", "server", "seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        HomeAdapter adapter = (HomeAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() > 0 && adapter.getItemViewType(0) == 1001);

        Banner banner = list.getChildAt(0).findViewById(R.id.banner);
        int slides = ((ViewPager) banner.getChildAt(0)).getAdapter().getCount();
        assertEquals(seed.getAsJsonArray("carousel").size(), slides);
        List<String> goods = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            HomeSection section = (HomeSection) adapter.getItem(i);
            if (section.getGoodsDetail() != null) {
                goods.add(section.getGoodsDetail().getName());
            }
        }
        List<String> expected = new ArrayList<>();
        for (JsonElement g : seed.getAsJsonArray("goods")) {
            if (expected.size() < seed.get("page_size").getAsInt()) {
                expected.add(g.getAsJsonObject().get("name").getAsString());
            }
        }
        assertEquals(expected, goods);
        int first = adapter.getItemCount() - goods.size();
        list.scrollToPosition(first);
        waitFor(() -> list.findViewHolderForAdapterPosition(first) != null);
        TextView title = list.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.title);
        assertEquals(expected.get(0), title.getText().toString());

        ViewGroup tabs = activity.findViewById(R.id.bottom_navigation);
        List<String> tabNames = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabNames.add(((TextView) tabs.getChildAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals("[首页, 任务, 我的]", tabNames.toString());
        System.out.println("Home screen tabs: " + String.join(" | ", tabNames));
        System.out.println("Carousel: " + slides + " slides");
        for (String name : goods) {
            System.out.println("Goods: " + name);
        }
    }
}
