/*
 * Tests the login paths against the stub server: SMS login started from the login screen, the SMS
 * screen's input checks, a WeChat login fed an SDK response built by hand, and a WeChat login the
 * server refuses. Success is judged by AccountManager state, the yid stored in SharedPrefs, the
 * toast, and the intent for MainActivity. That intent carries from "login" and the task awards
 * list. No WeChat app is present, so the WeChat buttons only show a toast.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melneza.baseutils.SharedPrefs;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.ui.activity.SmsLoginActivity;
import com.melneza.litemall.ui.activity.WXLoginActivity;
import com.melneza.litemall.user.AccountManager;
import com.melneza.litemall.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LoginTest extends AppTest {

    @Test
    public void smsLoginFromLoginScreenShowsTaskAwards() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.phone_login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes itself once it has handed off to the SMS screen.
        assertTrue(login.isFinishing());

        SmsLoginActivity sms = Robolectric.buildActivity(SmsLoginActivity.class, next).setup().get();
        ((EditText) sms.findViewById(R.id.account_edit)).setText("13800000001");
        TextView getCode = sms.findViewById(R.id.btn_get_validate);
        getCode.performClick();
        // The button text starts with the countdown prefix only after the code request has gone
        // out and been answered.
        waitFor(() -> getCode.getText().toString().startsWith("已发送("));
        // Sixty seconds of looper time runs the countdown down, after which the button shows its
        // original label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());

        ((EditText) sms.findViewById(R.id.code_validate)).setText(server.smsCode("13800000001"));
        sms.findViewById(R.id.login_btn).performClick();
        waitFor(sms::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // A first login earns the novice and the daily login tasks: the main screen shows one dialog each.
        Intent awards = shadowOf(sms).getNextStartedActivity();
        assertEquals("login", awards.getStringExtra("from"));
        // newIntent delivers the awards to a MainActivity built here; the dialogs it opens are
        // then read from ShadowDialog's list of shown dialogs.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(awards);
        List<String> rewards = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView reward = dialog.findViewById(R.id.reward_tv);
            // Dialogs without reward_tv are not award dialogs and are skipped.
            if (reward != null) {
                rewards.add(reward.getText().toString());
            }
        }
        // The collected texts are the failure message, so a failing run shows which awards did
        // appear.
        assertTrue(rewards.toString(), rewards.contains("100金币") && rewards.contains("20金币"));
    }

    @Test
    public void smsLoginChecksPhoneAndCode() throws Exception {
        SmsLoginActivity sms = Robolectric.setupActivity(SmsLoginActivity.class);
        EditText phone = sms.findViewById(R.id.account_edit);
        EditText code = sms.findViewById(R.id.code_validate);
        TextView getCode = sms.findViewById(R.id.btn_get_validate);

        getCode.performClick();
        // With no phone number, both buttons stop at the phone check; once a number is entered,
        // the login button stops at the code check instead.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        sms.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000002");
        sms.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        // The server refuses a malformed number: its message is shown and no countdown starts.
        phone.setText("1380000");
        getCode.performClick();
        waitFor(() -> "请输入正确的手机号".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("获取验证码", getCode.getText().toString());

        phone.setText("13800000002");
        getCode.performClick();
        waitFor(() -> server.smsCode("13800000002") != null);
        // Chooses a code sure to differ from the issued one: "111111" if the issued code happens
        // to be "000000", otherwise "000000".
        code.setText(server.smsCode("13800000002").equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the SMS screen open for another try.
        assertFalse(sms.isFinishing());
    }

    @Test
    public void wechatLoginHandsTheSdkAnswerToTheAccount() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.wx_login_ll).performClick();
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        // the SMS screen's WeChat button opens the WeChat screen, which asks for the app too
        SmsLoginActivity sms = Robolectric.setupActivity(SmsLoginActivity.class);
        sms.findViewById(R.id.wx_login_btn).performClick();
        Activity wx = Robolectric.buildActivity(WXLoginActivity.class, shadowOf(sms).getNextStartedActivity()).setup().get();
        // Clearing the toasts makes the next assertion see the WeChat screen's toast, not the
        // earlier one from the login screen.
        ShadowToast.reset();
        wx.findViewById(R.id.btn_wx_login).performClick();
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());

        // The WeChat app answers the SendAuth request by starting the entry activity with the SDK's extras.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-auth-code";
        resp.state = "none";
        Bundle extras = new Bundle();
        // toBundle writes the response's code and state into the extras the entry activity reads.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        // The checksum is computed from the same content, SDK version and package that go into the
        // other extras, so those three values must stay in step.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // The entry activity finishes itself after passing the response on.
        assertTrue(entry.isFinishing());
        AccountManager account = AccountManager.getInstance();
        // Login counts as done once AccountManager is logged in and holds a WeChat openid
        // beginning with "wx".
        waitFor(() -> account.isLoggedIn() && account.getWechatOpenId().startsWith("wx"));
        assertEquals(account.getYid(),
                SharedPrefs.getString("file_user_account_data", "key_user_account_yid", ""));
        // as after the SMS login: the toast, and the main screen (singleTask, above the login screens) with the awards
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        Intent awards = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), awards.getComponent().getClassName());
        assertEquals("login", awards.getStringExtra("from"));
        // "list" holds the awards as a serialized ArrayList, and after a login it must not be
        // empty.
        assertFalse(((ArrayList<?>) awards.getSerializableExtra("list")).isEmpty());
    }

    @Test
    public void wechatLoginRefusedByTheServerReachesTheListener() throws Exception {
        final List<String> got = new ArrayList<>();
        // An empty code is sent. The callbacks arrive asynchronously, so the test waits until one
        // of them has recorded something.
        AccountManager.getInstance().loginByWechat("", new AccountManager.LoginListener() {
            @Override
            public void onTaskAwards(ArrayList<CoinAward> list) {
            }

            @Override
            public void onLoginSuccess(String message, String desc, String url) {
                got.add("success");
            }

            @Override
            public void onError(int errCode, String errMessage) {
                got.add(errCode + " " + errMessage);
            }
        });
        waitFor(() -> !got.isEmpty());
        // Only onError was called, with code 2 and the server's message; a success would have
        // added "success" to the list.
        assertEquals("[2 缺少code]", got.toString());
    }
}
