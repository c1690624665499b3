/*
 * Shows the account's task groups in a pull-to-refresh list, with an overlay asking the user to
 * log in when no one is signed in. loadTasks posts user_id and yid. On a code-1 response it
 * rebuilds the tasks list and hands it to TaskAdapter; otherwise it shows the empty or error view.
 * Requests start from onCreateView, pull-to-refresh, the reload button, reloadTasks and a
 * login_success broadcast. AccountStateReceiver lives on the activity from view creation to
 * onDestroyView, and the overlay follows both those broadcasts and the login check made on each
 * resume.
 */
package com.melneza.litemall.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.adapter.TaskAdapter;
import com.melneza.litemall.base.BaseFragment;
import com.melneza.litemall.model.TaskGroup;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务列表，登录状态变化时刷新
 */
public class TaskFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View loadingView;
    private ImageView loadingImage;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView taskRecyclerView;
    private TaskAdapter taskAdapter;
    /**
     * Filled in place by every code-1 response and passed to TaskAdapter through setTasks when it
     * holds any groups.
     */
    private ArrayList<TaskGroup> tasks;
    /**
     * unloginLayout is the overlay shown while no account is logged in.
     */
    private LinearLayout emptyView, unloginLayout;
    private TextView loginButton;
    private TextView reloadButton;
    private View netErrorView;
    /**
     * A new instance is made on every onCreateView; onDestroyView unregisters whichever instance
     * this field then holds.
     */
    private AccountStateReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        initViews(view);
        // The receiver is registered when the view is built and unregistered in onDestroyView(). Both steps
        // are skipped when getActivity() returns null.
        registerAccountReceiver();
        loadTasks();
        return view;
    }

    private void initViews(View view) {
        taskRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_in_task_fragment);
        taskRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        taskRecyclerView.setItemAnimator(new DefaultItemAnimator());
        taskAdapter = new TaskAdapter(getContext());
        taskRecyclerView.setAdapter(taskAdapter);
        tasks = new ArrayList<>();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        loginButton = (TextView) view.findViewById(R.id.gotoLogin_tv);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens LoginActivity; on return, onResume re-reads the login state to hide or
                // show the overlay.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        unloginLayout = (LinearLayout) view.findViewById(R.id.task_unlogin_ll);
        reloadButton = (TextView) view.findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload sends the request without first showing the loading view, unlike
                // reloadTasks.
                loadTasks();
            }
        });

        loadingView = view.findViewById(R.id.loading_view);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        netErrorView = view.findViewById(R.id.net_error);
        loadingImage = (ImageView) view.findViewById(R.id.litemall_loading_layout_iv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back signed in hides the overlay even if no broadcast
        // arrived, and being signed out shows it again.
        if (AccountManager.getInstance().isLoggedIn()) {
            unloginLayout.setVisibility(View.GONE);
        } else {
            unloginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public entry that shows the loading view first and then loads, unlike the reload button and
     * the login broadcast, which load without it.
     */
    public void reloadTasks() {
        Logger.log("尝试刷新", "");
        showState(false, true, false, false);
        loadTasks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already enqueued the first request, so the loading view set here stays
        // until that response calls showState.
        showState(false, true, false, false);
    }

    /**
     * Sends only user_id and yid and does not show the loading view itself; callers that want it
     * call showState first.
     */
    private void loadTasks() {
        JSONObject requestMap = new JSONObject();
        try {
            requestMap.put("user_id", AccountManager.getInstance().getUserId());
            requestMap.put("yid", AccountManager.getInstance().getYid());
        } catch (Exception e) {
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), requestMap.toString());
        ApiClient.getInstance().apiService.getTaskList(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("getTastList result = ", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any code other than 1 shows the error view. The refresh indicator is still
                    // stopped below.
                    if (jsonObject.getInt("code") == 1) {
                        // The list is cleared only on a code-1 reply, so a failed refresh leaves
                        // the previous groups in the adapter behind the error view.
                        if (tasks != null) {
                            tasks.clear();
                        }
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("task");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject taskGroupJson = jsonArray.getJSONObject(i);
                            TaskGroup taskGroup = TaskGroup.fromJson(taskGroupJson);
                            // Groups that fromJson returns as null are skipped rather than failing
                            // the whole list.
                            if (taskGroup != null) {
                                tasks.add(taskGroup);
                            }
                        }
                        // With zero groups setTasks is skipped and the empty view replaces the
                        // list; the adapter may share the cleared list, so it is told.
                        if (tasks.size() > 0) {
                            taskAdapter.setTasks(tasks);
                            showState(true, false, false, false);
                        } else {
                            taskAdapter.notifyDataSetChanged();
                            showState(false, false, true, false);
                        }
                    } else {
                        showState(false, false, false, true);
                    }
                } catch (JSONException e) {
                    // A missing code, data or task key, or a non-object entry, comes here and
                    // shows the error view.
                    showState(false, false, false, true);
                    e.printStackTrace();
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                Logger.log("getTastList error = ", strMsg);
                refreshLayout.setRefreshing(false);
                // Errors stop the spinner and show the error view, with no toast and no check on
                // tasks already loaded.
                showState(false, false, false, true);
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);

        loadTasks();
        final AccountManager accountManager = AccountManager.getInstance();
        // Besides the task reload, a logged-in account also gets its user info refreshed;
        // logged-out users only reload tasks.
        if (accountManager.isLoggedIn()) {
            accountManager.updateUserInfo(false);
        }
    }

    @Override
    protected String getPageId() {
        return "p_task";
    }


    private void registerAccountReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_account_state");
        // The receiver object is always created, even when registration is skipped.
        receiver = new AccountStateReceiver();
        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * 登录、退出状态接收器
     */
    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the extras logout and login_success change anything; any other action or extra
            // value is ignored.
            if (StringUtils.isEqual("action_refresh_account_state", intent.getAction())) {
                String ifSuccess = intent.getStringExtra("ifsuccess");
                if (StringUtils.isEqual("logout", ifSuccess)) {
                    Logger.log("homefrageee---logout");
                    // Logout only shows the overlay; the loaded groups stay in the list beneath
                    // it.
                    unloginLayout.setVisibility(View.VISIBLE);
                } else if (StringUtils.isEqual("login_success", ifSuccess)) {
                    unloginLayout.setVisibility(View.GONE);
                    // After login the list reloads without the loading view, replacing the groups
                    // once the reply has code 1.
                    loadTasks();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Pairs with registerAccountReceiver in onCreateView, so each view's receiver is
            // removed with that view.
            getActivity().unregisterReceiver(receiver);
        }
    }

    private void showState(boolean showList, boolean showProgress, boolean showEmpty, boolean showError) {
        // Each flag sets one view to VISIBLE or GONE on its own; every call in this class turns
        // exactly one on.
        if (showList) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }

        // loadingImage must hold an AnimationDrawable, as it is cast before starting or stopping;
        // hiding the loading view always stops the animation.
        if (showProgress) {
            ((AnimationDrawable) loadingImage.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }

        if (showEmpty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (showError) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }
}
