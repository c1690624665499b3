/*
 * Offers two ways to sign in. A tap on the phone option opens SmsLoginActivity and closes this
 * screen. A tap on the WeChat option sends a WeChat authorization request through the open SDK, or
 * asks the user to install WeChat when it is missing. The back button closes the screen.
 */
package com.melneza.litemall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTv;
    private ImageView backIv;
    private TextView phoneLoginTv;
    private LinearLayout wxLoginLl;
    private ImageView ivIcon;

    private IWXAPI wxApi;
    private String wxAppId="YOUR_WX_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        // initWxApi creates wxApi, which loginWithWechat uses. It runs inside onCreate, so it is
        // done before any tap can arrive.
        initWxApi();
    }

    private void initViews() {
        titleTv=(TextView) findViewById(R.id.title);
        titleTv.setText("登录");
        backIv=(ImageView) findViewById(R.id.back);
        backIv.setOnClickListener(this);
        ivIcon = (ImageView) findViewById(R.id.iv);
        ivIcon.setOnClickListener(this);
        phoneLoginTv=(TextView) findViewById(R.id.phone_login);
        phoneLoginTv.setOnClickListener(this);
        wxLoginLl=(LinearLayout) findViewById(R.id.wx_login_ll);
        wxLoginLl.setOnClickListener(this);
    }

    /**
     * One listener serves every registered view and dispatches on the view's id; an id with no
     * case does nothing.
     */
    @Override
    public void onClick(View v) {
        int viewId=v.getId();
        switch (viewId){
            case R.id.phone_login:
                startActivity(new Intent(this,SmsLoginActivity.class));
                // Finishing here means backing out of the SMS screen does not return to this one.
                finish();
                break;
            case R.id.wx_login_ll:
                loginWithWechat();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    //微信登录
    private void loginWithWechat() {
        boolean wxInstalled=wxApi.isWXAppInstalled();
        if(wxInstalled){
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for the user-info scope. state is the fixed value none, which
            // WeChat echoes back with its result.
            req.scope = "snsapi_userinfo";
            req.state = "none";
            // sendReq reports only whether the request was handed to WeChat. That flag is logged
            // here and not acted on.
            boolean isSend=wxApi.sendReq(req);
            Logger.log("dev1=",""+isSend);
        }else{
            Toast.makeText(this, "请安装微信", Toast.LENGTH_LONG).show();
        }
    }

    protected void initWxApi() {
        // The third argument, true, turns on the SDK's signature check. registerApp binds the app
        // id so that WeChat can reply to this app.
        wxApi=WXAPIFactory.createWXAPI(this,wxAppId,true);
        wxApi.registerApp(wxAppId);
    }

    @Override
    protected String getPageId() {
        return "p_user_login";
    }
}
