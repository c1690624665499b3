/*
 * Reports a one-time exposure event for home-list sections that stayed on screen at least 600 ms.
 * While registered as the RecyclerView's child attach listener, attaching a row stamps its
 * HomeSection with the current time, and detaching runs trackExposure, which compares against that
 * stamp, marks the section selected so it never reports twice, and sends u_coinmall_list_exposure
 * with goods and trace fields. trackVisibleItems runs the same check over rows still on screen,
 * since they have not detached yet.
 */
package com.melneza.litemall.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.model.GoodsDetail;
import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.tracking.TrackParams;
import com.melneza.litemall.ui.custom.BaseRecyclerHolder;

import java.util.HashMap;

//曝光打点
public class LiteMallExposureTracker implements RecyclerView.OnChildAttachStateChangeListener {
    private String productName;
    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    /**
     * True only between register and unregister; trackExposure sends nothing while it is false,
     * including calls from trackVisibleItems.
     */
    private boolean attached = false;

    public LiteMallExposureTracker(RecyclerView recyclerView, HomeAdapter adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
    }

    public void register() {
        if(recyclerView != null) {
            recyclerView.addOnChildAttachStateChangeListener(this);
            attached = true;
        }
    }

    public void unregister() {
        if(recyclerView != null) {
            recyclerView.removeOnChildAttachStateChangeListener(this);
            attached = false;
        }
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // The cast assumes every row holder extends BaseRecyclerHolder; the adapter position is -1
        // for a holder not bound to an item, which the range check filters out.
        BaseRecyclerHolder vh = (BaseRecyclerHolder)recyclerView.getChildViewHolder(view);
        if (vh != null) {
            final int position = vh.getAdapterPosition();
            final int itemCount = adapter.getItemCount();
            if (position >= 0 && position < itemCount) {
                final Object item = adapter.getItem(position);
                // Rows whose item is not a HomeSection get no timestamp and are never reported.
                if (item == null || !(item instanceof HomeSection)) {
                    return;
                }

                ((HomeSection)item).timestamp = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        BaseRecyclerHolder vh = (BaseRecyclerHolder)recyclerView.getChildViewHolder(view);
        if (vh != null) {
            final int position = vh.getAdapterPosition();
            trackExposure(position);
        }
    }

    public void trackExposure(int position) {
        final int itemCount = adapter.getItemCount();
        if (position < 0 || position >= itemCount) {
            return;
        }

        final Object item = adapter.getItem(position);
        if (item == null || !(item instanceof HomeSection)) {
            return;
        }

        HomeSection section = (HomeSection)item;
        long currentTime = System.currentTimeMillis();
        // Example: attached at 10000 ms and detached at 10450 ms gives 450, under 600, so nothing
        // is sent and selected stays false, leaving the section eligible on its next appearance.
        long timeInterval = currentTime - section.timestamp;

        if (attached && !section.selected && timeInterval >= 600) {
            section.selected = true;
            GoodsDetail goodsDetail = section.getGoodsDetail();
            if(goodsDetail != null) {
                // section.index, as a string, is the fifth argument to TrackParams.buildParams;
                // the other four are null.
                final HashMap<String, String> params = TrackParams.buildParams(null, null,
                        null, null, section.index+"");
                params.put("goods_id", goodsDetail.getId());
                params.put("goods_name", goodsDetail.getName());
                params.put("rec_trace_id", section.traceId);
                params.put("product_version", GlobalConfig.getInstance().getVersionName());
                // An empty product name falls back to a fixed default.
                if(StringUtils.isEmpty(productName)) {
                    params.put("product_name", "haohaoping");
                } else {
                    params.put("product_name", productName);
                }
                StatTracker.trackEvent("u_coinmall_list_exposure", params);
                Logger.log("LiteMallExposureUtils", "曝光统计-> @newsTitle = " + section.toString());
            }
        }
    }

    public void trackVisibleItems() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if(lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager)lm;
                // Both positions are -1 when no row is laid out, so the loop makes one call with
                // -1, which trackExposure rejects.
                final int lastItemPosition = llm.findLastVisibleItemPosition();
                final int firstItemPosition = llm.findFirstVisibleItemPosition();
                Logger.log("LiteMallExposureUtils","统计新闻列表当前屏的曝光  @firstItemPosition = " +
                        firstItemPosition + ", @lastItemPosition = " + lastItemPosition);

                for (int i = firstItemPosition; i <= lastItemPosition; i++) {
                    trackExposure(i);
                }
            }
        }
    }
}
