/*
 * Robolectric tests that drive the main activity's tasks tab (pager page 1), its mine tab (pager
 * page 2) and the income detail screen against the test server that AppTest provides. Each test
 * builds a new MainActivity through openMain or taskList. It waits with waitFor until network
 * replies reach the views, then calls layoutAll so the rows exist as children. Navigation is
 * checked by clicking a view and reading the next intent recorded on the activity's shadow, and
 * row and titled find a task row by its title text. Tests that answer requests with a
 * MockWebServer from answerAll pass it to backToServer in a finally block, even when an assertion
 * fails.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.melneza.litemall.adapter.TaskAdapter;
import com.melneza.litemall.model.TaskGroup;
import com.melneza.litemall.ui.activity.AppBoxSettingActivity;
import com.melneza.litemall.ui.activity.AppBoxWalletBalanceActivity;
import com.melneza.litemall.ui.activity.IncomeDetailActivity;
import com.melneza.litemall.ui.activity.PddOrderListActivity;
import com.melneza.litemall.ui.activity.UpLoadCommentActivity;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.fragment.MineFragment;
import com.melneza.litemall.ui.fragment.TaskFragment;
import com.melneza.litemall.user.AccountManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.GzipSource;
import okio.Okio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 22, 23 and 26: the tasks tab and the mine tab of the main screen, and the income detail that mine opens. */
public class TaskAndMineTest extends AppTest {

    /**
     * Set by openMain and replaced on each call; main is the activity this controller built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Logs in only when no session exists, so one account carries across tests.
        if (!AccountManager.getInstance().isLoggedIn()) {
            login("13800000221");
            // Later assertions read profile text and balances, so they must wait until the user
            // info has loaded.
            waitFor(() -> AccountManager.getInstance().userInfoLoaded);
        }
    }

    /** Job 22: the task groups under the balance header; the header opens the wallet, a task button its screen. */
    @Test
    public void taskListShowsGroupsAndOpensTheirScreens() throws Exception {
        RecyclerView list = taskList();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("0.0元", text(list, R.id.balance_tv));
        assertEquals("120", text(list, R.id.coin_tv));
        ShadowActivity shadow = shadowOf(main);
        // Clears any intent recorded during setup, so the next getNextStartedActivity returns the
        // one the click caused.
        shadow.getNextStartedActivity();
        list.findViewById(R.id.balance_ry).performClick();
        assertEquals(AppBoxWalletBalanceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // row climbs from the matching title to the enclosing view that holds a trigger button, so
        // the row's own status views can be read.
        View login = row(list, "首次登录");
        assertEquals("已完成", text(login, R.id.task_complete_status));
        assertEquals("0/1", text(row(list, "首次写评价"), R.id.percent_status));
        row(list, "首次写评价").findViewById(R.id.triger_btn).performClick();
        Intent orders = shadow.getNextStartedActivity();
        assertEquals(PddOrderListActivity.class.getName(), orders.getComponent().getClassName());
        // The route is carried in the act_from extra, not only in the target class.
        assertEquals("first_comment", orders.getStringExtra("act_from"));
    }

    /** Task buttons by route: index switches the main screen's tab, native wallet and goods list, http opens the page. */
    @Test
    public void taskButtonsFollowTheirRoute() throws Exception {
        RecyclerView list = taskList();
        ShadowActivity shadow = shadowOf(main);
        shadow.getNextStartedActivity();
        row(list, "每日登录").findViewById(R.id.triger_btn).performClick();
        Intent index = shadow.getNextStartedActivity();
        // The index route restarts MainActivity itself and asks for tab 0, instead of opening a
        // separate screen.
        assertEquals(MainActivity.class.getName(), index.getComponent().getClassName());
        assertEquals("daily_task", index.getStringExtra("from"));
        assertEquals(0, index.getIntExtra("index", -1));

        row(list, "完成新手引导").findViewById(R.id.triger_btn).performClick();
        Intent wallet = shadow.getNextStartedActivity();
        assertEquals(AppBoxWalletBalanceActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals("guide_red_packet", wallet.getStringExtra("act_from"));

        // Only the extras are checked for this route, not the component.
        row(list, "今日评价商品").findViewById(R.id.triger_btn).performClick();
        Intent home = shadow.getNextStartedActivity();
        assertEquals("task_list", home.getStringExtra("from"));
        assertEquals("去评价", home.getStringExtra("act_from"));

        row(list, "逛活动页").findViewById(R.id.triger_btn).performClick();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), web.getComponent().getClassName());
        // An http route opens the web page with the route text as its url extra.
        assertEquals("http://shop.vendor.example/task", web.getStringExtra("url"));
    }

    /** A group of a show type the list has no row for gets an empty row; the groups after it still show. */
    @Test
    public void taskGroupOfAnotherShowTypeGetsAnEmptyRow() throws Exception {
        RecyclerView list = taskList();
        ArrayList<TaskGroup> groups = new ArrayList<>();
        groups.add(TaskGroup.fromJson(new JSONObject("{\"show_type\":\"banner\",\"name\":\"活动\"}")));
        groups.add(TaskGroup.fromJson(new JSONObject("{\"show_type\":\"progress_bar\",\"name\":\"今日评价商品\",\"btn_text\":\"去评价\"}")));
        ((TaskAdapter) list.getAdapter()).setTasks(groups);
        layoutAll(list);
        // Three children for two groups means the unknown show type still takes a row, and the
        // progress group after it is bound normally.
        assertEquals(3, list.getChildCount());
        assertEquals("去评价", text(row(list, "今日评价商品"), R.id.triger_btn));
    }

    /** Job 22: a list of no groups ends on the empty view, a refusal on the error view, not on the spinner. */
    @Test
    public void taskListShowsEmptyListsAndRefusals() throws Exception {
        RecyclerView list = taskList();
        TaskFragment tasks = null;
        // Scans every attached fragment; the ternary keeps an earlier match when f is some other
        // fragment.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tasks = f instanceof TaskFragment ? (TaskFragment) f : tasks;
        }
        View root = tasks.getView();
        // Every request gets code 1 with an empty task array, which is a successful reply with no
        // groups.
        MockWebServer other = answerAll(new MockResponse().setBody("{\"code\":1,\"msg\":\"ok\",\"data\":{\"task\":[]}}"));
        try {
            tasks.reloadTasks();
            waitFor(() -> root.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
            assertEquals(0, list.getAdapter().getItemCount());
            // The first server is handed back before the second replaces it, so each server is
            // passed to backToServer exactly once.
            backToServer(other);
            other = answerAll(new MockResponse().setBody(REFUSAL));
            tasks.reloadTasks();
            waitFor(() -> root.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
        } finally {
            backToServer(other);
        }
        // After the error reply, the spinner must be hidden and not left running behind the error
        // view.
        assertEquals(View.GONE, root.findViewById(R.id.loading_view).getVisibility());
    }

    /** Job 23: the profile header, the user's orders, and the links to settings, income, wallet and comment. */
    @Test
    public void mineShowsProfileOrdersAndLinks() throws Exception {
        openMain();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        View mine = mineView();
        final RecyclerView orders = mine.findViewById(R.id.swipe_target);
        // Four items from the server mean the orders have arrived, so the header assertions below
        // see loaded data.
        waitFor(() -> orders.getAdapter().getItemCount() == 4);
        AccountManager account = AccountManager.getInstance();
        assertEquals("用户0221", text(mine, R.id.user_name));
        // The id line is the text "id:" followed by the account's user id.
        assertEquals("id:" + account.getUserId(), text(mine, R.id.user_id));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_container).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.order_no_exist_ll).getVisibility());
        layoutAll(orders);
        assertEquals("硅胶手机壳", text(orders.getChildAt(0), R.id.title));
        assertEquals("待评价", text(orders.getChildAt(0), R.id.comment_sign));

        ShadowActivity shadow = shadowOf(main);
        shadow.getNextStartedActivity();
        // Parallel arrays: clicking links[i] must start screens[i], checked in order.
        int[] links = {R.id.setting_btn, R.id.income_detail_ry, R.id.balance_ry};
        Class<?>[] screens = {AppBoxSettingActivity.class, IncomeDetailActivity.class, AppBoxWalletBalanceActivity.class};
        for (int i = 0; i < links.length; i++) {
            mine.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // The first order row is the one marked as awaiting a comment, so its button opens the
        // comment upload screen.
        orders.getChildAt(0).findViewById(R.id.goto_comment).performClick();
        Intent comment = shadow.getNextStartedActivity();
        assertEquals(UpLoadCommentActivity.class.getName(), comment.getComponent().getClassName());
    }

    /** Job 23: a login after paging past the end shows the orders from page 1; a page whose load-more failed is asked for again. */
    @Test
    public void mineOrdersStartOverOnLoginAndRetryAFailedPage() throws Exception {
        openMain();
        RecyclerView orders = mineView().findViewById(R.id.swipe_target);
        SwipeToLoadLayout swipe = mineView().findViewById(R.id.swipeToLoadLayout);
        waitFor(() -> orders.getAdapter().getItemCount() == 4);
        // Two load-mores move paging past the last page before the logout and login.
        loadMore(swipe);
        loadMore(swipe);
        AccountManager.getInstance().logout(true);
        login("13800000221");
        // A count of four again means the list was rebuilt from page 1, not appended to the old
        // pages.
        waitFor(() -> orders.getAdapter().getItemCount() == 4);

        // Each connection drops after its request is read, so each load-more below fails.
        MockWebServer down = answerAll(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        String pages = "";
        try {
            loadMore(swipe);
            loadMore(swipe);
            // Takes exactly as many requests as were recorded, because takeRequest blocks when
            // none is queued.
            for (int i = down.getRequestCount(); i > 0; i--) {
                RecordedRequest request = down.takeRequest();
                if (request.getPath().contains("/order/list")) {
                    // Order list bodies are gzip-compressed JSON; page numbers are concatenated,
                    // so two requests for page 2 give "22".
                    pages += new JSONObject(Okio.buffer(new GzipSource(request.getBody())).readUtf8()).getInt("page");
                }
            }
        } finally {
            backToServer(down);
        }
        // The first and the last order request both ask for page 2: paging restarted at page 1
        // after login, and the failed page is asked for again instead of skipped.
        assertTrue(pages, pages.startsWith("2") && pages.endsWith("2"));
        // The failed loads add nothing, so the list still holds the first page's four orders.
        assertEquals(4, orders.getAdapter().getItemCount());
    }

    private static void loadMore(SwipeToLoadLayout swipe) throws Exception {
        // Starts a load-more as a pull-up gesture would, then waits until the layout clears the
        // flag, whether the reply succeeded or failed.
        swipe.setLoadingMore(true);
        waitFor(() -> !swipe.isLoadingMore());
    }

    /** Job 26: the cash tab (no entries yet: the placeholder row), the coin tab's entries, and the next page. */
    @Test
    public void incomeDetailShowsCashAndCoinTabs() throws Exception {
        // setup runs create, start and resume, so the first load starts at once.
        final Activity income = Robolectric.buildActivity(IncomeDetailActivity.class).setup().get();
        final RecyclerView list = income.findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The single item must carry the view type the test expects for the placeholder row, not
        // an entry type.
        assertEquals(1002, list.getAdapter().getItemViewType(0));
        income.findViewById(R.id.rl_coin).performClick();
        // Tapping the coin tab replaces the list with the coin entries, two in this account.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layoutAll(list);
        assertEquals("每日登录", text(list.getChildAt(0), R.id.title));
        assertEquals("+20", text(list.getChildAt(0), R.id.detail));
        assertEquals("首次登录", text(list.getChildAt(1), R.id.title));
        assertEquals(View.VISIBLE, income.findViewById(R.id.ll_coin_line).getVisibility());
        ((SwipeToLoadLayout) income.findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        // Asking for the next page ends in this toast when no more entries exist, and the list
        // keeps its two items.
        waitFor(() -> "没有更多信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Job 26: a refused coin tab (logged out meanwhile) leaves the cash tab, and coin can be tapped again. */
    @Test
    public void incomeDetailCoinTabCanBeTappedAgainAfterAFailure() throws Exception {
        final Activity income = Robolectric.buildActivity(IncomeDetailActivity.class).setup().get();
        final RecyclerView list = income.findViewById(R.id.swipe_target);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Logging out makes the coin request fail, which shows the failure toast.
        AccountManager.getInstance().logout(true);
        income.findViewById(R.id.rl_coin).performClick();
        waitFor(() -> "请求失败 请稍后尝试".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000221");
        // The second tap must issue a new request after the failure; two items prove that it
        // loaded.
        income.findViewById(R.id.rl_coin).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, income.findViewById(R.id.ll_coin_line).getVisibility());
    }

    private void openMain() {
        // setup creates, starts and resumes a new MainActivity; the old one is left as it was.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private RecyclerView taskList() throws Exception {
        openMain();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        final RecyclerView list = main.findViewById(R.id.recyclerview_in_task_fragment);
        // More than one item means the task groups arrived in addition to the header; the null
        // check covers a list that is not yet found.
        waitFor(() -> list != null && list.getAdapter().getItemCount() > 1);
        layoutAll(list);
        return list;
    }

    private View mineView() {
        // Returns the view of the first MineFragment attached, or null when none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return f.getView();
            }
        }
        return null;
    }

    /** Lays the list out tall enough to bind every row. */
    static void layoutAll(RecyclerView list) {
        // Exact 1080 by 20000 pixel specs make the list tall enough that every row is laid out as
        // a child, so getChildAt and findViewById reach rows far below a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The task row (progress row or sub-task) whose title is the given text. */
    private static View row(View root, String title) {
        View found = titled(root, title);
        // Climbs parents until one contains a trigger button; the result is null when no title
        // matched.
        while (found != null && found.findViewById(R.id.triger_btn) == null) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View titled(View view, String title) {
        // Depth-first search: a view matches only when its id is the title id and its text equals
        // the title exactly.
        if (view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof check in the condition makes leaf views end the loop at once; the first
        // match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = titled(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
