/*
 * Replacement written for this project for com.aspsine:swipetoloadlayout, which no registry
 * serves: the callback of a load-more.
 */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
