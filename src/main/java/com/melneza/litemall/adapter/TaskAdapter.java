/*
 * Shows a daily task list in a RecyclerView: the first row is a balance header, and each later row
 * is a TaskGroup drawn either as a single progress task or as a group card holding its sub-task
 * views. setTasks adopts the caller's list, inserts a placeholder group at index 0 for the header
 * and removes group_view groups with no sub-tasks before notifying. getItemViewType maps a
 * position to a view-type code, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder recomputes that code to fill the holder. Every task button funnels into
 * openTarget, which turns a redirect type and target into an activity launch.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.MainActivity;
import com.melneza.litemall.R;
import com.melneza.litemall.model.TaskGroup;
import com.melneza.litemall.model.TaskItem;
import com.melneza.litemall.ui.activity.AppBoxWalletBalanceActivity;
import com.melneza.litemall.ui.activity.PddOrderListActivity;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; 0 is returned for any show
     * type without a code and yields an empty row.
     */
    private static final int TYPE_PROGRESS_VIEW = 1002 ;
    private static final int TYPE_GROUP_VIEW = 1003 ;
    private static final int TYPE_BALANCE_VIEW = 1001 ;

    private Context context ;

    /**
     * Starts empty so the adapter reports no rows before setTasks; afterwards it is the caller's
     * list, changed in place by setTasks.
     */
    private ArrayList<TaskGroup> tasks = new ArrayList<>() ;

    public TaskAdapter(Context context){
        this.context = context ;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_BALANCE_VIEW){
            View view = LayoutInflater.from(context).inflate(R.layout.item_task_balance_view, parent, false);
            return  new TaskBalanceHolder(view) ;
        }else if(viewType == TYPE_PROGRESS_VIEW){
            View view = LayoutInflater.from(context).inflate(R.layout.item_task_progress, parent, false);
            return  new TaskProgressHolder(view);
        }else if(viewType == TYPE_GROUP_VIEW){
            View view = LayoutInflater.from(context).inflate(R.layout.item_task_group, parent, false);
            return  new TaskGroupHolder(view) ;
        }
        // A group of any other show type gets an empty row.
        return new RecyclerView.ViewHolder(new View(context)) {} ;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header whatever the list holds there, which matches the placeholder
        // setTasks puts at index 0.
        if(position == 0){
            return TYPE_BALANCE_VIEW ;
        }

        // Only "group_view" and "progress_bar" map to holder types; any other show type yields 0,
        // an empty row.
        if(tasks.size() > 0){
            TaskGroup task = tasks.get(position) ;
            if(StringUtils.equals("group_view",task.getShowType())){
                return TYPE_GROUP_VIEW ;
            }else if(StringUtils.equals("progress_bar",task.getShowType())){
                return TYPE_PROGRESS_VIEW ;
            }
        }
        return 0;
    }

    /**
     * Inserts the header placeholder and filters the very list the caller passed in, so the caller
     * sees those changes. Example: [A group_view with no sub-tasks, B progress_bar] becomes
     * [placeholder, B], two rows. A null argument is ignored and the current rows stay.
     */
    public void setTasks(ArrayList<TaskGroup> tasks){
        if(tasks != null){
            this.tasks = tasks ;
            TaskGroup group = new TaskGroup() ;
            group.setShowType("balance_type");
            this.tasks.add(0,group) ;

            // Removal goes through the iterator so the list can shrink during the loop without a
            // ConcurrentModificationException. The show-type test runs first, so sub-task sizes
            // are read only for group_view groups, and each of those needs a non-null task list.
            for (Iterator<TaskGroup> iterator = tasks.iterator(); iterator.hasNext();){
                TaskGroup task = iterator.next() ;
                ArrayList<TaskItem> subTasks = task.getTasks();
                if(StringUtils.equals(task.getShowType(),"group_view") && subTasks.size() == 0){
                    iterator.remove();
                }
            }
            // A full refresh, since the header insertion and the removals shift every position.
            notifyDataSetChanged() ;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the position rather than taken from the holder; the
        // instanceof checks below skip binding if the two disagree.
        final int itemViewType = getItemViewType(position);
        // At position 0 this is the placeholder group, which the header branch does not use.
        final TaskGroup groupTask = tasks.get(position);

        if(itemViewType == TYPE_BALANCE_VIEW){
           if(holder instanceof TaskBalanceHolder){
               TaskBalanceHolder taskBalanceHolder = (TaskBalanceHolder) holder ;

               // Balances come from the AccountManager singleton, not from tasks; until user info
               // has loaded both fields show dashes.
               if(AccountManager.getInstance().userInfoLoaded){
                   taskBalanceHolder.balanceView.setText(AccountManager.getInstance().getCashBalance() + "元");
                   taskBalanceHolder.coinView.setText("" +  AccountManager.getInstance().getCoinBalance());
               }else {
                   taskBalanceHolder.balanceView.setText("－－");
                   taskBalanceHolder.coinView.setText("－－");
               }
               // Both the cash and the coin area open the same wallet balance screen.
               taskBalanceHolder.balanceLayout.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       context.startActivity(new Intent(context, AppBoxWalletBalanceActivity.class));
                   }
               });
               taskBalanceHolder.coinLayout.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       context.startActivity(new Intent(context, AppBoxWalletBalanceActivity.class));
                   }
               });
           }
        }else if(itemViewType == TYPE_PROGRESS_VIEW){

            if(holder instanceof TaskProgressHolder){
                TaskProgressHolder taskViewHolder = (TaskProgressHolder) holder ;
                taskViewHolder.triggerButton.setText(groupTask.getBtnText());
                taskViewHolder.titleView.setText(groupTask.getName());
                // The description line shows the group's expire time, and the percent view shows
                // the favor count only when it is non-empty.
                taskViewHolder.descView.setText(groupTask.getExpireTime());
                ImageLoader2.load(taskViewHolder.imageView,groupTask.getImgUrl(),R.drawable.feed_default_bg);
                if(StringUtils.isNotEmpty(groupTask.getFavorCount())){
                    taskViewHolder.percentView.setText(groupTask.getFavorCount());
                    taskViewHolder.percentView.setVisibility(View.VISIBLE);
                }else {
                    taskViewHolder.percentView.setVisibility(View.GONE);
                }
                taskViewHolder.triggerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button text is passed as the act value to openTarget.
                        openTarget(groupTask.getRedirectType(), groupTask.getRedirectTarget(), groupTask.getBtnText());
                    }
                });
            }

        }else if(itemViewType == TYPE_GROUP_VIEW){

            if(holder instanceof  TaskGroupHolder){
                TaskGroupHolder groupviewHolder = (TaskGroupHolder) holder ;
                // The container is cleared first because a recycled holder still holds the
                // sub-task views of its previous bind; without it rows would pile up duplicates.
                if(groupviewHolder.subTaskContainer != null){
                    groupviewHolder.subTaskContainer.removeAllViews();
                }

                groupviewHolder.titleView.setText(groupTask.getName());
                String nameExtra = groupTask.getNameExtra();
                // Only the presence of nameExtra matters: a non-empty value shows the limit icon,
                // and its text is not displayed.
                if(StringUtils.isNotEmpty(nameExtra)){
                    groupviewHolder.limitIcon.setVisibility(View.VISIBLE);
                }else {
                    groupviewHolder.limitIcon.setVisibility(View.GONE);
                }

                ArrayList<TaskItem> subtask = groupTask.getTasks();
                if(subtask != null && groupviewHolder.subTaskContainer != null){
                    for (int i = 0; i < subtask.size(); i++) {
                        final TaskItem subTask = subtask.get(i);
                        // Inflated without a parent, so the sub-item root gets default layout
                        // params from addView below rather than those in its layout file.
                        View container = LayoutInflater.from(this.context).inflate(R.layout.item_task_group_subitem, null, false);

                        TextView titleView = container.findViewById(R.id.title);
                        TextView rewardView = container.findViewById(R.id.reward_tv);
                        TextView descView = container.findViewById(R.id.desc);
                        TextView percent = container.findViewById(R.id.percent_status);
                        TextView triggerBtn = container.findViewById(R.id.triger_btn);
                        TextView task_complete_status = container.findViewById(R.id.task_complete_status);

                        titleView.setText(subTask.getTitle());
                        // A coin amount takes priority over a cash amount; with an empty coin
                        // amount and a cash amount of "0.5" the view shows "0.5", and with neither
                        // it is hidden.
                        if(StringUtils.isNotEmpty(subTask.getCoinAmount())){
                            rewardView.setText(subTask.getCoinAmount());
                            rewardView.setVisibility(View.VISIBLE);
                        }else if(StringUtils.isNotEmpty(subTask.getCashAmount())){
                            rewardView.setText(subTask.getCashAmount());
                            rewardView.setVisibility(View.VISIBLE);
                        }else {
                            rewardView.setVisibility(View.GONE);
                        }
                        // The description is parsed as HTML, so markup in it renders as styled
                        // text.
                        descView.setText(Html.fromHtml(subTask.getDescription()));

                        percent.setText(subTask.getPercentStatus());
                        triggerBtn.setText(subTask.getButtonText());
                        // Status -1 hides the label, 0 shows "尚未完成" (not yet completed) and any
                        // other value shows "已完成" (completed).
                        if(subTask.getTaskStatus() == -1){
                            task_complete_status.setVisibility(View.GONE);
                        }else if( subTask.getTaskStatus() == 0){
                            task_complete_status.setVisibility(View.VISIBLE);
                            task_complete_status.setText("尚未完成");
                        }else {
                            task_complete_status.setVisibility(View.VISIBLE);
                            task_complete_status.setText("已完成");
                        }
                        triggerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sub-tasks pass their English title as act, where progress rows
                                // pass their button text.
                                openTarget(subTask.getRedirectType(), subTask.getRedirectTarget(), subTask.getTitleEn());
                            }
                        });
                        groupviewHolder.subTaskContainer.addView(container);
                    }
                }

            }

        }
    }

    /**
     * Launches the screen for a redirect: "http" opens the target URL in the web view activity,
     * "index" opens MainActivity at a tab index, and "native" maps the target names order_list,
     * goods_list and wallet to their screens. Any other redirect type or native target does
     * nothing. act goes out as "act" for index redirects but as "act_from" for native ones.
     */
    public void openTarget(String redirectType, String target, String act){
        if(StringUtils.equals("http",redirectType)){
            Intent intent = new Intent(context, X5WebViewActivity.class);
            intent.putExtra("url",target) ;
            context.startActivity(intent);
        }else if(StringUtils.equals("index",redirectType)){
            Intent intent = new Intent(context, MainActivity.class);
            try {
                // A target that is not an integer, null included, raises NumberFormatException and
                // falls back to index 0; "2" gives 2 and "abc" gives 0.
                intent.putExtra("index", Integer.valueOf(target));
            }catch (Exception e){
                e.printStackTrace();
                intent.putExtra("index",0) ;
            }
            intent.putExtra("from","daily_task");
            intent.putExtra("act", act);
            context.startActivity(intent);
        }else if(StringUtils.equals("native",redirectType)){
            if(StringUtils.equals("order_list",target)){   //跳转到订单页面
              Intent intent = new Intent(context, PddOrderListActivity.class);
              intent.putExtra("act_from",act);
              context.startActivity(intent);
            }else if(StringUtils.equals("goods_list",target)){  //跳转到商品首页
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("act_from",act);
                intent.putExtra("from","task_list");
                context.startActivity(intent);
            }else if(StringUtils.equals("wallet",target)){    //跳转到提现页面
                Intent intent = new Intent(context, AppBoxWalletBalanceActivity.class);
                intent.putExtra("act_from",act);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Once setTasks has run, this count includes the placeholder header row.
        return tasks == null ? 0 : tasks.size() ;
    }

    class TaskProgressHolder extends RecyclerView.ViewHolder {

        TextView titleView ;
        TextView percentView ;
        TextView descView ;
        TextView triggerButton ;
        ImageView imageView ;
        public TaskProgressHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title) ;
            percentView = itemView.findViewById(R.id.percent_status);
            descView = itemView.findViewById(R.id.desc);
            triggerButton = itemView.findViewById(R.id.triger_btn) ;
            imageView = itemView.findViewById(R.id.image);
        }
    }

    class TaskGroupHolder extends RecyclerView.ViewHolder {

        TextView titleView ;
        ImageView limitIcon ;
        LinearLayout subTaskContainer ;
        public TaskGroupHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_view_title);
            limitIcon = itemView.findViewById(R.id.limit_30_iv) ;
            subTaskContainer = itemView.findViewById(R.id.sub_task) ;
        }
    }

    /**
     * Header row holding the cash and coin balance views and their tappable areas.
     */
    class TaskBalanceHolder extends RecyclerView.ViewHolder {

        private TextView balanceView ;
        private TextView coinView ;
        private RelativeLayout balanceLayout ;
        private RelativeLayout coinLayout ;
        public TaskBalanceHolder(View itemView) {
            super(itemView);
            balanceLayout = itemView.findViewById(R.id.balance_ry) ;
            coinLayout = itemView.findViewById(R.id.coin_ry) ;
            balanceView = itemView.findViewById(R.id.balance_tv) ;
            coinView = itemView.findViewById(R.id.coin_tv) ;
        }
    }
}
