/*
 * Confirms a cash withdrawal. The launching intent supplies the withdrawal type, amount and a tip,
 * which are shown beside the user's current cash balance. A tap on the request button posts a JSON
 * request built from account data and the amount, but only when the network is up and the tap is
 * not flagged as a fast click. The server's code decides the outcome: code 1 shows a success
 * dialog whose confirm returns RESULT_OK and closes the screen, and any other code shows a failure
 * dialog and leaves the screen open.
 */
package com.melneza.litemall.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.NetworkUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.user.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmWithDrawActivity extends BaseActivity {

    private TextView withdrawNumTv;
    private TextView balanceNumTv;
    private TextView descTv;
    private TextView withdrawRequestTv;
    private Double withdrawNum;
    private String type;
    private String tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_confirm_withdraw);
        type=getIntent().getStringExtra("type");
        // A missing extra defaults to 0, so the screen then shows 0.0 and would request 0.
        withdrawNum=getIntent().getDoubleExtra("withdraw_num",0);
        tip=getIntent().getStringExtra("tip");
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText("普通提现");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initViews must run first because it looks up the TextViews that showWithdrawInfo writes
        // into. In the other order showWithdrawInfo would dereference null fields.
        initViews();
        showWithdrawInfo();
    }

    private void showWithdrawInfo() {
        // Concatenation uses Double's text form, so an amount of 10 shows as 10.0.
        withdrawNumTv.setText(""+withdrawNum);
        balanceNumTv.setText(AccountManager.getInstance().getCashBalance()+"元");
        descTv.setText(tip);
    }

    private void initViews() {
        withdrawNumTv = (TextView) findViewById(R.id.withdraw_num_tv);
        balanceNumTv = (TextView) findViewById(R.id.balance_num_tv);
        descTv = (TextView) findViewById(R.id.desc_tv);
        withdrawRequestTv = (TextView) findViewById(R.id.withdraw_request_tv);
        withdrawRequestTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast. The fast-click check runs only when online, and
                // a tap it flags is dropped without sending a request.
                boolean networkConnected = NetworkUtils.isNetworkAvailable(ConfirmWithDrawActivity.this);
                if (networkConnected) {
                    if (ClickUtils.isFastClick()) {
                        return;
                    }
                    requestWithdraw();
                } else {
                    Toast.makeText(ConfirmWithDrawActivity.this, "网络异常,请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private void requestWithdraw() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("user_id",AccountManager.getInstance().getUserId());
            jsonObject.put("yid",AccountManager.getInstance().getYid());
            jsonObject.put("version_name", GlobalConfig.getInstance().getVersionName());
            jsonObject.put("type",type);
            // Withdrawals from this screen always name the wechat channel and are paired with the
            // account's wechat open id.
            jsonObject.put("extract_channel", "wechat");
            // The amount is sent as a whole number because intValue truncates, so 10.5 shown on
            // screen is sent as 10.
            jsonObject.put("amount",withdrawNum.intValue());
            jsonObject.put("wechat_open_id",AccountManager.getInstance().getWechatId());
        }catch (Exception e){

        }
        RequestBody body=RequestBody.create(MediaType.parse("application/json;charset=utf-8"),jsonObject.toString());
        ApiClient.getInstance().apiService.extractCash(body).enqueue(new HttpCallback(){

            @Override
            public void onSuccess(String result) {
                Logger.log("withdrawRequest result = ",result);
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.optString("msg");

                    // Only code 1 counts as success. Its data object supplies the dialog image URL
                    // and sub_content, which are handed to the dialog together with msg.
                    if(code==1){
                        JSONObject contentJson=jsonObject.getJSONObject("data");
                        String imgUrl=contentJson.optString("content_img_url");
                        String desc=contentJson.optString("sub_content");
                        DialogHelper.showVerticalDialog(ConfirmWithDrawActivity.this, R.drawable.right_icon_for_vertival_dialog,
                                imgUrl, msg, desc, "确认", "",
                                new DialogHelper.OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // RESULT_OK tells the screen that started this one that
                                        // the withdrawal was accepted. It is set only after the
                                        // user confirms the dialog.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                    }else{
                        // On failure the server's msg is handed to the dialog, and the confirm
                        // handler does nothing, so the activity stays open for another attempt.
                        DialogHelper.showVerticalDialog(ConfirmWithDrawActivity.this, R.drawable.wrong_icon_for_vertival_dialog,
                                -1, "提现失败", msg, "确认", "",
                                new DialogHelper.OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed, and no dialog appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int i, String error) {
                // Network or HTTP errors are only logged, with no message to the user.
                Logger.log("withdrawRequest error = ",error);
            }
        });

    }

    @Override
    protected String getPageId() {
        return "p_user_confirm_withdraw";
    }
}
