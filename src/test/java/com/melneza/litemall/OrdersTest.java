/*
 * Exercises the favourites, order list and comment-tab screens under Robolectric against the stub
 * server that AppTest starts. The server is seeded here with extra goods and orders so that each
 * list spans more than one page of 20. Each test logs in a user, or swaps in a MockWebServer that
 * answers every request, then builds an activity and waits for its RecyclerView adapter to reach
 * an expected count. Paging is driven through loadMore. The post helper calls ApiService directly
 * with the signed-in user's id and yid, either to set up server state (favourites, comments) or to
 * read the order list back.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melneza.api.ApiClient;
import com.melneza.api.ApiService;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.activity.MineFavouriteActivity;
import com.melneza.litemall.ui.activity.PddOrderCommentListActivity;
import com.melneza.litemall.ui.activity.PddOrderListActivity;
import com.melneza.litemall.ui.activity.UpLoadCommentActivity;
import com.melneza.litemall.ui.custom.CounterInPinkBg;
import com.melneza.litemall.ui.fragment.PddOrderCommentListFragment;
import com.melneza.litemall.ui.fragment.PddOrderUnCommentListFragment;
import com.melneza.litemall.user.AccountManager;
import com.tendcloud.tenddata.TCAgent;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Relies on AppTest for login, waitFor, text, answerAll, backToServer and REFUSAL.
 */
public class OrdersTest extends AppTest {

    /** The server runs on its seed with 33 goods and 25 orders a user, so that lists run past a page of 20. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Starts from the stub server's own seed file, read as UTF-8, and extends its goods and
        // orders arrays before the server reads it.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray goods = seed.getAsJsonArray("goods");
        JsonArray orders = new JsonArray();
        // Adds 21 goods copies with ids 20001 to 20021, each paired with an order. The copies
        // cycle through the first 12 seed goods: i = 0 copies goods 0 as 20001, and i = 13 copies
        // goods 1 as 20014.
        for (int i = 0; i < 21; i++) {
            // deepCopy keeps the original entry, which stays in the same array, from getting the
            // new _id.
            JsonObject copy = goods.get(i % 12).deepCopy().getAsJsonObject();
            copy.addProperty("_id", String.valueOf(20001 + i));
            goods.add(copy);
            JsonObject order = new JsonObject();
            order.addProperty("goods_sn", String.valueOf(20001 + i));
            order.addProperty("count", 1);
            // Every added order has count 1 and can_comment 1, so each one is listed as open for a
            // comment until a test comments on it.
            order.addProperty("can_comment", 1);
            orders.add(order);
        }
        // the seed's own orders come last, so they are the newest: 10008, 10005 (not received yet), 10002, 10001
        orders.addAll(seed.getAsJsonArray("orders"));
        // The combined array replaces the seed's orders: 21 added orders plus the seed's own.
        seed.add("orders", orders);
        // The temp file is removed when the JVM exits. Its path reaches the server only through
        // the stubserver.seed property set before the start.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", file.getPath());
        // Called explicitly because, under JUnit 4, a static @BeforeClass method of the same name
        // in a subclass shadows the superclass one, which would otherwise not run.
        AppTest.startServer();
    }

    @Test
    public void favouritesCountDownPageAndBuy() throws Exception {
        login("13800000271");
        for (int i = 0; i < 21; i++) {
            // Favourites every added copy, so the list holds 21 entries: one full page of 20 and
            // one more.
            post(api()::addFavorite, new JSONObject().put("goods_sn", String.valueOf(20001 + i)).put("is_favorite", 1));
        }
        // The product_name extra is expected back unchanged on the detail intent the buy button
        // starts.
        Activity activity = Robolectric.buildActivity(MineFavouriteActivity.class,
                new Intent().putExtra("product_name", "mine")).setup().get();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        // scrolled down and back up, the rows are bound again: one tick takes each row down by one second
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10000);
        int[] times = new int[list.getChildCount()];
        for (int i = 0; i < times.length; i++) {
            times[i] = ((CounterInPinkBg) list.getChildAt(i).findViewById(R.id.CounterInPinkBg)).getTime();
        }
        // left is row 1's remaining time after one tick, the value its hour, minute and second
        // children must show.
        CounterInPinkBg counter = row(list, 1).findViewById(R.id.CounterInPinkBg);
        int left = counter.getTime() - 1;
        // Advances the main looper's clock by one second, which is what runs the counters' tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i] - 1, ((CounterInPinkBg) list.getChildAt(i).findViewById(R.id.CounterInPinkBg)).getTime());
        }
        // Zero-padded hours, minutes and seconds sit in the counter's children 0, 2 and 4. For
        // example, left = 3725 gives "01", "02" and "05".
        assertEquals(String.format("%02d", left / 3600), text(counter.getChildAt(0)));
        assertEquals(String.format("%02d", left / 60 % 60), text(counter.getChildAt(2)));
        assertEquals(String.format("%02d", left % 60), text(counter.getChildAt(4)));

        // The second page brings the total to 21. Row 0 is then the last favourite added, 20021,
        // as the detail intent's id shows.
        loadMore(activity.findViewById(R.id.swipeToLoadLayout), list, 21);
        row(list, 0).findViewById(R.id.boto_buy).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiteMallItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("20021", detail.getStringExtra("id"));
        assertEquals("mine", detail.getStringExtra("product_name"));
    }

    /** A refused favourites reply (a logged-out user) shows the error view, not the loading view. */
    @Test
    public void favouritesRefusedShowTheErrorView() throws Exception {
        // Logged out, the server refuses the favourites request. The error view must end visible
        // and the loading view gone.
        AccountManager.getInstance().logout(true);
        Activity activity = Robolectric.buildActivity(MineFavouriteActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void orderListPagesResetsOnResumeAndOpensComment() throws Exception {
        login("13800000281");
        ActivityController<PddOrderListActivity> controller = Robolectric.buildActivity(PddOrderListActivity.class).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        SwipeToLoadLayout swipe = activity.findViewById(R.id.swipeToLoadLayout);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // 25 orders: page 1 holds 20 and page 2 adds 5. The second loadMore adds nothing and
        // leaves the asserted toast.
        loadMore(swipe, list, 25);
        loadMore(swipe, list, 25);
        assertEquals("没有更多订单", ShadowToast.getTextOfLatestToast());

        // back on the screen, page 1 replaces the list and the next page is page 2 again
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        loadMore(swipe, list, 25);

        row(list, 0).findViewById(R.id.goto_comment).performClick();
        Intent comment = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpLoadCommentActivity.class.getName(), comment.getComponent().getClassName());
        // Row 0 is the newest order, matched against the first order the server returns. Its
        // intent also carries a yongjin extra of 1.0.
        assertEquals(orders().getJSONObject(0).getString("order_id"), comment.getStringExtra("order_id"));
        assertEquals(1.0, comment.getDoubleExtra("yongjin", 0), 0.001);

        // The home button starts MainActivity tagged with from=order_list.
        activity.findViewById(R.id.gotohome_frgment).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("order_list", home.getStringExtra("from"));
    }

    @Test
    public void orderRowsRefuseOrdersNotReceivedOrCommented() throws Exception {
        login("13800000282");
        // Commenting on the newest order first makes row 0 answer that it was already commented.
        // Row 1 is the seed order not received yet, so it answers that commenting is not allowed
        // yet.
        commentOn(orders().getJSONObject(0).getString("order_id"));
        Activity activity = Robolectric.buildActivity(PddOrderListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        row(list, 0).findViewById(R.id.goto_comment).performClick();
        assertEquals("您已经评价过了", ShadowToast.getTextOfLatestToast());
        row(list, 1).findViewById(R.id.goto_comment).performClick();
        assertEquals("现在还不能评价", ShadowToast.getTextOfLatestToast());
        // Neither refused row may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void commentTabsListPageAndReportOrders() throws Exception {
        login("13800000291");
        // With one order commented, the open tab holds the other 24 (20 on page 1, then 4 more),
        // and the commented tab holds one row.
        commentOn(orders().getJSONObject(0).getString("order_id"));
        ActivityController<PddOrderCommentListActivity> controller = Robolectric.buildActivity(
                PddOrderCommentListActivity.class, new Intent().putExtra("product_name", "comments")).setup();
        PddOrderCommentListActivity activity = controller.get();
        RecyclerView open = list(activity, PddOrderUnCommentListFragment.class);
        waitFor(() -> open.getAdapter().getItemCount() == 20);
        loadMore(fragment(activity, PddOrderUnCommentListFragment.class).getView().findViewById(R.id.swipeToLoadLayout),
                open, 24);
        assertEquals("运动休闲鞋", text(row(open, 0).findViewById(R.id.title)));

        // rl_coin switches to the commented tab, whose row shows the text commentOn posted and its
        // income description.
        activity.findViewById(R.id.rl_coin).performClick();
        RecyclerView done = list(activity, PddOrderCommentListFragment.class);
        waitFor(() -> done.getAdapter().getItemCount() == 1);
        assertEquals("质量很好，做工精细，值得购买", text(row(done, 0).findViewById(R.id.content)));
        assertEquals("已返现¥1.00", text(row(done, 0).findViewById(R.id.income_desc_tv)));

        // rows seen for 600 ms (of the wall clock the tracker reads) are reported when the screen pauses
        TCAgent.LOG_ON = true;
        // The real sleep is needed because the tracker measures wall-clock time, which idling the
        // looper does not advance. The idle then runs the posted work before pause triggers the
        // report.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause();
        String events = ShadowLog.getLogsForTag("TCAgent").toString();
        assertTrue(events.contains("goods_name=运动休闲鞋"));
        assertTrue(events.contains("goods_name=硅胶手机壳"));
    }

    /** A tab's view built again (as on coming back from the back stack) starts again from page 1. */
    @Test
    public void commentTabsBuiltAgainStartFromPageOne() throws Exception {
        login("13800000292");
        commentOn(orders().getJSONObject(0).getString("order_id"));
        PddOrderCommentListActivity activity = Robolectric.buildActivity(PddOrderCommentListActivity.class).setup().get();
        Class<?>[] tabs = {PddOrderUnCommentListFragment.class, PddOrderCommentListFragment.class};
        // Per tab: the first page count, then the total after one loadMore. Unsaturated: {20, 24}.
        // Commented: {1, 1}.
        int[][] counts = {{20, 24}, {1, 1}};
        for (int i = 0; i < tabs.length; i++) {
            int firstPage = counts[i][0];
            RecyclerView list = list(activity, tabs[i]);
            waitFor(() -> list.getAdapter().getItemCount() == firstPage);
            loadMore(fragment(activity, tabs[i]).getView().findViewById(R.id.swipeToLoadLayout), list, counts[i][1]);
            Fragment tab = fragment(activity, tabs[i]);
            // Detach then attach, both with commitNow, destroy and rebuild the fragment's view.
            // The list must drop back to the first page count rather than keep the loaded rows.
            activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
            RecyclerView again = list(activity, tabs[i]);
            waitFor(() -> again.getAdapter().getItemCount() == firstPage);
        }
    }

    /** A list refused as a logged-out user's is (code 1001): each tab ends on the error view, not on the spinner. */
    @Test
    public void refusedCommentTabsShowTheErrorView() throws Exception {
        // Every request gets REFUSAL. The finally block returns the client to the stub server even
        // when an assertion fails, so later tests are unaffected.
        MockWebServer refusing = answerAll(new MockResponse().setBody(REFUSAL));
        try {
            PddOrderCommentListActivity activity = Robolectric.buildActivity(PddOrderCommentListActivity.class).setup().get();
            for (Class<?> type : new Class<?>[]{PddOrderUnCommentListFragment.class, PddOrderCommentListFragment.class}) {
                View tab = fragment(activity, type).getView();
                waitFor(() -> tab.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, tab.findViewById(R.id.loading_view).getVisibility());
            }
        } finally {
            backToServer(refusing);
        }
    }

    /** The screen closed before its lists arrive: their empty pages, answered late, still toast and crash nothing. */
    @Test
    public void commentTabsClosedBeforeTheirListsArrive() throws Exception {
        // Each reply is an empty comment list delayed 2 seconds, so both tabs' answers arrive
        // after the activity has been destroyed.
        MockWebServer late = answerAll(new MockResponse().setBody("{\"code\":1,\"data\":{\"comment_list\":[]}}")
                .setBodyDelay(2, TimeUnit.SECONDS));
        try {
            Robolectric.buildActivity(PddOrderCommentListActivity.class).setup().pause().stop().destroy();
            // No toast may appear before the replies. Afterwards each of the 2 tabs shows exactly
            // one toast.
            assertEquals(0, ShadowToast.shownToastCount());
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("没有更多订单", ShadowToast.getTextOfLatestToast());
        } finally {
            backToServer(late);
        }
    }

    /**
     * count is the expected running total after this page, not the page size. setLoadingMore(true)
     * fires the layout's load-more listener, and the wait lasts until the layout leaves that
     * state.
     */
    private static void loadMore(SwipeToLoadLayout swipe, RecyclerView list, int count) throws Exception {
        swipe.setLoadingMore(true);
        waitFor(() -> !swipe.isLoadingMore());
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /**
     * Measures and lays out the list at a fixed 480 by 4000 so that view holders for the leading
     * positions exist. findViewHolderForAdapterPosition returns null for a position with no bound
     * holder.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment fragment(PddOrderCommentListActivity activity, Class<?> type) {
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments of the type whose view is not built, such as a tab not yet shown or
            // a detached one.
            if (type.isInstance(each) && each.getView() != null) {
                return each;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(PddOrderCommentListActivity activity, Class<?> type) {
        // Idling first runs pending fragment transactions, so the tab's view exists before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(activity, type).getView().findViewById(R.id.swipe_target);
    }

    /** The signed-in user's orders as the server holds them, newest first. */
    private static JSONArray orders() throws Exception {
        // Only page 1 (up to 20 orders) is fetched. Tests use just its first entry.
        return post(api()::getOrderList, new JSONObject().put("page", 1).put("count", 20))
                .getJSONObject("data").getJSONArray("order_list");
    }

    private static void commentOn(String orderId) throws Exception {
        // The images field is sent as a JSON-encoded string, not an array.
        post(api()::commentOrder, new JSONObject().put("order_id", orderId).put("content", "质量很好，做工精细，值得购买")
                .put("images", "[\"http://img.vendor.example/upload/1.jpg\"]"));
    }

    private static ApiService api() {
        return ApiClient.getInstance().apiService;
    }

    private static JSONObject post(Function<RequestBody, Call<ResponseBody>> call, JSONObject body) throws Exception {
        // Adds the signed-in user's user_id and yid to the caller's body object itself. The call
        // then runs synchronously through execute and the reply body is parsed as JSON.
        body.put("user_id", AccountManager.getInstance().getUserId()).put("yid", AccountManager.getInstance().getYid());
        return new JSONObject(call.apply(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                body.toString())).execute().body().string());
    }
}
