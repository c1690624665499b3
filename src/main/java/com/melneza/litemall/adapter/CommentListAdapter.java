/*
 * Renders a list of order comments: the reviewer's name and avatar, payment time and amount,
 * comment status, text, the purchased goods, and a row of attached photos. onCreateViewHolder and
 * onBindViewHolder delegate to inflateViewHolder and bindComment, which reads the list passed to
 * the constructor.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.ImageLoader2;
import com.melneza.litemall.R;
import com.melneza.litemall.model.OrderComment;

import java.util.ArrayList;

public class CommentListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<OrderComment> comments;

    /**
     * The list is stored by reference; a null list gives zero rows.
     */
    public CommentListAdapter(Context context, ArrayList<OrderComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    public CommentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_for_all_comment_list, parent, false);
        return new CommentViewHolder(view);
    }
    /**
     * Every step runs inside one try block: if anything throws, for example a null image list or a
     * position past the end, the exception is dropped and the fields not yet set keep whatever the
     * recycled holder showed before.
     */
    public void bindComment(CommentViewHolder holder, int position) {

            try {
                OrderComment comment = comments.get(position);
                holder.nickName.setText(comment.getNickName());
                holder.payInfo.setText(comment.getDateTime() + " 支付金额:" + comment.getOrderAmount());
                holder.incomeDesc.setText(comment.getCommentStatusDesc());
                ImageLoader2.load(holder.userAvatar, comment.getAvatarImage(), R.drawable.is_login);

                holder.content.setText(comment.getContent());

                ImageLoader2.load(holder.goodsImage, comment.getGoodsThumbnailUrl(), R.drawable.feed_default_bg);
                holder.goodsName.setText(comment.getGoodsName());
                // Price is shown as the yen sign followed by String.valueOf of the price, so its
                // format follows the price's type.
                holder.goodsPrice.setText("¥" + String.valueOf(comment.getPrice()));
                // Photo views from the previous bind are removed first; without this a recycled
                // holder would stack old and new photos.
                if (holder.imageContainer != null) {
                    holder.imageContainer.removeAllViews();
                }
                ArrayList<String> images = comment.getImages();
                for (int i = 0; i < images.size(); i++) {
                    String image = images.get(i);
                    ImageView imageView = new ImageView(context);
                    // Each photo is a 78 dp square converted to pixels; the first has no left
                    // margin and the rest get 15 raw pixels, so three photos are laid out at
                    // margins 0, 15, 15.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ClickUtils.dp2px(context, 78), ClickUtils.dp2px(context, 78));
                    if (i == 0) {
                        params.leftMargin = 0;
                    } else {
                        params.leftMargin = 15;
                    }
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.imageContainer.addView(imageView, params);
                    ImageLoader2.load(imageView, image, R.drawable.feed_default_bg);
                }
                // Requests a redraw of the container after all photos are added; postInvalidate
                // may be called from any thread.
                holder.imageContainer.postInvalidate();
            } catch (Exception e) {

            }
    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((CommentViewHolder) holder, position);
    }


    /**
     * Holds the comment row's views, looked up once per inflated layout; imageContainer is filled
     * on each bind with photo views created in code.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView nickName;
        private TextView payInfo;
        private TextView content;
        private TextView incomeDesc;
        private LinearLayout imageContainer;
        private ImageView goodsImage;
        private TextView goodsName;
        private TextView goodsPrice;
        private ImageView userAvatar;

        public CommentViewHolder(View view) {
            super(view);
            nickName = (TextView) view.findViewById(R.id.nick_name);
            payInfo = (TextView) view.findViewById(R.id.pay_info_tv);
            content = (TextView) view.findViewById(R.id.content);
            incomeDesc = (TextView) view.findViewById(R.id.income_desc_tv);
            imageContainer = (LinearLayout) view.findViewById(R.id.image_container);
            goodsImage = (ImageView) view.findViewById(R.id.goods_img);
            goodsName = (TextView) view.findViewById(R.id.goods_name);
            goodsPrice = (TextView) view.findViewById(R.id.goods_price);
            userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        }
    }
}
