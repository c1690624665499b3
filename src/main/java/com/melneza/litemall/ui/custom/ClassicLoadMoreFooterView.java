/*
 * Footer for SwipeToLoadLayout's pull-up-to-load gesture, switching between a tip text, a progress
 * bar and a success icon as the library calls its callbacks. The three views are looked up in
 * onFinishInflate, so the footer must be inflated from XML containing those ids before any
 * callback runs.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melneza.litemall.R;
import com.aspsine.swipetoloadlayout.SwipeLoadMoreFooterLayout;

public class ClassicLoadMoreFooterView extends SwipeLoadMoreFooterLayout {

    private TextView tipText;
    private ProgressBar progressBar;
    private ImageView successIcon;
    private int footerHeight;


    public ClassicLoadMoreFooterView(Context context) {
        this(context, null);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Pull distance in pixels beyond which the tip text changes to the release prompt.
        footerHeight = getResources().getDimensionPixelOffset(R.dimen.load_more_footer_height_classic);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tipText = (TextView) findViewById(R.id.tvLoadMore);
        successIcon = (ImageView) findViewById(R.id.ivSuccess);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

    @Override
    public void onPrepare() {
        successIcon.setVisibility(GONE);
    }

    @Override
    public void onMove(int offset, boolean complete, boolean automatic) {
        // Updates are skipped once loading has completed, so the success icon stays visible while
        // the footer scrolls back.
        if (!complete) {
            successIcon.setVisibility(GONE);
            progressBar.setVisibility(GONE);

            // Offset is negative when pulling up; with footerHeight 60, an offset of -75 shows the
            // release prompt and -40 the pull prompt.
            if (-offset >= footerHeight) {
                tipText.setText("松手以加载更多");
            } else {
                tipText.setText("上拉加载更多");
            }
        }
    }

    @Override
    public void onLoadMore() {
        tipText.setText("加载更多");
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(GONE);
        successIcon.setVisibility(VISIBLE);
    }

    @Override
    public void onReset() {
        successIcon.setVisibility(GONE);
    }
}
