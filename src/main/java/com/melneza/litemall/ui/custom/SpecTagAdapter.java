package com.melneza.litemall.ui.custom;

import android.view.View;

import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

/**
 * Tag adapter of the spec chooser; the library's unSelected hook reaches subclasses as
 * onUnselected.
 */
public abstract class SpecTagAdapter<T> extends TagAdapter<T> {

    public SpecTagAdapter(List<T> datas) {
        super(datas);
    }

    public void onUnselected(int position, View view) {
    }

    @Override
    public void unSelected(int position, View view) {
        onUnselected(position, view);
    }
}
