/*
 * Lets the user write a review for an order, attach up to three pictures and submit both. Each
 * picture slot is an ImageView kept in imageViewMap under its hashCode; tapping a slot records
 * that key in currentImageId and opens a camera-or-gallery dialog. The chosen photo goes through a
 * crop screen (request codes 100 or 101, then 102) and is downscaled, turned to match its EXIF
 * orientation and recompressed to JPEG before upload. The returned URL is shown in the recorded
 * slot and appended to imagePaths, and a new empty slot is added. Submitting checks the text and
 * that at least one URL exists, posts JSON and on success opens UpLoadCommentSuccessActivity with
 * the rebate amount and any coin awards.
 */
package com.melneza.litemall.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.CropImageSaver;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.user.AccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadCommentActivity extends BaseActivity implements View.OnClickListener {
    private TextView submitButton;
    private LinearLayout imageContainer;
    private EditText commentEdit;
    private TextView yongjinView;
    /**
     * Starts as the "yongjin" extra for display and is replaced by the server's rebate_count after
     * a successful submit.
     */
    private double yongjin;
    private String orderId;
    private TextView commentTipView;


    private String imgUrl;
    private ImageView itemImage;
    /**
     * Set by takePhoto when the camera is chosen and read back on result 100 to hand its path to
     * the cropper.
     */
    private Uri cameraUri;
    /**
     * Path of the cropped file from result 102, read by upLoadImage.
     */
    private String headPath;
    /**
     * Keys are ImageView hashCodes; the size counts every slot including the empty add button, and
     * that count is what caps pictures at three.
     */
    private HashMap<Integer, ImageView> imageViewMap = new HashMap<>();
    /**
     * Server URLs of uploaded pictures in upload order; this list is what submitComment sends.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Key of the last tapped slot; the upload callback reads it when the response arrives to pick
     * the slot that shows the picture.
     */
    private int currentImageId;
    private int imageSize;
    private int marginLeft;
    private int marginRight;


    /**
     * Compressed copies are written into a "compress" folder at the external storage root, keeping
     * the cropped file's name.
     */
    public static final String tagetPathHost = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator + "compress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.litemall_home_upload_comment_acitivity);

        findViewById(R.id.mail_home_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Missing extras leave yongjin at 0.0 and orderId and imgUrl at null.
        yongjin = getIntent().getDoubleExtra("yongjin", 0.0);
        orderId = getIntent().getStringExtra("order_id");
        imgUrl = getIntent().getStringExtra("imgUrl");

        imageSize = ClickUtils.dp2px(this, 72.0F);
        // The margins are a tenth of the slot size by integer division; for example, a 216 px slot
        // gets 21 px on each side.
        marginLeft = imageSize / 10;
        marginRight = imageSize / 10;

        initViews();
        setSubmitListener();

        addFirstImageButton();
        addCommentWatcher();
    }

    private void addCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.toString().length();
            }
        });
    }

    private void addFirstImageButton() {
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.add_pic);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
                // Dialog.show returns at once and the picture arrives through later callbacks, so
                // currentImageId is already set when the upload finishes.
                currentImageId = imageView.hashCode();
            }
        });

        // Registering the first slot makes the map size start at 1.
        imageViewMap.put(imageView.hashCode(), imageView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        imageContainer.addView(imageView, params);
    }

    private void setSubmitListener() {
        submitButton.setOnClickListener(this);
    }

    private void initViews() {
        commentEdit = (EditText) findViewById(R.id.litemall_comment_activity_et);
        imageContainer = (LinearLayout) findViewById(R.id.litemall_comment_activity_iv_container);
        submitButton = (TextView) findViewById(R.id.upload_comment_tcontainer);
        yongjinView = (TextView) findViewById(R.id.yongjin_tv);
        // String concatenation prints the double in Java form, for example "0.0" or "12.5".
        yongjinView.setText("" + yongjin);
        itemImage = (ImageView) findViewById(R.id.item_iv);
        ImageLoader2.load(itemImage, imgUrl, R.drawable.base_dialog_bg);
        commentTipView = (TextView) findViewById(R.id.comment_tip_tv);
        // The configured tip is shown as HTML only when it is non-empty; otherwise the layout's
        // own text stays.
        if (StringUtils.isNotEmpty(LiteMallConfigManager.getInstance().getCommentTips())) {
            commentTipView.setText(Html.fromHtml(LiteMallConfigManager.getInstance().getCommentTips()));
        }
    }

    public void showImageSourceDialog() {
        final Dialog dialog = new Dialog(UpLoadCommentActivity.this, R.style.BaseDialog);
        dialog.setContentView(R.layout.item_popupwindows);
        TextView camear = (TextView) dialog.findViewById(R.id.item_popupwindows_camera);
        TextView photo = (TextView) dialog.findViewById(R.id.item_popupwindows_Photo);
        camear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera result returns with request code 100, and the saved uri is read in
                // onActivityResult.
                cameraUri = CropImageSaver.takePhoto(UpLoadCommentActivity.this, 100);
                dialog.dismiss();
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without write permission this tap only asks for storage permissions under code
                // 101; the picker is not opened on this tap, and the dialog is dismissed either
                // way.
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UpLoadCommentActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                } else {
                    // Before KitKat the chooser uses ACTION_GET_CONTENT; from KitKat on it uses
                    // ACTION_PICK on external images; both return under request code 101.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), 101);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), 101);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.upload_comment_tcontainer) {
            submitComment();
        }
    }

    private void submitComment() {
        String contentString = commentEdit.getText().toString();
        // The checks run in order and stop at the first failure, so only one toast appears.
        if (StringUtils.isEmpty(contentString)) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // length counts UTF-16 chars, so any ten characters pass, not just Chinese ones.
        if (contentString.length() < 10) {
            Toast.makeText(this, "评论内容不能少于10个汉字", Toast.LENGTH_SHORT).show();
            return;
        }

        if (imagePaths.size() == 0) {
            Toast.makeText(this, "评论至少附加1张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("order_id", orderId);
            reqJson.put("user_id", AccountManager.getInstance().getUserId());
            reqJson.put("yid", AccountManager.getInstance().getYid());
            reqJson.put("content", contentString);

            // Each URL is wrapped in double quotes and Arrays.toString joins them in brackets;
            // URLs a and b become the single string ["a", "b"], stored as a string value rather
            // than a JSONArray.
            String[] imageArray = new String[imagePaths.size()];
            for (int i = 0; i < imagePaths.size(); i++) {
                imageArray[i] = "\"" + imagePaths.get(i) + "\"";
            }
            reqJson.put("images", Arrays.toString(imageArray));

        } catch (Exception e) {

        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), reqJson.toString());
        ApiClient.getInstance().apiService.commentOrder(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.log("uploadComment result = " + data);
                try {
                    JSONObject obj = new JSONObject(data);
                    int retCode = obj.getInt("code");
                    // Every response must carry msg; if it is absent, the JSONException is caught
                    // and only the stack trace is printed.
                    String msg = obj.getString("msg");

                    if (retCode == 1) {
                        Toast.makeText(UpLoadCommentActivity.this, "评论提交成功", Toast.LENGTH_SHORT).show();
                        JSONObject dataObj = obj.getJSONObject("data");

                        // optDouble gives NaN when rebate_count is missing, and that value is
                        // passed on.
                        yongjin = dataObj.optDouble("rebate_count");
                        JSONArray taskAwards = dataObj.optJSONArray("task_award_info_list");
                        // Awards are attached only when the array exists, and entries for which
                        // CoinAward.fromJson returns null are dropped; both branches close this
                        // page.
                        if (taskAwards != null) {
                            ArrayList<CoinAward> list = new ArrayList<>();
                            for (int i = 0; i < taskAwards.length(); i++) {
                                CoinAward coinAward = CoinAward.fromJson(taskAwards.getJSONObject(i));
                                if (coinAward != null)
                                    list.add(coinAward);
                            }
                            Intent intent = new Intent(UpLoadCommentActivity.this, UpLoadCommentSuccessActivity.class);
                            intent.putExtra("yongjin", yongjin);
                            intent.putExtra("list", list);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(UpLoadCommentActivity.this, UpLoadCommentSuccessActivity.class);
                            intent.putExtra("yongjin", yongjin);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Toast.makeText(UpLoadCommentActivity.this, "评论提交失败" + msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Request failures are only logged; no message is shown to the user.
                Logger.log("uploadComment result error = " + msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (cameraUri != null) {
                        // The camera file's path goes to the cropper, whose result returns under
                        // code 102.
                        CropImageSaver.cropImage(UpLoadCommentActivity.this, cameraUri.getPath(), 102);
                    }
                    break;
                case 101:
                    // The gallery result is turned into a file path by getPathFromIntent and then
                    // cropped.
                    CropImageSaver.cropImage(UpLoadCommentActivity.this, CropImageSaver.getPathFromIntent(data, UpLoadCommentActivity.this), 102);
                    break;
                case 102:
                    if (data != null) {
                        // The cropper returns its output file in the "path" extra; the upload
                        // starts only when that is non-empty.
                        headPath = data.getStringExtra("path");
                        Logger.log("headPatgh = " + headPath);
                        if (StringUtils.isNotEmpty(headPath)) {
                            upLoadImage();
                        }
                    }
                    break;
            }
        }
    }

    public void upLoadImage() {
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            File imagefile = new File(headPath);
            // For example, a cropped file /a/b/c.jpg is compressed to <external
            // root>/compress/c.jpg.
            String newTagetPath = tagetPathHost + File.separator + imagefile.getName();
            // JPEG quality 30 on the 0–100 scale.
            String compressedPath = compressImage(headPath, newTagetPath, 30);
            File tagetImageFile = new File(compressedPath);
            RequestBody imageBody;
            // Falls back to the cropped original when compressImage left no file behind.
            if (tagetImageFile.exists()) {
                imageBody = RequestBody.create(MediaType.parse("image/jpg"), tagetImageFile);
            } else {
                imageBody = RequestBody.create(MediaType.parse("image/jpg"), imagefile);
            }

            // The file part keeps the cropped file's name even when the compressed copy is sent.
            builder.addFormDataPart("image_file", imagefile.getName(), imageBody);
            builder.addFormDataPart("image_type", "comment");
            builder.addFormDataPart("user_id", AccountManager.getInstance().getUserId());
            builder.addFormDataPart("yid", AccountManager.getInstance().getYid());
            MultipartBody requestBody = builder.build();

            ApiClient.getInstance().apiService.uploadImage(requestBody).enqueue(new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Logger.log("uploadImageView = " + data);
                    try {
                        JSONObject obj = new JSONObject(data);
                        int retCode = obj.getInt("code");
                        String msg = obj.getString("msg");

                        if (retCode == 1) {
                            JSONObject dataObj = obj.getJSONObject("data");
                            String imagUrl = dataObj.getString("image_url");
                            String trace_id = dataObj.optString("trace_id");

                            // The slot is looked up at response time, so if another slot was
                            // tapped in the meantime, the picture goes to that slot.
                            ImageView imageView = imageViewMap.get(currentImageId);
                            if (imageView != null) {
                                // A filled slot stops taking clicks, so its picture cannot be
                                // replaced.
                                imageView.setClickable(false);
                            }
                            if (imageView != null) {
                                ImageLoader2.load(imageView, imagUrl, R.drawable.base_dialog_bg);
                                imagePaths.add(imagUrl);
                                // A new empty slot is offered only after an upload succeeds and
                                // its slot is found.
                                addExtraImageButton();
                            }

                        } else {
                            Toast.makeText(UpLoadCommentActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger.log("EditUserData--error = " + msg);
                    // After a failed upload the slot stays clickable, so the user can try again.
                    Toast.makeText(UpLoadCommentActivity.this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String compressImage(String filePath, String targetPath, int quality) {
        Bitmap bm = decodeSampledBitmap(filePath);
        int rootation = readExifRotation(filePath);
        // Rotation runs after downsampling, so it works on the smaller bitmap.
        if (rootation != 0) {
            bm = rotateBitmap(bm, rootation);
        }
        File outputFile = new File(targetPath);
        try {
            // A new target needs its parent folders; an existing one is deleted first so no stale
            // picture is kept.
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
            } else {
                outputFile.delete();
            }
            FileOutputStream out = new FileOutputStream(outputFile);
            // If decoding failed, bm is null. The NullPointerException is caught, and the empty
            // file is deleted so the caller sends the original.
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            outputFile.delete();
        }
        // The path is returned even when the file was deleted; upLoadImage checks exists() before
        // using it.
        return outputFile.getPath();
    }

    private Bitmap rotateBitmap(Bitmap inputBitmap, int rotation) {
        if (inputBitmap != null) {
            Matrix matrix = new Matrix();
            // createBitmap with the rotation matrix builds a new bitmap sized to the rotated
            // bounds, with filtering on for smoother edges.
            matrix.postRotate(rotation);
            inputBitmap =
                    Bitmap.createBitmap(
                            inputBitmap, 0, 0,
                            inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
        }
        return inputBitmap;
    }

    private Bitmap decodeSampledBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels; the second
        // decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;
        // Pictures within 800 high and 480 wide keep factor 1; a 3000×4000 (w×h) picture gives
        // height ratio 5 and width ratio round(6.25)=6, and the smaller, 5, is used.
        if (outHeight > reqHeight || outWidth > reqWidth) {
            final int heightRatio = Math.round((float) outHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) outWidth / (float) reqWidth);
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    private int readExifRotation(String exifRef) {
        try {
            int rotation = 0;
            ExifInterface exifInterface = new ExifInterface(exifRef);
            // A missing tag reads as normal; mirrored or transposed values also fall to the
            // default and give 0.
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
            return rotation;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void addExtraImageButton() {
        // Trace: the first slot makes size 1, the first upload adds a second slot, the second
        // upload a third; after the third upload the size is 3, so only the toast shows.
        if (imageViewMap.size() < 3) {
            final ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(R.drawable.add_pic);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSourceDialog();
                    currentImageId = imageView.hashCode();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            params.leftMargin = marginLeft;
            params.rightMargin = marginRight;
            imageViewMap.put(imageView.hashCode(), imageView);
            imageContainer.addView(imageView, params);
        } else {
            Toast.makeText(this, "只允许上传最多3张图片", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getPageId() {
        // Page key supplied through the BaseActivity override.
        return "p_upload_comment_activity";
    }
}
