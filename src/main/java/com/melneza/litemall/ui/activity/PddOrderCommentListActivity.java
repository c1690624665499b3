/*
 * Shows two tabs over a NoScrollViewPager: the cash tab is page 0 with
 * PddOrderUnCommentListFragment, and the coin tab is page 1 with PddOrderCommentListFragment. Tab
 * clicks recolour the labels, swap the underline and set the pager page. The pager adapter builds
 * each fragment from its class name and, on instantiation, gives it the launching intent's
 * product_name as arguments.
 */
package com.melneza.litemall.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.ui.fragment.PddOrderCommentListFragment;
import com.melneza.litemall.ui.fragment.PddOrderUnCommentListFragment;
import com.melneza.litemall.ui.custom.NoScrollViewPager;

public class PddOrderCommentListActivity extends BaseActivity {

    private NoScrollViewPager viewPager;
    private PddOrderCommentListFragment coinFragment;
    private PddOrderUnCommentListFragment cashFragment;
    /**
     * The cash views belong to page 0 (orders without a comment) and the coin views to page 1
     * (orders with a comment).
     */
    private RelativeLayout coinTab, cashTab;
    private CommentPagerAdapter pagerAdapter;
    private TextView cashTv, coinTv;
    private LinearLayout cashLine, coinLine;
    private String productName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_order_comment);

        productName = getIntent().getStringExtra("product_name");
        initViews();

    }

    private void initViews(){
        ((TextView)findViewById(R.id.title)).setText("评价赚钱");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pagerAdapter = new CommentPagerAdapter(getSupportFragmentManager());
        viewPager = (NoScrollViewPager)findViewById(R.id.viewpager);
        // ViewPager raises any limit below 1 to 1, so with two pages both fragments stay attached.
        viewPager.setOffscreenPageLimit(0);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        cashTab = (RelativeLayout)findViewById(R.id.rl_cash);
        coinTab = (RelativeLayout)findViewById(R.id.rl_coin);
        cashTv = (TextView)findViewById(R.id.cash_tv);
        coinTv = (TextView)findViewById(R.id.coin_tv);
        cashLine = (LinearLayout)findViewById(R.id.ll_cash_line);
        coinLine = (LinearLayout)findViewById(R.id.ll_coin_line);
        // Selects page 0, marks the cash label red (#f94e48) with its underline, and turns the
        // coin label grey (#38414e) with no underline.
        cashTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coinTv.setTextColor(Color.parseColor("#38414e"));
                coinLine.setVisibility(View.GONE);
                cashTv.setTextColor(Color.parseColor("#f94e48"));
                cashLine.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
            }
        });
        // The mirror of the cash handler, selecting page 1.
        coinTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coinTv.setTextColor(Color.parseColor("#f94e48"));
                coinLine.setVisibility(View.VISIBLE);
                cashTv.setTextColor(Color.parseColor("#38414e"));
                cashLine.setVisibility(View.GONE);
                viewPager.setCurrentItem(1);
            }
        });

    }

    @Override
    protected String getPageId() {
        return null;
    }

    /**
     * Every callback is empty, so tab styling changes only through the click handlers above.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class CommentPagerAdapter extends FragmentPagerAdapter{
        public CommentPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // The Bundle is empty; product_name is supplied later in instantiateItem.
            Bundle args = new Bundle();
            String classname;
            // FragmentPagerAdapter calls this only when it holds no fragment for the position; any
            // position other than 1 yields the uncommented list.
            switch (position) {
                case 0:
                        classname = PddOrderUnCommentListFragment.class.getName();
                    break;
                case 1:
                        classname = PddOrderCommentListFragment.class.getName();
                    break;

                default:
                        classname = PddOrderUnCommentListFragment.class.getName();
                    break;
            }
            return Fragment.instantiate(PddOrderCommentListActivity.this, classname, args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.log("AppBoxHomeActivity", "instantiateItem position=" + position);
            // The result is either a fragment the FragmentManager already holds or a new one from
            // getItem; the casts depend on the page order set in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    cashFragment = (PddOrderUnCommentListFragment) fragment;
                    Bundle bundle2 = new Bundle();
                    // Arguments are replaced on every instantiation; a String is Serializable, so
                    // putSerializable accepts it.
                    bundle2.putSerializable("product_name", productName);
                    cashFragment.setArguments(bundle2);
                    break;
                case 1:
                    coinFragment = (PddOrderCommentListFragment) fragment;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("product_name", productName);
                    coinFragment.setArguments(bundle);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // One page for each of the two tabs.
            return 2;
        }

    }
}
