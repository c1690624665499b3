/*
 * Drives the home feed, a RecyclerView whose rows are HomeSection objects and whose row type is
 * each section's id. Sections are swapped in with setItems, which also redraws the list; each row
 * type gets its own holder, and binding hands the section to that holder's bindItem along with its
 * position. Goods rows open the item detail page and log a click event, category rows host a
 * nested five-column ClassifyAdapter grid, and banner rows run an auto-playing carousel whose taps
 * open web or native pages. The ReadTimeController set by setCallback and the product name set by
 * setProductName are read by these holders when they bind or are tapped.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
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
import com.melneza.litemall.common.BannerImageLoader;
import com.melneza.litemall.model.GoodsDetail;
import com.melneza.litemall.model.HomeEntry;
import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.model.ProductCard;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.ui.activity.BusnessAreaActivity;
import com.melneza.litemall.ui.activity.LiteMallItemDetailActivity;
import com.melneza.litemall.ui.custom.BaseRecyclerHolder;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.readtask.ReadTimeController;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeAdapter extends BaseHomeAdapter {
    /**
     * Kept here because the base class holds its own context privately; the holders use this one
     * to inflate layouts, load fonts and start activities.
     */
    private Context context;
    private ReadTimeController callback;
    /**
     * Points at the grid adapter made by the most recent category bind; each bind replaces it.
     */
    private ClassifyAdapter classifyAdapter;

    public void setCallback(ReadTimeController callback) {
        this.callback = callback;
    }

    public HomeAdapter(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Replaces the section list by reference and redraws every row; passing null leaves an empty
     * list.
     */
    public void setItems(ArrayList<HomeSection> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // view types: 1001 banner, 1002 empty, 1004 category, 1005 goods
    public BaseRecyclerHolder inflateHolder(ViewGroup parent, int viewType) {
        // Any id not listed in the comment above falls back to the goods layout, like 1005; type
        // 1002 inflates the empty layout but is wrapped in GoodsViewHolder.
        if (viewType == 1005) {
            View view = LayoutInflater.from(context).inflate(R.layout.litemall_home_frag_hot_type2, parent, false);
            return new GoodsViewHolder(view);
        } else if (viewType == 1002) {
            View view = LayoutInflater.from(context).inflate(R.layout.income_detail_empty_item, parent, false);
            return new GoodsViewHolder(view);
        } else if (viewType == 1004) {
            View view = LayoutInflater.from(context).inflate(R.layout.litemall_home_frag_classify_type2, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == 1001) {
            View view = LayoutInflater.from(context).inflate(R.layout.litemall_home_banner_type, parent, false);
            return new BannerViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.litemall_home_frag_hot_type2, parent, false);
            return new GoodsViewHolder(view);
        }
    }

    /**
     * getItem yields null for a bad position, which fails the instanceof test so nothing is bound;
     * otherwise the section records its position in index before its holder binds it.
     */
    public void bindHolder(BaseRecyclerHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof HomeSection) {
            HomeSection section = (HomeSection) item;
            section.index = position;
            holder.bindItem(section, position, this);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseRecyclerHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every entry must be a HomeSection; its id doubles as the view type, so a section with id
        // 1004 is created by inflateHolder as a CategoryViewHolder.
        return ((HomeSection) items.get(position)).getId();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class GoodsViewHolder extends BaseRecyclerHolder<HomeSection> {
        ImageView image;
        TextView title;
        TextView retailPrice;
        TextView couponPrice;
        TextView commentReward;
        LinearLayout rewardContainer;

        public GoodsViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            retailPrice = (TextView) view.findViewById(R.id.retial_price_tv);
            couponPrice = (TextView) view.findViewById(R.id.juan_price);
            commentReward = (TextView) view.findViewById(R.id.comment_reward_tv);
            rewardContainer = (LinearLayout) view.findViewById(R.id.zhuan_ciontainer);
        }

        @Override
        public void bindItem(final HomeSection section, int position, RecyclerView.Adapter adapter) {
            // A null section or a section without goods detail leaves the recycled row as it was,
            // including its previous click listener.
            if (section != null) {
                section.index = position;
                final GoodsDetail goods = section.getGoodsDetail();
                if (goods != null) {
                    ImageLoader2.load(image, goods.getImageUrl(), R.drawable.feed_default_bg);
                    title.setText(goods.getName());
                    // The font asset is loaded from the app's assets on each bind and applied only
                    // to the retail price.
                    Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/dinmedium.otf");
                    retailPrice.setTypeface(mTypeface);
                    retailPrice.setText(String.valueOf(goods.getGroupPrice()));
                    // A coupon discount of exactly 0 hides the coupon label; any other value, e.g.
                    // 3, shows the label text with the yen sign and 3.
                    if (goods.getCouponDiscount() == 0) {
                        couponPrice.setVisibility(View.GONE);
                    } else {
                        couponPrice.setVisibility(View.VISIBLE);
                        couponPrice.setText("喜欢减¥" + String.valueOf(goods.getCouponDiscount()));
                    }
                    // A rebate count of 0 or below hides the whole reward container; 5 shows it
                    // with 5.
                    if (goods.getRebateCount() <= 0) {
                        rewardContainer.setVisibility(View.GONE);
                    } else {
                        rewardContainer.setVisibility(View.VISIBLE);
                        commentReward.setText(String.valueOf(goods.getRebateCount()));
                    }
                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.stopCheck(true);
                            }
                            // Logs the click with the goods id, name and the section's trace id
                            // before opening the detail page with the same id, name and trace id.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("goods_id", goods.getId());
                            map.put("goods_name", goods.getName());
                            map.put("rec_trace_id", section.traceId);
                            StatTracker.trackEvent("u_click_coinmall_goods", map);
                            Intent intent = new Intent(context, LiteMallItemDetailActivity.class);
                            intent.putExtra("id", goods.getId());
                            intent.putExtra("name", goods.getName());
                            intent.putExtra("is_lite_mall_page", true);
                            intent.putExtra("rec_trace_id", section.traceId);
                            // The coupon extra is set only for a non-zero discount, so a goods
                            // item without a discount sends no coupon value.
                            if (goods.getCouponDiscount() != 0) {
                                intent.putExtra("pdd_coupon_discount_s", String.valueOf(section.getGoodsDetail().getCouponDiscount()));
                            }
                            // productName is read when tapped, so a setProductName call made after
                            // binding still applies.
                            intent.putExtra("product_name", productName);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }

    }

    class CategoryViewHolder extends BaseRecyclerHolder<HomeSection> {
        RecyclerView recyclerView;

        public CategoryViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        }

        @Override
        public void bindItem(HomeSection section, int position, RecyclerView.Adapter adapter) {
            // Each bind builds a fresh ClassifyAdapter from the section's cards and a new
            // five-column grid layout manager; the callback is copied into it now, so a later
            // setCallback only reaches grids bound afterwards.
            ArrayList<ProductCard> items = section.getCards();
            classifyAdapter = new ClassifyAdapter(context, items);
            classifyAdapter.setCallback(callback);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(classifyAdapter);
        }
    }

    class BannerViewHolder extends BaseRecyclerHolder<HomeSection> {
        Banner banner;

        public BannerViewHolder(View view) {
            super(view);
            banner = (Banner) view.findViewById(R.id.banner);
        }

        @Override
        public void bindItem(final HomeSection section, int position, RecyclerView.Adapter adapter) {
            // Image URLs are collected only from non-null entries; a null entry list leaves the
            // banner untouched and unconfigured.
            final ArrayList<HomeEntry> items = section.getItems();
            ArrayList<String> images = new ArrayList<>();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    HomeEntry entry = items.get(i);
                    if (entry != null) {
                        images.add(entry.getIconImage());
                    }
                }
                banner.setVisibility(View.VISIBLE);
                // Clearing the row's own listener leaves taps to the banner's listener.
                this.itemView.setOnClickListener(null);
                banner.setImageLoader(new BannerImageLoader());
                banner.setImages(images);
                banner.isAutoPlay(true);
                // Auto-play advances the carousel every 3000 milliseconds.
                banner.setDelayTime(3000);
                banner.setIndicatorGravity(6);
                banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        // Looks up the tapped entry in the list captured at bind time and stops
                        // the read-time check before routing.
                        HomeEntry entry = items.get(position);
                        String targetType = entry.getTargetType();
                        if (callback != null) {
                            callback.stopCheck(true);
                        }
                        // h5 entries open their target URL in the web view without a fast-click
                        // guard; native entries route by target, and other types do nothing.
                        if (StringUtils.equals("h5", targetType)) {
                            String target = entry.getTarget();
                            Intent intent = new Intent(context, X5WebViewActivity.class);
                            intent.putExtra("url", target);
                            context.startActivity(intent);
                        } else if (StringUtils.equals("native", targetType)) {
                            String target = entry.getTarget();
                            // A prefecture entry opens the business-area page; its title comes
                            // from the prefecture_name key of the extra info, and is left unset
                            // when the extra info is null.
                            if (StringUtils.equals("prefecture", target)) {
                                if (ClickUtils.isFastClick()) {
                                    return;
                                }
                                Intent intent = new Intent(context, BusnessAreaActivity.class);
                                intent.putExtra("params", entry.getExtraInfo());
                                if (entry.getExtraInfo() != null) {
                                    intent.putExtra("title", (String) entry.getExtraInfo().get("prefecture_name"));
                                }
                                intent.putExtra("product_name", entry.getProductName());
                                context.startActivity(intent);
                            } else if (StringUtils.equals("goods_detail", target)) {
                                if (ClickUtils.isFastClick()) {
                                    return;
                                }
                                Intent intent = new Intent(context, LiteMallItemDetailActivity.class);
                                HashMap<String, Object> extrainfo = entry.getExtraInfo();
                                if (extrainfo != null) {
                                    String _id = (String) extrainfo.get("_id");
                                    String name = (String) extrainfo.get("name");
                                    String desc = entry.getDesc();//recommender_trance_id
                                    String coupon_discount = (String) extrainfo.get("coupon_discount");
                                    String productName = entry.getProductName();
                                    intent.putExtra("id", _id);
                                    intent.putExtra("name", name);
                                    intent.putExtra("is_lite_mall_page", true);
                                    intent.putExtra("rec_trace_id", desc);
                                    intent.putExtra("pdd_coupon_discount_s", coupon_discount);
                                    intent.putExtra("product_name", productName);
                                    context.startActivity(intent);
                                }
                            }
                        }
                    }
                });
                // Any exception thrown while starting the carousel is dropped, so a failed start
                // does not break binding.
                try {
                    banner.start();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Stores the name that goods-row taps pass on as product_name; it does not redraw the list.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    private String productName;
}
