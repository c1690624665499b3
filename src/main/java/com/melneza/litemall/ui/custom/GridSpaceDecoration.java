/*
 * Gives each grid cell offsets so that neighbouring columns share every gap evenly, and paints
 * each child's bounds, including the gaps, in the colour under the cells. A layout manager that is
 * not a GridLayoutManager counts as one column.
 */
package com.melneza.litemall.ui.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal gaps of spacePx between the cells of a grid, painted in the given colour.
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();

    public GridSpaceDecoration(int space, int color) {
        this.space = space;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        // A view without an adapter position gets no offsets.
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        // Every cell gives up the same total width, split across its left and right: with 3
        // columns and a space of 30, the cells get 0 and 20, 10 and 10, then 20 and 0, so each gap
        // between columns adds up to 30.
        outRect.left = column * space / spanCount;
        outRect.right = space - (column + 1) * space / spanCount;
        // Only positions after the first span count get a top gap, so nothing is added above the
        // first row.
        outRect.top = position >= spanCount ? space : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawn under the cells, so only the gaps show the colour.
        for (int i = 0; i < parent.getChildCount(); i++) {
            // The decorated bounds include the offsets, so the painted rectangle covers the cell
            // together with its gaps.
            parent.getDecoratedBoundsWithMargins(parent.getChildAt(i), bounds);
            canvas.drawRect(bounds, paint);
        }
    }
}
