/*
 * Takes the novice guide from its first dialog through the four overlay steps and checks the stub
 * server's per-device flags: guide_first once the guide has been offered, guide_finish once it is
 * done. Overlay views are looked up across all window roots, not in the activity's own views. The
 * second test sets the app's guide_first flag to true itself, so the one-yuan button opens the
 * guide again. It then checks that step two has a background bitmap.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.melneza.api.ApiClient;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.litemall.ui.activity.LoginActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 8: the novice guide on a new device, and (job 9) the one-yuan button once it is finished. */
public class GuideTest extends AppTest {

    /**
     * Returns the match from the last window root that has the id, so the newest window wins when
     * several do. Null means no window holds the view, and the assertions use that to show a step
     * was dismissed.
     */
    private static View overlay(int id) {
        View found = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(id) != null) {
                found = root.findViewById(id);
            }
        }
        return found;
    }

    /**
     * Sends this device's id to the device-info endpoint through the app's own ApiClient and
     * returns the "data" object. execute() makes the call synchronously on the test thread.
     */
    private static JSONObject deviceFlags() throws Exception {
        String body = new JSONObject().put("device_id", GlobalConfig.getInstance().getDeviceId()).toString();
        return new JSONObject(ApiClient.getInstance().apiService.getDeviceInfo(RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), body)).execute().body().string()).getJSONObject("data");
    }

    @Test
    public void guideRunsFourStepsThenCompletionDialogLeadsToLogin() throws Exception {
        // Waits until start-up has left mGuide_first false, i.e. this device has not been offered
        // the guide yet, before the main screen is built.
        waitFor(() -> !BoxMallApplication.mGuide_first);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog guide = ShadowDialog.getLatestDialog();
        // The server's guide_first flag is expected to be set once the guide dialog is shown; this
        // waits for that round trip.
        waitFor(() -> deviceFlags().getBoolean("guide_first"));

        guide.findViewById(R.id.go_guide_process).performClick();
        assertFalse(guide.isShowing());
        overlay(R.id.guide_step_one_iv).performClick();
        assertNull(overlay(R.id.guide_step_one_iv));
        overlay(R.id.iv).performClick();
        // The toast view is fetched before step three's click so that its visibility can be
        // checked after the delays below.
        View toast = overlay(R.id.toast);
        overlay(R.id.guide_three_lite_iv).performClick();
        // After 1 s of main-looper time the toast is visible. After 2 s more the step-three
        // overlay is gone, so that step closes on a delayed post and not on the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, toast.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(overlay(R.id.guide_three_lite_iv));
        overlay(R.id.iv3).performClick();
        assertNull(overlay(R.id.iv3));
        waitFor(() -> BoxMallApplication.mGuide_finish);
        assertTrue(deviceFlags().getBoolean("guide_finish"));

        // The completion dialog appears after a delay; 300 ms of looper time lets it be posted and
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog complete = ShadowDialog.getLatestDialog();
        assertTrue(complete.isShowing());
        assertTrue(((android.widget.TextView) complete.findViewById(R.id.tv)).getText().toString().contains("1元新手红包"));
        complete.findViewById(R.id.iv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // once the guide is finished, the one-yuan button goes straight to the completion dialog
        activity.findViewById(R.id.get_one_yuan_iv).performClick();
        // A new dialog object with the completion text view proves the button opened the
        // completion dialog directly instead of the guide.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != complete && again.findViewById(R.id.tv) != null && again.isShowing());
    }

    /** Job 9: on a device that was offered the guide before, the one-yuan button's guide shows the goods page behind step 2. */
    @Test
    public void oneYuanButtonGuideHasItsBackground() throws Exception {
        waitFor(() -> !BoxMallApplication.mGuide_first);
        // the start's answer for such a device (set here: the server's flag would stay for the other test's same device)
        BoxMallApplication.mGuide_first = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.get_one_yuan_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.go_guide_process).performClick();
        overlay(R.id.guide_step_one_iv).performClick();
        // Step two's background must be a BitmapDrawable with a non-null bitmap; any other
        // drawable type fails here with a ClassCastException.
        assertNotNull(((BitmapDrawable) ((ImageView) overlay(R.id.iv_bg)).getDrawable()).getBitmap());
    }
}
