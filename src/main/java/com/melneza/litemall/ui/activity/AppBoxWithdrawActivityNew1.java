/*
 * Shows a grid of cash-out denominations fetched from the server, lets the user pick one, and
 * sends the pick to a confirmation screen. onResume puts the page into its loading state and calls
 * loadCashDenominations. That request's callback replaces cashItems, refreshes the balance, notice
 * and freeze texts, and switches the state views to content or network error. The adapter and view
 * holders read cashItems and the shared selectedIndex; tapping a cell changes selectedIndex and
 * rebinds the grid, and binding the selected cell fills the tips panel. The withdraw button acts
 * on the item at selectedIndex, and a confirmed withdrawal or a refresh broadcast runs the same
 * reload.
 */
package com.melneza.litemall.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.ui.custom.BaseRecyclerHolder;
import com.melneza.litemall.ui.custom.GridSpaceDecoration;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBoxWithdrawActivityNew1 extends BaseActivity implements View.OnClickListener {

    private TextView cashNumText;
    private TextView noticeText;
    /**
     * A successful response replaces this with a new list rather than filling the old one; the
     * adapter reads the field on every call, so it sees the replacement after
     * notifyDataSetChanged.
     */
    private ArrayList<CashItem> cashItems = new ArrayList<>();
    private RefreshReceiver refreshReceiver;
    private View withdrawButton;
    private RecyclerView recyclerView;
    private CashListAdapter adapter;
    private View tipsLayout;
    private TextView tipsTitle;
    private TextView tipsContent;
    private View mainContent;
    /**
     * Index into cashItems of the chosen denomination, written by a cell tap and read by the view
     * holder and the withdraw button; starting at 0 makes the first item the default choice.
     */
    private int selectedIndex=0;
    private RelativeLayout contentView;
    private TextView reloadButton;
    private View loadingView;
    private LinearLayout emptyView;
    private View netErrorView;
    private ImageView loadingIcon;
    private TextView freezeAmountText;
    private TextView freezeDescText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_withdraw_new_activity1);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.cash_get_title));
        findViewById(R.id.back).setOnClickListener(this);

        withdrawButton = findViewById(R.id.action_withdraw);
        withdrawButton.setOnClickListener(this);
        cashNumText = (TextView) findViewById(R.id.cash_num);

        noticeText = (TextView) findViewById(R.id.notice);
        tipsLayout = findViewById(R.id.withdraw_tips);
        tipsTitle = (TextView) findViewById(R.id.withdraw_tips_1);
        tipsContent = (TextView) findViewById(R.id.withdraw_tips_2);
        noticeText = (TextView) findViewById(R.id.notice);
        mainContent = findViewById(R.id.main_content);
        freezeAmountText = (TextView) findViewById(R.id.freeze_amount);
        freezeDescText = (TextView) findViewById(R.id.freeze_desc);
        // Registered here and unregistered in onDestroy, so a refresh broadcast reloads the list
        // for the whole life of the activity, not only while it is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_user_info_state");
        refreshReceiver = new RefreshReceiver();
        registerReceiver(refreshReceiver, filter);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        int spaceSize = getResources().getDimensionPixelOffset(R.dimen.withdraw_list_item_space);
        // Three columns per row, for example seven denominations lay out as rows of 3, 3 and 1.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(spaceSize, getResources().getColor(R.color.white));
        recyclerView.addItemDecoration(gridSpaceDecoration);
        adapter = new CashListAdapter();
        recyclerView.setAdapter(adapter);
        // Shows the locally held balance at once; the success callback sets it again once the
        // server list has arrived.
        cashNumText.setText("¥" + AccountManager.getInstance().getCashBalance());

        // Must run before any showViewState call; onResume makes the first one, and it always
        // follows onCreate.
        initStateViews();
    }
    private void initStateViews(){
        contentView = (RelativeLayout)findViewById(R.id.content_view);
        reloadButton = (TextView)findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the same request; the state views change only when its callback arrives.
                loadCashDenominations();
            }
        });
        loadingView = findViewById(R.id.loading_view);
        emptyView = (LinearLayout)findViewById(R.id.empty_view);
        netErrorView = findViewById(R.id.net_error);
        loadingIcon = (ImageView)findViewById(R.id.litemall_loading_layout_iv);
    }

    private void loadCashDenominations() {
        JSONObject bodyObj = new JSONObject();
        try {
            // version_name is sent only for a logged-in user; otherwise the body is an empty JSON
            // object.
            if (AccountManager.getInstance().isLoggedIn()) {
                bodyObj.put("version_name", GlobalConfig.getInstance().getVersionName());
            }
        } catch (Exception e) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), bodyObj.toString());
        ApiClient.getInstance().apiService.getCashDenomination(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.log("AppBoxWithdrawActivityNew refreshData", response);
                // The new list is assigned before parsing, so if parsing throws partway, cashItems
                // keeps the items read so far while the error state hides them.
                cashItems = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    JSONArray cashArrayJson = dataJson.getJSONArray("extract_cashs");
                    // Only the first inner array is read:
                    // {"data":{"extract_cashs":[[{...},{...}]]}} yields two items, and an empty
                    // outer array throws into the error branch.
                    JSONArray allCashJson = cashArrayJson.getJSONArray(0);
                    int length = allCashJson.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject cashJson = allCashJson.getJSONObject(index);
                        // parse returns null when an entry has no usable denomination, so such
                        // entries are skipped rather than failing the whole list.
                        CashItem cashItem = new CashItem().parse(cashJson);
                        if (cashItem != null) {
                            cashItems.add(cashItem);
                        }
                    }
                    if (cashItems.size() > 0) {
                        // A shorter list than before drops a selection past its end.
                        if (selectedIndex >= cashItems.size()) {
                            selectedIndex = 0;
                        }
                        // Balance is re-read here because a reload can follow a withdrawal or a
                        // user-info refresh broadcast.
                        cashNumText.setText("¥" + AccountManager.getInstance().getCashBalance());
                        mainContent.setVisibility(View.VISIBLE);
                        withdrawButton.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else {
                        mainContent.setVisibility(View.GONE);
                        withdrawButton.setVisibility(View.GONE);
                    }

                    if (dataJson != null) {
                        // optString yields an empty string for a missing key, so an absent notice
                        // clears the text, and an absent freeze field hides its view; the freeze
                        // texts are rendered as HTML.
                        String notice = dataJson.optString("notice");
                        noticeText.setText(notice);
                        String freeze_amount = dataJson.optString("freeze_amount");
                        String freeze_desc = dataJson.optString("freeze_desc");
                        if(!TextUtils.isEmpty(freeze_amount)){
                            freezeAmountText.setVisibility(View.VISIBLE);
                            freezeAmountText.setText(Html.fromHtml(freeze_amount));
                        }else{
                            freezeAmountText.setVisibility(View.GONE);
                        }
                        if(!TextUtils.isEmpty(freeze_desc)){
                            freezeDescText.setVisibility(View.VISIBLE);
                            freezeDescText.setText(Html.fromHtml(freeze_desc));
                        }else{
                            freezeDescText.setVisibility(View.GONE);
                        }
                    }
                    // Success always shows the content container, even with zero items; the empty
                    // case is shown by hiding mainContent and the withdraw button above.
                    showViewState(true,false,false,false);
                } catch (Exception je) {
                    mainContent.setVisibility(View.GONE);
                    withdrawButton.setVisibility(View.GONE);
                    showViewState(false,false,false,true);
                }

            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                mainContent.setVisibility(View.GONE);
                withdrawButton.setVisibility(View.GONE);
                showViewState(false,false,false,true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView imageView = (ImageView) findViewById(R.id.back);
        // The back button gets one ripple drawable on Lollipop and later and another on older
        // releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            imageView.setBackgroundResource(R.drawable.ripple_bg_f6f8fb);

        } else {
            imageView.setBackgroundResource(R.drawable.ripple_bg_drawable_f6f8fb);
        }
        // 展示加载状态
        showViewState(false,true,false,false);
        loadCashDenominations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * A null item leaves the panel as it was; the panel is made visible on first use and is not
     * hidden here. The title is the item title plus a fixed suffix, and the description is
     * rendered as HTML.
     */
    private void showTips(CashItem cashItem) {
        if (cashItem != null) {
            if (tipsLayout.getVisibility() != View.VISIBLE) {
                tipsLayout.setVisibility(View.VISIBLE);
            }
            tipsTitle.setText(cashItem.title + "提现说明");
            tipsContent.setText(Html.fromHtml(cashItem.desc));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_withdraw:
                // Nothing to withdraw before a list has loaded; the button is also hidden in that
                // case.
                if (cashItems == null || cashItems.size() == 0) {
                    return;
                }
                // 先判断手机是否已经绑定
                if (!AccountManager.getInstance().isPhoneBound()) {
                    DialogHelper.showLeftRightDialog(this, "手机号未绑定", "您还没有绑定手机号,绑定手机号才能提现", "取消", "前往绑定", -1, null, new DialogHelper.OnTwoButtonListener() {
                        @Override
                        public void onLeft() {

                        }

                        @Override
                        public void onRight() {
                            startActivity(new Intent(AppBoxWithdrawActivityNew1.this, BinderPhoneActivity.class));
                        }
                    });
                } else {
                    // selectedIndex stays within range because a shorter list resets it to 0 in
                    // the success callback.
                    CashItem item = cashItems.get(selectedIndex);
                    // Only status "open" may proceed; otherwise the toast shows the item's
                    // reject_desc, or a fixed fallback text when that is empty.
                    if (!"open".equals(item.status)) {
                        Toast.makeText(this, TextUtils.isEmpty(item.rejectDesc) ? "余额不足" : item.rejectDesc, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Request code 1001 ties this launch to the check in onActivityResult; the
                    // denomination travels as a double.
                    Intent intent = new Intent(this, ConfirmWithDrawActivity.class);
                    intent.putExtra("withdraw_num", item.denomination);
                    intent.putExtra("tip", item.withdrawTips);
                    intent.putExtra("type", item.type);
                    startActivityForResult(intent, 1001);
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a confirmed withdrawal the list and user info are reloaded, and this activity's
        // own result is set OK so its caller also learns of the withdrawal.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadCashDenominations();
            AccountManager.getInstance().updateUserInfo(false);
            setResult(RESULT_OK);
        }
    }
    /**
     * The four flags are applied independently, and each view is always set shown or hidden. This
     * needs initStateViews to have run, and the loading icon's drawable must be an AnimationDrawable
     * or the cast throws.
     */
    private void showViewState(boolean isShowContent, boolean isShowLoading, boolean isShowEmpty, boolean isShowNetError){
        if(isShowContent){
            contentView.setVisibility(View.VISIBLE);
        }else{
            contentView.setVisibility(View.GONE);
        }
        if(isShowLoading){
            ((AnimationDrawable)loadingIcon.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        }else{
            ((AnimationDrawable)loadingIcon.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }
        if(isShowEmpty){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
        if(isShowNetError){
            netErrorView.setVisibility(View.VISIBLE);
        }else{
            netErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * One denomination entry parsed from the server list; its fields are read by the view holder,
     * showTips and the withdraw click.
     */
    private class CashItem {
        private double denomination;
        private String rejectDesc;
        private String desc;
        private String status;
        private String title;
        private String withdrawTips;
        private String type;
        private String excludeChannel;
        private String cashBackDesc;

        /**
         * Returns this once filled, or null when denomination is missing or not numeric; the other
         * keys default to an empty string, and withdraw_tips falls back to a fixed notice when the
         * key is absent.
         */
        public CashItem parse(JSONObject object) {
            try {
                denomination = object.getDouble("denomination");
                rejectDesc = object.optString("reject_desc");
                desc = object.optString("desc");
                status = object.optString("status");
                title = object.optString("title");
                withdrawTips = object.optString("withdraw_tips", "温馨提示：按国家相关规定，您的提现收入将被征收 20%的个人所得税。");
                type = object.optString("type");
                excludeChannel = object.optString("exclude_channel");
                cashBackDesc = object.optString("cash_back_desc");
                return this;
            } catch (Exception je) {

            }

            return null;
        }
    }

    /**
     * Reloads the list when user info is refreshed; the action is checked again although the
     * filter registers only that one action.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals("action_refresh_user_info_state", intent.getAction())) {
                loadCashDenominations();
            }
        }
    }

    /**
     * Styles one grid cell as selected or unselected and, for the selected one, fills the tips
     * panel.
     */
    class CashItemViewHolder extends BaseRecyclerHolder<CashItem> {

        private View contentView;
        private TextView titleText;
        private View selectButton;
        private TextView descText;

        public CashItemViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            titleText = (TextView) itemView.findViewById(R.id.show_text);
            selectButton = itemView.findViewById(R.id.select_btn);
            descText = (TextView) itemView.findViewById(R.id.cash_back_desc_text);
        }

        @Override
        public void bindItem(final CashItem model, final int position, RecyclerView.Adapter adapter) {
            // selectButton is hidden in both branches below, so selection shows only through the
            // selected state and text styling.
            titleText.setText(model.title);
            if (selectedIndex == position) {
                contentView.setSelected(true);
                titleText.setTextColor(Color.parseColor("#f94e48"));
                titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                descText.setTextColor(Color.parseColor("#f94e48"));
                selectButton.setVisibility(View.GONE);
                // The tips panel is updated as a side effect of binding the selected cell, so it
                // follows the selection on each rebind.
                showTips(model);
            } else {
                contentView.setSelected(false);
                titleText.setTextColor(Color.parseColor("#14192D"));
                titleText.setTypeface(Typeface.DEFAULT);
                descText.setTextColor(Color.parseColor("#14192D"));
                selectButton.setVisibility(View.GONE);
            }

            descText.setText(model.cashBackDesc);
            // The cash-back line is shown only when the item has that text.
            if (TextUtils.isEmpty(model.cashBackDesc)) {
                descText.setVisibility(View.GONE);
            } else {
                descText.setVisibility(View.VISIBLE);
            }

            // The position is captured at bind time; a full rebind after each change gives every
            // cell a fresh listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    // A full rebind is used so that the old cell loses its selected styling and
                    // the new one gains it.
                    AppBoxWithdrawActivityNew1.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A single view type whose count and items come straight from the activity's cashItems field.
     */
    class CashListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseRecyclerHolder) holder, position);
        }

        public BaseRecyclerHolder createHolder(ViewGroup parent, int viewType) {
            return new CashItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.withdraw_new_page_item, parent, false));
        }

        public void bindHolder(BaseRecyclerHolder holder, int position) {
            // Reads from the current list, so a replaced list is used without handing it to the
            // adapter.
            CashItem model = cashItems.get(position);
            if (holder != null) {
                holder.bindItem(model, position, this);
            }
        }

        @Override
        public int getItemCount() {
            return cashItems.size();
        }
    }

    @Override
    protected String getPageId() {
        return "p_user_balance_withdraw";
    }
}
