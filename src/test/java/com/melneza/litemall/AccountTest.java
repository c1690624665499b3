package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.melneza.baseutils.SharedPrefs;
import com.melneza.litemall.ui.activity.AppBoxAboutActivity;
import com.melneza.litemall.ui.activity.AppBoxSettingActivity;
import com.melneza.litemall.ui.activity.BinderPhoneActivity;
import com.melneza.litemall.ui.activity.LoginActivity;
import com.melneza.litemall.user.AccountManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void bindPhoneToWechatAccount() throws Exception {
        loginByWechat("bind-ok");
        BinderPhoneActivity bind = Robolectric.setupActivity(BinderPhoneActivity.class);
        ((EditText) bind.findViewById(R.id.account_edit)).setText("13900000001");
        TextView getCode = bind.findViewById(R.id.btn_get_validate);
        getCode.performClick();
        waitFor(() -> getCode.getText().toString().startsWith("已发送("));
        ((EditText) bind.findViewById(R.id.code_validate)).setText(server.smsCode("13900000001"));
        bind.findViewById(R.id.login_btn).performClick();
        waitFor(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "13900000001".equals(AccountManager.getInstance().getPhoneNumber()));
        assertTrue(AccountManager.getInstance().isPhoneBound());
    }

    @Test
    public void bindPhoneShowsEachRefusal() throws Exception {
        int before = userInfoRefreshes();
        login("13900000002");
        waitFor(() -> userInfoRefreshes() > before);
        BinderPhoneActivity bind = Robolectric.setupActivity(BinderPhoneActivity.class);
        EditText phone = bind.findViewById(R.id.account_edit);
        EditText code = bind.findViewById(R.id.code_validate);
        bind.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000003");
        bind.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        // 2037: this account has a phone already.
        code.setText("123456");
        bind.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "该账户已绑定手机号".equals(dialogText()));

        // 2038: a WeChat account asks for the phone the first account holds.
        loginByWechat("bind-taken");
        phone.setText("13900000002");
        bind.findViewById(R.id.btn_get_validate).performClick();
        waitFor(() -> server.smsCode("13900000002") != null);
        code.setText(server.smsCode("13900000002"));
        bind.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "您的手机号可能已经与其他账号绑定".equals(dialogText()));

        // Any other refusal shows the server's message.
        phone.setText("13900000004");
        bind.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "验证码错误或已过期".equals(dialogText()));
        assertFalse(bind.isFinishing());
        assertFalse(AccountManager.getInstance().isPhoneBound());
    }

    @Test
    public void settingsLogInAboutAndLogOut() throws Exception {
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout(true);
        }
        AppBoxSettingActivity settings = Robolectric.setupActivity(AppBoxSettingActivity.class);
        TextView button = settings.findViewById(R.id.cancel_login);
        assertEquals("登录", button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A login elsewhere relabels the open screen through the account broadcast.
        login("13900000005");
        waitFor(() -> "退出登录".equals(button.getText().toString()));

        RecyclerView list = settings.findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        AppBoxAboutActivity about = Robolectric.buildActivity(AppBoxAboutActivity.class, aboutIntent).setup().get();
        assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.setting_versionname)).getText().toString());
        assertEquals("渠道：default", ((TextView) about.findViewById(R.id.setting_channel)).getText().toString());

        button.performClick();
        assertTrue(settings.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals("yid_logout", SharedPrefs.getString("file_user_account_data", "key_user_account_yid", ""));
    }

    private static void loginByWechat(String code) throws Exception {
        int before = userInfoRefreshes();
        AccountManager.getInstance().loginByWechat(code, null);
        waitFor(() -> userInfoRefreshes() > before);
    }

    private static int userInfoRefreshes() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_refresh_user_info_state".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.desc1)).getText().toString();
    }
}
