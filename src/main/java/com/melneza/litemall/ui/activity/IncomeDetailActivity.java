/*
 * Lists the user's balance records in two tabs, cash and coin, loaded page by page from the
 * balance detail endpoint. Tab clicks, pull-to-refresh and load-more all go through reloadPage,
 * which sets pageIndex and calls loadIncomeDetail with the current tab's type. The response
 * callback merges rows into incomeList, repaints the tab highlight and feeds the adapter, which
 * shows a single placeholder row when there is nothing to list. pageIndex and tabType are shared
 * state: they change before a request is sent, and undoFailedLoad rolls them back when the request
 * fails.
 */
package com.melneza.litemall.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.model.IncomeDetail;
import com.melneza.litemall.user.AccountManager;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeDetailActivity extends BaseActivity implements com.aspsine.swipetoloadlayout.OnLoadMoreListener,
        com.aspsine.swipetoloadlayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private ItemAdapter adapter;
    private RelativeLayout rlCash;
    private RelativeLayout rlCoin;
    private TextView cashTv;
    private TextView coinTv;
    private LinearLayout llCoinLine;
    private LinearLayout llCashLine;
    /**
     * Created lazily by the first response and handed to the adapter by reference, so it holds
     * every loaded page of the tab currently shown.
     */
    private ArrayList<IncomeDetail> incomeList;
    /**
     * One-based number of the page being requested. It is 1 for a fresh load and grows by one per
     * load-more.
     */
    private int pageIndex=1;
    private int tabType=0;//0--现金 1--金币

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_detail);
        initTitleBar();
        initViews();
        // The first load always opens the cash tab at page 1, which matches tabType's initial
        // value of 0.
        loadIncomeDetail("cash");
    }

    private void loadIncomeDetail(final String type) {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("version_name", GlobalConfig.getInstance().getVersionName());
            jsonObject.put("yid",AccountManager.getInstance().getYid());
            jsonObject.put("page",pageIndex);
            // Pages hold up to 20 rows, and a later page that comes back with no rows ends the
            // list.
            jsonObject.put("count",20);
            jsonObject.put("type",type);
        }catch (Exception e){

        }
        RequestBody body=RequestBody.create(MediaType.parse("application/json;charset=utf-8"),jsonObject.toString());
        ApiClient.getInstance().apiService.getBalanceDetail(body).enqueue(new HttpCallback(){

            @Override
            public void onSuccess(String result) {
                Logger.log("getIncomeDetail result -- "+result);
                if(incomeList==null){
                    incomeList=new ArrayList<>();
                }
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    int ret_code=jsonObject.getInt("code");
                    if(ret_code==1){
                        JSONObject dataJson=jsonObject.getJSONObject("data");
                        JSONArray optArray=dataJson.getJSONArray("balance_detail_list");
                        ArrayList<IncomeDetail> tempList=new ArrayList<>();
                        for (int i = 0; i <optArray.length() ; i++) {
                            // A null from fromJson is skipped rather than added, so one unusable
                            // row does not drop the rest of the page.
                            IncomeDetail item=IncomeDetail.fromJson(optArray.getJSONObject(i));
                            if (item!=null){
                                tempList.add(item);
                            }
                        }
                        // Page 1 replaces the list, which is how refresh and tab switches discard
                        // the previous tab's rows. Later pages are appended, and an empty later
                        // page only shows a no-more toast.
                        if (pageIndex==1){
                            if (incomeList!=null){
                                incomeList.clear();
                                incomeList.addAll(tempList);
                            }
                        } else {
                            if (tempList.size()>0){
                                incomeList.addAll(tempList);
                            }else {
                                Toast.makeText(IncomeDetailActivity.this, "没有更多信息", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The highlight follows the type that was actually loaded, so the tabs
                        // change look only after a successful response. tabType is set again here
                        // to match.
                        if(StringUtils.isEqual("cash",type)){
                            coinTv.setTextColor(Color.parseColor("#38414e"));
                            llCoinLine.setVisibility(View.GONE);
                            cashTv.setTextColor(Color.parseColor("#f94e48"));
                            llCashLine.setVisibility(View.VISIBLE);
                            tabType=0;
                        }else if(StringUtils.isEqual("coin",type)){
                            coinTv.setTextColor(Color.parseColor("#f94e48"));
                            llCoinLine.setVisibility(View.VISIBLE);
                            cashTv.setTextColor(Color.parseColor("#38414e"));
                            llCashLine.setVisibility(View.GONE);
                            tabType=1;
                        }


                        // With nothing to show, the adapter gets a one-item list whose note is
                        // empty, and getItemViewType maps that note to the placeholder layout
                        // while incomeList itself stays empty. The indicators are stopped here
                        // because the early return skips the shared stop below.
                        if(incomeList.size()==0){
                            ArrayList<IncomeDetail> emptyList=new ArrayList<>();
                            IncomeDetail emptyDetail=new IncomeDetail();
                            emptyDetail.setNote("empty");
                            emptyList.add(emptyDetail);
                            adapter.setData(emptyList);
                            swipeToLoadLayout.setRefreshing(false);
                            swipeToLoadLayout.setLoadingMore(false);
                            return;
                        }
                        adapter.setData(incomeList);
                    }else{
                        // Any code other than 1 keeps the current rows and highlight, tells the
                        // user, and rolls back the page and the tab.
                        Toast.makeText(IncomeDetailActivity.this, "请求失败 请稍后尝试", Toast.LENGTH_SHORT).show();
                        undoFailedLoad();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    undoFailedLoad();
                }
                // Reached after a successful load and after handled failures alike, so each
                // indicator is turned off once the response is processed.
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadingMore(false);
            }

            @Override
            public void onError(int i, String error) {
                Logger.log("getIncomeDetail error -- "+error);
                // A failed call rolls back the same way as a failed code, then stops both
                // indicators.
                undoFailedLoad();
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadingMore(false);
            }
        });

    }

    /**
     * After a failed request the next load-more asks for the failed page again, and tabType goes
     * back to the tab whose rows and highlight are shown, so that tab switch can be tapped again.
     */
    private void undoFailedLoad() {
        if (pageIndex > 1) {
            pageIndex--;
        }
        tabType = llCoinLine.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // Trigger load-more once the list stops at the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically with 1 checks downward scrolling, so the condition holds
                // only when the list has come to rest with no more content below.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    swipeToLoadLayout.setLoadingMore(true);
                }
            }
        });

        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);

        rlCash=(RelativeLayout) findViewById(R.id.rl_cash);
        rlCoin=(RelativeLayout) findViewById(R.id.rl_coin);
        cashTv=(TextView) findViewById(R.id.cash_tv);
        coinTv=(TextView) findViewById(R.id.coin_tv);
        llCashLine=(LinearLayout) findViewById(R.id.ll_cash_line);
        llCoinLine=(LinearLayout) findViewById(R.id.ll_coin_line);

        // A tap on the tab already recorded in tabType is ignored. Otherwise tabType switches at
        // once and page 1 of the new tab is requested, and the highlight follows on success.
        rlCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tabType==0){
                    return;
                }
                tabType=0;
                reloadPage(-1);
            }
        });

        rlCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tabType==1){
                    return;
                }
                tabType=1;
                reloadPage(-1);
            }
        });
    }



    /**
     * Values of -1 or below mean the first page of the current tab, values of 1 or more request
     * that page, and 0 does nothing. For example, reloadPage(3) with tabType 1 sets pageIndex to 3
     * and loads coin. The parameter shadows the field, so the field is written through this.
     */
    private void reloadPage(int pageIndex) {
        if(pageIndex<=-1){
            if(tabType==0){
                this.pageIndex=1;
                loadIncomeDetail("cash");
            }else if(tabType==1){
                this.pageIndex=1;
                loadIncomeDetail("coin");
            }
        }else if(pageIndex>=1){
            if(tabType==0){
                this.pageIndex=pageIndex;
                loadIncomeDetail("cash");
            }else if(tabType==1){
                this.pageIndex=pageIndex;
                loadIncomeDetail("coin");
            }
        }
    }

    private void initTitleBar() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText("收支明细");
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before requesting it; a failed request moves back.
        pageIndex++;
        // The field is passed in, so reloadPage takes its page 1-or-more branch and keeps the
        // current tab's type.
        reloadPage(pageIndex);
    }

    @Override
    public void onRefresh() {
        // Refresh restarts at page 1 of whichever tab tabType names, and replaces that tab's rows
        // on success.
        pageIndex=1;
        reloadPage(pageIndex);
    }

    @Override
    protected String getPageId() {
        return "p_user_bill";
    }

    /**
     * Rows come from the list that setData was last given. Before the first response it has none,
     * so getItemCount reports zero.
     */
    private class ItemAdapter extends RecyclerView.Adapter {
        private ArrayList<IncomeDetail> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
            // 1001 inflates a normal record row and any other type inflates the empty-state row.
            // Both are wrapped in ItemViewHolder, the type onBindViewHolder casts to.
            if(viewType==1001){
                View itemView = LayoutInflater.from(IncomeDetailActivity.this)
                        .inflate(R.layout.item_for_income_detail_activity, parent, false);
                return new ItemViewHolder(itemView);
            }else{
                View itemView = LayoutInflater.from(IncomeDetailActivity.this)
                        .inflate(R.layout.income_detail_empty_item, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        public void setData(ArrayList<IncomeDetail> list) {
            // The list is kept by reference, not copied, and notifyDataSetChanged redraws every
            // row.
            this.items = list;
            notifyDataSetChanged();
        }

        // 1002: placeholder row shown when the list is empty
        @Override
        public int getItemViewType(int position) {
            // The placeholder is recognised only by its note text, so any item whose note is the
            // word empty renders the same way.
            if(StringUtils.isEqual("empty",items.get(position).getNote())){
                return 1002;
            }
            return 1001;
        }

        public void bindItemViewHolder(final ItemViewHolder holder, int position) {

            IncomeDetail item = items.get(position);

            // Any exception while filling a row is swallowed, so a failing row keeps the text its
            // views already had. The placeholder row goes through this same bind.
            try {
                holder.titleTv.setText(item.getDesc());
                holder.dateTv.setText(item.getOperateTime());
                // The amount string is parsed as HTML, so any markup in it styles the amount that
                // is shown.
                Spanned spanned = Html.fromHtml(item.getAmount());
                holder.detailTv.setText(spanned);
            } catch (Exception e) {
            }
        }


        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleTv;
            TextView dateTv;
            TextView detailTv;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleTv=(TextView)itemView.findViewById(R.id.title);
                dateTv=(TextView)itemView.findViewById(R.id.date);
                detailTv=(TextView)itemView.findViewById(R.id.detail);
            }
        }

    }
}
