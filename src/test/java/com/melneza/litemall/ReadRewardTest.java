/*
 * Tests the reading-reward UI under Robolectric. It covers the ReadTimeView board that the home
 * list adds to the window manager (and the goods page does when goods_circle_open is 1), and the
 * ReadFloatWindow ring on the goods detail page. Tests scroll, tap or idle via ShoppingTest.idle
 * to keep the timers running. They then check read counts, the reward hint, toasts, the reward
 * page intent, and the read sessions the stub server records. Both views are added as windows, so
 * they are found through ShadowWindowManagerImpl rather than the activity's layout.
 */
package com.melneza.litemall;

import static com.melneza.litemall.ShoppingTest.detail;
import static com.melneza.litemall.ShoppingTest.idle;
import static com.melneza.litemall.ShoppingTest.loginAndLoadConfig;
import static com.melneza.litemall.ShoppingTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melneza.api.ApiClient;
import com.melneza.api.ApiService;
import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.custom.ReadFloatWindow;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.readtask.ReadTimeView;
import com.melneza.litemall.user.AccountManager;

import okhttp3.RequestBody;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


public class ReadRewardTest extends AppTest {


    /** The view of the given type that the app added to the window manager, or null. */
    static <T extends View> T window(Activity activity, Class<T> type) {
        // Searches every view added to the window manager and returns the first of the type.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Dispatches a full down/up pair at (10, 10), 50 ms apart, straight to the view's touch
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void boardOnTheHomeListPaysEachStage() throws Exception {
        login("13900000001");
        waitFor(() -> LiteMallConfigManager.getInstance().getGoodsListCircleOpen() == 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = main.get();
        final RecyclerView list = activity.findViewById(R.id.swipe_target);
        // The board must both exist and show 0/10 before scrolling; the hint starts at x10.
        waitFor(() -> window(activity, ReadTimeView.class) != null && "0/10".equals(text(window(activity, ReadTimeView.class), R.id.read_count)));
        ReadTimeView board = window(activity, ReadTimeView.class);
        assertEquals("奖励:x10", text(activity, R.id.reward_text));

        // Scrolling counts as reading. After idle(31) one stage is paid: a +10 toast, 1/10 and x9.
        list.smoothScrollBy(0, 10);
        idle(31);
        waitFor(() -> "+10金币".equals(toast()));
        assertEquals("1/10", text(board, R.id.read_count));
        assertEquals("奖励:x9", text(activity, R.id.reward_text));

        tap(board);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://shop.vendor.example/reward", page.getStringExtra("url"));
        // the reward page and Back: the home list resumes, and the float-window tracker reports its own end
        main.pause();
        ActivityController<X5WebViewActivity> reward = Robolectric.buildActivity(X5WebViewActivity.class, page).setup();
        main.stop();
        reward.pause();
        main.restart().resume();
        reward.stop().destroy();

        // Counting resumes after the round trip: the second stage gives 2/10 and x8.
        list.smoothScrollBy(0, 10);
        idle(31);
        waitFor(() -> "2/10".equals(text(board, R.id.read_count)));
        assertEquals("奖励:x8", text(activity, R.id.reward_text));

        int row = 0;
        // Leading rows may not be goods rows. The first goods row among positions 0 to 4 is
        // tapped, which must close the read session on the server.
        while (row < 5 && !(list.findViewHolderForAdapterPosition(row) instanceof HomeAdapter.GoodsViewHolder)) {
            row++;
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        waitFor(() -> server.readSessions("13900000001").contains(":closed"));
    }

    /** The board's reports after a paid stage (the next stage, the end on a goods tap) carry the visit's token. */
    @Test
    public void boardReportsKeepTheVisitsToken() throws Exception {
        final List<JSONObject> sent = new ArrayList<>();
        final ApiService api = ApiClient.getInstance().apiService;
        ApiClient.getInstance().apiService = (ApiService) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class<?>[]{ApiService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLiteMallFlowExtract")) {
                        Buffer body = new Buffer();
                        ((RequestBody) args[0]).writeTo(body);
                        sent.add(new JSONObject(body.readUtf8()));
                    }
                    return method.invoke(api, args);
                });
        try {
            login("13900000006");
            waitFor(() -> LiteMallConfigManager.getInstance().getGoodsListCircleOpen() == 1);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView list = activity.findViewById(R.id.swipe_target);
            waitFor(() -> window(activity, ReadTimeView.class) != null);
            final ReadTimeView board = window(activity, ReadTimeView.class);
            // scrolling keeps the board counting however long the start took
            waitFor(() -> {
                list.smoothScrollBy(0, 10);
                idle(1);
                return "0/10".equals(text(board, R.id.read_count));
            });
            idle(31);
            waitFor(() -> "+10金币".equals(toast()));
            list.smoothScrollBy(0, 10);
            idle(31);
            waitFor(() -> "2/10".equals(text(board, R.id.read_count)));
            int row = 0;
            while (!(list.findViewHolderForAdapterPosition(row) instanceof HomeAdapter.GoodsViewHolder)) {
                row++;
            }
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            waitFor(() -> server.readSessions("13900000006").contains(":closed"));
        } finally {
            ApiClient.getInstance().apiService = api;
        }
        String token = null;
        List<String> behaviors = new ArrayList<>();
        for (JSONObject report : sent) {
            if ("hhp_goods_list".equals(report.optString("flow_extract_type"))) {
                // The first goods-list report's token becomes the reference. Each report must
                // carry it, and the behavior is used as the failure message.
                token = token == null ? report.getString("token") : token;
                behaviors.add(report.getString("behavior"));
                assertEquals(report.getString("behavior"), token, report.getString("token"));
            }
        }
        // One entry, two paid reading stages, and the end on the goods tap, in that order.
        assertEquals("[entry, reading, reading, end]", behaviors.toString());
    }

    @Test
    public void floatWindowRingUnlocksRatingAndCountsIt() throws Exception {
        loginAndLoadConfig("13900000002");
        ActivityController<LiteMallItemDetailActivity> page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10002", "不锈钢保温杯 500ml", "5")).setup();
        Activity activity = page.get();
        waitFor(() -> text(activity, R.id.title).length() > 0);
        ReadFloatWindow ring = window(activity, ReadFloatWindow.class);
        assertEquals("0/10", text(ring, R.id.read_count));

        activity.findViewById(R.id.unlike_ll).performClick();
        // Before the ring completes, the unlike tap only toasts. After idle(17) the same tap
        // counts, and the ring shows 1/10.
        assertEquals("计时器转满一圈后可评价", toast());
        idle(17);
        activity.findViewById(R.id.unlike_ll).performClick();
        waitFor(() -> "1/10".equals(text(ring, R.id.read_count)));

        ring.findViewById(R.id.content).performClick();
        Intent reward = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://shop.vendor.example/reward", reward.getStringExtra("url"));
        // Destroying the page must remove the ring from the window manager.
        page.pause().stop().destroy();
        assertNull(window(activity, ReadFloatWindow.class));
    }

    @Test
    public void floatWindowOpensWhereItWasLeftAndTheSessionIsReported() throws Exception {
        loginAndLoadConfig("13900000003");
        idle(3);
        waitFor(() -> server.readSessions("13900000003").contains(":open"));

        ActivityController<LiteMallItemDetailActivity> page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10004", "手机数据线 1米", "2")).setup();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window(page.get(), ReadFloatWindow.class).getLayoutParams();
        // With no saved position the ring sits at x 0, at the display height minus the bottom
        // margin.
        int bottom = page.get().getWindowManager().getDefaultDisplay().getHeight()
                - page.get().getResources().getDimensionPixelOffset(R.dimen.read_time_window_margin_bottom);
        assertEquals(0, at.x);
        assertEquals(bottom, at.y);
        page.pause().stop().destroy();

        // The position is saved as "x@y". Writing "24@300" places the next page's ring at x 24, y
        // 300.
        page.get().getSharedPreferences("file_user_data", Context.MODE_PRIVATE).edit().putString("read_float_postion", "24@300").commit();
        page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10004", "手机数据线 1米", "2")).setup();
        at = (WindowManager.LayoutParams) window(page.get(), ReadFloatWindow.class).getLayoutParams();
        assertEquals(24, at.x);
        assertEquals(300, at.y);
        // dragged by its ring (around the tap target), it follows the finger, then keeps to the nearer side
        ReadFloatWindow ring = window(page.get(), ReadFloatWindow.class);
        final WindowManager.LayoutParams dragged = (WindowManager.LayoutParams) ring.getLayoutParams();
        // The window follows the finger minus the touch offset inside the view: moving to (102,
        // 237) after a press at (2, 37) puts it at 100, 200.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 37, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 102, 237, 0));
        assertEquals(100, dragged.x);
        assertEquals(200, dragged.y);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 102, 237, 0));
        // Idles the looper in 16 ms steps for one second of wall-clock time so the snap to the
        // side finishes. From x 100 it ends near the left edge, and that position is saved.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(dragged.x < 20);
        assertEquals(dragged.x + "@200", page.get().getSharedPreferences("file_user_data", Context.MODE_PRIVATE).getString("read_float_postion", ""));
        page.pause().stop().destroy();

        // Opening the home screen must close the read session on the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.readSessions("13900000003").contains(":closed"));
    }

    @Test
    public void boardStopsWhileTheScreenIsOffAndGoesAwayOnLogout() throws Exception {
        login("13900000004");
        waitFor(() -> LiteMallConfigManager.getInstance().getGoodsListCircleOpen() == 1);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> window(activity, ReadTimeView.class) != null && "0/10".equals(text(window(activity, ReadTimeView.class), R.id.read_count)));
        ((RecyclerView) activity.findViewById(R.id.swipe_target)).smoothScrollBy(0, 10);
        idle(1);
        // After screen off, idling and a real sleep must produce no reward toast. After user
        // present, idle(31) pays the stage.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(31);
        Thread.sleep(500);
        idle(0);
        assertNull(toast());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(31);
        waitFor(() -> "+10金币".equals(toast()));

        // Logging out must remove the board from the window manager.
        AccountManager.getInstance().logout(true);
        waitFor(() -> window(activity, ReadTimeView.class) == null);
    }

    /** Board mode on the goods page (config goods_circle_open 1): the board leaves the window when the page closes. */
    @Test
    public void boardOnTheDetailPageGoesAwayWithThePage() throws Exception {
        loginAndLoadConfig("13900000006");
        // circleOpen(1) switches the goods page into board mode. The finally block restores 0, so
        // later tests see the seed's value.
        circleOpen(1);
        try {
            ActivityController<LiteMallItemDetailActivity> page = Robolectric.buildActivity(LiteMallItemDetailActivity.class, detail("10001", "纯棉短袖T恤", "3")).setup();
            assertTrue(boardOf(page.get()) != null);
            page.get().findViewById(R.id.back_btn).performClick();
            page.pause().stop().destroy();
            assertNull(boardOf(page.get()));
        } finally {
            circleOpen(0);
        }
    }

    /** The board the window manager holds for this page, or null (earlier screens of a test may keep theirs). */
    private static View boardOf(Activity page) {
        ShadowWindowManagerImpl windows = Shadow.extract(page.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Matching the view's context to this page ignores boards that earlier screens of the
            // same test left in the window manager.
            if (view instanceof ReadTimeView && view.getContext() == page) {
                return view;
            }
        }
        return null;
    }

    /** Sets the loaded config's goods_circle_open, which the server's seed gives as 0. */
    private static void circleOpen(int value) throws Exception {
        // Writes the loaded config object's goodsCircleOpen by reflection. The config must already
        // be loaded, as loginAndLoadConfig ensures, or the loaded object is null.
        Field config = LiteMallConfigManager.class.getDeclaredField("config");
        config.setAccessible(true);
        Object loaded = config.get(LiteMallConfigManager.getInstance());
        Field open = loaded.getClass().getDeclaredField("goodsCircleOpen");
        open.setAccessible(true);
        open.setInt(loaded, value);
    }

    /** The board's window goes with the home screen (windows are kept across the screens of a test). */
    @Test
    public void boardGoesAwayWithTheHomeScreen() throws Exception {
        login("13900000006");
        waitFor(() -> LiteMallConfigManager.getInstance().getGoodsListCircleOpen() == 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> boardOf(main.get()) != null);
        // Destroying the home screen must remove its board.
        main.pause().stop().destroy();
        assertNull(boardOf(main.get()));
    }

    @Test
    public void rewardHintOpensTheRewardRulesAndPage() throws Exception {
        login("13900000005");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "奖励:x10".equals(text(activity, R.id.reward_text)));
        activity.findViewById(R.id.reward_text).performClick();
        // Tapping the hint shows the rules popup, the application's latest popup window. Its first
        // rule row holds 5 and 50, and its button opens the reward page.
        View rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("评价商品即可领取金币，每天最多10次", text(rules, R.id.top_view_for_litemall_tv));
        View firstRow = ((ViewGroup) rules.findViewById(R.id.container)).getChildAt(0);
        assertEquals("5", text(firstRow, R.id.left_text));
        assertEquals("50", text(firstRow, R.id.right_text));
        rules.findViewById(R.id.read_reward_btn).performClick();
        assertEquals("http://shop.vendor.example/reward", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }
}
