/*
 * Maps a crop rectangle drawn on a scaled preview back onto bitmap pixels and cuts it out. The
 * constructor fixes the preview geometry: the preview's scale and width, a touch point, an origin
 * point and the crop size, all in preview units. loadAndCrop decodes a file through
 * BitmapLoadUtils, capped at 4000 pixels per side, and passes the result to cropBitmap. cropBitmap
 * can also take a bitmap the caller already holds.
 */
package com.melneza.litemall.ui.custom.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapCropper {

    private float previewScale;
    private float previewWidth;
    private float touchX;
    private float touchY;
    private float originX;
    private float originY;
    private float cropHeight;
    private float cropWidth;

    public BitmapCropper(float previewScale, float previewWidth, float touchX, float touchY, float originX, float originY, float cropWidth, float cropHeight) {
        this.previewScale = previewScale;
        this.previewWidth = previewWidth;
        this.touchX = touchX;
        this.touchY = touchY;
        this.originX = originX;
        this.originY = originY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    public Bitmap loadAndCrop(String path) {
        return cropBitmap(BitmapLoadUtils.loadSampledBitmap(path, 4000, 4000));
    }

    public Bitmap cropBitmap(Bitmap originBitmap) {
        // Preview pixels per bitmap pixel. For example, a 2000 px wide bitmap shown in a 1000 px
        // preview at previewScale 1.5 gives 0.75. A 150 px touch offset then becomes 200 bitmap
        // px, and a 300 px crop width becomes 400.
        float scale = previewScale * (previewWidth / originBitmap.getWidth());
        // The absolute distance is used, so the offset is the same whichever side of the origin
        // the touch lies on.
        float left = Math.abs(touchX - originX) / scale;
        float top = Math.abs(touchY - originY) / scale;
        float width = cropWidth / scale;
        float height = cropHeight / scale;

        if (left < 0) {
            left = 0;
        }

        if (top < 0) {
            top = 0;
        }

        // Trims the crop so it ends at the bitmap edge. The int casts below then truncate the
        // fractional bounds.
        if (top + height > originBitmap.getHeight()) {
            height = originBitmap.getHeight() - top;
        }

        if (left + width > originBitmap.getWidth()) {
            width = originBitmap.getWidth() - left;
        }

        // On a device whose model equals this literal, the crop rectangle is not applied. Instead
        // the whole bitmap is re-encoded as JPEG at quality 50 and decoded back at a quarter of
        // each side.
        if (StringUtils.isEqual("HM NOTE 1LTE", android.os.Build.MODEL)) {
            Logger.log("hongmi image compress = "+StringUtils.isEqual("HM NOTE 1LTE", android.os.Build.MODEL));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[1024 * 100];
            //该模式是默认的,可不设
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //同时设置才有效
            options.inPurgeable = true;
            //宽高各缩小为原来的1/4
            options.inSampleSize = 4;
            options.inInputShareable = true;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            originBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] bytes = baos.toByteArray();
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        } else {
            return Bitmap.createBitmap(originBitmap, (int) left, (int) top, (int) width, (int) height);
        }
    }
}
