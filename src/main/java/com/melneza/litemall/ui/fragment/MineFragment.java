/*
 * Shows the account header, shortcuts to settings, income and balance, and a paged pull-to-refresh
 * list of the user's orders. onCreateView binds the views, registers an AccountStateReceiver and
 * requests page 1. pageNum is shared by onRefresh, onLoadMore, the receiver and the error
 * callback: page 1 replaces orderList and later pages append to it. onResume and refreshUserInfo
 * switch the views between logged-in and logged-out states based on AccountManager, and both clear
 * orderList when logged out. The receiver registered in onCreateView is unregistered in
 * onDestroyView, so the two calls must stay paired.
 */
package com.melneza.litemall.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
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
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.MainActivity;
import com.melneza.litemall.R;
import com.melneza.litemall.adapter.OrderListAdapter;
import com.melneza.litemall.base.BaseFragment;
import com.melneza.litemall.model.OrderGoods;
import com.melneza.litemall.ui.activity.AppBoxSettingActivity;
import com.melneza.litemall.ui.activity.AppBoxWalletBalanceActivity;
import com.melneza.litemall.ui.activity.IncomeDetailActivity;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.user.AccountManager;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener,
        com.aspsine.swipetoloadlayout.OnLoadMoreListener, com.aspsine.swipetoloadlayout.OnRefreshListener {

    private LinearLayout loginAction;
    private View settingButton;
    private RelativeLayout incomeDetailLayout;
    private RelativeLayout balanceLayout;
    private TextView userNameView;
    private TextView userIdView;
    private LinearLayout orderListContainer;
    private LinearLayout orderNoExistLayout;
    private TextView gotoHomeButton;
    private ImageView avatarView;

    private LinearLayout userNameContainer;
    private TextView unloginView;
    private LinearLayout contentContainer;
    /**
     * A new instance is created on every onCreateView and unregistered in onDestroyView.
     */
    private AccountStateReceiver accountReceiver;
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private OrderListAdapter orderAdapter;

    /**
     * Page most recently requested. It is 1 after create, refresh or login, load-more raises it,
     * and it is lowered again when that page's request fails.
     */
    private int pageNum = 1;
    /**
     * Orders gathered across pages and passed to the adapter after each successful response.
     */
    private ArrayList<OrderGoods> orderList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Order matters: initOrderList must run before loadOrders because the callback uses
        // swipeLayout and orderAdapter. The header text views are bound here so onResume can fill
        // them.
        View view = inflater.inflate(R.layout.fragment_mine_fragment, container, false);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        userIdView = (TextView) view.findViewById(R.id.user_id);
        initLoginViews(view);
        registerAccountReceiver();
        initOrderList(view);
        loadOrders(pageNum);
        return view;
    }

    private void initLoginViews(View view) {
        loginAction = (LinearLayout) view.findViewById(R.id.login_action);
        loginAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When logged in, tapping the header does nothing.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
            }
        });
        settingButton = view.findViewById(R.id.setting_btn);
        // The settings, income and balance views share the fragment's onClick switch.
        settingButton.setOnClickListener(this);
        incomeDetailLayout = (RelativeLayout) view.findViewById(R.id.income_detail_ry);
        incomeDetailLayout.setOnClickListener(this);
        balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_ry);
        balanceLayout.setOnClickListener(this);
        orderListContainer = (LinearLayout) view.findViewById(R.id.order_list_container);
        orderNoExistLayout = (LinearLayout) view.findViewById(R.id.order_no_exist_ll);
        gotoHomeButton = (TextView) view.findViewById(R.id.gotohome_frgment);
        gotoHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged in, this goes home with from=order_list. Otherwise it opens login,
                // matching the label onResume() sets.
                if (AccountManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("from", "order_list");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        avatarView = (ImageView) view.findViewById(R.id.avatar_iv);
        // Shows the placeholder until onResume() loads the real avatar.
        ImageLoader2.load(avatarView, "", R.drawable.is_login);
        userNameContainer = (LinearLayout) view.findViewById(R.id.user_name_container);
        unloginView = (TextView) view.findViewById(R.id.user_unlogin);
        contentContainer = (LinearLayout) view.findViewById(R.id.ll_container);
    }

    /**
     * Sets up the vertical order list. Both swipe layout listeners point to this fragment, so
     * pull-to-refresh reaches onRefresh and load-more reaches onLoadMore.
     */
    private void initOrderList(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        orderAdapter = new OrderListAdapter(getContext());
        recyclerView.setAdapter(orderAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically with 1 checks downward scrolling; false means the last
                    // row is in view, so load-more is switched on.
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        swipeLayout.setLoadingMore(true);
                    }
                }
            }
        });
        swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnLoadMoreListener(this);
        swipeLayout.setOnRefreshListener(this);
    }

    /**
     * page is final so the callbacks can compare it with pageNum, which may have changed by the
     * time the response arrives.
     */
    private void loadOrders(final int page) {
        JSONObject o = new JSONObject();
        try {
            o.put("user_id", AccountManager.getInstance().getUserId());
            o.put("yid", AccountManager.getInstance().getYid());
            // The page size is fixed at 20 here rather than kept in a field.
            o.put("count", 20);
            o.put("page", page);
            Logger.log(" getHomeLiteMallorderList  page = " + page);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), o.toString());
        ApiClient.getInstance().apiService.getOrderList(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("getHomeLiteMallorderList result = " + result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 1) {
                        JSONObject obj = object.getJSONObject("data");
                        JSONArray array = obj.getJSONArray("order_list");
                        ArrayList<OrderGoods> list = new ArrayList<OrderGoods>();
                        for (int i = 0; i < array.length(); i++) {
                            // Entries for which OrderGoods.fromJson returns null are left out.
                            OrderGoods goods = OrderGoods.fromJson(array.getJSONObject(i));
                            if (goods != null) {
                                list.add(goods);
                            }
                        }
                        // Page 1 replaces the list, so refresh and login reloads start over; any
                        // later page appends.
                        if (page == 1) {
                            orderList.clear();
                            orderList.addAll(list);
                        } else {
                            orderList.addAll(list);

                        }

                        orderAdapter.setOrders(orderList);
                        orderAdapter.notifyDataSetChanged();

                        // This check uses pageNum rather than page. Example: an empty reply to
                        // page 2 while pageNum is 2 shows the no-more-orders toast.
                        if (list.size() == 0 && pageNum != 1) {
                            Toast.makeText(AppContext.getContext(), "没有更多订单", Toast.LENGTH_SHORT).show();
                        }
                        // The no-orders layout follows the total in orderList, not this page's
                        // count, so an empty page 3 keeps earlier orders on screen.
                        if (orderList.size() > 0) {
                            orderNoExistLayout.setVisibility(View.GONE);
                        } else {
                            orderNoExistLayout.setVisibility(View.VISIBLE);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, a non-1 code or a parse error. The spinners stop, and the
                // swipe layout shows only if orderList has rows.
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
                if (orderList != null && orderList.size() != 0) {
                    swipeLayout.setVisibility(View.VISIBLE);
                } else {
                    swipeLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On failure, the list and visibility stay as they were and only the spinners
                // stop. A failed later page is asked for again by the next load-more.
                if (page > 1 && page == pageNum) {
                    pageNum--;
                }
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
                Logger.log("getHomeLiteMallorderList error - result = " + msg);
            }
        });

    }

    /**
     * A new receiver is created per view and registered for both account actions. Registration is
     * skipped when getActivity() is null. onDestroyView() unregisters it.
     */
    private void registerAccountReceiver() {
        IntentFilter intentFileter = new IntentFilter();
        intentFileter.addAction("action_refresh_user_info_state");
        intentFileter.addAction("action_refresh_account_state");
        accountReceiver = new AccountStateReceiver();
        if (getActivity() != null) {
            getActivity().registerReceiver(accountReceiver, intentFileter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skipped when the fragment has no activity, the same guard registerAccountReceiver uses.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(accountReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("mine-onResume");
        // Runs on every resume, so the header follows a login or logout done on other screens.
        if (AccountManager.getInstance().isLoggedIn()) {
            // The nickname is shown when it is not empty, otherwise the user name. The id line is
            // "id:" followed by the user id.
            if (StringUtils.isNotEmpty(AccountManager.getInstance().getNickName())) {
                userNameView.setText(AccountManager.getInstance().getNickName());
            } else {
                userNameView.setText(AccountManager.getInstance().getUserName());
            }
            userIdView.setText("id:" + AccountManager.getInstance().getUserId());
            ImageLoader2.load(avatarView, AccountManager.getInstance().getAvatarImage(), R.drawable.is_login);
            // The order list shows only once orders are loaded, for example by a refresh or the
            // receiver's login reload.
            if (orderList != null && orderList.size() != 0) {
                swipeLayout.setVisibility(View.VISIBLE);
            } else {
                swipeLayout.setVisibility(View.GONE);
            }

            gotoHomeButton.setText("到首页逛逛");
            userNameContainer.setVisibility(View.VISIBLE);
            unloginView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            userNameView.setText("");
            userIdView.setText("");
            // Logging out drops the loaded orders, and the adapter is notified so its rows
            // disappear too.
            if (orderList != null) {
                orderList.clear();
                if (orderAdapter != null) {
                    orderAdapter.notifyDataSetChanged();
                }
            }

            if (orderList != null && orderList.size() != 0) {
                swipeLayout.setVisibility(View.VISIBLE);
            } else {
                swipeLayout.setVisibility(View.GONE);
            }
            avatarView.setImageResource(R.drawable.is_login);
            // When logged out, the order list stays hidden whatever the check above set.
            swipeLayout.setVisibility(View.GONE);

            // This label matches the gotoHomeButton click handler, which opens login when logged
            // out.
            gotoHomeButton.setText("去登录");
            userNameContainer.setVisibility(View.GONE);
            unloginView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * "logout" and user-info broadcasts refresh the header through refreshUserInfo.
     * "login_success" reloads orders from page 1 and shows the list.
     */
    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "ifsuccess" extra decides what an account-state broadcast means; other values
            // are ignored.
            if (StringUtils.isEqual("action_refresh_account_state", action)) {
                String state = intent.getStringExtra("ifsuccess");
                if (StringUtils.isEqual("logout", state)) {
                    Logger.log("homefrageee---logout");
                    refreshUserInfo();
                } else if (StringUtils.isEqual("login_success", state)) {
                    // pageNum is reset before loading so the response replaces orderList. The
                    // swipe layout is shown at once, and the response hides it again if no orders
                    // come back.
                    pageNum = 1;
                    loadOrders(pageNum);
                    swipeLayout.setVisibility(View.VISIBLE);

                }
            } else if (StringUtils.isEqual("action_refresh_user_info_state", action)) {
                Logger.log("homefrageee---logout");
                refreshUserInfo();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Posting defers the page change until the layout's current callback returns. Example:
        // pageNum 1 becomes 2, page 2 is requested, and its orders are appended on success.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                pageNum++;
                loadOrders(pageNum);
            }
        });
    }

    @Override
    public void onRefresh() {
        // pageNum goes back to 1, so page 1 replaces the list on success.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                pageNum = 1;
                loadOrders(pageNum);
            }
        });
    }



    @Override
    public void onClick(View v) {
        // Settings opens without a login check; income detail and balance send logged-out users to
        // LoginActivity instead.
        switch (v.getId()) {
            case R.id.setting_btn:
                startActivity(new Intent(getActivity(), AppBoxSettingActivity.class));
                break;
            case R.id.income_detail_ry:
                if (AccountManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), IncomeDetailActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));

                }
                break;
            case R.id.balance_ry:
                if (AccountManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), AppBoxWalletBalanceActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
        }
    }

    /**
     * Same header refresh as onResume(), but it leaves contentContainer and the home button text alone.
     * The logged-in branch shows the swipe layout even when no orders are loaded.
     */
    private void refreshUserInfo() {
        if (AccountManager.getInstance().isLoggedIn()) {
            if (StringUtils.isNotEmpty(AccountManager.getInstance().getNickName())) {
                userNameView.setText(AccountManager.getInstance().getNickName());
            } else {
                userNameView.setText(AccountManager.getInstance().getUserName());
            }
            userIdView.setText("id:" + AccountManager.getInstance().getUserId());
            ImageLoader2.load(avatarView, AccountManager.getInstance().getAvatarImage(), R.drawable.is_login);
            swipeLayout.setVisibility(View.VISIBLE);
            userNameContainer.setVisibility(View.VISIBLE);
            unloginView.setVisibility(View.GONE);
        } else {
            userNameView.setText("");
            userIdView.setText("");
            if (orderList != null) {
                orderList.clear();
                if (orderAdapter != null) {
                    orderAdapter.notifyDataSetChanged();
                }
            }
            // Here the placeholder avatar is loaded through ImageLoader2 with an empty address,
            // while onResume sets the drawable directly.
            ImageLoader2.load(avatarView, "", R.drawable.is_login);
            swipeLayout.setVisibility(View.GONE);
            userNameContainer.setVisibility(View.GONE);
            unloginView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected String getPageId() {
        return "p_user";
    }
}
