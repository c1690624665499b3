/*
 * Shows the wallet: cash balance, coin balance, coin-to-cash rate, and buttons for withdrawing,
 * converting coins and a separate cash exchange. onCreate shows the loading state and calls
 * loadBalance, which posts a JSON body to getCashCopy. On code 1, loadBalance stores the exchange
 * texts and can_exchange_coin in fields, and showBalanceInfo then fills the screen from those
 * fields and from AccountManager's balances. Both exchange actions post to the server and, on
 * success, ask AccountManager to update user info. An action_refresh_user_info_state broadcast
 * re-runs loadBalance, and returning from the withdraw page with RESULT_OK redraws the balances.
 */
package com.melneza.litemall.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import retrofit2.Call;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.user.AccountManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBoxWalletBalanceActivity extends BaseActivity {
    private BalanceRefreshReceiver balanceReceiver;
    private TextView balanceText;
    private TextView coinBalanceText;
    private TextView extractButton;
    Call<ResponseBody> balanceCall;
    private boolean autoLoad = true;
    private LinearLayout emptyView;
    private TextView reloadButton;
    private View loadingView;
    private ImageView loadingImage;
    private View rootContent;
    /**
     * Coin amount from the last successful load, sent as coin_amount when converting coins. It is
     * 0 before any load, and also 0 when the reply lacks the key, since optInt defaults to 0.
     */
    private int canExchangeCoin;
    /**
     * These dialog and rate texts are set only by a successful load, which turns a missing key
     * into an empty string. They stay null before that.
     */
    private String coinExchangeInfo;
    private String coinToCashRate;
    private String coinExchangeRule;
    private RelativeLayout helpContainer;
    private TextView rateText;
    private TextView withdrawButton;
    private TextView exchangeButton;
    /**
     * When this is null or empty, showBalanceInfo hides the cash-exchange button with INVISIBLE,
     * so the button's space is kept.
     */
    private String cashExchangeInfo;
    private String noticeText = "微信最低提现额度1元，支付宝最低提现额度0.1元，免手续费";
    private View netErrorView;

    /**
     * Reports the launching intent's "act_from" extra, which is null when the intent carries none.
     */
    @Override
    protected HashMap<String, String> getExtraParams() {
        Intent intent = getIntent();
        if (intent != null) {
            String act_from = intent.getStringExtra("act_from");
            HashMap<String, String> params = new HashMap<>();
            params.put("act_from", act_from);
            return params;
        }
        return super.getExtraParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_balance_layout);
        initViews();
        // Only the loading view is shown until loadBalance's callback switches to either the
        // content or the error view.
        setViewState(false, true, false, false);
        loadBalance();

        if (AccountManager.getInstance().isLoggedIn()) {
            // Runs only for a logged-in user. The balances that showBalanceInfo displays are read
            // from AccountManager.
            AccountManager.getInstance().updateUserInfo(false);
        }

        // Registered here and unregistered in onDestroy. Each matching broadcast reloads the page
        // data.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_user_info_state");
        balanceReceiver = new BalanceRefreshReceiver();
        registerReceiver(balanceReceiver, filter);
    }

    @Override
    protected String getPageId() {
        return "p_wallet";
    }

    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.wallet_balance));
        rootContent = findViewById(R.id.root_content);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // exchangeButton gets its listener only in showBalanceInfo, after a load has supplied
        // cashExchangeInfo.
        exchangeButton = (TextView) findViewById(R.id.action_btn_1_2);
        balanceText = (TextView) findViewById(R.id.current_wallet_balance_1);
        withdrawButton = (TextView) findViewById(R.id.action_btn_1);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1003 is the value onActivityResult checks before redrawing balances
                // after a withdrawal.
                startActivityForResult(new Intent(AppBoxWalletBalanceActivity.this, AppBoxWithdrawActivityNew1.class), 1003);
            }
        });
        rateText = (TextView) findViewById(R.id.current_wallet_balance_desc_2);

        // showBalanceInfo enables or disables this button by comparing the coin balance with the
        // configured minimum.
        extractButton = (TextView) findViewById(R.id.action_btn_2);
        extractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toExtractCoin(AppBoxWalletBalanceActivity.this);
            }
        });
        reloadButton = (TextView) findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through loadBalance, so a reload is subject to the same fast-click guard as
                // every other load.
                loadBalance();
            }
        });
        loadingView = findViewById(R.id.loading_view);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        netErrorView = findViewById(R.id.net_error);
        loadingImage = (ImageView) findViewById(R.id.litemall_loading_layout_iv);

        helpContainer = (RelativeLayout) findViewById(R.id.help_container);
        helpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows whatever rule text the last load stored. Before any load, coinExchangeRule
                // is null.
                DialogHelper.showVerticalDialog(AppBoxWalletBalanceActivity.this, -1, -1, "兑换规则", coinExchangeRule, "确定", "", new DialogHelper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                });
            }
        });
    }

    /**
     * Reads the fields set by loadBalance and is called only from its success path. It sets the
     * exchange button's listener again on each call, so a reload replaces the old handler instead
     * of adding another.
     */
    private void showBalanceInfo() {
        if (TextUtils.isEmpty(cashExchangeInfo)) {
            exchangeButton.setVisibility(View.INVISIBLE);
        } else {
            exchangeButton.setVisibility(View.VISIBLE);
            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When AccountManager's cashExchange flag is true, a tap only shows a toast
                    // and no request is sent.
                    if (AccountManager.getInstance().cashExchange) {
                        Toast.makeText(AppBoxWalletBalanceActivity.this, "兑换次数已达到今日上限", Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper.showLeftRightDialog(AppBoxWalletBalanceActivity.this, "提示", cashExchangeInfo, "取消", "确定", -1, null,
                                new DialogHelper.OnTwoButtonListener() {
                                    @Override
                                    public void onLeft() {

                                    }

                                    @Override
                                    public void onRight() {
                                        // version_name is added only for a logged-in user.
                                        // Otherwise an empty JSON object is posted.
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            if (AccountManager.getInstance().isLoggedIn()) {
                                                jsonObject.put("version_name", GlobalConfig.getInstance().getVersionName());
                                            }
                                        } catch (Exception ex) {

                                        }

                                        RequestBody body = RequestBody.create(
                                                MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
                                        ApiClient.getInstance()
                                                .apiService
                                                .exchangeCash(body)
                                                .enqueue(new HttpCallback() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        Logger.log("exchangeFishingCoin",result);
                                                        try {
                                                            // getInt and getString throw when code or msg is
                                                            // missing, which shows the generic failure toast in
                                                            // place of the server message. Only code 1 triggers
                                                            // a user-info refresh, but every parsed reply shows
                                                            // its msg.
                                                            JSONObject jsonObject = new JSONObject(result);
                                                            int code = jsonObject.getInt("code");
                                                            String msg = jsonObject.getString("msg");
                                                            if (code == 1) {
                                                                AccountManager.getInstance().updateUserInfo(false);
                                                            }
                                                            Toast.makeText(AppBoxWalletBalanceActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                        } catch (Exception ex) {
                                                            Toast.makeText(AppBoxWalletBalanceActivity.this, "兑换失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(int code, String msg) {
                                                        Toast.makeText(AppBoxWalletBalanceActivity.this, "兑换失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                });
                    }
                }
            });
        }

        // 处理兑换说明

        rateText.setText(coinToCashRate);

        // Balances come from AccountManager, not from the getCashCopy reply, so they are only as
        // current as its last user-info update.
        long coinBalance = AccountManager.getInstance().getCoinBalance();
        int coinExchangeLowAmount = LiteMallConfigManager.getInstance().getCoinExchangeLowAmount();


        // Looked up here rather than in initViews, so it stays null until the first successful
        // load. onActivityResult checks for that.
        coinBalanceText = (TextView) findViewById(R.id.current_wallet_balance_2);
        coinBalanceText.setText(coinBalance + "");
        balanceText.setText("\u00A5" + AccountManager.getInstance().getCashBalance());


        // The check is strictly less-than. With a minimum of 100, a balance of 99 disables and
        // greys the button, while 100 enables it.
        if (coinBalance < coinExchangeLowAmount) {
            extractButton.setEnabled(false);
            extractButton.setTextColor(getResources().getColor(R.color.enable_text_false));
            extractButton.setBackgroundResource(R.drawable.color_c6c5cb_stroke_corner_rect_bg);
        } else {
            extractButton.setEnabled(true);
            extractButton.setTextColor(getResources().getColor(R.color.white));
            extractButton.setBackgroundResource(R.drawable.wallet_btn_f94e48_bg);
        }
    }

    private void loadBalance() {
        // Calls rejected by ClickUtils.isFastClick return without a request or any view change.
        // This applies equally to onCreate, the reload button and broadcasts.
        if (ClickUtils.isFastClick()) {
            return;
        }
        // The body carries version_name only when logged in, so a logged-out user sends an empty
        // object.
        JSONObject jsonObject = new JSONObject();
        try {
            if (AccountManager.getInstance().isLoggedIn()) {
                jsonObject.put("version_name", GlobalConfig.getInstance().getVersionName());
            }
        } catch (Exception ex) {

        }

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        ApiClient.getInstance()
                .apiService
                .getCashCopy(body)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.log("getBalanceText result = " + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getInt, and getJSONObject inside the code-1 branch, throw when code
                            // or data is absent, and the catch sends that case to the error view
                            // as well.
                            int code = jsonObject.getInt("code");
                            // A code other than 1 shows the error view with its reload button.
                            if (code == 1) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // optInt and optString do not throw on a missing key; they give 0
                                // and an empty string. A sparse data object therefore still shows
                                // the page.
                                canExchangeCoin = data.optInt("can_exchange_coin");
                                cashExchangeInfo = data.optString("cash_exchange_info");
                                coinExchangeInfo = data.optString("coin_exchange_info");
                                coinExchangeRule = data.optString("coin_exchange_rule");
                                coinToCashRate = data.optString("coin_to_cash_rate");
                                // The fields are stored first because showBalanceInfo reads them.
                                showBalanceInfo();
                                setViewState(true, false, false, false);
                            } else {
                                setViewState(false, false, false, true);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            setViewState(false, false, false, true);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Logger.log("getBalanceText error === " + msg);
                        // Request failures also end on the error view, whose reload button tries
                        // again.
                        setViewState(false, false, false, true);
                    }
                });
    }

    private class BalanceRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is checked, and each matching broadcast starts a full reload.
            if (StringUtils.isEqual("action_refresh_user_info_state", intent.getAction())) {
                loadBalance();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (balanceCall != null) {
            balanceCall.cancel();
        }
        unregisterReceiver(balanceReceiver);
    }

    /**
     * Asks for confirmation with coinExchangeInfo, then posts canExchangeCoin as coin_amount to
     * exchangeCoin. Both body fields are added only when logged in, so a logged-out user sends an
     * empty object. The context parameter is used only for the toasts.
     */
    public void toExtractCoin(final Context context) {
        DialogHelper.showLeftRightDialog(AppBoxWalletBalanceActivity.this, "提示", coinExchangeInfo, "取消", "确定", 0, null,
                new DialogHelper.OnTwoButtonListener() {
                    @Override
                    public void onLeft() {

                    }

                    @Override
                    public void onRight() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                jsonObject.put("version_name", GlobalConfig.getInstance().getVersionName());
                                jsonObject.put("coin_amount", canExchangeCoin);
                            }
                        } catch (Exception ex) {

                        }

                        RequestBody body = RequestBody.create(
                                MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
                        ApiClient.getInstance()
                                .apiService
                                .exchangeCoin(body)
                                .enqueue(new HttpCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Logger.log("flashCoinExchange----------", result);
                                        try {
                                            // Because optString and optInt are used, a reply
                                            // without code or msg reads code as 0 and shows the
                                            // failure toast with an empty message. Only malformed
                                            // JSON reaches the catch, which shows nothing.
                                            JSONObject body = new JSONObject(result);
                                            String msg = body.optString("msg");
                                            if (body.optInt("code") == 1) {
                                                AccountManager.getInstance().updateUserInfo(false);
                                                Toast.makeText(context, "兑换成功", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(context, String.format(context.getString(R.string.flash_coin_exchange_fail), msg), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        Logger.log("flashCoinExchange----------", msg);
                                        Toast.makeText(context, String.format(context.getString(R.string.flash_coin_exchange_fail), msg), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                });
    }

    /**
     * Each flag controls one view: VISIBLE when true, GONE when false. The loading image's
     * drawable is cast to AnimationDrawable to start or stop its animation. Every caller here
     * passes exactly one true flag: loading at start, content on success, error on failure.
     */
    private void setViewState(boolean rootViewVisible, boolean loadingViewVisiable, boolean emptyViewVisiable, boolean netErrorViewVisiable) {
        if (rootViewVisible) {
            rootContent.setVisibility(View.VISIBLE);
        } else {
            rootContent.setVisibility(View.GONE);
        }
        if (loadingViewVisiable) {
            ((AnimationDrawable) loadingImage.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }
        if (emptyViewVisiable) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (netErrorViewVisiable) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the withdraw request code with RESULT_OK triggers a redraw. Both balances are read
        // again from AccountManager without contacting the server.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            Logger.log("walletActivity", "刷新了");
            if (coinBalanceText != null) {
                coinBalanceText.setText(AccountManager.getInstance().getCoinBalance() + "");
            }
            if (balanceText != null) {
                balanceText.setText("\u00A5" + AccountManager.getInstance().getCashBalance());
            }
        }
    }
}
