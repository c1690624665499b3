package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melneza.litemall.user.AccountManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The app started by a user who logged in in an earlier session: the account file holds that session's yid. */
@Config(application = AutoLoginTest.StoredUserApplication.class)
public class AutoLoginTest extends AppTest {

    public static class StoredUserApplication extends BoxMallApplication {
        static String storedYid;

        @Override
        public void onCreate() {
            getSharedPreferences("file_user_account_data", MODE_PRIVATE).edit()
                    .putString("key_user_account_yid", storedYid).commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void earlierSession() throws Exception {
        post("/user/sms_validate_code", new JSONObject().put("phone_number", "13700000001"));
        JSONObject login = post("/user/login/sms_submit", new JSONObject().put("phone_number", "13700000001")
                .put("sms_validate_code", server.smsCode("13700000001")));
        StoredUserApplication.storedYid = login.getJSONObject("data").getString("yid");
    }

    @Test
    public void storedUserIsLoggedInAgainAtStartAndRefreshed() throws Exception {
        AccountManager account = AccountManager.getInstance();
        waitFor(() -> account.autoLoginDone && account.userInfoLoaded);
        assertEquals(StoredUserApplication.storedYid, account.getYid());
        assertEquals("13700000001", account.getPhoneNumber());
        // The earlier session's login awards, read back by the user info refresh.
        assertTrue(account.getCoinBalance() > 0);
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction() + ":" + intent.getStringExtra("ifsuccess"));
        }
        assertTrue(broadcasts.toString(), broadcasts.contains("action_refresh_account_state:login_success")
                && broadcasts.contains("action_refresh_user_info_state:null"));
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        Request request = new Request.Builder().url("http://api.store.vendor.example" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
