/*
 * Shows a grid of category cards, each with an icon, a name and an optional corner badge, and
 * turns a tap into navigation. onCreateViewHolder and onBindViewHolder only delegate to
 * inflateHolder and bindItem, which read the card list handed in at construction. A tap first
 * tells the optional ReadTimeController to stop checking, then picks a destination from the card's
 * target type and target. The favourites and commented-orders screens require a login, and native
 * routes other than the login redirect ignore a fast repeat tap.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.model.ProductCard;
import com.melneza.litemall.ui.activity.BusnessAreaActivity;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.activity.MineFavouriteActivity;
import com.melneza.litemall.ui.activity.PddOrderCommentListActivity;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.readtask.ReadTimeController;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;

public class ClassifyAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ProductCard> items;
    /**
     * Optional; when null, taps navigate without stopping the read-time check.
     */
    private ReadTimeController callback;

    /**
     * The list is kept by reference, so later changes to it show on the next bind; a null list
     * yields zero rows.
     */
    public ClassifyAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setCallback(ReadTimeController callback) {
        this.callback = callback;
    }

    public ClassifyViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.litemall_home_fragment_classify_part_item2, parent, false);
        return new ClassifyViewHolder(view);
    }

    /**
     * Position must be within items; a null list leaves the holder untouched. The click listener
     * is replaced on every bind, so a recycled holder never keeps the previous card's listener.
     */
    public void bindItem(ClassifyViewHolder holder, final int position) {
        if (items != null) {
            final ProductCard card = items.get(position);
            ImageLoader2.load(holder.image, card.getIconImage(), R.drawable.litemall_imageview_holder_small);
            String cornerDesc = card.getCornerDesc();
            // A non-empty corner text shows the badge with that text; empty or null hides it, so a
            // recycled row cannot keep a stale badge.
            if (StringUtils.isNotEmpty(cornerDesc)) {
                holder.redPot.setVisibility(View.VISIBLE);
                holder.redPot.setText(cornerDesc);
            } else {
                holder.redPot.setVisibility(View.GONE);
            }
            holder.label.setText(card.getPrefectureName());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        // Runs before any routing, so it fires even when the tap then ends in a
                        // fast-click return or a login redirect.
                        callback.stopCheck(true);
                    }
                    // Target and type are read from the list at tap time, while the extras below
                    // come from the card captured at bind time.
                    ProductCard item = items.get(position);
                    String target = item.getTarget();
                    String targetType = item.getTargetType();
                    if (StringUtils.equals("native", targetType)) {
                        if (StringUtils.equals("my_favor_goods", target)) {
                            // Logged-out users go to the login screen instead, with no fast-click
                            // check on that path.
                            if (AccountManager.getInstance().isLoggedIn()) {
                                if (ClickUtils.isFastClick()) {
                                    return;
                                }
                                // Clearing the card's badge text only changes the model; the badge
                                // disappears once this row is bound again.
                                card.setCornerDesc("");
                                Intent intent = new Intent(context, MineFavouriteActivity.class);
                                intent.putExtra("product_name", card.getProductName());//product_name
                                context.startActivity(intent);
                            } else {
                                context.startActivity(new Intent(context, LoginActivity.class));
                            }
                        } else if (StringUtils.equals("my_comment_orders", target)) {
                            if (AccountManager.getInstance().isLoggedIn()) {

                                if (ClickUtils.isFastClick()) {
                                    return;
                                }
                                card.setCornerDesc("");
                                Intent intent = new Intent(context, PddOrderCommentListActivity.class);
                                intent.putExtra("product_name", card.getProductName());
                                context.startActivity(intent);
                            } else {
                                context.startActivity(new Intent(context, LoginActivity.class));
                            }
                        } else {
                            //进入商圈页面

                            if (ClickUtils.isFastClick()) {
                                return;
                            }
                            // Any other native target, for example "prefecture", opens the
                            // business-area page with the card's extra info as params and its
                            // display name as title.
                            Intent intent = new Intent(context, BusnessAreaActivity.class);
                            intent.putExtra("product_name", card.getProductName());//product_name
                            intent.putExtra("params", card.getExtraInfo());
                            intent.putExtra("title", card.getPrefectureName());
                            intent.putExtra("product_name", card.getProductName());
                            context.startActivity(intent);
                        }
                    } else if (StringUtils.equals("h5", targetType)) {
                        // Web targets open the target string as the URL in the in-app web view,
                        // with no fast-click guard.
                        Intent intent = new Intent(context, X5WebViewActivity.class);
                        intent.putExtra("url", target);
                        context.startActivity(intent);
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ClassifyViewHolder) holder, position);
    }


    /**
     * Caches the row's icon, label, tappable container and badge views so binding avoids repeated
     * lookups.
     */
    class ClassifyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;
        LinearLayout container;
        TextView redPot;

        public ClassifyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            label = (TextView) view.findViewById(R.id.tv);
            container = (LinearLayout) view.findViewById(R.id.container);
            redPot = (TextView) view.findViewById(R.id.red_pot);
        }
    }
}
