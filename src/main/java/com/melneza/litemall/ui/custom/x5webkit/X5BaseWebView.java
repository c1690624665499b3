/*
 * Subclass of the X5 SDK's WebView that keeps only the two-argument constructor used when a layout
 * is inflated.
 */
package com.melneza.litemall.ui.custom.x5webkit;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class X5BaseWebView extends WebView {

    public X5BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
