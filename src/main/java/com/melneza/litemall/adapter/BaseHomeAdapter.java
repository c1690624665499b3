/*
 * Holds the home sections for subclasses, which assign items directly; getItem returns the section
 * at a position, or null after printing the trace when items is null or the index is out of range.
 */
package com.melneza.litemall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.ui.custom.BaseRecyclerHolder;

import java.util.ArrayList;

public abstract class BaseHomeAdapter<T> extends RecyclerView.Adapter<BaseRecyclerHolder> {

    private Context context;
    protected ArrayList<HomeSection> items;

    public BaseHomeAdapter(Context context) {
        this.context = context;
    }

    public Object getItem(int position) {
        try {
            return items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
