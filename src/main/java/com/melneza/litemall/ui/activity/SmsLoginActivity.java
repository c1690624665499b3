/*
 * Signs a user in with a phone number and a one-time SMS code. The send-code button posts the
 * phone number as JSON. When the server answers with code 1, it starts a 60-second countdown that
 * relabels the button and blocks resends through the shared canSendCode flag until the countdown
 * ends. The login button passes phone and code to AccountManager, whose listener shows the result,
 * closes the page on success or opens MainActivity with any coin awards. A fourth button opens
 * WXLoginActivity.
 */
package com.melneza.litemall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.MainActivity;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class SmsLoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backButton;
    private TextView getCodeView;
    private EditText accountEdit, passwordEdit;
    private Button loginButton,wxLoginButton;
    private EditText codeEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sms);
        initViews();
    }

    private void initViews(){
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("验证码登录");
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        getCodeView = (TextView) findViewById(R.id.btn_get_validate);
        getCodeView.setOnClickListener(this);

        accountEdit = (EditText) findViewById(R.id.account_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        codeEdit = (EditText)findViewById(R.id.code_validate);

        wxLoginButton = (Button) findViewById(R.id.wx_login_btn);
        wxLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four clickable views set this activity as their listener in initViews, so one switch
        // on the view id dispatches them; any other id does nothing.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.btn_get_validate:
                sendSmsCode();
                break;
            case R.id.login_btn:
                doSmsLogin();
                break;
            case R.id.wx_login_btn:
                openWxLogin();
                break;
            default:
                break;
        }
    }

    private void openWxLogin(){
        startActivity(new Intent(this, WXLoginActivity.class));
    }

    private void doSmsLogin(){
        // The phone number is checked before the code, so when both are empty only the
        // phone-number toast appears; a null editable counts as empty.
        if(accountEdit.getEditableText() == null || StringUtils.isEmpty(accountEdit.getEditableText().toString())){
            Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }
        if(codeEdit.getEditableText() == null || StringUtils.isEmpty(codeEdit.getEditableText().toString())){
            Toast.makeText(this,"请输入验证码",Toast.LENGTH_SHORT).show();
            return;
        }
        // Only emptiness is checked here; both strings go to AccountManager exactly as typed, with
        // no format check.
        AccountManager.getInstance().loginBySms(accountEdit.getEditableText().toString(), codeEdit.getEditableText().toString(), new AccountManager.LoginListener() {
            @Override
            public void onLoginSuccess(String message, String desc, String url) {
                Logger.log("smsLogin success =","");
                Toast.makeText(SmsLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                // Closing on success keeps back navigation from returning to the login form.
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                Toast.makeText(SmsLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTaskAwards(ArrayList<CoinAward> tasks) {
                //奖励金币提示
                Intent intent = new Intent(SmsLoginActivity.this, MainActivity.class);
                // The awards travel as the serializable "list" extra with "from" set to "login";
                // this path starts MainActivity but does not finish this page.
                intent.putExtra("from", "login");
                intent.putExtra("list", tasks);
                startActivity(intent);
            }
        });
    }

    private void sendSmsCode(){
        // canSendCode stays false from startCountDown until the timer's onFinish, so taps during
        // the countdown are ignored with no message.
        if(!canSendCode)
            return;

        if(accountEdit.getEditableText() == null || StringUtils.isEmpty(accountEdit.getEditableText().toString())){
            Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject reqJson = new JSONObject();
        try{
            reqJson.put("phone_number",accountEdit.getEditableText().toString());
        }catch (Exception e){

        }
        // The body is the JSON text with a single "phone_number" key, sent with a UTF-8 JSON media
        // type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), reqJson.toString());
        ApiClient.getInstance().apiService.sendSmsValidateCode(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.log("register","==sendSmsValidateCode==>"+data);
                try{
                    JSONObject obj = new JSONObject(data);

                    // Only code 1 starts the countdown; other codes show the server's msg or the
                    // fallback text, and a missing or non-numeric code throws into the empty
                    // catch, so nothing is shown.
                    if(obj.getInt("code") == 1){
                        startCountDown();
                    }else {
                        String msg = obj.optString("msg","unknow error");
                        Toast.makeText(SmsLoginActivity.this,msg,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger.log("register","error==sendSmsValidateCode==>"+msg);
                Toast.makeText(SmsLoginActivity.this,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 添加Timer定时器
     */
    CountDownTimer countDownTimer = null;
    /**
     * Cancels the running timer if there is one; it does not clear the field or touch canSendCode.
     */
    public void stopTimer(){
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }
    private boolean canSendCode = true;
    private void startCountDown() {
        // Cancelling any earlier timer first keeps two timers from writing to the button at the
        // same time.
        stopTimer();
        // 60000 ms in total with a tick every 1000 ms; for example millisUntilFinished 59850 shows
        // 59 s, because integer division drops the fraction.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                getCodeView.setText("已发送(" + second + "s)");
            }
            @Override
            public void onFinish() {
                getCodeView.setText("获取验证码");
                canSendCode = true;
            }
        };
        countDownTimer.start();
        // Resends stay blocked until onFinish sets the flag back; CountDownTimer.cancel does not
        // run onFinish.
        canSendCode = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from updating getCodeView after the page is destroyed.
        stopTimer();
    }

    @Override
    protected String getPageId() {
        // Page key supplied through the BaseActivity override.
        return "p_bind_phone_number";
    }
}
