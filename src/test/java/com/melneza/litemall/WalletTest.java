/*
 * Robolectric tests for the wallet screen, the withdraw grid and the withdraw confirmation, each
 * run as a newly logged-in user from newUser against the test server. The guide report is sent
 * once per class run, guarded by the static guideFinished, so each later login receives the
 * guide's 1 yuan. Screens are chained by hand: started builds the activity that the previous one
 * launched, and returnResult feeds a finished activity's result back to the one that started it
 * for a result. settle advances the main looper past the click guard before a button is tapped
 * again soon after another, and dialogText reads text from the latest dialog.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melneza.api.ApiClient;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.litemall.ui.activity.AppBoxWalletBalanceActivity;
import com.melneza.litemall.ui.activity.AppBoxWithdrawActivityNew1;
import com.melneza.litemall.ui.activity.BinderPhoneActivity;
import com.melneza.litemall.ui.activity.ConfirmWithDrawActivity;
import com.melneza.litemall.user.AccountManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 24 and 25: the wallet, and withdrawing from it. Each user finished the guide: 1 yuan and 120 coins. */
public class WalletTest extends AppTest {

    /**
     * Static so the guide report, which carries only the device id, is sent once for all users in
     * the run.
     */
    private static boolean guideFinished;


    /** Job 24: balances and texts, cash → coins, coins → cash, the rules; each exchange refreshes the screen. */
    @Test
    public void walletShowsBalancesAndExchanges() throws Exception {
        newUser("13800000241");
        // The act_from extra is checked at the end, when the screen's report must carry it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppBoxWalletBalanceActivity.class).putExtra("act_from", "guide_red_packet");
        final Activity wallet = Robolectric.buildActivity(AppBoxWalletBalanceActivity.class, intent).setup().get();
        // The root content becomes visible only once the balances have loaded.
        waitFor(() -> wallet.findViewById(R.id.root_content).getVisibility() == View.VISIBLE);
        assertEquals("¥1.0", text(wallet, R.id.current_wallet_balance_1));
        assertEquals("120", text(wallet, R.id.current_wallet_balance_2));
        assertEquals("1000金币=1元", text(wallet, R.id.current_wallet_balance_desc_2));
        // 120 coins are below the 1000 in the rate text, so the coin exchange button starts
        // disabled.
        assertFalse(wallet.findViewById(R.id.action_btn_2).isEnabled());

        wallet.findViewById(R.id.help_container).performClick();
        assertTrue(dialogText(R.id.desc1).startsWith("1. 金币满1000可兑换现金"));

        // Without this pause the click guard could swallow the tap that follows the help click.
        settle();
        wallet.findViewById(R.id.action_btn_1_2).performClick();
        assertEquals("确定用1元现金兑换1200金币吗？每天限兑换1次。", dialogText(R.id.desc));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Worked numbers: 1 yuan becomes 1200 coins, so 120 + 1200 = 1320 coins and cash drops to
        // 0.0; with 1320 coins the coin button becomes enabled.
        waitFor(() -> "1320".equals(text(wallet, R.id.current_wallet_balance_2)));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals("¥0.0", text(wallet, R.id.current_wallet_balance_1));
        assertTrue(wallet.findViewById(R.id.action_btn_2).isEnabled());

        settle();
        wallet.findViewById(R.id.action_btn_2).performClick();
        assertEquals("确定将1320金币兑换为1.32元现金吗？", dialogText(R.id.desc));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // At 1000 coins per yuan, 1320 coins give 1.32 yuan and leave 0 coins.
        waitFor(() -> "¥1.32".equals(text(wallet, R.id.current_wallet_balance_1)));
        assertEquals("0", text(wallet, R.id.current_wallet_balance_2));

        // Advances the main looper by 31 seconds so that work scheduled within that time runs; the
        // wait then requires a report carrying the screen's act_from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> server.reports().contains("\"act_from\":\"guide_red_packet\""));
    }

    /** Job 25: wallet → withdraw grid → pick → confirm; the withdrawal comes back to the wallet's balance. */
    @Test
    public void withdrawSubmitsAndReturns() throws Exception {
        newUser("13800000251");
        Activity wallet = Robolectric.buildActivity(AppBoxWalletBalanceActivity.class).setup().get();
        wallet.findViewById(R.id.action_btn_1).performClick();
        // Builds the withdraw screen from the intent the wallet recorded, so extras pass through
        // as they would on a device.
        final Activity withdraw = started(wallet, AppBoxWithdrawActivityNew1.class);
        final RecyclerView grid = grid(withdraw);
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("1元提现说明", text(withdraw, R.id.withdraw_tips_1));
        // The default denomination is 1 yuan, which the guide's 1 yuan covers, so the withdraw
        // goes on to confirmation.
        assertEquals("¥1.0", text(withdraw, R.id.cash_num));

        withdraw.findViewById(R.id.action_withdraw).performClick();
        Activity confirm = started(withdraw, ConfirmWithDrawActivity.class);
        assertEquals("1.0", text(confirm, R.id.withdraw_num_tv));
        settle();
        confirm.findViewById(R.id.withdraw_request_tv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "提现申请已提交".equals(dialogText(R.id.title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tv).performClick();
        // Dismissing the success dialog finishes the confirmation screen, which is what lets its
        // result be delivered.
        assertTrue(confirm.isFinishing());

        // The withdraw screen then shows a frozen amount, and the cash balance reaching 0 shows
        // that the 1 yuan left the balance.
        returnResult(withdraw, confirm);
        waitFor(() -> withdraw.findViewById(R.id.freeze_amount).getVisibility() == View.VISIBLE);
        waitFor(() -> AccountManager.getInstance().getCashBalance() == 0);
        returnResult(wallet, withdraw);
        // The wallet label is asserted right after the result is delivered, with no wait.
        assertEquals("¥0.0", text(wallet, R.id.current_wallet_balance_1));
    }

    /** Withdraw rules: a denomination above the balance, the server's refusal of one, and a user with no phone. */
    @Test
    public void withdrawRefusesAboveBalanceAndAsksForAPhone() throws Exception {
        newUser("13800000261");
        final Activity withdraw = Robolectric.buildActivity(AppBoxWithdrawActivityNew1.class).setup().get();
        RecyclerView grid = grid(withdraw);
        // The second cell is the 5 yuan denomination, above this user's 1 yuan.
        grid.getChildAt(1).performClick();
        // A second layout binds the rows again after the selection, so the tip text reflects the
        // new cell.
        TaskAndMineTest.layoutAll(grid);
        assertEquals("5元提现说明", text(withdraw, R.id.withdraw_tips_1));
        withdraw.findViewById(R.id.action_withdraw).performClick();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        // The refusal happens in the app before any request: no confirmation screen is started.
        assertEquals(null, shadowOf(withdraw).getNextStartedActivity());

        // Builds the confirmation directly with 5.0, skipping the grid's own check, so that the
        // server's refusal is what gets tested.
        Intent above = new Intent(withdraw, ConfirmWithDrawActivity.class)
                .putExtra("withdraw_num", 5.0).putExtra("tip", "").putExtra("type", "normal");
        Activity confirm = Robolectric.buildActivity(ConfirmWithDrawActivity.class, above).setup().get();
        settle();
        confirm.findViewById(R.id.withdraw_request_tv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "提现失败".equals(dialogText(R.id.title)));
        assertEquals("余额不足", dialogText(R.id.desc1));
        // On a refusal the confirmation stays open instead of finishing.
        assertFalse(confirm.isFinishing());

        AccountManager.getInstance().loginByWechat("wx-code-261", null);
        // A login by code leaves the account with no bound phone, which the wait confirms before
        // the grid is built.
        waitFor(() -> !AccountManager.getInstance().isPhoneBound());
        final Activity unbound = Robolectric.buildActivity(AppBoxWithdrawActivityNew1.class).setup().get();
        grid(unbound);
        unbound.findViewById(R.id.action_withdraw).performClick();
        assertEquals("手机号未绑定", dialogText(R.id.content_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Confirming the phone dialog opens the screen for binding a phone.
        assertEquals(BinderPhoneActivity.class.getName(), shadowOf(unbound).getNextStartedActivity().getComponent().getClassName());
    }

    /** Cash → coins once a day: the second tap only tells the limit and opens no dialog. */
    @Test
    public void walletExchangeLimits() throws Exception {
        newUser("13800000271");
        final Activity wallet = Robolectric.buildActivity(AppBoxWalletBalanceActivity.class).setup().get();
        waitFor(() -> wallet.findViewById(R.id.root_content).getVisibility() == View.VISIBLE);
        settle();
        wallet.findViewById(R.id.action_btn_1_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // cashExchange turns true once the day's exchange is recorded, which is what blocks the
        // second tap.
        waitFor(() -> AccountManager.getInstance().cashExchange);
        Dialog before = ShadowDialog.getLatestDialog();
        wallet.findViewById(R.id.action_btn_1_2).performClick();
        assertEquals("兑换次数已达到今日上限", ShadowToast.getTextOfLatestToast());
        // The same latest dialog object proves the second tap opened no dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** A refused balance reply (a logged-out user) shows the error view with its reload button, not the loading view. */
    @Test
    public void walletShowsTheErrorViewWhenTheBalanceIsRefused() throws Exception {
        // A logged-out user makes the balance request fail.
        AccountManager.getInstance().logout(true);
        final Activity wallet = Robolectric.buildActivity(AppBoxWalletBalanceActivity.class).setup().get();
        waitFor(() -> wallet.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
        // After the failure the loading view must be hidden, not left behind the error view.
        assertEquals(View.GONE, wallet.findViewById(R.id.loading_view).getVisibility());
    }

    /** A new user, logged in after the device finished the guide (so the guide's 1 yuan is paid at login). */
    private static void newUser(final String phone) throws Exception {
        // Reports the guide as finished for this device before the first login only.
        if (!guideFinished) {
            JSONObject guide = new JSONObject().put("device_id", GlobalConfig.getInstance().getDeviceId()).put("guide_finish", 1);
            // execute() sends the report on this thread, so it is complete before the login that
            // pays the reward.
            ApiClient.getInstance().apiService.reportGuide(RequestBody.create(
                    MediaType.parse("application/json;charset=utf-8"), guide.toString())).execute();
            guideFinished = true;
        }
        login(phone);
        // Matching the phone number confirms the login finished for this user and not an earlier
        // one.
        waitFor(() -> phone.equals(AccountManager.getInstance().getPhoneNumber()));
    }

    private static RecyclerView grid(final Activity withdraw) throws Exception {
        final RecyclerView grid = withdraw.findViewById(R.id.recyclerview);
        // Waits for the denominations from the server, then lays the grid out so its cells are
        // children.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        TaskAndMineTest.layoutAll(grid);
        return grid;
    }

    /** Builds the screen that the activity started last. */
    private static Activity started(Activity from, Class<? extends Activity> type) {
        // Fails when the last started activity is not of the expected type, then builds it from
        // that intent so its extras carry over.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void returnResult(Activity to, Activity finished) {
        // Consumes one for-result record on `to`, so each call pairs with one
        // startActivityForResult, in the order they were made.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Lets the 500 ms fast-click guard pass. */
    private static void settle() {
        // 600 ms is more than the 500 ms guard, so the next click counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String dialogText(int id) {
        // Reads from the most recent dialog only; an earlier dialog's views are not reached.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
