/*
 * Replacement written for this project for com.youth.banner 1.4, which no registry serves: the
 * callback of a tap on a banner page.
 */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
