package com.melneza.litemall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melneza.litemall.MainActivity;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.user.AccountManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

/**
 * Receives the WeChat SDK's answer to the SendAuth request and hands its code to the account.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    private String wxAppId = "YOUR_WX_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            AccountManager.getInstance().loginByWechat(((SendAuth.Resp) resp).code, new AccountManager.LoginListener() {
                @Override
                public void onLoginSuccess(String message, String desc, String url) {
                    Toast.makeText(WXEntryActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(int code, String msg) {
                    Toast.makeText(WXEntryActivity.this, msg, Toast.LENGTH_SHORT).show();
                }

                // Like the SMS login: the singleTask main screen shows the awards and closes the
                // login screens above it.
                @Override
                public void onTaskAwards(ArrayList<CoinAward> tasks) {
                    Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                    intent.putExtra("from", "login");
                    intent.putExtra("list", tasks);
                    startActivity(intent);
                }
            });
        }
        finish();
    }
}
