/*
 * Checks app-wide plumbing under Robolectric: the foreground/background broadcast,
 * HttpMonitorInterceptor's sampled uploads to TalkingData, config arriving after login, the cookie
 * CookieStore builds, and GlobalConfig's device id and operator rules. Results are observed
 * through LocalBroadcastManager receivers, SharedPreferences files and TalkingData log lines
 * captured by ShadowLog. The restart helper clears GlobalConfig's static hasInited flag by
 * reflection and builds a fresh instance, so init runs again and a new install or a changed device
 * can be simulated within one test.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.melneza.api.CookieStore;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.http.monitor.HttpMonitorInterceptor;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.ui.activity.AppBoxAboutActivity;
import com.melneza.litemall.user.AccountManager;
import com.tendcloud.tenddata.TCAgent;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlumbingTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void leavingAndReturningToTheAppIsBroadcast() {
        final List<Boolean> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the extra with a default of true, so a broadcast without it also records
                // true.
                got.add(intent.getBooleanExtra("isRunningForeground", true));
            }
        }, new IntentFilter("background_alert"));
        // Two started activities. Stopping the first while the second is still started broadcasts
        // true. Stopping the second broadcasts false and clears isRunningForeground. Restarting it
        // broadcasts true again.
        ActivityController<AppBoxAboutActivity> first = Robolectric.buildActivity(AppBoxAboutActivity.class).setup();
        ActivityController<AppBoxAboutActivity> second = Robolectric.buildActivity(AppBoxAboutActivity.class).setup();
        first.pause().stop();
        // LocalBroadcastManager delivers asynchronous broadcasts through the main looper, so each
        // check idles it first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", got.toString());

        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false]", got.toString());
        assertFalse(BoxMallApplication.isRunningForeground);

        second.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false, true]", got.toString());
        assertTrue(BoxMallApplication.isRunningForeground);
    }

    @Test
    public void sampledRequestsGoToTalkingDataAtMostOnceAMinute() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences("file_http_monitor", Context.MODE_PRIVATE);
        // Backdating the last upload by 61 seconds puts it past the one-minute gap, so the next
        // sampled record is uploaded.
        final long lastUpload = System.currentTimeMillis() - 61000;
        prefs.edit().putLong("key_last_upload_time", lastUpload).commit();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HttpMonitorInterceptor()).build();
        Request request = new Request.Builder().url("http://api.store.vendor.example/base/conf")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        TCAgent.LOG_ON = true;

        // a minute after the last upload, the first sampled record is sent and cleared
        for (int i = 0; i < 1000 && uploads().isEmpty(); i++) {
            client.newCall(request).execute().close();
        }
        assertTrue(uploads().get(0).contains("/base/conf=200"));
        // The upload time is stored asynchronously, hence the wait for a value newer than the
        // backdated one.
        waitFor(() -> prefs.getLong("key_last_upload_time", 0) > lastUpload);
        final long uploaded = prefs.getLong("key_last_upload_time", 0);

        // within the minute the next sampled record stays
        for (int i = 0; i < 1000 && !prefs.contains("/base/conf"); i++) {
            client.newCall(request).execute().close();
        }
        Thread.sleep(200);
        assertEquals("200", prefs.getString("/base/conf", null));
        assertEquals(uploaded, prefs.getLong("key_last_upload_time", 0));
    }

    private static List<String> uploads() {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCAgent")) {
            // Only TalkingData events whose message starts with "onEvent http_monitor" count as
            // uploads.
            if (item.msg.startsWith("onEvent http_monitor")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void configArrivesAfterLoginAndIsBroadcast() throws Exception {
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("config_file_updata_complete"));
        // Login triggers the config fetch. Its completion broadcast arrives before the stub
        // server's config values are checked.
        login("13900000061");
        waitFor(() -> !got.isEmpty());
        LiteMallConfigManager config = LiteMallConfigManager.getInstance();
        assertEquals(0, config.getGoodsCircleOpen());
        assertEquals(1, config.getGoodsListCircleOpen());
        assertEquals(1, config.getTopRightCornerShow());
        assertTrue(config.getCommentTips().startsWith("评价满10个字"));
        AccountManager.getInstance().logout(true);
    }

    @Test
    public void cookieHoldsTheUsersYidAndTheDeviceIds() throws Exception {
        GlobalConfig c = GlobalConfig.getInstance();
        // The device part of the cookie, in this fixed order. Logged in, the user's yid is
        // prefixed.
        String ids = "device_id=" + c.getDeviceId() + ";mac_addr=" + c.getWifiMac() + ";android_id=" + c.getAndroidId()
                + ";imei=" + c.getImei() + ";device_serial=" + c.getSerial() + ";wifi_mac_addr=" + c.getMac();
        login("13900000062");
        assertEquals("yid=" + AccountManager.getInstance().getYid() + ";" + ids, CookieStore.getCookie());
        AccountManager.getInstance().logout(true);
        assertEquals(ids, CookieStore.getCookie());
    }

    @Test
    public void deviceIdAndOperatorFollowTheirRules() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        String wifiMac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        SharedPreferences userData = app.getSharedPreferences("file_user_data", Context.MODE_PRIVATE);

        // a new install without a usable IMEI: from the android id and the wifi MAC
        userData.edit().clear().commit();
        phone.setDeviceId("000000000000000");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String id = restart().getDeviceId();
        // Ids come from UUID.nameUUIDFromBytes, a name-based UUID, so the same android id plus
        // wifi MAC always yields the same id.
        assertEquals(UUID.nameUUIDFromBytes(("a1b2c3" + wifiMac).getBytes("utf8")).toString(), id);

        // the next start keeps the stored id, though the device's ids changed
        phone.setDeviceId("861234567890123");
        // With the stored id kept, a changed IMEI does not change the id.
        assertEquals(id, restart().getDeviceId());

        // a new install with an IMEI: from the IMEI and the wifi MAC
        userData.edit().clear().commit();
        assertEquals(UUID.nameUUIDFromBytes(("861234567890123" + wifiMac).getBytes("utf8")).toString(),
                restart().getDeviceId());

        // the emulators' android id gives a random id on each new install
        phone.setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        userData.edit().clear().commit();
        // Two new installs give different ids, and neither is the name-based UUID of that android
        // id.
        String random = restart().getDeviceId();
        userData.edit().clear().commit();
        assertNotEquals(random, restart().getDeviceId());
        assertNotEquals(UUID.nameUUIDFromBytes(("9774d56d682e549c" + wifiMac).getBytes("utf8")).toString(), random);

        String[][] operators = {{"46007", "yd"}, {"46001", "lt"}, {"46006", "lt"}, {"46003", "dx"}, {"31026", ""}};
        for (String[] operator : operators) {
            phone.setNetworkOperator(operator[0]);
            // Each network operator code must give the listed operator string. The assertion
            // message is the code, so a failure names it.
            assertEquals(operator[0], operator[1], restart().getOperator());
        }
    }

    /** The config as the app's next start reads it: a new instance that runs init again. */
    private static GlobalConfig restart() throws Exception {
        // hasInited is static (set with a null target). While it is true, a new instance would not
        // run init again.
        Field inited = GlobalConfig.class.getDeclaredField("hasInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        Constructor<GlobalConfig> constructor = GlobalConfig.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
