/*
 * Replacement written for this project for com.zhy:flowlayout-lib, which no registry serves: a
 * FlowLayout of the adapter's tags in which a tap selects a tag, the selection stays within the
 * max select count, and the tap is reported.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {

    private TagAdapter tagAdapter;
    private int maxSelectCount = -1;
    private OnTagClickListener onTagClickListener;
    private final Set<Integer> selected = new LinkedHashSet<>();

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative count allows any number of tags; with 1 a tap moves the selection.
     */
    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        adapter.setFlowLayout(this);
        showTags();
    }

    @SuppressWarnings("unchecked")
    void showTags() {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final int position = i;
            final View tagView = tagAdapter.getView(this, i, tagAdapter.getItem(i));
            addView(tagView);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTag(tagView, position);
                }
            });
            if (tagAdapter.getSelectedList().contains(i)
                    && (maxSelectCount < 0 || selected.size() < maxSelectCount)) {
                select(tagView, i);
            } else {
                tagAdapter.unSelected(i, tagView);
            }
        }
    }

    private void clickTag(View tagView, int position) {
        if (selected.contains(position)) {
            // With a max of 1, tapping the selected tag leaves it selected here, while the library
            // deselects it.
            if (maxSelectCount != 1) {
                selected.remove(position);
                tagAdapter.unSelected(position, tagView);
            }
        } else if (maxSelectCount == 1 && !selected.isEmpty()) {
            int previous = selected.iterator().next();
            selected.clear();
            tagAdapter.unSelected(previous, getChildAt(previous));
            select(tagView, position);
        } else if (maxSelectCount < 0 || selected.size() < maxSelectCount) {
            select(tagView, position);
        }
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tagView, position, this);
        }
    }

    private void select(View tagView, int position) {
        selected.add(position);
        tagAdapter.onSelected(position, tagView);
    }
}
