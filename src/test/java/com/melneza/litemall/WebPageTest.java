/*
 * Robolectric tests for the in-app web page activity when it is opened with only a url extra. open
 * builds that activity, and web takes the first child of the web view parent. shadowWeb reaches
 * Robolectric's ShadowWebView through the platform view that this WebView wraps, which gives the
 * last loaded url, back-history control and the registered JavaScript interfaces. The tests cover
 * the hide_title query flag, the back button, links whose schemes hand off to other apps, and the
 * share bridge.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melneza.litemall.ui.custom.x5webkit.ShareJsBridge;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebPageTest extends AppTest {

    /** The page as the reward board, the banner and the buy button open it: the url extra alone. */
    private static Activity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), X5WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(X5WebViewActivity.class, intent).setup().get();
    }

    private static WebView web(Activity page) {
        // Assumes the web view is the parent's first child.
        return (WebView) ((ViewGroup) page.findViewById(R.id.web_view_parent)).getChildAt(0);
    }

    private static ShadowWebView shadowWeb(Activity page) {
        // The shadow lives on the platform view returned by getView, not on the wrapping WebView.
        return shadowOf((android.webkit.WebView) web(page).getView());
    }

    @Test
    public void pageLoadsItsUrlAndHidesTheTitleOnRequest() {
        // The hide_title=1 query hides the title bar; the url is loaded unchanged.
        Activity page = open("http://shop.vendor.example/activity/new_user?hide_title=1");
        assertEquals("http://shop.vendor.example/activity/new_user?hide_title=1", shadowWeb(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.title_bar).getVisibility());

        Activity plain = open("http://shop.vendor.example/reward");
        assertEquals(View.VISIBLE, plain.findViewById(R.id.title_bar).getVisibility());
        plain.findViewById(R.id.back).performClick();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void backWalksHistoryAndAppLinksOpenTheirApps() {
        Activity page = open("http://shop.vendor.example/wx/goods/10001?back_page=1");
        // With history marked as available, back goes back one page instead of finishing.
        shadowWeb(page).setCanGoBack(true);
        page.findViewById(R.id.back).performClick();
        assertEquals(1, shadowWeb(page).getGoBackInvocations());
        assertFalse(page.isFinishing());

        WebView web = web(page);
        // An http link returns false and loads in place; an app scheme returns true and starts an
        // intent aimed at that app's package.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.vendor.example/goods/10002"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business/?t=goods10001"));
        assertEquals("com.tencent.mm", shadowOf(page).getNextStartedActivity().getPackage());
        assertFalse(page.isFinishing());
        web.getWebViewClient().shouldOverrideUrlLoading(web, "pinduoduo://com.xunmeng.pinduoduo/goods.html?goods_id=10001");
        assertEquals("com.xunmeng.pinduoduo", shadowOf(page).getNextStartedActivity().getPackage());
        // Unlike the first app scheme, this one also finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void shareBridgeSharesThePageAndRefusesIncompleteShareData() {
        Activity page = open("http://shop.vendor.example/reward");
        // The bridge is registered under the name JSObj.
        ShareJsBridge bridge = (ShareJsBridge) shadowWeb(page).getJavascriptInterface("JSObj");
        bridge.showShare("{\"curl1\":\"http://shop.vendor.example/reward\",\"des\":\"d\",\"pic\":\"\",\"title\":\"t\"}");
        // An empty pic makes the share data count as incomplete: a toast is shown and nothing is
        // started.
        assertEquals("分享数据获得异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        bridge.showShare("{\"curl1\":\"http://shop.vendor.example/wx/goods/10001\",\"des\":\"纯棉面料，夏日必备\","
                + "\"pic\":\"http://img.vendor.example/goods/10001/1.png\",\"title\":\"纯棉短袖T恤\"}");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("纯棉短袖T恤", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("纯棉短袖T恤", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text joins title, description and url with newlines; the chooser and the
        // subject both use the title.
        assertEquals("纯棉短袖T恤\n纯棉面料，夏日必备\nhttp://shop.vendor.example/wx/goods/10001", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
