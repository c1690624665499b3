/*
 * Robolectric tests that open the prefecture list and the goods detail page with intents carrying
 * the same extras the app's adapters put, then check the views, toasts, dialogs, started
 * activities and the reports recorded by the shared test server. The helpers prefecture and detail
 * build those intents, toast reads the latest toast whether it is plain or has a custom view, and
 * idle moves the main looper's clock forward so timers posted by the pages fire without real
 * waiting. The tests that rate a goods log in first through loginAndLoadConfig, let 17 seconds of
 * looper time pass before their first rating click, and destroy their page at the end.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.ui.activity.BusnessAreaActivity;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.user.AccountManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

public class ShoppingTest extends AppTest {

    /** The extras ClassifyAdapter puts for the seed's prefecture cards ("9块9包邮": cheap, 2). */
    private static Intent prefecture(String id, String contentType, String title) {
        // The params map goes in as a Serializable HashMap extra; the tests expect ("cheap", "2")
        // to list four rows and ("hot", "3") to list five.
        HashMap<String, String> params = new HashMap<>();
        params.put("prefecture_id", id);
        params.put("content_type", contentType);
        return new Intent(RuntimeEnvironment.getApplication(), BusnessAreaActivity.class)
                .putExtra("product_name", "haohaoping").putExtra("params", params).putExtra("title", title);
    }

    /** The extras HomeAdapter puts for a goods card. */
    static Intent detail(String id, String name, String discount) {
        // The coupon discount may be null, as ratingAGoodsTwiceIsRefused passes for goods 10003.
        return new Intent(RuntimeEnvironment.getApplication(), LiteMallItemDetailActivity.class)
                .putExtra("id", id).putExtra("name", name).putExtra("is_lite_mall_page", true)
                .putExtra("rec_trace_id", "t1").putExtra("pdd_coupon_discount_s", discount)
                .putExtra("product_name", "haohaoping");
    }

    /** What the latest toast says: its text, or a RewardToast's title. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with its own view has its text read from that view through text(view, 0); a
        // plain toast, or no toast at all, falls back to ShadowToast's latest text.
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return text(toast.getView(), 0);
    }

    /** Logs in and waits for the config (float-window mode) and the reward info the login fetches. */
    static void loginAndLoadConfig(String phone) throws Exception {
        login(phone);
        // Polls until the config reports goods-circle mode 0 and the static
        // ReadTimeTracker.rewardInfo is set, so clicks on the rating buttons see both.
        waitFor(() -> LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0 && ReadTimeTracker.rewardInfo != null);
    }

    static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds of looper time, so postDelayed
        // work fires at once; idle(17) covers 17 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }


    @Test
    public void prefectureListShowsItsGoodsAndPages() throws Exception {
        Activity activity = Robolectric.buildActivity(BusnessAreaActivity.class, prefecture("cheap", "2", "9块9包邮")).setup().get();
        final RecyclerView list = activity.findViewById(R.id.swipe_target);
        // The list fills asynchronously, so the test waits for the four rows, and idle(1) gives
        // the looper a second before the first holder is read.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        idle(1);
        assertEquals("9块9包邮", text(activity, R.id.title));
        assertEquals("硅胶手机壳", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));

        final SwipeToLoadLayout swipe = activity.findViewById(R.id.swipeToLoadLayout);
        // The count stays at 4 after loading more and after refreshing, so the further page adds
        // no rows and the refresh does not append a second copy of the list.
        swipe.setLoadingMore(true);
        waitFor(() -> !swipe.isLoadingMore());
        assertEquals(4, list.getAdapter().getItemCount());
        swipe.setRefreshing(true);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** A first page refused with a code other than 1 shows the error view; its reload button fills the list. */
    @Test
    public void refusedPrefecturePageShowsTheErrorViewAndReloads() throws Exception {
        // Every request now gets REFUSAL; backToServer sits in finally so it runs even when the
        // wait throws.
        MockWebServer busy = answerAll(new MockResponse().setBody(REFUSAL));
        Activity activity = Robolectric.buildActivity(BusnessAreaActivity.class, prefecture("cheap", "2", "9块9包邮")).setup().get();
        try {
            waitFor(() -> activity.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
        } finally {
            backToServer(busy);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        // The reload goes out after backToServer, and the wait below expects the four rows the
        // cheap prefecture lists.
        activity.findViewById(R.id.reload_btn).performClick();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void goodsDetailRatesThenBuys() throws Exception {
        loginAndLoadConfig("13800000001");
        ActivityController<LiteMallItemDetailActivity> page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10001", "纯棉短袖T恤", "3")).setup();
        Activity activity = page.get();
        waitFor(() -> text(activity, R.id.title).equals("纯棉短袖T恤"));
        assertEquals("¥59.0", text(activity, R.id.original_price));
        assertEquals("19.9", text(activity, R.id.retial_price_tv));
        assertEquals("20", text(activity, R.id.like_brief_tv));
        ViewGroup gallery = activity.findViewById(R.id.banner);
        // The banner's first child is a ViewPager whose adapter holds one page per gallery image,
        // two for goods 10001.
        assertEquals(2, ((ViewPager) gallery.getChildAt(0)).getAdapter().getCount());

        // Looper time moves 17 seconds before the first like, the same wait
        // ratingAGoodsTwiceIsRefused uses before its first rating.
        idle(17);
        activity.findViewById(R.id.like_ll).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("获得20金币", toast());
        View award = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("50金币", text(award, R.id.reward_tv));
        assertEquals("立即购买", text(activity, R.id.like_tv));

        // After a rating the like_ll button turns into the buy button: its second click starts
        // X5WebViewActivity with a url for goods 10001 instead of rating again.
        idle(1);
        activity.findViewById(R.id.like_ll).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getStringExtra("url").startsWith("http://shop.vendor.example/wx/goods/10001?"));
        // Drives the page through pause, stop and destroy so it does not stay alive after the
        // test.
        page.pause().stop().destroy();
    }

    @Test
    public void detailShowsSpecsAndRulesAndSendsGuestsToLogin() throws Exception {
        // Logging out first makes the like a guest's click, which starts LoginActivity straight
        // away.
        AccountManager.getInstance().logout(true);
        Activity activity = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10001", "纯棉短袖T恤", "3")).setup().get();
        waitFor(() -> text(activity, R.id.title).equals("纯棉短袖T恤"));
        activity.findViewById(R.id.like_ll).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The coupon row opens a rules dialog that its confirm button dismisses.
        activity.findViewById(R.id.coupon_ll).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(rules.isShowing());
        rules.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(rules.isShowing());

        // The spec dialog opens on the first colour in size M; clicking the second child of the
        // first chooser group changes only the colour part of the summary.
        activity.findViewById(R.id.spce_rl).performClick();
        Dialog specs = ShadowDialog.getLatestDialog();
        assertEquals("已选:白色M", text(specs.findViewById(android.R.id.content), R.id.current_chosen_tv));
        ViewGroup colours = ((ViewGroup) specs.findViewById(R.id.chosen_container)).getChildAt(0).findViewById(R.id.flowgruop);
        colours.getChildAt(1).performClick();
        assertEquals("已选:黑色M", text(specs.findViewById(android.R.id.content), R.id.current_chosen_tv));
    }

    @Test
    public void ratingAGoodsTwiceIsRefused() throws Exception {
        loginAndLoadConfig("13800000002");
        ActivityController<LiteMallItemDetailActivity> page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10003", "抽纸 3层 10包", null)).setup();
        Activity activity = page.get();
        waitFor(() -> text(activity, R.id.title).equals("抽纸 3层 10包"));
        idle(17);
        // The unlike earns 5 coins; the like after it is checked right after the click without any
        // wait, so the duplicate-rating toast must already be shown by then.
        activity.findViewById(R.id.unlike_ll).performClick();
        waitFor(() -> "获得5金币".equals(toast()));
        idle(1);
        activity.findViewById(R.id.like_ll).performClick();
        assertEquals("请勿重复评价", toast());
        page.pause().stop().destroy();
    }

    @Test
    public void listRowsSeenLongEnoughAreReportedOnce() throws Exception {
        // The hot prefecture lists five rows, so goods 10002 at position 2 is on screen.
        ActivityController<BusnessAreaActivity> page = Robolectric.buildActivity(BusnessAreaActivity.class, prefecture("hot", "3", "爆款热销")).setup();
        final RecyclerView list = page.get().findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        idle(1);
        // A pause and resume after the rows are bound, then a click on row 2; 31 seconds of looper
        // time later the click is reported while no exposure for goods 10002 has been sent yet.
        page.pause().resume();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(31);
        waitFor(() -> server.reports().contains("u_click_coinmall_goods"));
        assertFalse(server.reports().contains("\"goods_id\":\"10002\""));

        // The rows stay resumed across two real 700 ms sleeps, since idle moves only the looper
        // clock and not wall time; the final pause ends that span.
        Thread.sleep(700);
        page.pause().resume();
        Thread.sleep(700);
        page.pause();
        idle(31);
        waitFor(() -> server.reports().contains("\"goods_id\":\"10002\""));
        // Splitting on the goods key gives two pieces only when the key occurs exactly once and
        // not at the very end, so goods 10002 was reported once though it was on screen across two
        // resumed spans.
        assertEquals(2, server.reports().split("\"goods_id\":\"10002\"").length);
        assertTrue(server.reports().contains("\"event_id\":\"u_coinmall_list_exposure\""));
    }
}
