/*
 * Feeds banner images through the app's Glide wrapper: displayImage casts the view to ImageView
 * for loadImage, which center-crops the path, caches fetched source data on disk, and shows one
 * default drawable while loading, for a null path and on error.
 */
package com.melneza.litemall.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melneza.baseutils.glideprofile.AppGlide;
import com.melneza.litemall.R;
import com.youth.banner.loader.ImageLoader;

public class BannerImageLoader extends ImageLoader {

	@Override
	public void displayImage(Context context, Object path, View imageView) {
	    loadImage(context, path, (ImageView) imageView);
	}

	public void loadImage(final Context context, final Object url, final ImageView imageView) {
		AppGlide.with(imageView.getContext()).load(url)
				.placeholder(R.drawable.banner_default)
				.fallback(R.drawable.banner_default)
				.centerCrop()
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
				.error(R.drawable.banner_default)
				.into(imageView);
	}
}
