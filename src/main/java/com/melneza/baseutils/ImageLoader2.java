package com.melneza.baseutils;

import android.widget.ImageView;

import com.melneza.baseutils.glideprofile.AppGlide;

public class ImageLoader2 {

    /**
     * Loads url into imageView; defaultRes shows while loading and when url is empty or fails.
     */
    public static void load(ImageView imageView, String url, int defaultRes) {
        AppGlide.with(imageView.getContext()).load(url)
                .placeholder(defaultRes)
                .fallback(defaultRes)
                .error(defaultRes)
                .into(imageView);
    }
}
