/*
 * Reports a one-time exposure event for list items that stayed attached at least 600 ms, for any
 * adapter whose rows map by position onto a separate data list. As the RecyclerView's child attach
 * listener, it stamps a BaseModel item with exposureTime on attach, and on detach runs
 * trackExposure, which sets the item's exposed flag and sends u_coinmall_list_exposure for four
 * item types, each with its own id and name fields. setRecyclerView must come before register, and
 * adapter and dataList must be set before any row attaches.
 */
package com.melneza.litemall.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.common.base.BaseModel;
import com.melneza.litemall.model.GoodsDetail;
import com.melneza.litemall.model.GroupGoods;
import com.melneza.litemall.model.OrderComment;
import com.melneza.litemall.model.OrderSummary;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.tracking.TrackParams;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerExposureTracker<T extends RecyclerView.Adapter, V extends BaseModel>
        implements RecyclerView.OnChildAttachStateChangeListener {
    private String productName;
    private RecyclerView recyclerView;
    private T adapter;
    /**
     * Raw list indexed by adapter position; bounds come from adapter.getItemCount, so the list
     * must hold at least that many entries or get throws IndexOutOfBoundsException.
     */
    private ArrayList dataList;
    /**
     * roomId, roomName and roomGoodsType are sent only with GoodsDetail items.
     */
    private String roomId;
    private String roomName;
    private String roomGoodsType;
    /**
     * True only between register and unregister; while false, trackExposure never reports.
     */
    private boolean attached = false;
    /**
     * Leaves adapter, dataList and recyclerView null; the setters must fill all three before
     * register.
     */
    public RecyclerExposureTracker() {
    }

    public RecyclerExposureTracker(T adapter, ArrayList dataList) {
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public void setAdapter(T adapter){
        this.adapter = adapter;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * With no RecyclerView set this does nothing and attached stays false.
     */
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

    public void setDataList(ArrayList dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
        if (vh != null) {
            final int position = vh.getAdapterPosition();
            // getAdapterPosition gives -1 for a holder not bound to an item, which the range check
            // drops.
            final int itemCount = adapter.getItemCount();
            if (position >= 0 && position < itemCount) {
                final Object item = dataList.get(position);

                // Items that are not BaseModel get no stamp; the instanceof test is also false for
                // null.
                if (item != null && item instanceof BaseModel) {
                    BaseModel baseModel = (BaseModel)item;
                    baseModel.exposureTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
        if (vh != null) {
            final int position = vh.getAdapterPosition();
            trackExposure(position);
        }
    }

    /**
     * Public so callers can check one position directly; positions outside 0 to itemCount - 1 and
     * null items return without effect.
     */
    public void trackExposure(int position) {
        final int itemCount = adapter.getItemCount();
        if (position < 0 || position >= itemCount) {
            return;
        }

        // This is also reached from trackVisibleItems for rows still on screen, measuring from
        // their last attach stamp.
        final Object item = dataList.get(position);
        if (item == null) {
            return;
        }

        BaseModel baseModel;

        // Types are tested in order and only these four report; any other BaseModel is stamped on
        // attach but never sent.
        if (item instanceof GoodsDetail) {
            baseModel = (BaseModel)item;
            long currentTime = System.currentTimeMillis();
            // Example: stamped at 5000 ms and checked at 5700 ms gives 700, at least 600, so the
            // item is marked exposed and reported; a later detach of the same object then sends
            // nothing.
            long timeInterval = currentTime - baseModel.exposureTime;

            // exposed is set before the event is built, so one object reports at most once however
            // often it scrolls past.
            if (attached && !baseModel.exposed && timeInterval >= 600) {
                baseModel.exposed = true;

                GoodsDetail goodsDetail = (GoodsDetail) item;
                if (goodsDetail != null) {
                    // trackType, as a string, is the fifth argument to TrackParams.buildParams;
                    // the first four are null.
                    final HashMap<String, String> params = TrackParams.buildParams(null, null,
                            null, null, goodsDetail.trackType+"");
                    params.put("goods_id", goodsDetail.getId());
                    params.put("goods_name", goodsDetail.getName());
                    params.put("room_id", roomId);
                    params.put("room_name", roomName);
                    params.put("room_goods_type", roomGoodsType);
                    // product_version is a fixed "1.0" for every item type, and an empty product
                    // name falls back to a fixed default.
                    params.put("product_version", "1.0");
                    if (StringUtils.isEmpty(productName)) {
                        params.put("product_name", "guangyiguang");
                    } else {
                        params.put("product_name", productName);
                    }
                    StatTracker.trackEvent("u_coinmall_list_exposure", params);
                    Logger.log("exposureUtils_for_live","曝光直播间的商品栏统计-> @newsTitle = " + goodsDetail.toString());
                }
            }
        } else if (item instanceof GroupGoods) {
            baseModel = (BaseModel)item;
            long	currentTime		= System.currentTimeMillis();
            long	timeInterval	= currentTime - baseModel.exposureTime;

            if (attached && !baseModel.exposed && timeInterval >= 600) {
                baseModel.exposed = true;

                GroupGoods goods = (GroupGoods) item;
                if (goods != null) {
                    final HashMap<String, String> params = TrackParams.buildParams(null, null,
                            null, null, goods.trackType+"");
                    params.put("goods_id", goods.getId());
                    params.put("goods_name", goods.getName());
                    params.put("product_version", "1.0");
                    if (StringUtils.isEmpty(productName)) {
                        params.put("product_name", "guangyiguang");
                    } else {
                        params.put("product_name", productName);
                    }
                    StatTracker.trackEvent("u_coinmall_list_exposure", params);
                    Logger.log("exposureUtils_for_live","我的 评论 曝光统计-> @newsTitle = " + goods.toString());
                }
            }
        } else if (item instanceof OrderSummary) {
            baseModel = (BaseModel)item;
            long	currentTime		= System.currentTimeMillis();
            long	timeInterval	= currentTime - baseModel.exposureTime;

            if (attached && !baseModel.exposed && timeInterval >= 600) {
                baseModel.exposed = true;

                final OrderSummary orderSummary = (OrderSummary) item;
                if (orderSummary != null) {
                    final HashMap<String, String> params = TrackParams.buildParams(null, null,
                            null, null, orderSummary.trackType+"");
                    params.put("goods_id", String.valueOf(orderSummary.getId()));
                    params.put("goods_name", orderSummary.getGoodsName());
                    params.put("product_version", "1.0");
                    if (StringUtils.isEmpty(productName)) {
                        params.put("product_name", "guangyiguang");
                    } else {
                        params.put("product_name", productName);
                    }
                    StatTracker.trackEvent("u_coinmall_list_exposure", params);
                    Logger.log("exposureUtils_for_live","我的 评论 曝光统计-> @newsTitle = " + orderSummary.toString());
                }
            }
        } else if (item instanceof OrderComment) {
            baseModel = (BaseModel)item;
            long	currentTime		= System.currentTimeMillis();
            long	timeInterval	= currentTime - baseModel.exposureTime;

            if (attached && !baseModel.exposed && timeInterval >= 600) {
                baseModel.exposed = true;

                OrderComment orderComment = (OrderComment) item;
                if (orderComment != null) {
                    final HashMap<String, String> params = TrackParams.buildParams(null, null,
                            null, null, orderComment.trackType+"");
                    params.put("goods_id", String.valueOf(orderComment.getId()));
                    params.put("goods_name", orderComment.getGoodsName());
                    params.put("product_version", "1.0");
                    if (StringUtils.isEmpty(productName)) {
                        params.put("product_name", "guangyiguang");
                    } else {
                        params.put("product_name", productName);
                    }
                    StatTracker.trackEvent("u_coinmall_list_exposure", params);
                    Logger.log("exposureUtils_for_live","我的 评论 曝光统计-> @newsTitle = " + orderComment.toString());
                }
            }
        }
    }

    public void trackVisibleItems() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if(lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager)lm;
                final int lastItemPosition = llm.findLastVisibleItemPosition();
                // For an empty list both positions are -1, so the loop makes a single call with
                // -1, which trackExposure rejects; layouts that are not LinearLayoutManager are
                // skipped.
                final int firstItemPosition = llm.findFirstVisibleItemPosition();
                Logger.log("exposureUtils_for_live","统计新闻列表当前屏的曝光  @firstItemPosition = " +
                        firstItemPosition + ", @lastItemPosition = " + lastItemPosition);

                for (int i = firstItemPosition; i <= lastItemPosition; i++) {
                    trackExposure(i);
                }
            }
        }
    }
}
