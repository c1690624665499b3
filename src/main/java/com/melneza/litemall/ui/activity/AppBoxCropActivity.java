/*
 * Lets the user crop an image whose file path arrives as the "path" extra, then returns the
 * cropped file's path to the caller. onCreate hands the path and the progress bar to
 * ImageCropView. onSure saves the cropped bitmap with CropImageSaver on a worker thread and
 * finishes with RESULT_OK and a "path" extra. onCancle finishes with RESULT_CANCELED.
 */
package com.melneza.litemall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.CropImageSaver;
import com.melneza.litemall.ui.custom.crop.ImageCropView;

import java.io.File;

public class AppBoxCropActivity extends BaseActivity {
    private ProgressBar loadingBar;
    private ImageCropView cropView;

    @Override
    protected String getPageId() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("AppBoxCropActivity", "执行");
        setContentView(R.layout.activity_crop);
        cropView = (ImageCropView) findViewById(R.id.image);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        String path = getIntent().getStringExtra("path");
        // A missing extra and any exception from setImagePath are handled the same way: a short
        // toast, then the page closes without setting a result.
        try {
            if (path != null) {
                cropView.setImagePath(path, loadingBar);
            } else {
                Toast.makeText(this, "无法获取图片路径", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, "无法获取图片路径", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void onCancle(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Taps are ignored while cropView reports busy. Otherwise the loading bar stays visible until
     * the save either finishes the page or fails.
     */
    public void onSure(View view) {
        if (cropView.isBusy()) {
            return;
        }

        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = CropImageSaver.saveBitmap(cropView.getCroppedImage());
                if (file != null) {
                    Intent intent = new Intent();
                    intent.putExtra("path", file.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // On a null file, the bar is hidden and the toast is shown through
                    // runOnUiThread, because view changes must happen on the main thread. The page
                    // stays open so the user can try again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            Toast.makeText(AppBoxCropActivity.this, "裁剪失败,请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
