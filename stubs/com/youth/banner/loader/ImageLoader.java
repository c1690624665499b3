/*
 * Replacement written for this project for com.youth.banner 1.4, which no registry serves: what
 * puts an image into each banner page's view.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, View imageView);
}
