package com.melneza.litemall.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Starts WeChat sign-in or opens the WeChat app. Both button handlers use wxApi, which initWxApi
 * creates.
 */
public class WXLoginActivity extends BaseActivity {
    private IWXAPI wxApi;
    private String appId = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_login);

        findViewById(R.id.btn_wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wxApi is assigned in initWxApi at the end of onCreate, before any click can
                // arrive. Without WeChat installed, a toast asks the user to install it.
                if (wxApi.isWXAppInstalled()) {
                    final SendAuth.Req req = new SendAuth.Req();
                    // snsapi_userinfo asks for the user's profile, not only an id. state comes
                    // back unchanged with the auth response.
                    req.scope = "snsapi_userinfo";
                    req.state = "none";
                    Logger.log("wxlogin1=", wxApi.sendReq(req) + "");
                } else {
                    Toast.makeText(WXLoginActivity.this, "请安装微信", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btn = (Button) findViewById(R.id.launch_wx_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(WXLoginActivity.this, "launch result = " + wxApi.openWXApp(), Toast.LENGTH_LONG).show();
            }
        });
        initWxApi();
    }

    protected void initWxApi() {
        // registerApp must get the same appId passed to createWXAPI.
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
    }


    @Override
    protected String getPageId() {
        return "p_wxlogin";
    }
}
