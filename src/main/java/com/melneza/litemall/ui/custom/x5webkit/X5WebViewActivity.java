/*
 * Hosts an X5 WebView full-screen under a title bar with a back button and a progress bar.
 * onCreate reads the URL from the intent and configures the web view. It wires a client that hands
 * non-http links to other apps, a chrome client that drives the progress bar and title, and the
 * ShareJsBridge under the name JSObj, then loads the page. Query parameters of the loaded URL
 * decide whether back navigates web history (back_page=1) and whether the title bar is hidden
 * (hide_title=1). onDestroy tears down the web view, pending handler work and any ad request.
 */
package com.melneza.litemall.ui.custom.x5webkit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.ResponseBody;
import retrofit2.Call;

import com.melneza.baseutils.KeyUtils;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebViewActivity extends BaseActivity {

    public static final String key_packageName = "packageName";
    public static final String key_download_tag = "downloadTag";
    public static final String key_schemeSupport = "schemeSupport";
    public static final String key_installToOutSide = "installToOutSide";
    protected X5BaseWebView webView;

    private ProgressBar progressBar = null;
    private ViewGroup webViewParent;
    private View adParent;
    private FrameLayout adContent;
    private Call<ResponseBody> adHolder;
    private TextView titleView;
    private String defaultUrl = "http://www.baidu.com";
    private Dialog downloadDialog;

    private ShareJsBridge jsInterface;
    private String url = null;
    /**
     * Stays "0" only when no URL is given. Otherwise it is replaced by the back_page query value,
     * which is null when absent, and only "1" enables web-history back.
     */
    private String backPage = "0";
    private String unusedText = "";
    private String fromSource = "";
    /**
     * -1 leaves the download listener unregistered. Any other value except 1 sends download links
     * to downloadFromUrl.
     */
    private int downloadTag = -1;
    protected boolean schemeSupport = false;
    protected String packageName = "";
    protected boolean installToOutSide = false;
    private String extraText = "";
    private final Handler handler = new Handler();
    private Bitmap cachedBitmap;

    public boolean hideTitle = false;
    private int flags = 0;
    private boolean loading = false;

    @Override
    protected String getPageId() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        url = getIntent().getStringExtra("url");
        Logger.log("WebViewTag","url=="+url);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // SDK 11 及以上开启硬件加速
        try {
            // Parses the legacy SDK string. Any parse failure just leaves the
            // hardware-acceleration flag unset.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );
            }
        } catch (Exception ignored) {
        }

        setContentView(R.layout.layout_x5_webview_activity);

        // Created in code and added to web_view_parent rather than inflated from the layout.
        webView = new X5BaseWebView(this, null);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        adContent = findViewById(R.id.ad_content);
        adParent = findViewById(R.id.ad_parent);
        webViewParent = findViewById(R.id.web_view_parent);
        webViewParent.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.webview_progressbar_color));
        titleView = findViewById(R.id.title);
        titleView.setText("");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the hardware back key: go back in web history only when backPage is
                // "1" and there is a page to return to; otherwise close the activity.
                if (TextUtils.equals("1", backPage) && webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("WebViewTag---shouldOverrideUrlLoading", url+"   schemeSupport="+schemeSupport+"   downloadTag="+downloadTag+"  from="+fromSource);
                boolean isLink = url != null;
                try {
                    // Schemes other than http and https are parsed as intent URIs and launched
                    // instead of loaded. Returning true stops the web view from loading them, even
                    // when launching fails.
                    if (isLink & !url.startsWith("http")) {
                        try {
                            Intent deepLink = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            deepLink = Intent.parseUri(url, 0);
                            // BROWSABLE is added and the component and selector are cleared, so
                            // the link resolves like a browser link rather than targeting a
                            // component named in the URI.
                            deepLink.addCategory(Intent.CATEGORY_BROWSABLE);
                            deepLink.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                deepLink.setSelector(null);
                            }
                            // weixin: and pinduoduo: links are pinned to the named app's package.
                            // pinduoduo links also close this activity.
                            if (url.startsWith("weixin:")) {
                                deepLink.setPackage("com.tencent.mm");
                                startActivity(deepLink);
                            } else if (url.startsWith("pinduoduo:")) {
                                Logger.log("WebViewTag---shouldOverrideUrlLoading 2 --", url);
                                deepLink.setPackage("com.xunmeng.pinduoduo");
                                startActivity(deepLink);
                                finish();
                            } else {
                                startActivity(deepLink);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning false lets the web view try to load the URL itself.
                    return false;
                }
                Logger.log("WebViewTag---shouldOverrideUrlLoading 3 --", url);
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Every SSL error cancels the load, so certificate problems are never bypassed.
                sslErrorHandler.cancel();
            }
        });


        jsInterface = new ShareJsBridge(this);
        webView.addJavascriptInterface(jsInterface, "JSObj");     //注册交互的接口

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsConfirm(webView, url, message, jsResult);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and reappears for any lower value, so a new navigation
                // shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's own title replaces the empty text set in onCreate.
                titleView.setText(title);
            }
        });
        // downloadTag is read while onCreate runs, so it must be set before this point for the
        // listener to be registered.
        if (downloadTag != -1) {
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (downloadTag != 1) {
                        downloadFromUrl(url);
                    }
                }
            });
        }

        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // App cache, databases and geolocation data live in private app directories, and the app
        // cache size is unbounded.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        String appCachePath = this.getDir("appcache", MODE_PRIVATE).getPath();
        webSetting.setAppCachePath(appCachePath);
        webSetting.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)
                .getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With no url extra, the default page loads and backPage and hideTitle keep their initial
        // values.
        if (TextUtils.isEmpty(url)) {
            webView.loadUrl(defaultUrl);
        } else {
            webView.loadUrl(url);
            Uri uri = Uri.parse(url);
            // Read after loadUrl but still within onCreate, so it is set before any back press can
            // check it.
            backPage = uri.getQueryParameter("back_page");
            hideTitle = "1".equals(uri.getQueryParameter("hide_title"));

            if (hideTitle) {
                findViewById(R.id.title_bar).setVisibility(View.GONE);
            }
        }
        // createInstance must come before getInstance; sync then pushes cookies to persistent
        // storage.
        CookieSyncManager.createInstance(this);  //Create a singleton CookieSyncManager within a context
        CookieSyncManager.getInstance().sync(); // sync cookies
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the source contains "feed", back always takes the default handling and skips
            // web history.
            if (fromSource != null && fromSource.contains("feed")) {

            } else if (TextUtils.equals("1", backPage) && webView != null && webView.canGoBack()) {
                webView.goBack();
                // On Jelly Bean and above, the key event is consumed after going back. On older
                // versions it still reaches the default handling.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleNewIntent(Intent intent) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleNewIntent(intent);
        // Reloads the URL read in onCreate, so a new intent re-shows that page.
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
        // Drops any posted runnables so none run against the destroyed views.
        handler.removeCallbacksAndMessages(null);

        if (cachedBitmap != null) {
            cachedBitmap.isRecycled();
        }
        if (adHolder != null) {
            // Cancels an in-flight ad request so its callback cannot arrive after the activity is
            // gone.
            adHolder.cancel();
        }
    }

    protected void downloadFromUrl(String downloadUrl) {
        // Ignores empty URLs, and ignores repeat calls while a download dialog is already showing.
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            return;
        }
        // The file name is the KeyUtils key for the URL with an .apk suffix; the values are only
        // logged here.
        String key = KeyUtils.getKey(downloadUrl);
        String apkTitle = "未知";
        String apkName = key + ".apk";
        Logger.log("WebViewTag--downloadFromUrl", "downloadUrl=" + downloadUrl + "  key=" + key + "   apkName=" + apkTitle + "   fileName=" + apkName);
    }
}
