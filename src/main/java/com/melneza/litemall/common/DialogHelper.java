/*
 * Builds and shows the app's modal dialogs from fixed layouts. Every method that returns a Dialog
 * first checks that the Activity is non-null and not finishing, and returns null without showing
 * anything otherwise, so callers must null-check the result. After that check, it fills views from
 * the arguments and hides those whose argument is empty or a sentinel value. It then wires clicks
 * that dismiss the dialog, call back through OnConfirmListener or OnTwoButtonListener, or both,
 * and finally shows and returns the dialog. showTaskDialogs maps a list of CoinAward entries onto
 * showGuideCompleteDialog and showDailyTaskDialog by type.
 */
package com.melneza.litemall.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.model.CoinAward;

import java.util.ArrayList;

/**
 * 弹窗帮助类
 */
public class DialogHelper {
    /**
     * 评论规则弹窗
     */
    public static Dialog showCommentRuleDialog(Activity activity) {
        // A finishing or absent Activity cannot host the window, so this path shows nothing and
        // returns null.
        if (activity != null && !activity.isFinishing()) {
            final Dialog dialog = new Dialog(activity, R.style.BaseDialog);
            dialog.setContentView(R.layout.litemall_comment_rule_dialog_layout2);
            // Only the confirm view closes this dialog; touches outside are ignored, while the
            // back key is not blocked here.
            dialog.setCanceledOnTouchOutside(false);
            TextView confirmTv = dialog.findViewById(R.id.dialog_confirm);
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return dialog;
        }
        return null;
    }


    /**
     * width and height go into ViewGroup.LayoutParams, so they are pixel sizes or the MATCH_PARENT
     * / WRAP_CONTENT constants. listener must be non-null, because both buttons call it without a
     * check.
     */
    public static Dialog showGuideDialog(Activity activity, final OnTwoButtonListener listener, int width, int height) {
        if (activity != null && !activity.isFinishing()) {
            final Dialog dialog = new Dialog(activity, R.style.dialog);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            View view;
            // Inflating with a null parent drops the layout root's own layout params, so the
            // explicit LayoutParams passed to setContentView are what size the content.
            view = LayoutInflater.from(activity).inflate(R.layout.guide_dialog_layout_one, null, false);
            dialog.setContentView(view, layoutParams);
            dialog.setCanceledOnTouchOutside(false);
            ImageView goGuideProcess = dialog.findViewById(R.id.go_guide_process);
            TextView loginTv = dialog.findViewById(R.id.login_with_account);
            goGuideProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onLeft runs before dismiss, so the callback executes while the dialog is
                    // still showing.
                    listener.onLeft();
                    dialog.dismiss();
                }
            });
            loginTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This action only calls onRight and leaves the dialog open; closing it is
                    // left to the close icon or to whoever holds the returned Dialog.
                    listener.onRight();
                }
            });
            // The close icon dismisses without calling either callback.
            dialog.findViewById(R.id.dialog_close_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * Uses the same sizing rule as showGuideDialog; listener must be non-null because the image
     * button calls it unchecked.
     */
    public static Dialog showCompleteDialog(Activity activity, final OnConfirmListener listener, int width, int height) {
        if (activity != null && !activity.isFinishing()) {
            final Dialog dialog = new Dialog(activity, R.style.dialog);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            View view;
            view = LayoutInflater.from(activity).inflate(R.layout.guide_dialog_complete, null, false);
            dialog.setContentView(view, layoutParams);
            dialog.setCanceledOnTouchOutside(false);
            TextView tvContent = dialog.findViewById(R.id.tv);
            // Span ends come from literal lengths: "您已领取" is 4 chars and "1元新手红包" is 6, so [0,4)
            // and [10,20) are white and [4,10) takes #ffe74e. The last end, 4 + 6 + 10 = 20,
            // equals the text length. Changing the text means keeping these literals in step,
            // since setSpan rejects an end past the text length.
            SpannableString spannableString = new SpannableString("您已领取1元新手红包，赶快去登录提现吧！");
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, "您已领取".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe74e")), "您已领取".length(), "您已领取".length() + "1元新手红包".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), "您已领取".length() + "1元新手红包".length(), "您已领取".length() + "1元新手红包".length() + "，赶快去注册提现吧！".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.setText(spannableString);
            ImageView goGuideProcess = dialog.findViewById(R.id.iv);
            goGuideProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onConfirm is called before dismiss.
                    listener.onConfirm();
                    dialog.dismiss();
                }
            });
            // The close icon only dismisses; onConfirm is not called on this path.
            dialog.findViewById(R.id.dialog_close_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * Two-button dialog. Empty content or desc hides its view, and iconRes of 0 or -1 hides the
     * icon. onDismissListener is attached only when non-null, and a null button listener leaves
     * both buttons simply closing the dialog.
     */
    public static Dialog showLeftRightDialog(Activity activity, String content, String desc, String label01, String label02, int iconRes, DialogInterface.OnDismissListener onDismissListener, final OnTwoButtonListener dialogTwoButtonListenerListener) {
        if (activity != null && !activity.isFinishing()) {
            final Dialog dialog = new Dialog(activity, R.style.BaseDialog);
            dialog.setContentView(R.layout.dialog_show_left_and_right_btn);
            TextView tvContent = dialog.findViewById(R.id.content_text);
            TextView tvLeft = dialog.findViewById(R.id.btn_left);
            // RippleDrawable exists only from API 21, so older systems get the fallback drawable
            // instead.
            if (Build.VERSION.SDK_INT >= 21) {
                tvLeft.setBackgroundResource(R.drawable.ripple_bg);
            } else {
                tvLeft.setBackgroundResource(R.drawable.ripple_bg_drawable);
            }
            TextView tvRight = dialog.findViewById(R.id.btn_right);
            if (Build.VERSION.SDK_INT >= 21) {
                tvRight.setBackgroundResource(R.drawable.ripple_bg);
            } else {
                tvRight.setBackgroundResource(R.drawable.ripple_bg_drawable);
            }
            if (TextUtils.isEmpty(content)) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(content);
            }
            tvLeft.setText(label01);
            tvRight.setText(label02);

            TextView desctv = dialog.findViewById(R.id.desc);
            if (TextUtils.isEmpty(desc)) {
                desctv.setVisibility(View.GONE);
            } else {
                desctv.setVisibility(View.VISIBLE);
                desctv.setText(desc);
            }

            ImageView ivIcon = dialog.findViewById(R.id.icon);
            // 0 is not a valid resource id and -1 serves as "no icon", so both hide the ImageView
            // instead of calling setImageResource.
            if (iconRes == -1 || iconRes == 0) {
                ivIcon.setVisibility(View.GONE);
            } else {
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(iconRes);
            }


            // With no listener given, the dialog keeps whatever dismiss handling it had, which
            // here is none.
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss comes first and the callback second, so a callback that opens
                    // another dialog does so after this one has started closing.
                    dialog.dismiss();
                    if (dialogTwoButtonListenerListener != null) {
                        dialogTwoButtonListenerListener.onLeft();
                    }
                }
            });
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (dialogTwoButtonListenerListener != null) {
                        dialogTwoButtonListenerListener.onRight();
                    }
                }
            });
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * completeMsg goes through Html.fromHtml, so markup in the text is rendered as styling instead
     * of being shown literally.
     */
    public static Dialog showGuideCompleteDialog(Activity context, String completeMsg) {
        if (context != null && !context.isFinishing()) {
            final Dialog dialog = new Dialog(context, R.style.BaseDialog);
            dialog.setContentView(R.layout.dialog_for_guide_complete);
            TextView tv = dialog.findViewById(R.id.tv);
            tv.setText(Html.fromHtml(completeMsg));
            ImageView confirm = dialog.findViewById(R.id.confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * whichTask picks the variant: 1 shows the daily-task icon and the extra line, 2 shows the
     * novice-task icon and hides that line. Any other value leaves the layout's default image and
     * visibility. coinCount gets the 金币 suffix, e.g. 30 becomes "30金币".
     */
    public static Dialog showDailyTaskDialog(Activity context, String desc, int coinCount, int whichTask) {
        if (context != null && !context.isFinishing()) {
            final Dialog dialog = new Dialog(context, R.style.BaseDialog);
            dialog.setContentView(R.layout.dialog_for_daily_task);
            ImageView iv = dialog.findViewById(R.id.iv);
            TextView extra_tv = dialog.findViewById(R.id.extra_tv);
            TextView reward_tv = dialog.findViewById(R.id.reward_tv);
            if (whichTask == 1) {
                iv.setImageResource(R.drawable.daily_tasj_dialog_icon);
                extra_tv.setVisibility(View.VISIBLE);
            } else if (whichTask == 2) {
                iv.setImageResource(R.drawable.xinshou_task_dialog_icon);
                extra_tv.setVisibility(View.GONE);
            }
            reward_tv.setText(coinCount + "金币");
            TextView descTv = dialog.findViewById(R.id.desc_tv);
            descTv.setText(desc);
            ImageView confirm = dialog.findViewById(R.id.confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    // 显示新手任务和每日任务的弹窗.当前界面可能有多个弹窗,需要继续弹出
    public static void showTaskDialogs(Activity context, ArrayList<CoinAward> list) {
        // Each matching award opens its dialog at once, in list order, without waiting for the
        // previous one to close, so several can be open together. Award types other than the three
        // below are skipped.
        if (list != null && context != null && !context.isFinishing()) {
            for (int i = 0; i < list.size(); i++) {
                CoinAward coinAward = list.get(i);
                String type = coinAward.getType();
                // novice_guide_task uses only the description, in the HTML completion dialog;
                // daily_task and novice_task use the daily-task dialog with variants 1 and 2 and
                // the award's coin amount.
                if (StringUtils.equals("novice_guide_task", type)) {
                    showGuideCompleteDialog(context, coinAward.getDescription());
                } else if (StringUtils.equals("daily_task", type)) {
                    showDailyTaskDialog(context, coinAward.getDescription(), coinAward.getCoinAmount(), 1);
                } else if (StringUtils.equals("novice_task", type)) {
                    showDailyTaskDialog(context, coinAward.getDescription(), coinAward.getCoinAmount(), 2);
                }
            }
        }
    }

    /**
     * Vertical card dialog. resSmall and objImg drive two images, with -1 meaning hidden; objImg
     * may be a drawable id (Integer) or an image address (String). desc1 to desc4 fill the title,
     * first line, button and second line, and listener is optional.
     */
    public static Dialog showVerticalDialog(Activity context, int resSmall, Object objImg, String desc1, String desc2, String desc3, String desc4, final OnConfirmListener listener) {
        if (context != null && !context.isFinishing()) {
            final Dialog dialog = new Dialog(context, R.style.BaseDialog);
            dialog.setContentView(R.layout.dialog_for_vertical);
            ImageView ivSmall = dialog.findViewById(R.id.iv_small);
            ImageView ivBig = dialog.findViewById(R.id.iv_big);
            if (resSmall != -1) {
                ivSmall.setVisibility(View.VISIBLE);
                // Below API 21 the small image is made visible but gets no background, so it shows
                // whatever the layout already sets.
                if (Build.VERSION.SDK_INT >= 21) {
                    ivSmall.setBackgroundResource(resSmall);
                }
            } else {
                ivSmall.setVisibility(View.GONE);
            }

            // Values that are neither Integer nor String, including null, skip both branches and
            // leave the big image as the layout defines it.
            if (objImg instanceof Integer) {
                int resBig = (int) objImg;
                if (resBig != -1) {
                    ivBig.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 21) {
                        ivBig.setBackgroundResource(resBig);
                    }
                } else {
                    ivBig.setVisibility(View.GONE);
                }
            } else if (objImg instanceof String) {
                String img = (String) objImg;
                if (StringUtils.isNotEmpty(img)) {
                    ivBig.setVisibility(View.VISIBLE);
                    // A non-empty String is handed to ImageLoader2 together with the
                    // feed_default_bg drawable.
                    ImageLoader2.load(ivBig, img, R.drawable.feed_default_bg);
                } else {
                    ivBig.setVisibility(View.GONE);
                }
            }

            TextView tvTitle = dialog.findViewById(R.id.title);
            TextView tvDesc1 = dialog.findViewById(R.id.desc1);
            TextView tvBtn = dialog.findViewById(R.id.btn_tv);
            TextView tvDesc2 = dialog.findViewById(R.id.desc2);
            // The mapping is shifted: desc1 goes to the title, desc2 to the desc1 view, desc3 to
            // the button and desc4 to the desc2 view. Each empty value hides its view.
            if (StringUtils.isNotEmpty(desc1)) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(desc1);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(desc2)) {
                tvDesc1.setVisibility(View.VISIBLE);
                tvDesc1.setText(desc2);
            } else {
                tvDesc1.setVisibility(View.GONE);
            }
            // When desc3 is empty the button is hidden. It is the only view this method wires to
            // close the dialog, and outside touches are disabled below.
            if (StringUtils.isNotEmpty(desc3)) {
                tvBtn.setVisibility(View.VISIBLE);
                tvBtn.setText(desc3);
            } else {
                tvBtn.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(desc4)) {
                tvDesc2.setVisibility(View.VISIBLE);
                tvDesc2.setText(desc4);
            } else {
                tvDesc2.setVisibility(View.GONE);
            }
            tvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the guide dialogs, listener is null-checked here, and it runs before
                    // dismiss.
                    if (listener != null) {
                        listener.onConfirm();
                    }
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }
        return null;
    }


    /**
     * Single-action callback, called before dismissal by showCompleteDialog and
     * showVerticalDialog.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Two-action callback; dialog state at call time depends on the caller. showLeftRightDialog
     * dismisses before either call, while showGuideDialog dismisses after onLeft and does not
     * dismiss for onRight.
     */
    public interface OnTwoButtonListener {
        void onLeft();

        void onRight();
    }
}
