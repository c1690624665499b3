/*
 * Opens MainActivity against the stub server and checks the home feed: the carousel, the
 * four-entry grid, goods rows with price and coupon text, paging, refresh, and the error view when
 * the server is down or refuses. Rows are reached by scrolling the RecyclerView to them. Clicks go
 * through started(), which idles the looper, clicks, and returns the next started intent. Carousel
 * slides are matched by ViewPager's private page position. openHome sets the activity, list and
 * adapter fields that the helpers read, so it (or the same assignments) must run first.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.ui.activity.BusnessAreaActivity;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.activity.MineFavouriteActivity;
import com.melneza.litemall.ui.activity.PddOrderCommentListActivity;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.youth.banner.Banner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import server.StubServer;

/** Jobs 10 and 11: the home feed and where its entries lead. */
public class HomeFeedTest extends AppTest {

    private MainActivity activity;
    private RecyclerView list;
    private HomeAdapter adapter;

    private void openHome() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.swipe_target);
        adapter = (HomeAdapter) list.getAdapter();
        // Type 1001 at position 0 is the carousel row. Waiting for it as well as a non-empty
        // adapter means the fetched first page is in, not just any first row.
        waitFor(() -> adapter.getItemCount() > 0 && adapter.getItemViewType(0) == 1001);
    }

    /**
     * Only sections carrying a goods item are counted, so carousel and entry rows are left out.
     * For example, after a refresh there are 12 items, two of them header rows, which gives 10
     * goods.
     */
    private int goodsCount() {
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            count += ((HomeSection) adapter.getItem(i)).getGoodsDetail() != null ? 1 : 0;
        }
        return count;
    }

    /**
     * RecyclerView only binds holders near the visible area, so the list is scrolled first and the
     * wait lasts until layout produces the holder. A position past the adapter's end would never
     * match.
     */
    private View row(int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent started(Runnable click) {
        // 600 ms of main-looper time runs posts queued by earlier steps before the click. The
        // result is null if the click started nothing, and callers then fail on getComponent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The Banner's first child is its ViewPager. Pages are matched by LayoutParams.position, a
     * private field read by reflection, because the order of the child views is not taken to be
     * the page order.
     */
    private Intent clickSlide(int position) throws Exception {
        ViewPager pager = (ViewPager) ((Banner) row(0).findViewById(R.id.banner)).getChildAt(0);
        java.lang.reflect.Field page = ViewPager.LayoutParams.class.getDeclaredField("position");
        page.setAccessible(true);
        return started(() -> {
            // With smoothScroll false the page changes at once, so its view can be found below; if
            // no child matches, nothing is clicked and started() returns null.
            pager.setCurrentItem(position, false);
            for (int i = 0; i < pager.getChildCount(); i++) {
                try {
                    if (page.getInt(pager.getChildAt(i).getLayoutParams()) == position) {
                        pager.getChildAt(i).performClick();
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /**
     * Row 1 is the entry grid. index is the order of the laid-out child views, which follows
     * adapter order while all four entries are on screen.
     */
    private Intent clickEntry(int index) throws Exception {
        RecyclerView grid = row(1).findViewById(R.id.recyclerView);
        return started(() -> grid.getChildAt(index).findViewById(R.id.container).performClick());
    }

    @Test
    public void feedShowsCarouselEntriesAndGoodsThenPages() throws Exception {
        openHome();
        assertEquals(3, ((ViewPager) ((Banner) row(0).findViewById(R.id.banner)).getChildAt(0)).getAdapter().getCount());
        RecyclerView grid = row(1).findViewById(R.id.recyclerView);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("我的喜欢", ((TextView) grid.getChildAt(0).findViewById(R.id.tv)).getText().toString());
        assertEquals("赚钱", ((TextView) grid.getChildAt(1).findViewById(R.id.red_pot)).getText().toString());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.red_pot).getVisibility());
        assertEquals(10, goodsCount());
        assertEquals("纯棉短袖T恤", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("19.9", ((TextView) row(2).findViewById(R.id.retial_price_tv)).getText().toString());
        assertEquals("喜欢减¥3", ((TextView) row(2).findViewById(R.id.juan_price)).getText().toString());

        SmartRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // The first load-more adds a page, taking the goods from 10 to 12. The second load-more
        // brings no more goods: after 2 s of looper time and once the footer has closed, the count
        // is still 12.
        refresh.autoLoadMore();
        waitFor(() -> goodsCount() == 12);
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !refresh.getState().isOpening);
        assertEquals(12, goodsCount());

        // A refresh drops the added page: 10 goods again, the carousel first, type 1004 second,
        // and 12 items in all.
        refresh.autoRefresh();
        waitFor(() -> goodsCount() == 10 && adapter.getItemViewType(0) == 1001);
        assertEquals(1004, adapter.getItemViewType(1));
        assertEquals(12, adapter.getItemCount());
    }

    /** A failed first load shows the error view and a toast; the reload button fetches the page again. */
    @Test
    public void failedLoadShowsErrorAndReloadFillsTheFeed() throws Exception {
        // The port is kept so that the restarted server listens where the app's client already
        // points.
        int port = server.port();
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = activity.findViewById(R.id.net_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("请求数据异常", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.refreshLayout).getVisibility());

        // list and adapter are read here because openHome is not used in this test and the fields
        // would otherwise be unset.
        server = StubServer.start(port);
        list = activity.findViewById(R.id.swipe_target);
        adapter = (HomeAdapter) list.getAdapter();
        activity.findViewById(R.id.reload_btn).performClick();
        waitFor(() -> goodsCount() == 10);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshLayout).getVisibility());
    }

    /** A first page refused with a code other than 1 also shows the error view and its reload button. */
    @Test
    public void refusedFirstPageShowsTheErrorView() throws Exception {
        // The temporary server answers with REFUSAL. The finally block brings the normal server
        // back whether or not the wait succeeds, so a failure here does not leave later tests
        // talking to it.
        MockWebServer busy = answerAll(new MockResponse().setBody(REFUSAL));
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View error = activity.findViewById(R.id.net_error);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            backToServer(busy);
        }
        // Checked after the normal server is back: the loading view must be hidden once the error
        // view is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void goodsEntriesAndSlidesOpenTheirScreens() throws Exception {
        openHome();
        // A Runnable cannot throw checked exceptions, so the Exception that row() may throw is
        // wrapped in a RuntimeException.
        Intent detail = started(() -> { try { row(2).performClick(); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(LiteMallItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10001", detail.getStringExtra("id"));
        assertEquals("纯棉短袖T恤", detail.getStringExtra("name"));
        assertEquals("3", detail.getStringExtra("pdd_coupon_discount_s"));
        // The trace id passed on is the one this feed section carries, and it must not be empty.
        assertEquals(((HomeSection) adapter.getItem(2)).traceId, detail.getStringExtra("rec_trace_id"));
        assertFalse(detail.getStringExtra("rec_trace_id").isEmpty());

        // Entry 2 opens an area screen; its params map carries the prefecture id the area is
        // loaded with.
        Intent area = clickEntry(2);
        assertEquals(BusnessAreaActivity.class.getName(), area.getComponent().getClassName());
        assertEquals("9块9包邮", area.getStringExtra("title"));
        assertEquals("cheap", ((HashMap) area.getSerializableExtra("params")).get("prefecture_id"));

        // The three slides lead, in order, to a goods page, an area screen and a web page.
        Intent slideGoods = clickSlide(0);
        assertEquals(LiteMallItemDetailActivity.class.getName(), slideGoods.getComponent().getClassName());
        assertEquals("10001", slideGoods.getStringExtra("id"));
        Intent slideArea = clickSlide(1);
        assertEquals(BusnessAreaActivity.class.getName(), slideArea.getComponent().getClassName());
        assertEquals("爆款热销", slideArea.getStringExtra("title"));
        assertEquals("hot", ((HashMap) slideArea.getSerializableExtra("params")).get("prefecture_id"));
        Intent web = clickSlide(2);
        assertEquals(X5WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.vendor.example/activity/new_user", web.getStringExtra("url"));
    }

    /** The favourites and comment-order entries need an account: logged out they open the login screen. */
    @Test
    public void accountEntriesAskForLoginFirst() throws Exception {
        openHome();
        assertEquals(LoginActivity.class.getName(), clickEntry(0).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), clickEntry(1).getComponent().getClassName());
        // After a login the same two entries open their account screens instead of the login
        // screen.
        login("13800000110");
        Intent favourites = clickEntry(0);
        assertEquals(MineFavouriteActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals("haohaoping", favourites.getStringExtra("product_name"));
        assertEquals(PddOrderCommentListActivity.class.getName(), clickEntry(1).getComponent().getClassName());
    }
}
