package com.melneza.litemall.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.melneza.litemall.ui.activity.AppBoxCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera capture, gallery result, crop screen and saving of the cropped image, for the comment
 * photos.
 */
public class CropImageSaver {

    private static File getImageDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "crop");
        dir.mkdirs();
        return dir;
    }

    /**
     * Starts the camera for a result with requestCode; the photo is written to the file of the
     * returned Uri.
     */
    public static Uri takePhoto(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The camera gets a file Uri, which the default policy of API 24+ refuses to hand out.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        Uri uri = Uri.fromFile(new File(getImageDir(), "photo_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    /**
     * Opens the crop screen on the image at path; its result carries the cropped file as "path".
     */
    public static void cropImage(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(activity, AppBoxCropActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path of the image a gallery result points at, or null if it has none.
     */
    public static String getPathFromIntent(Intent data, Activity activity) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Writes the bitmap as a JPEG file and returns it, or null if there is no bitmap or the write
     * fails.
     */
    public static File saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(getImageDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
