package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.ui.activity.*;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class ScreensTest extends AppTest {

    /** Every activity of the manifest (but the WeChat SDK's entry, which needs the SDK's answer) opens with its callers' extras, its fragments' views too, once the server answered. */
    @Test
    public void everyScreenOpensWithItsCallersExtras() throws Exception {
        login("13800000107");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("prefecture_id", "cheap");
        params.put("content_type", "2");
        ArrayList<CoinAward> awards = new ArrayList<>();
        awards.add(CoinAward.fromJson(new JSONObject("{\"type\":\"daily_task\",\"des\":\"评价奖励\",\"coin_amount\":50}")));

        Object[][] screens = {
                {MainActivity.class},
                {LoginActivity.class}, {SmsLoginActivity.class}, {WXLoginActivity.class}, {BinderPhoneActivity.class},
                {AppBoxSettingActivity.class}, {AppBoxAboutActivity.class}, {IncomeDetailActivity.class},
                {AppBoxWalletBalanceActivity.class, "act_from", "wallet"}, {AppBoxWithdrawActivityNew1.class},
                {ConfirmWithDrawActivity.class, "withdraw_num", 5.0, "tip", "余额满5元可提现", "type", "normal"},
                {BusnessAreaActivity.class, "params", params, "title", "9块9包邮", "product_name", "haohaoping"},
                {LiteMallItemDetailActivity.class, "id", "10001", "name", "纯棉短袖T恤", "is_lite_mall_page", true,
                        "rec_trace_id", "t1", "pdd_coupon_discount_s", "3", "product_name", "haohaoping"},
                {MineFavouriteActivity.class, "product_name", "haohaoping"},
                {PddOrderListActivity.class, "act_from", "order_list"},
                {PddOrderCommentListActivity.class, "product_name", "haohaoping"},
                {UpLoadCommentActivity.class, "order_id", "O1", "yongjin", 2.5, "imgUrl", "http://img.vendor.example/g/1.png"},
                {UpLoadCommentSuccessActivity.class, "yongjin", 2.5, "list", awards},
                {AppBoxCropActivity.class, "path", photo.getPath()},
                {X5WebViewActivity.class, "url", "http://shop.vendor.example/activity/new_user"},
                {GuideFreshActivity.class},
        };
        Set<String> declared = new TreeSet<>();
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                "com.melneza.litemall", PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        declared.remove("com.melneza.litemall.wxapi.WXEntryActivity");
        Set<String> walked = new TreeSet<>();
        Set<String> fragments = new TreeSet<>();
        for (Object[] screen : screens) {
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            for (int i = 1; i < screen.length; i += 2) {
                Object value = screen[i + 1];
                if (value instanceof Double) {
                    intent.putExtra((String) screen[i], (double) (Double) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra((String) screen[i], (boolean) (Boolean) value);
                } else if (value instanceof String) {
                    intent.putExtra((String) screen[i], (String) value);
                } else {
                    intent.putExtra((String) screen[i], (Serializable) value);
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            idleFor(1000);
            String name = type.getSimpleName();
            walked.add(type.getName());
            assertTrue(name + " shows nothing", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            assertFalse(name + " closed", activity.isFinishing());
            if (activity instanceof FragmentActivity) {
                ViewPager pager = findPager((ViewGroup) activity.getWindow().getDecorView());
                if (pager != null) {
                    pager.setCurrentItem(1, false);
                    idleFor(500);
                }
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (fragment.getClass().getName().startsWith("com.melneza")) {
                        assertNotNull(name + "'s " + fragment + " has no view", fragment.getView());
                        fragments.add(fragment.getClass().getSimpleName());
                    }
                }
            }
            controller.pause().stop().destroy();
        }
        assertEquals(declared, walked);
        assertEquals("[GoodsListFragment, HomeFragment, MineFragment, PddOrderCommentListFragment, "
                + "PddOrderUnCommentListFragment, TaskFragment]", fragments.toString());
    }

    private static ViewPager findPager(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                ViewPager pager = findPager((ViewGroup) group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
