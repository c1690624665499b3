/*
 * Replacement written for this project for com.aspsine:swipetoloadlayout, which no registry
 * serves: the callback of a refresh.
 */
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
