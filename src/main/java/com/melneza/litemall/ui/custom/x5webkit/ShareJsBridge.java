/*
 * Exposes a showShare method to page JavaScript that turns a JSON string into an Android share
 * chooser. The host activity is held weakly, so a page still calling in cannot keep a finished
 * activity alive. The chooser is started on that activity's UI thread because JavaScript interface
 * calls arrive on a different thread.
 */
package com.melneza.litemall.ui.custom.x5webkit;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.base.BaseActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareJsBridge {

    private WeakReference<BaseActivity> activityRef;

    public ShareJsBridge(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void showShare(String shareData) {
        Logger.log("x5WebView", "shareData = " + shareData);
        if (activityRef == null) {
            Logger.log("x5WebView", "appShareBaseActivity = null");
            return;
        }
        try {
            JSONObject object = new JSONObject(shareData);
            // Missing keys read as empty strings through optString, which the check below rejects.
            String shareUrl = object.optString("curl1");
            String shareDescription = object.optString("des");
            String sharePicUrl = object.optString("pic");
            String shareTitle = object.optString("title");
            // URL, description, title and picture must all be non-empty; otherwise a toast is
            // shown and nothing is shared. The picture URL itself is not put into the intent.
            if (!StringUtils.isNotEmpty(shareUrl) || !StringUtils.isNotEmpty(shareDescription) || !StringUtils.isNotEmpty(shareDescription)
                    || !StringUtils.isNotEmpty(shareTitle) || !StringUtils.isNotEmpty(sharePicUrl)) {
                Toast.makeText(AppContext.getContext(), "分享数据获得异常", Toast.LENGTH_SHORT).show();
                return;
            }
            // The activity may already have been collected, in which case the share is dropped
            // silently.
            final BaseActivity baseActivity = activityRef.get();
            if (baseActivity != null) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                        // The body text is title, description and URL on separate lines. The title
                        // also serves as subject and chooser heading.
                        share.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n" + shareDescription + "\n" + shareUrl);
                        baseActivity.startActivity(Intent.createChooser(share, shareTitle));
                    }
                });
            }

        } catch (JSONException e) {
            // Malformed JSON is only logged, and the page gets no signal back.
            e.printStackTrace();
        }
    }
}
