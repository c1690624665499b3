/*
 * Adapts a list of GroupGoods into favorite rows for a RecyclerView with one view type:
 * onCreateViewHolder and onBindViewHolder only cast and delegate to inflateHolder and bindHolder.
 * bindHolder fills each FavoriteHolder from the goods at that position, adds the row's countdown
 * view to the caller-owned counters list, and attaches a buy button that opens
 * LiteMallItemDetailActivity for that goods. formatPrice shrinks the fractional part of a price
 * string. The productName set through setProductName is read only when a buy button is tapped.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.model.GroupGoods;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.custom.CounterInPinkBg;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists favorite group goods with a countdown on each row. The counters list belongs to the caller
 * and must be non-null, because binds add each row's countdown view to it.
 */
public class FavoriteAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupGoods> favorites = new ArrayList<GroupGoods>();
    private ArrayList<CounterInPinkBg> counters;
    /**
     * Null until setProductName is called; it is read inside the click listener, so a later call
     * also changes what rows bound earlier send.
     */
    private String productName;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateHolder is the only holder factory and always returns a
        // FavoriteHolder.
        bindHolder((FavoriteHolder) holder, position);
    }

    /**
     * The favorites list replaces the field's default and may be null, in which case getItemCount
     * reports zero rows and bindHolder does nothing.
     */
    public FavoriteAdapter(Context context, List<GroupGoods> favorites, ArrayList<CounterInPinkBg> counters) {
        this.context = context;
        this.favorites = favorites;
        this.counters = counters;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public FavoriteHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_favorite, parent, false);
        return new FavoriteHolder(view);
    }

    @Override
    public int getItemCount() {
        return favorites == null ? 0 : favorites.size();
    }

    public void bindHolder(FavoriteHolder holder, int position) {
        if (favorites != null) {
            // position must be a valid index into favorites; RecyclerView only asks for positions
            // below getItemCount.
            final  GroupGoods groupGoods = favorites.get(position);

            holder.countdownView.setTime(groupGoods.getRemainingTime());
            // A recycled holder's countdown view is already in the list: each view is ticked once.
            if (!counters.contains(holder.countdownView)) {
                counters.add(holder.countdownView);
            }

            ImageLoader2.load(holder.productImage, groupGoods.getGoodsImageUrl(), R.drawable.feed_default_bg);
            holder.priceView.setText(formatPrice(groupGoods.getPrice()));


            double rebateCount = groupGoods.getRebateCount();
            // -1 marks goods without a rebate and hides the container; any other value, 0
            // included, shows it. Visibility is set in both branches because a recycled holder
            // keeps the state of its last bind.
            if(rebateCount == -1){
                holder.rebateContainer.setVisibility(View.GONE);
            }else {
                holder.rebateContainer.setVisibility(View.VISIBLE);
                // String.valueOf on an ordinary double always yields a decimal point, so the
                // rebate's fraction is always shrunk: 5.0 becomes "5.0" with ".0" drawn at 0.65
                // size.
                holder.rebateView.setText(formatPrice(String.valueOf(rebateCount)));
            }
            holder.titleView.setText(groupGoods.getName());
            holder.remainingTimeView.setText(groupGoods.getRemainingTimeDesc());

            // A new listener is set on every bind so a recycled button opens the goods now shown,
            // captured through the final groupGoods.
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadTimeTracker.start("com.melneza.litemall");
                    Intent intent = new Intent(context, LiteMallItemDetailActivity.class);
                    intent.putExtra("id", groupGoods.getId());
                    intent.putExtra("is_lite_mall_page", false);
                    // The coupon extra is added only for a nonzero discount and is sent as its
                    // string form.
                    if (groupGoods.getCouponDiscount() != 0)
                        intent.putExtra("pdd_coupon_discount_s", String.valueOf(groupGoods.getCouponDiscount()));
                    intent.putExtra("product_name",productName) ;
                    // The intent is logged as an intent-scheme URI before the detail activity
                    // starts.
                    Logger.log("goods_details_uri", intent.toUri(Intent.URI_INTENT_SCHEME).toString());
                    context.startActivity(intent);
                }
            });
        }

    }

    /**
     * Shrinks everything from the first '.' to the end to 65% size; for "12.50" the dot is at
     * index 2 and the span covers indices 2 to 5, ".50". A string without a dot is returned
     * unstyled.
     */
    public SpannableString formatPrice(String priceText) {
        SpannableString spannableString = new SpannableString(priceText);
        if (priceText.contains(".")) {
            int start = priceText.indexOf(".");
            int end = priceText.length();
            RelativeSizeSpan span = new RelativeSizeSpan(0.65f);
            spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Looks up each child view once per inflated row so later binds reuse the references.
     */
    class FavoriteHolder extends RecyclerView.ViewHolder {
        CounterInPinkBg countdownView;
        ImageView productImage;
        TextView priceView;
        TextView rebateView;
        LinearLayout rebateContainer ;
        TextView titleView;
        TextView buyButton;
        TextView remainingTimeView;

        public FavoriteHolder(View itemView) {
            super(itemView);

            countdownView = itemView.findViewById(R.id.CounterInPinkBg);
            productImage = itemView.findViewById(R.id.iv);
            priceView = itemView.findViewById(R.id.favorite_price_tv);
            rebateView = itemView.findViewById(R.id.rebate_tv);
            rebateContainer = itemView.findViewById(R.id.rebate_container) ;
            titleView = itemView.findViewById(R.id.title);
            buyButton = itemView.findViewById(R.id.boto_buy);
            remainingTimeView = itemView.findViewById(R.id.remaining_time_desc);
        }
    }


}
