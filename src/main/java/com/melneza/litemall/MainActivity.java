/*
 * Hosts the app's main screen: three tabbed pages in a ViewPager kept in step with a bottom
 * navigation bar, plus a floating "one yuan" button and a four-step beginner guide. HomeFragment
 * calls onHomeLoaded when it is ready, which can open the guide dialog; its left button starts
 * step 1. Steps 1 to 4 are full-screen overlay windows, each added by the previous step's tap
 * handler. The steps share one set of window layout params, one background bitmap and one Handler,
 * and they need the window manager that is fetched when the activity attaches to its window. The
 * guide reports its start and its end to the server; a successful end report sets the
 * application's guide-finished flag, which changes what the floating button does. Intents sent
 * back to this activity, for example from login or task screens, pick the tab to show.
 */
package com.melneza.litemall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.custom.BottomNavigationView;
import com.melneza.litemall.ui.fragment.HomeFragment;
import com.melneza.litemall.ui.fragment.MineFragment;
import com.melneza.litemall.ui.fragment.TaskFragment;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * APP主页
 */

public class MainActivity extends BaseActivity implements View.OnClickListener, HomeFragment.NotifyListener, BottomNavigationView.OnItemClickListener {
    @Override
    protected String getPageId() {
        return null;
    }

    /**
     * Index of the last page selected in the pager; it is static, so every instance of this
     * activity shares it.
     */
    private static int currentPage;
    private ImageView backView;
    private HomeFragment homeFragment;
    private ImageView getOneYuanIv;
    /**
     * Background image shared by guide steps 2 to 4. loadGuideBitmap decodes it at half
     * resolution, and the final tap in step 4 recycles it and sets it to null.
     */
    private Bitmap guideBitmap;
    /**
     * Only showGuideDialog sets this; onNewIntent dismisses it 500 ms after a return from login.
     * The dialog opened from the floating button is not stored here.
     */
    Dialog guideDialog;
    private BottomNavigationView bottomNavigation;
    private TaskFragment discoverFragment;
    private MineFragment mineFragment;
    private HomePagerAdapter pagerAdapter;
    private TextView titleView;
    private ViewPager viewPager;
    /**
     * Null until measureScreenSize runs at window attach. Every guide step checks it before adding
     * or removing an overlay, so overlays appear only once the activity has a window.
     */
    private WindowManager windowManager = null;

    /**
     * Built by showGuideStep1 and reused by steps 2 to 4, so step 1 must run before any later step
     * adds its view.
     */
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Screen size in pixels, passed to every DialogHelper dialog; both stay 0 until the activity
     * is attached to its window.
     */
    int screenWidth;
    int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
    }

    /**
     * The activity is reused here, so onCreate and initViews do not run again. viewPager and
     * bottomNavigation already exist, and each branch switches back to the first tab, or to the
     * "index" tab for daily_task.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String from = intent.getStringExtra("from");
            if (StringUtils.isEqual("order_list", from)) {
                this.viewPager.setCurrentItem(0);
                this.bottomNavigation.selectTab(0, false);
            } else if (StringUtils.isEqual("login", from)) {
                this.viewPager.setCurrentItem(0);
                this.bottomNavigation.selectTab(0, false);
                DialogHelper.showTaskDialogs(this, (ArrayList) intent.getSerializableExtra("list"));
                if (guideDialog != null) {
                    // The callback goes through the shared handler, so onDestroy cancels it if the
                    // activity is destroyed within those 500 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            guideDialog.dismiss();
                        }
                    }, 500);
                }
            } else if (StringUtils.isEqual("task_list", from)) {
                // If the pager has not yet created page 0, homeFragment is null and the act_from
                // value is dropped.
                if (this.homeFragment != null) {
                    String act = intent.getStringExtra("act_from");
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("act_from", act);
                    this.homeFragment.setParams(param);
                }
                this.viewPager.setCurrentItem(0);
                this.bottomNavigation.selectTab(0, false);
            } else if (StringUtils.isEqual("daily_task", from)) {
                // A missing "index" extra gives 0. The same value goes to the pager and the
                // navigation bar so the selected tab matches the page.
                this.viewPager.setCurrentItem(intent.getIntExtra("index", 0));
                this.bottomNavigation.selectTab(intent.getIntExtra("index", 0), false);
            }
        }
    }

    public void onAttachedToWindow() {
        // The window exists at this point, so the display size can be read and the window manager
        // saved for the guide overlays.
        super.onAttachedToWindow();
        measureScreenSize();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending guide timer and dialog dismissal, so none runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private PageChangeListener() {
        }

        public void onPageSelected(int position) {
            currentPage = position;
            if (position == 3) {
                MainActivity.this.findViewById(R.id.rootview).setBackgroundColor(Color.TRANSPARENT);
            } else {
                MainActivity.this.findViewById(R.id.rootview).setBackgroundColor(MainActivity.this.getResources().getColor(R.color.white));
            }
            if (position == 1) {
                // Tasks reload only when more than 20 whole seconds have passed since tab 1 was
                // last selected. If it was selected at 0 s and again at 15 s, nothing reloads and
                // the mark moves to 15 s. A return at 40 s gives 25 seconds, so the tasks reload.
                if (getSpaceTime(lastDiscoverTime) > 20) {
                    MainActivity.this.discoverFragment.reloadTasks();
                }
                // The mark is updated on every visit, whether or not a reload happened, so the gap
                // counts from the last selection of tab 1.
                lastDiscoverTime = System.currentTimeMillis();
            }
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {
        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment from its class name with an empty argument bundle. Any position
         * other than 0, 1 or 2 returns null.
         */
        public Fragment getItem(int position) {
            String className = null;
            Bundle arg = new Bundle();
            switch (position) {
                case 0:
                    className = HomeFragment.class.getName();
                    break;
                case 1:
                    className = TaskFragment.class.getName();
                    break;
                case 2:
                    className = MineFragment.class.getName();
                    break;
            }
            if (className == null) {
                return null;
            }
            return Fragment.instantiate(MainActivity.this, className, arg);
        }

        /**
         * The fragment references are taken here, not in getItem. FragmentPagerAdapter returns a
         * fragment the FragmentManager already holds (for example after recreation) without
         * calling getItem, and this path covers both cases. Page 0 also gets this activity as its
         * listener, which is how onHomeLoaded is called.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.log("AppBoxHomeActivity", "instantiateItem position=" + position);
            Fragment f = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    MainActivity.this.homeFragment = (HomeFragment) f;
                    MainActivity.this.homeFragment.setListener(MainActivity.this);
                    break;
                case 1:
                    MainActivity.this.discoverFragment = (TaskFragment) f;
                    break;
                case 2:
                    MainActivity.this.mineFragment = (MineFragment) f;
                    break;
            }
            return f;
        }

        /**
         * With three pages and an offscreen limit of 2, every page stays alive once created, so
         * the fragment fields keep pointing at live fragments.
         */
        public int getCount() {
            return 3;
        }
    }

    private void measureScreenSize() {
        // The null check makes the measurement run only once per activity instance, even if the
        // window attaches again.
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            screenWidth = outSize.x;
            screenHeight = outSize.y;
        }
    }

    private void initViews() {
        this.titleView = (TextView) findViewById(R.id.title);
        this.titleView.setText("验证码登录");
        this.backView = (ImageView) findViewById(R.id.back);
        this.backView.setOnClickListener(this);
        this.pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 2 on each side of the current page keeps all three pages in memory.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        this.bottomNavigation.setOnItemClickListener(this);
        // The navigation bar is selected without a callback, and the pager is then moved to
        // whatever position the bar reports for the "key_feed_flow" tab.
        bottomNavigation.selectTab(0, false);
        this.viewPager.setCurrentItem(this.bottomNavigation.getTabIndex("key_feed_flow"));

        getOneYuanIv = (ImageView) this.findViewById(R.id.get_one_yuan_iv);
        getOneYuanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the server has confirmed the guide is finished, a tap shows the completion
                // dialog, whose confirm button opens login. Otherwise the guide dialog opens
                // again.
                if (BoxMallApplication.mGuide_finish) {
                    DialogHelper.showCompleteDialog(MainActivity.this, new DialogHelper.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    }, screenWidth, screenHeight);
                } else {
                    DialogHelper.showGuideDialog(MainActivity.this, new DialogHelper.OnTwoButtonListener() {
                        @Override
                        public void onLeft() {
                            // This path does not go through showGuideDialog, so the background
                            // bitmap is loaded here, before the guide steps that display it.
                            loadGuideBitmap();
                            showGuideStep1();
                        }

                        @Override
                        public void onRight() {
                            openLogin();
                        }
                    }, screenWidth, screenHeight);
                }
            }
        });
        updateGetOneYuanVisibility();
    }

    public void onHomeLoaded() {
        // The guide dialog opens at most once per activity instance, and never when the
        // application's guide-first flag is set.
        if (!hasNotifiedGuide && !BoxMallApplication.mGuide_first) {
            showGuideDialog();
        }
        hasNotifiedGuide = true;
    }

    public void showGuideDialog() {
        StatTracker.trackEvent("novice_guide_money", new HashMap<String, String>());
        // The dialog is stored in guideDialog so that a return from login can dismiss it.
        guideDialog = DialogHelper.showGuideDialog(this, new DialogHelper.OnTwoButtonListener() {
            @Override
            public void onLeft() {
                showGuideStep1();
            }

            @Override
            public void onRight() {
                openLogin();
            }
        }, screenWidth, screenHeight);

        // 上报首次开启新手任务弹窗
        reportGuideFirst();
        // The bitmap is decoded after the dialog is shown, so it is ready before step 2 needs it.
        loadGuideBitmap();
    }

    private void loadGuideBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each side. A 1080×1920 image, for example, decodes to 540×960,
        // a quarter of the pixels.
        options.inSampleSize = 2;
        guideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fake_item_detail_bg, options);
    }

    private void openLogin() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        MainActivity.this.startActivity(intent);
    }

    private Handler handler = new Handler();
    private boolean hasNotifiedGuide = false;

    private boolean step1Shown = false;

    private void showGuideStep1() {
        StatTracker.trackEvent("novice_guide_goods", new HashMap<String, String>());
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = getPackageName();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The overlay fills the screen but is not focusable and not touch-modal, so it takes taps
        // on its own views and lets input it does not handle pass to the window behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The token of the activity's decor view ties this sub-panel window to the activity's
        // window. It is only valid once that window is attached.
        layoutParams.token = getWindow().getDecorView().getWindowToken();
        View guideView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_guide_step_one, null, false);
        ImageView fingerIV = (ImageView) guideView.findViewById(R.id.finger_iv);
        if (fingerIV != null) {
            AnimationDrawable mAnimationDrawable = (AnimationDrawable) fingerIV.getDrawable();
            mAnimationDrawable.start();
        }

        ImageView resIV = (ImageView) guideView.findViewById(R.id.guide_step_one_iv);
        resIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.this.windowManager != null) {
                    // The next overlay is added before this one is removed, so the screen is never
                    // left without a guide layer in between.
                    showGuideStep2();
                    removeGuideView(guideView);
                }
            }
        });
        if (this.windowManager != null) {
            this.windowManager.addView(guideView, layoutParams);
            step1Shown = true;
        }
    }

    private boolean step2Shown = false;

    private void showGuideStep2() {
        // Each later step has a shown flag that stops repeated taps from stacking duplicate
        // overlays. The flag is set only after the view has actually been added.
        if (step2Shown) {
            return;
        }
        StatTracker.trackEvent("novice_guide_loop", new HashMap<String, String>());
        View guideView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_guide_step_two, null, false);
        ImageView fingerIV = (ImageView) guideView.findViewById(R.id.iv);
        if (fingerIV != null) {
            AnimationDrawable mAnimationDrawable = (AnimationDrawable) fingerIV.getDrawable();
            mAnimationDrawable.start();
        }
        ImageView fingerIv2 = (ImageView) guideView.findViewById(R.id.iv2);
        if (fingerIv2 != null) {
            AnimationDrawable mAnimationDrawable2 = (AnimationDrawable) fingerIv2.getDrawable();
            mAnimationDrawable2.start();
        }
        ImageView iv = (ImageView) guideView.findViewById(R.id.iv_bg);
        // guideBitmap is loaded by showGuideDialog, or by the one-yuan button's guide.
        iv.setImageBitmap(guideBitmap);
        fingerIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.this.windowManager != null) {
                    // false keeps guideBitmap alive, because steps 3 and 4 still display it.
                    captureAndRecycle(iv, false);
                    showGuideStep3();
                    removeGuideView(guideView);
                }
            }
        });
        if (this.windowManager != null) {
            this.windowManager.addView(guideView, layoutParams);
            step2Shown = true;
        }
    }

    private boolean step3Shown = false;

    private void showGuideStep3() {
        if (step3Shown) {
            return;
        }
        StatTracker.trackEvent("novice_guide_favor", new HashMap<String, String>());
        View guideView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_guide_step_three, null, false);

        ImageView fingerIV = (ImageView) guideView.findViewById(R.id.iv2);
        if (fingerIV != null) {
            AnimationDrawable mAnimationDrawable = (AnimationDrawable) fingerIV.getDrawable();
            mAnimationDrawable.start();
        }

        final ImageView toast = (ImageView) guideView.findViewById(R.id.toast);
        final ImageView iv = (ImageView) guideView.findViewById(R.id.iv_bg);
        iv.setImageBitmap(guideBitmap);

        final ImageView lite = (ImageView) guideView.findViewById(R.id.guide_three_lite_iv);
        lite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lite.setImageResource(R.drawable.like_itemdetail);
                if (MainActivity.this.windowManager != null) {
                    // After the like icon swaps, the toast appears 1 s later. Step 4 replaces this
                    // overlay 2 s after that, about 3 s after the tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.setVisibility(View.VISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    captureAndRecycle(iv, false);
                                    showGuideStep4();
                                    try {
                                        removeGuideView(guideView);
                                    } catch (Exception ignored) {

                                    }

                                }
                            }, 2000);
                        }
                    }, 1000);
                }
            }
        });
        if (this.windowManager != null) {
            this.windowManager.addView(guideView, layoutParams);
            step3Shown = true;
        }
    }

    /**
     * Copies the view's drawing cache into a new bitmap and recycles that copy at once; any
     * failure in the copy is ignored. Only when recycle is true is the shared guide bitmap also
     * recycled and cleared.
     */
    private void captureAndRecycle(ImageView imageView, boolean recycle) {
        try {
            imageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(imageView.getDrawingCache());
            imageView.setDrawingCacheEnabled(false);
            if (bitmap != null)
                bitmap.recycle();
        } catch (Exception e) {

        }
        if (recycle && guideBitmap != null) {
            guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    private boolean step4Shown = false;

    private void showGuideStep4() {
        if (step4Shown) {
            return;
        }
        StatTracker.trackEvent("novice_guide_comment", new HashMap<String, String>());
        final View guideView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_guide_step_four, null, false);
        final ImageView iv = (ImageView) guideView.findViewById(R.id.iv_bg);
        iv.setImageBitmap(guideBitmap);
        ImageView resIV = (ImageView) guideView.findViewById(R.id.iv3);
        resIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the last step that shows guideBitmap, so it is recycled here.
                captureAndRecycle(iv, true);
                removeGuideView(guideView);
                // The completion dialog opens 300 ms after the overlay is removed; its confirm
                // button opens login.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showCompleteDialog(MainActivity.this, new DialogHelper.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                MainActivity.this.startActivity(intent);
                            }
                        }, screenWidth, screenHeight);
                    }
                }, 300);
                // The finish report is sent right away, in parallel with the delayed dialog.
                reportGuideFinished();
            }
        });

        if (this.windowManager != null) {
            this.windowManager.addView(guideView, layoutParams);
            step4Shown = true;
        }
    }

    /**
     * Sends {"device_id": ..., "guide_finish": 1} to the guide endpoint. Only a response whose
     * "code" is 1 sets the application's guide-finished flag. A response that is not JSON, or has
     * no code, is logged and leaves the flag unchanged, as does a request error.
     */
    private void reportGuideFinished() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", GlobalConfig.getInstance().getDeviceId());
            jsonObject.put("guide_finish", 1);
        } catch (Exception ignore) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        ApiClient.getInstance().apiService.reportGuide(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("reportGuideTaskComplete result = ", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.getInt("code");
                    if (ret == 1) {
                        BoxMallApplication.mGuide_finish = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {

                Logger.log("reportGuideTaskComplete error = ", msg);
            }
        });
    }

    /**
     * Same request as reportGuideFinished, but with "guide_first": 1. The response is only logged
     * and no local flag changes.
     */
    private void reportGuideFirst() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", GlobalConfig.getInstance().getDeviceId());
            jsonObject.put("guide_first", 1);
        } catch (Exception ignore) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        ApiClient.getInstance().apiService.reportGuide(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("reportGuideTaskComplete (First) result = ", result);
            }

            @Override
            public void onError(int code, String msg) {
                Logger.log("reportGuideTaskComplete (First) error = ", msg);
            }
        });
    }

    private void removeGuideView(View guideView) {
        // removeViewImmediate takes the view out synchronously. Any exception, such as the one
        // thrown for a view that is not attached to the window manager, is swallowed, so removing
        // twice does no harm.
        if (guideView != null && windowManager != null) {
            try {
                windowManager.removeViewImmediate(guideView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Whole seconds since lastTime, truncated by integer division: a gap of 25,400 ms gives 25.
     */
    public static Long getSpaceTime(Long lastTime) {
        Calendar cal = Calendar.getInstance();
        Long currentTime = cal.getTimeInMillis();
        return (currentTime - lastTime) / 1000;
    }

    public void onBackPressed() {
        // The first press shows a toast and starts a 1,500 ms window. A second press within it,
        // for example 1,000 ms later, leaves the app; a press at 2,000 ms shows the toast again.
        if (System.currentTimeMillis() - mLastBackPressTime > 1500) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mLastBackPressTime = System.currentTimeMillis();
            return;
        }
        try {
            Intent intent = new Intent();
            // The app goes to the background through the launcher's home screen instead of
            // finishing this activity.
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } catch (Exception e) {
            // If no home activity can be started, the activity finishes and the process exits.
            finish();
            System.exit(0);
        }
    }


    /**
     * Starts at 0, so the first back press always falls outside the 1,500 ms window and shows the
     * toast.
     */
    long mLastBackPressTime = 0;
    /**
     * Set when the activity is constructed, so opening tab 1 within 20 seconds of launch does not
     * reload the tasks.
     */
    private long lastDiscoverTime = System.currentTimeMillis();

    @Override
    public void onClick(int index, BottomNavigationView.TabItem tabItem) {
        // Switches pages by the tab's position, and jumps without animation.
        viewPager.setCurrentItem(tabItem.position, false);
    }

    private void updateGetOneYuanVisibility() {
        Logger.log("setOneYuanViewVisible");
        // A logged-in user never sees the button. For a logged-out user, both branches give the
        // same result whether or not the guide is finished: the button is visible unless
        // AccountManager says to hide it.
        if (!BoxMallApplication.mHas_UserLogin) {
            if (BoxMallApplication.mGuide_finish) {
                if (AccountManager.getInstance().shouldHideOneYuan()) {
                    getOneYuanIv.setVisibility(View.GONE);
                } else {
                    getOneYuanIv.setVisibility(View.VISIBLE);
                }
            } else {
                if (AccountManager.getInstance().shouldHideOneYuan()) {
                    getOneYuanIv.setVisibility(View.GONE);
                } else {
                    getOneYuanIv.setVisibility(View.VISIBLE);
                }
            }
        } else {   // 已经登录
            getOneYuanIv.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The check runs every time the activity returns to the foreground, for example after
        // LoginActivity closes, so the button follows the current login and account state.
        updateGetOneYuanVisibility();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }


}
