/*
 * Replacement written for this project for com.aspsine:swipetoloadlayout, which no registry
 * serves: a layout around its swipe_target child (and an optional swipe_load_more_footer) that
 * calls onRefresh when the target, already at its top, is pulled down far enough, and onLoadMore
 * when it is pulled up at its bottom far enough (or when the code sets refreshing / loading more),
 * moving the footer into view and telling it each step.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeToLoadLayout extends FrameLayout {

    private static final int DRAG_NONE = 0;
    private static final int DRAG_REFRESH = 1;
    private static final int DRAG_LOAD_MORE = 2;

    private View target;
    private View footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean refreshing;
    private boolean loadingMore;
    private final int touchSlop;
    private final int refreshDistance;
    private float downY;
    private int drag = DRAG_NONE;
    private int offset;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The pull needed to refresh is a fixed 64 dp here, while the library takes its refresh
        // trigger from the refresh header's height unless one is set.
        refreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            String name = child.getId() == NO_ID ? "" : getResources().getResourceEntryName(child.getId());
            if ("swipe_target".equals(name)) {
                target = child;
            } else if ("swipe_load_more_footer".equals(name) || child instanceof SwipeLoadMoreFooterLayout) {
                footer = child;
            }
        }
        for (int i = 0; target == null && i < getChildCount(); i++) {
            if (getChildAt(i) != footer) {
                target = getChildAt(i);
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * true starts a refresh unless one is running or more is loading; false ends it.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing || (refreshing && loadingMore)) {
            return;
        }
        this.refreshing = refreshing;
        setOffset(0);
        if (refreshing && onRefreshListener != null) {
            // The listener is called at once and the target springs straight back, while the
            // library first scrolls its refresh header into view and calls onRefresh when that
            // ends.
            onRefreshListener.onRefresh();
        }
    }

    /**
     * true shows the footer and starts loading unless it runs already or a refresh is running;
     * false ends it and puts the footer back.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (this.loadingMore == loadingMore || (loadingMore && refreshing)) {
            return;
        }
        this.loadingMore = loadingMore;
        SwipeLoadMoreFooterLayout trigger = footer instanceof SwipeLoadMoreFooterLayout ? (SwipeLoadMoreFooterLayout) footer : null;
        if (loadingMore) {
            setOffset(-footerHeight());
            if (trigger != null) {
                trigger.onLoadMore();
            }
            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
            }
        } else {
            if (trigger != null) {
                trigger.onComplete();
            }
            setOffset(0);
            if (trigger != null) {
                trigger.onReset();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                drag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (drag == DRAG_NONE && startDrag(dy)) {
                    // The target stops scrolling; from here on the pull is this layout's.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (drag == DRAG_REFRESH) {
                    setOffset((int) Math.max(0, dy / 2));
                    return true;
                } else if (drag == DRAG_LOAD_MORE) {
                    setOffset((int) Math.min(0, dy / 2));
                    ((SwipeLoadMoreFooterLayout) footer).onMove(offset, false, false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drag != DRAG_NONE) {
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean startDrag(float dy) {
        if (refreshing || loadingMore || target == null) {
            return false;
        }
        if (dy > touchSlop && onRefreshListener != null && !target.canScrollVertically(-1)) {
            drag = DRAG_REFRESH;
        } else if (dy < -touchSlop && onLoadMoreListener != null && footer instanceof SwipeLoadMoreFooterLayout
                && !target.canScrollVertically(1)) {
            drag = DRAG_LOAD_MORE;
            ((SwipeLoadMoreFooterLayout) footer).onPrepare();
        }
        return drag != DRAG_NONE;
    }

    private void release() {
        int dragged = drag;
        drag = DRAG_NONE;
        if (dragged == DRAG_REFRESH) {
            if (offset >= refreshDistance) {
                setRefreshing(true);
            } else {
                setOffset(0);
            }
        } else if (-offset >= footerHeight()) {
            ((SwipeLoadMoreFooterLayout) footer).onRelease();
            setLoadingMore(true);
        } else {
            setOffset(0);
            ((SwipeLoadMoreFooterLayout) footer).onReset();
        }
    }

    private int footerHeight() {
        return footer != null && footer.getHeight() > 0 ? footer.getHeight() : refreshDistance;
    }

    private void setOffset(int offset) {
        this.offset = offset;
        if (target != null) {
            target.setTranslationY(offset);
        }
        if (footer != null) {
            footer.setTranslationY(Math.min(offset, 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (footer != null) {
            // The footer rests just below the bottom edge and comes in as the target goes up.
            int footerTop = getHeight() - getPaddingBottom();
            footer.layout(footer.getLeft(), footerTop, footer.getRight(), footerTop + footer.getMeasuredHeight());
        }
    }
}
