/*
 * Builds the toast's view in code: a vertical, horizontally centred LinearLayout on a rounded,
 * translucent dark background holds the icon, the title and the subtitle. It is then shown as a
 * short custom-view Toast in the middle of the screen.
 */
package com.melneza.litemall.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast in the middle of the screen with an icon, a title and a smaller subtitle.
 */
public class RewardToast {

    public static void show(Context context, int iconRes, String title, String subtitle) {
        // Density turns dp into pixels: at a density of 2.0, the 16 dp padding becomes 32 px and
        // the 8 dp corner radius becomes 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        layout.addView(iconView);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        // Text sizes are given in sp, so they follow the user's font scale; the paddings do not.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(0, (int) (8 * density), 0, 0);
        layout.addView(titleView);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(Color.parseColor("#DDFFFFFF"));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // A null or empty subtitle is set to GONE, so it takes no space below the title.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        layout.addView(subtitleView);

        // The Toast is created with new and setView instead of makeText, which is what lets it
        // show the custom layout.
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        // CENTER with no offsets places the toast in the middle of the screen instead of at the
        // default position near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
