/*
 * Builds the settings screen: a RecyclerView list fed from the items list, and one button whose
 * label and action depend on login state. initItems must run before the adapter is attached,
 * because getItemCount reads items. It adds a single entry, keyed "key_abunt", which opens
 * AppBoxAboutActivity. A receiver registered in onCreate and unregistered in onDestroy relabels
 * the button when an account-state refresh broadcast arrives.
 */
package com.melneza.litemall.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面
 */
public class AppBoxSettingActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView listView;
    private List<SettingItem> items;
    private TextView loginButton;

    /**
     * Kept as a field so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private SettingRefreshReceiver refreshReceiver;
    String aiqiyiPackageUrl = "http://static.example/hotUpdate/minapp_aqy/0.0.1/aiqiyi.wxapkg";
    String jinritoutiaoPackageUrl = "http://static.example/hotUpdate/minapp_jrtt/0.0.1/jinritoutiao.wxapkg";

    @Override
    protected String getPageId() {
        return "p_user_setting";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        loginButton = (TextView) findViewById(R.id.cancel_login);
        loginButton.setOnClickListener(this);
        listView = (RecyclerView) findViewById(R.id.recyclerview);
        listView.setLayoutManager(new LinearLayoutManager(this));
        initItems();
        listView.setAdapter(new SettingAdapter());
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.setting_text));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateLoginButton();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_account_state");
        refreshReceiver = new SettingRefreshReceiver();
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        // The same button has two roles. When logged in, it logs out (passing true) and closes the
        // page. Otherwise it opens LoginActivity. Its label comes from updateLoginButton.
        if (v.getId() == R.id.cancel_login) {
            if (AccountManager.getInstance().isLoggedIn()) {
                AccountManager.getInstance().logout(true);
                finish();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
    }

    /**
     * Creates the list if it is still null, then appends the about entry. A second call would
     * append a second copy of that entry.
     */
    private void initItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        SettingItem item = new SettingItem();
        item.title = getString(R.string.setting_abunt_text);
        item.key = "key_abunt";
        items.add(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Android throws IllegalArgumentException when
        // asked to unregister a receiver that is not registered.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Picks the label from AccountManager's current state, so it runs at creation and again for
     * each matching broadcast.
     */
    private void updateLoginButton() {
        if (AccountManager.getInstance().isLoggedIn()) {
            loginButton.setText(getString(R.string.cancel_login_text));
        } else {
            loginButton.setText(getString(R.string.login_text));
        }
    }

    /**
     * One row of the list: title is the text shown, and key is the value the click handler
     * compares to choose the target page.
     */
    private static class SettingItem {
        public String title;
        public String key;
    }

    private class SettingRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the action and the "reason" extra must match. A broadcast with the right action
            // but a different reason leaves the label unchanged.
            if (StringUtils.isEqual("action_refresh_account_state", intent.getAction()) &&
                    StringUtils.isEqual("reason_refresh_account_state", intent.getStringExtra("reason"))) {
                updateLoginButton();
            }
        }
    }

    /**
     * Holds the row's text view, looked up once per inflated row so that binding does not search
     * the layout again.
     */
    private class SettingItemHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public SettingItemHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text);
            itemView.findViewById(R.id.root);
        }
    }

    /**
     * A raw RecyclerView.Adapter whose create and bind callbacks forward to typed helpers. The
     * cast in onBindViewHolder holds because onCreateViewHolder only ever returns a
     * SettingItemHolder.
     */
    private class SettingAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // A list that was never created counts as empty, so no rows are shown.
            return items == null ? 0 : items.size();
        }

        public SettingItemHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot set to false, because RecyclerView adds the row to the
            // parent itself.
            final SettingItemHolder holder = new SettingItemHolder(LayoutInflater.from(AppBoxSettingActivity.this).inflate(R.layout.setting_list_item, parent, false));
            return holder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItemViewHolder((SettingItemHolder) viewHolder, i);
        }

        public void bindItemViewHolder(SettingItemHolder holder, int position) {
            final SettingItem item = items.get(position);
            holder.titleText.setText(item.title);
            // A new listener is set on each bind and captures that position's item. Rows whose key
            // is not "key_abunt" do nothing when tapped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("key_abunt".equals(item.key)) {
                        Intent intent = new Intent(AppBoxSettingActivity.this, AppBoxAboutActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

}
