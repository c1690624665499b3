/*
 * Binds a list of OrderSummary entries to order rows in a RecyclerView with a single view type,
 * where create and bind simply delegate to inflateHolder and bindHolder. Each bound row shows the
 * order's image, name, unit price, count, rebate and total. Its comment button opens
 * UpLoadCommentActivity carrying the order id, rebate, thumbnail and the productName set through
 * setProductName.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.model.OrderSummary;
import com.melneza.litemall.ui.activity.UpLoadCommentActivity;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter {

    private Context context ;
    private String productName;
    /**
     * The constructor keeps the caller's list itself; a null list gives zero rows.
     */
    private ArrayList<OrderSummary> datas;

    public OrderAdapter(Context context, ArrayList<OrderSummary> orderSummaries){
        this.context = context ;
        datas = orderSummaries ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateHolder always returns an OrderHolder.
        bindHolder((OrderHolder) holder, position);
    }

    public OrderAdapter.OrderHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.home_litemall_order_list_item_layout_for_homemall, parent, false);
        return new OrderHolder(view);
    }

    public void bindHolder(OrderAdapter.OrderHolder holder, int position) {

        if(datas == null){
            return;
        }
        final OrderSummary order = datas.get(position);
        // A null entry is skipped, so none of the row's views or its listener are set on that
        // bind.
        if(order != null){

            ImageLoader2.load(holder.itemImage, order.getThumbnailUrl(),R.drawable.feed_default_bg);

            holder.titleView.setText(order.getGoodsName());
            // Prices are prefixed with the yuan sign, so a price of 19.9 shows as "¥19.9"; the
            // count gets a "×" prefix.
            holder.priceView.setText("¥" + String.valueOf(order.getPrice()));
            holder.numView.setText("×" + order.getCount());
            holder.rebateCountView.setText("¥" + order.getRebateCount());
            // For a count of 2 and an order amount of 39.8 the summary line reads "共2件商品
            // 合计：¥39.8".
            holder.totalNumView.setText("共" + order.getCount() + "件商品 合计：¥" +String.valueOf(order.getOrderAmount()));
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UpLoadCommentActivity.class);
                    intent.putExtra("order_id", order.getOrderId());
                    // The rebate count travels under the "yongjin" key; productName is read at tap
                    // time, so it reflects the latest setProductName call.
                    intent.putExtra("yongjin", order.getRebateCount());
                    intent.putExtra("imgUrl",order.getThumbnailUrl()) ;
                    intent.putExtra("product_name",productName) ;
                    context.startActivity(intent);
                }
            });
            Logger.log("tester=" + order.getGoodsName());
        }

    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    public void setProductName(String productName){
        this.productName = productName ;
    }
    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    class OrderHolder extends RecyclerView.ViewHolder {
        ImageView itemImage ;
        TextView commentButton ;
        TextView titleView ;
        TextView priceView ;
        TextView commentSign ;
        TextView numView ;
        TextView rebateCountView ;
        TextView rebateDescView ;
        TextView totalNumView ;

        public OrderHolder(View itemView) {
            super(itemView);

            itemImage = itemView.findViewById(R.id.item_iv);
            commentButton = itemView.findViewById(R.id.goto_comment) ;
            titleView = itemView.findViewById(R.id.title);
            priceView = itemView.findViewById(R.id.price);
            commentSign = itemView.findViewById(R.id.comment_sign);
            numView = itemView.findViewById(R.id.num);
            rebateCountView = itemView.findViewById(R.id.rebate_count_tv) ;
            rebateDescView = itemView.findViewById(R.id.rebate_count_desc) ;
            totalNumView = itemView.findViewById(R.id.total_num);
        }
    }
}
