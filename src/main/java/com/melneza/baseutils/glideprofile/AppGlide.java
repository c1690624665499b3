/*
 * Each setter replaces options with the RequestOptions its call returns, and returns this so calls
 * can be chained. No request is made until into, which hands the stored model and options to the
 * RequestManager bound to the context passed to with.
 */
package com.melneza.baseutils.glideprofile;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * One Glide request: the model and its options are collected, then into() starts the load.
 */
public class AppGlide {

    private final RequestManager requestManager;
    /**
     * Starts from default options; setters that are never called leave Glide's defaults in place.
     */
    private RequestOptions options = new RequestOptions();
    /**
     * Stays null if load is never called, and into passes it on as it is.
     */
    private Object model;

    private AppGlide(Context context) {
        // Glide.with ties the requests to the given context, for example to an Activity's
        // lifecycle.
        requestManager = Glide.with(context);
    }

    public static AppGlide with(Context context) {
        return new AppGlide(context);
    }

    public AppGlide load(Object model) {
        this.model = model;
        return this;
    }

    public AppGlide placeholder(int resId) {
        options = options.placeholder(resId);
        return this;
    }

    public AppGlide fallback(int resId) {
        options = options.fallback(resId);
        return this;
    }

    public AppGlide error(int resId) {
        options = options.error(resId);
        return this;
    }

    public AppGlide centerCrop() {
        options = options.centerCrop();
        return this;
    }

    public AppGlide diskCacheStrategy(DiskCacheStrategy strategy) {
        options = options.diskCacheStrategy(strategy);
        return this;
    }

    public void into(ImageView imageView) {
        requestManager.load(model).apply(options).into(imageView);
    }
}
