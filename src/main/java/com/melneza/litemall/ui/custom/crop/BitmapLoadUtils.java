/*
 * Decodes an image file at a reduced size and turns it upright according to its EXIF orientation.
 * loadSampledBitmap first reads only the bounds and lets calculateInSampleSize pick a power-of-two
 * subsample. It then decodes, doubling the subsample after each OutOfMemoryError until a decode
 * returns. readExifInfo and getRotationDegrees turn the orientation tag into 0, 90, 180 or 270
 * degrees, which rotateBitmap applies. With init set, the subsample is also raised until both
 * sides fit the GL texture limit from TextureSizeUtils.
 */
package com.melneza.litemall.ui.custom.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapLoadUtils {

    public static Bitmap loadSampledBitmap(String imagePath, int maxWidth, int maxHeight) {
        return loadSampledBitmap(imagePath, maxWidth, maxHeight, false);
    }

    public static Bitmap loadSampledBitmap(String imagePath, int maxWidth, int maxHeight, boolean init) {
        if (imagePath == null) {
            return null;
        }
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, init);
        options.inJustDecodeBounds = false;

        boolean loadSuccess = false;
        // Repeats until a decode finishes without running out of memory. A file that cannot be
        // decoded at all yields null here.
        while (!loadSuccess) {
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                loadSuccess = true;
            } catch (OutOfMemoryError e) {
                Log.w("BitmapLoadUtils", "BitmapLoadUtils decode OutOfMemoryError");
                options.inSampleSize = options.inSampleSize * 2;
            }
        }

        ExifInterface exifInterface = readExifInfo(imagePath);
        // When the EXIF data cannot be read, the bitmap is returned unrotated.
        if(exifInterface == null){
            return bitmap;
        }
        return rotateBitmap(bitmap, getRotationDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
    }

    public static Bitmap rotateBitmap(Bitmap srcBitmap, int degrees){
        if(degrees == 0 || srcBitmap == null){
            return srcBitmap;
        }
        Matrix matrix = new Matrix();
        // Rotates about the bitmap's centre; createBitmap then sizes the result to the rotated
        // bounds, so 90 and 270 swap width and height.
        matrix.setRotate(degrees, (float) srcBitmap.getWidth() / 2, (float) srcBitmap.getHeight() / 2);
        try {
            Bitmap bmp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself, and only a new bitmap lets the source be
            // recycled. Callers must therefore use the returned reference, not the one they passed
            // in.
            if (srcBitmap != bmp) {
                srcBitmap.recycle();
                srcBitmap = bmp;
            }
        } catch (OutOfMemoryError e) {
        }
        return srcBitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean init) {
        final int srcHeight = options.outHeight;
        final int srcWidth = options.outWidth;
        int inSampleSize = 1;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Stops as soon as either halved side fits, so one side may stay above the request.
            // For example, 10000x9000 against 4000x4000 gives 2 (5000x4500), while 6000x4000 stays
            // at 1.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }

            if (init) {
                int maxBitmapSize = TextureSizeUtils.getMaxTextureSize();
                // Uses whole sides, not halves. With a texture limit of 4096, a 10000 px side
                // moves from 2 to 4, giving 2500.
                while (srcHeight / inSampleSize > maxBitmapSize || srcWidth / inSampleSize > maxBitmapSize) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    private static ExifInterface readExifInfo(String imgPath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exifInterface;
    }

    private static int getRotationDegrees(int orientation) {
        // Flip and transpose orientations fall through to 0, so such images are left unrotated.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }
}
