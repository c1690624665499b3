/*
 * Base for RecyclerView holders that each bind one item of type T; bindItem also receives the
 * position and the adapter.
 */
package com.melneza.litemall.ui.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseRecyclerHolder<T> extends RecyclerView.ViewHolder {

    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindItem(T item, int position, RecyclerView.Adapter adapter);
}
