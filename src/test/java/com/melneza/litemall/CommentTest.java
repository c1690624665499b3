package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melneza.api.ApiClient;
import com.melneza.litemall.ui.activity.AppBoxCropActivity;
import com.melneza.litemall.ui.activity.GuideFreshActivity;
import com.melneza.litemall.ui.activity.PddOrderListActivity;
import com.melneza.litemall.ui.activity.UpLoadCommentActivity;
import com.melneza.litemall.ui.activity.UpLoadCommentSuccessActivity;
import com.melneza.litemall.ui.custom.crop.ImageCropView;
import com.melneza.litemall.user.AccountManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class CommentTest extends AppTest {

    private static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Test
    public void commentWithThreePhotosEarnsTheRebate() throws Exception {
        login("13800000301");
        JSONObject order = orders(0).getJSONObject(0);
        UpLoadCommentActivity activity = open(order);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        addPhoto(activity, 0, true);
        addPhoto(activity, 1, false);
        addPhoto(activity, 2, true);
        assertEquals("只允许上传最多3张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.litemall_comment_activity_iv_container)).getChildCount());

        ((EditText) activity.findViewById(R.id.litemall_comment_activity_et)).setText("质量很好，做工精细，值得购买");
        activity.findViewById(R.id.upload_comment_tcontainer).performClick();
        waitFor(activity::isFinishing);
        JSONObject comment = orders(1).getJSONObject(0);
        assertEquals(order.getString("order_id"), comment.getString("order_id"));
        assertEquals(3, comment.getJSONArray("img_list").length());

        Activity success = Robolectric.buildActivity(UpLoadCommentSuccessActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("¥1.0", text(success.findViewById(R.id.yongjin_tv)));
        Dialog award = ShadowDialog.getLatestDialog();
        assertEquals("首次写评价奖励", text(award.findViewById(R.id.desc_tv)));
        assertEquals("100金币", text(award.findViewById(R.id.reward_tv)));
        success.findViewById(R.id.confirm).performClick();
        assertEquals(PddOrderListActivity.class.getName(),
                shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentNeedsTextAPhotoAndAReceivedOrder() throws Exception {
        login("13800000302");
        UpLoadCommentActivity activity = open(orders(0).getJSONObject(1));
        EditText content = activity.findViewById(R.id.litemall_comment_activity_et);
        View submit = activity.findViewById(R.id.upload_comment_tcontainer);
        submit.performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        content.setText("质量很好");
        submit.performClick();
        assertEquals("评论内容不能少于10个汉字", ShadowToast.getTextOfLatestToast());
        content.setText("质量很好，做工精细，值得购买");
        submit.performClick();
        assertEquals("评论至少附加1张图片", ShadowToast.getTextOfLatestToast());

        // the gallery first asks for the storage permission
        ((ViewGroup) activity.findViewById(R.id.litemall_comment_activity_iv_container)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_popupwindows_Photo).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(PERMISSION));

        // this order is not received yet: the server refuses it
        addPhoto(activity, 0, true);
        submit.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("评论提交失败"));
        assertEquals("评论提交失败订单尚未收货，暂不能评价", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders(1).length());
    }

    @Test
    public void cropMovesScalesAndReturnsTheFramedPart() throws Exception {
        AppBoxCropActivity activity = crop(image(new File(tmp(), "wide.png"), 800, 400));
        ImageCropView view = activity.findViewById(R.id.image);
        // an image larger than the screen; the frame shows its middle 400x400; drag to its left edge, then zoom in twice
        float x = view.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x);
        touch(view, MotionEvent.ACTION_MOVE, x + 300);
        touch(view, MotionEvent.ACTION_UP, x + 300);
        touch(view, MotionEvent.ACTION_DOWN, x - 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 100, x + 100);
        touch(view, MotionEvent.ACTION_MOVE, x - 120, x + 120);
        touch(view, MotionEvent.ACTION_MOVE, x - 240, x + 240);
        Bitmap cropped = BitmapFactory.decodeFile(confirm(activity));
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertTrue(Color.red(cropped.getPixel(180, 100)) > 200 && Color.blue(cropped.getPixel(180, 100)) < 60);
    }

    @Test
    public void cropCancelsAndRefusesAMissingImage() throws Exception {
        AppBoxCropActivity activity = crop(image(new File(tmp(), "any.png"), 200, 100));
        ((ViewGroup) activity.findViewById(R.id.crop_actions)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        Activity missing = Robolectric.buildActivity(AppBoxCropActivity.class,
                new Intent().putExtra("path", new File(tmp(), "none.png").getPath())).setup().get();
        assertEquals("无法获取图片路径", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void guideScreenOpensItsLayout() {
        Activity activity = Robolectric.buildActivity(GuideFreshActivity.class).setup().get();
        ViewGroup guide = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("新手指引", text(guide.getChildAt(0)));
    }

    /** The device's media store, which gives the camera a Uri for the app's photo file: here the file's own. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }


    /** The comment screen with the extras the order list puts. */
    private static UpLoadCommentActivity open(JSONObject order) throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        return Robolectric.buildActivity(UpLoadCommentActivity.class, new Intent()
                .putExtra("order_id", order.getString("order_id")).putExtra("yongjin", order.getDouble("rebate_count"))
                .putExtra("imgUrl", order.getString("goods_thumbnail_url"))).setup().get();
    }

    /** Adds a photo through the slot's dialog, the camera or the gallery, and the crop screen. */
    private static void addPhoto(UpLoadCommentActivity activity, int slot, boolean camera) throws Exception {
        ViewGroup slots = activity.findViewById(R.id.litemall_comment_activity_iv_container);
        slots.getChildAt(slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.item_popupwindows_camera : R.id.item_popupwindows_Photo)
                .performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(tmp(), "gallery" + slot + ".png");
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
            photo = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        }
        // photos larger than the screen: the crop screen's loader asks the device's GL for its texture limit
        image(photo, camera ? 800 : 1200, camera ? 600 : 1600);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(photo)));
        Intent cropping = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppBoxCropActivity cropper = crop(cropping.getStringExtra("path"));
        confirm(cropper);
        shadowOf(activity).receiveResult(cropping, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        waitFor(() -> !slots.getChildAt(slot).isClickable());
    }

    private static AppBoxCropActivity crop(String path) throws Exception {
        AppBoxCropActivity activity = Robolectric.buildActivity(AppBoxCropActivity.class,
                new Intent().putExtra("path", path)).setup().get();
        ImageCropView view = activity.findViewById(R.id.image);
        waitFor(() -> !view.isBusy());
        return activity;
    }

    /** Taps 确定 on the crop screen; returns the cropped file's path. */
    private static String confirm(AppBoxCropActivity activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.crop_actions)).getChildAt(1).performClick();
        waitFor(() -> activity.isFinishing() && shadowOf(activity).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("path");
    }

    /** Writes a PNG of the given size, red on its left half and blue on its right. */
    private static String image(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[width / 2 * height];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, width / 2, 0, 0, width / 2, height);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static File tmp() throws Exception {
        return File.createTempFile("photos", "").getParentFile();
    }

    /** One touch event at the middle height of the view, a pointer at each x. */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = view.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The signed-in user's orders not yet commented (0) or commented (1), as the server holds them. */
    private static JSONArray orders(int commented) throws Exception {
        JSONObject body = new JSONObject().put("has_commented", commented).put("page", 1).put("count", 20)
                .put("user_id", AccountManager.getInstance().getUserId()).put("yid", AccountManager.getInstance().getYid());
        return new JSONObject(ApiClient.getInstance().apiService.getUserCommentList(RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), body.toString())).execute().body().string())
                .getJSONObject("data").getJSONArray("comment_list");
    }
}
