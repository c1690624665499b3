/*
 * Lists the user's ordered goods with price, count, rebate and a review button whose label, colour
 * and tap behaviour follow each order's canComment and hasComment flags. setOrders must be called
 * before rows are shown; onCreateViewHolder and onBindViewHolder delegate to inflateViewHolder and
 * bindOrder. A tap on the button either shows a short toast explaining why no review is possible
 * or opens the comment upload page for that order.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.model.OrderGoods;
import com.melneza.litemall.ui.activity.UpLoadCommentActivity;

import java.util.ArrayList;

public class OrderListAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<OrderGoods> orders;

    public OrderListAdapter(Context context) {
        this.context = context;
    }

    public OrderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.home_litemall_order_list_item_layout, parent, false);
        return new OrderViewHolder(view);
    }

    /**
     * Assumes setOrders has supplied a list, since getItemCount reports zero rows otherwise; a
     * null order at the position leaves the recycled row showing its previous values.
     */
    public void bindOrder(OrderViewHolder holder,  int position) {
        final OrderGoods order = orders.get(position);
        if (order != null) {
            ImageLoader2.load(holder.itemImage, order.getThumbnailUrl(), R.drawable.base_dialog_bg);
            holder.title.setText(order.getGoodsName());
            holder.price.setText("¥" + String.valueOf(order.getPrice()));
            // Count is shown after a multiplication sign and rebate after a yen sign, as plain
            // string concatenation of the values.
            holder.num.setText("×" + order.getCount());
            holder.rebateCount.setText("¥" + order.getRebateCount());
            // Summary line, e.g. count 2 and amount 39.8 reads as the total-of-2-items label
            // followed by the amount 39.8.
            holder.totalNum.setText("共"+ order.getCount()+ "件商品" +" 合计：¥" + order.getOrderAmount());

            holder.gotoComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tap rules: canComment 0 with hasComment 0 shows a not-yet toast, canComment
                    // 0 with hasComment 1 shows an already-reviewed toast, and every other
                    // combination, for example canComment 1, opens the upload page.
                    if (order.getCanComment() == 0 && order.getHasComment() == 0) {
                        Toast.makeText(AppContext.getContext(),"现在还不能评价",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (order.getCanComment() == 0 && order.getHasComment() == 1) {
                        Toast.makeText(AppContext.getContext(),"您已经评价过了",Toast.LENGTH_SHORT).show();
                        return;
                    }
                        Intent intent = new Intent(context, UpLoadCommentActivity.class);

                    // Passes the order id, the rebate count as yongjin and the thumbnail URL to
                    // the upload page.
                    intent.putExtra("order_id", order.getOrderId());
                    intent.putExtra("yongjin",order.getRebateCount());
                    intent.putExtra("imgUrl",order.getThumbnailUrl());

                    context.startActivity(intent);
                    //进入上传评价
                }
            });


            Logger.log("tester=" + order.getGoodsName());
            Logger.log("tester= item.getCan_comment() = " + order.getCanComment());

            // Display states: canComment 1 shows the awaiting-review label and a red active
            // button; otherwise hasComment 0 shows the awaiting-delivery label with a grey button,
            // and any other hasComment hides the label and shows the already-earned text and a
            // reviewed button.
            if (order.getCanComment() == 1) {
                //进入评价页面的状态
                Logger.log("tester" + 0);
                holder.commentSign.setText("待评价");
                holder.commentSign.setVisibility(View.VISIBLE);
                holder.rebateCountDesc.setText("写评价可赚");
                holder.gotoComment.setText("去评价");
                // Colour strings are parsed on each bind; the red text and available-style
                // background mark the only state in which the button looks active.
                holder.gotoComment.setTextColor(Color.parseColor("#f94e48"));
                holder.gotoComment.setBackgroundResource(R.drawable.shape_for_btn_litemall_available);
            } else {
                Logger.log("tester" + 1);

                if (order.getHasComment() == 0) {
                    Logger.log("tester" + 2);

                    holder.commentSign.setText("待收货");
                    holder.commentSign.setVisibility(View.VISIBLE);
                    holder.rebateCountDesc.setText("写评价可赚");
                    holder.gotoComment.setText("去评价");
                    holder.gotoComment.setTextColor(Color.parseColor("#c3c4c9"));
                    holder.gotoComment.setBackgroundResource(R.drawable.shape_for_btn_litemall);
                    //进入待收货
                } else {
                    Logger.log("tester" + 3);

                    holder.commentSign.setText("待收货");
                    holder.commentSign.setVisibility(View.GONE);
                    holder.rebateCountDesc.setText("已赚到");
                    holder.gotoComment.setText("已评价");
                    holder.gotoComment.setTextColor(Color.parseColor("#c3c4c9"));
                    holder.gotoComment.setBackgroundResource(R.drawable.shape_for_btn_litemall);
                }

                }

            }
    }



    /**
     * Replaces the list by reference without notifying the adapter, so the caller must trigger a
     * refresh for rows to update.
     */
    public void setOrders(ArrayList<OrderGoods> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOrder((OrderViewHolder) holder, position);
    }


    /**
     * Holds the order row's views, looked up once when the layout is inflated.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        ImageView itemImage;
        TextView gotoComment;
        TextView title;
        TextView price;
        TextView commentSign;
        TextView num;
        TextView rebateCount;
        TextView rebateCountDesc;
        TextView totalNum;

        public OrderViewHolder(View view) {
            super(view);
            itemImage = (ImageView) view.findViewById(R.id.item_iv);
            gotoComment = (TextView) view.findViewById(R.id.goto_comment);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            commentSign = (TextView) view.findViewById(R.id.comment_sign);
            num = (TextView) view.findViewById(R.id.num);
            rebateCount = (TextView) view.findViewById(R.id.rebate_count_tv);
            rebateCountDesc = (TextView) view.findViewById(R.id.rebate_count_desc);
            totalNum = (TextView) view.findViewById(R.id.total_num);
        }
    }

}
