/*
 * Checks MainActivity's bottom tabs and how intents carrying a "from" extra pick the tab. It also
 * checks the home tab's leave-page timing log, the tasks tab's 20-second reload rule, the one-yuan
 * button, leaving with Back pressed twice, and the button being hidden after a login. Tabs are the
 * children of the bottom navigation and the current page is the ViewPager's current item. The
 * activity is driven through clicks and through newIntent and lifecycle calls on its
 * ActivityController.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.fragment.TaskFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 7 and 9: the main screen's tabs and intents, the one-yuan button and Back twice. */
public class MainScreenTest extends AppTest {

    /**
     * Tab views are the bottom bar's direct children in page order: 0 home, 1 tasks, 2 mine.
     */
    private static View tab(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.bottom_navigation)).getChildAt(index);
    }

    private static int page(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void tabsSwitchPagesAndCallersIntentsPickTheTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(0, page(activity));
        assertTrue(tab(activity, 0).findViewById(R.id.tab_text).isSelected());
        tab(activity, 2).performClick();
        assertEquals(2, page(activity));
        assertTrue(tab(activity, 2).findViewById(R.id.tab_text).isSelected());

        // From page 2, "order_list" goes back to page 0; "daily_task" picks its page from the
        // "index" extra (here 1); "task_list" with act_from "task" gives page 0.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from", "order_list"));
        assertEquals(0, page(activity));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from", "daily_task").putExtra("index", 1));
        assertEquals(1, page(activity));
        assertTrue(tab(activity, 1).findViewById(R.id.tab_text).isSelected());
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from", "task_list").putExtra("act_from", "task"));
        assertEquals(0, page(activity));

        // A login intent with an awards list switches to home even from tab 2 and shows the award
        // dialog, here 50 coins with its description.
        ArrayList<CoinAward> awards = new ArrayList<>();
        awards.add(CoinAward.fromJson(new JSONObject("{\"type\":\"daily_task\",\"des\":\"首次登录\",\"coin_amount\":50}")));
        tab(activity, 2).performClick();
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from", "login").putExtra("list", awards));
        assertEquals(0, page(activity));
        Dialog award = ShadowDialog.getLatestDialog();
        assertTrue(award.isShowing());
        assertEquals("50金币", ((TextView) award.findViewById(R.id.reward_tv)).getText().toString());
        assertEquals("首次登录", ((TextView) award.findViewById(R.id.desc_tv)).getText().toString());
    }

    /** Leaving the home tab, shown before its page was made, reports the time since then. */
    @Test
    public void leavingTheFirstTabReportsItsTime() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(activity, 1).performClick();
        String leave = "";
        // The last message starting with leavePage:p_home is kept, so the one from this tab switch
        // wins if several were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppBoxBaseFragment")) {
            leave = item.msg.startsWith("leavePage:p_home") ? item.msg : leave;
        }
        // The number follows the 12-character marker "==duration==", hence the +12. If no message
        // was found, leave is empty, indexOf gives -1, and substring(11) throws.
        long duration = Long.parseLong(leave.substring(leave.indexOf("==duration==") + 12));
        assertTrue(leave, duration >= 0 && duration < 60000);
    }

    /** The tasks tab reloads when entered more than 20 s after it was last entered, not before. */
    @Test
    public void tasksTabReloadsOnlyAfterTwentySeconds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskFragment tasks = null;
        // The last TaskFragment among the activity's fragments is used; if none is found, tasks
        // stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskFragment) {
                tasks = (TaskFragment) f;
            }
        }
        View loading = tasks.getView().findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // the 20 s count on the wall clock starts now, however long the first load took
        java.lang.reflect.Field last = MainActivity.class.getDeclaredField("lastDiscoverTime");
        last.setAccessible(true);
        last.setLong(activity, System.currentTimeMillis());
        tab(activity, 1).performClick();
        assertEquals(View.GONE, loading.getVisibility());

        tab(activity, 0).performClick();
        // 21000 ms ago is past the 20 s limit, so this entry reloads and the loading view shows.
        last.setLong(activity, System.currentTimeMillis() - 21000);
        tab(activity, 1).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tasks.getView().findViewById(R.id.recyclerview_in_task_fragment).getVisibility());
    }

    /** Job 9: a device that never logged in sees the one-yuan button; a login hides it. Back twice leaves. */
    @Test
    public void oneYuanButtonFollowsLoginAndBackTwiceLeaves() throws Exception {
        // Waits until start-up has left mHas_UserLogin false, the state in which the one-yuan
        // button is shown.
        waitFor(() -> !BoxMallApplication.mHas_UserLogin);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View oneYuan = activity.findViewById(R.id.get_one_yuan_iv);
        assertEquals(View.VISIBLE, oneYuan.getVisibility());
        oneYuan.performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertNotNull(guide.findViewById(R.id.go_guide_process));
        guide.findViewById(R.id.login_with_account).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // This is a real 1600 ms sleep, not looper time, so the Back-twice window is measured on
        // the wall clock. A press after the window only repeats the toast.
        Thread.sleep(1600);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A third press, inside the window opened by the second, starts the home screen instead of
        // showing the toast.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        login("13800000109");
        // Pausing and resuming makes the activity pick up the new login state and hide the button.
        controller.pause().resume();
        assertEquals(View.GONE, oneYuan.getVisibility());
    }
}
