/*
 * Keeps the signed-in account in one lazily created instance, with identity fields (yid, user
 * name, user id) restored from shared preferences when it is built and saved again after each
 * successful login. WeChat login, SMS login and auto-login each post a JSON body through
 * ApiClient. On a response code of 1 they put the new yid in the cookie store, persist it, notify
 * the listener, broadcast an account-state change, and start a profile refresh and a config fetch.
 * Logout and a rejected auto-login wipe the fields and broadcast a logout. The constructor
 * registers a provider so ApiClient reads user id and yid from this instance.
 */
package com.melneza.litemall.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.CookieStore;
import com.melneza.api.HttpCallback;
import com.melneza.api.UserInfoProvider;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.SharedPrefs;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.BoxMallApplication;
import com.melneza.litemall.R;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.model.CoinAward;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    /**
     * Sentinel that isLoggedIn treats as signed out; the constructor replaces it with the stored
     * value or "yid_read_failed" before anything else can read it.
     */
    private static String yid = "yid_not_init";

    private static String userName = "";

    private static String userId = "";

    private static double cashBalance = 0;

    private static String alipayAccount = "";

    private static String realName = "";

    private static String phoneNumber = "";

    /**
     * Defaults to true and is reset to true by clearAccount, so a signed-out account reads as
     * having a password.
     */
    private static boolean hasPassword = true;

    private static int pendingCount = 0;

    private static int pendingIndex = -1;

    private static String sessionToken = "";
    /**
     * Set to true once updateUserInfo has parsed a profile with code 1.
     */
    public boolean userInfoLoaded =false;
    /**
     * Set only after an auto-login returns code 1; tryAutoLogin checks it so later calls send
     * nothing.
     */
    public boolean autoLoginDone =false;

    public String extractCashType;
    private String nickName ;// 昵称
    private String avatarImage;// 头像的url
    /**
     * Filled by optDouble with no default, so it is NaN when the server omits the key.
     */
    private double extractCashUpperLimit ; //可提现上限
    private String idCard;//身份证
    private String gender;
    private String birthDay;
    public boolean phoneBound;
    public String noviceExtractStatus;

    public String getAvatarImage() {
        return avatarImage;
    }

    public String getNickName() {
        return nickName;
    }

    private static String wechatOpenId = "";

    private static AccountManager instance;

    /**
     * Built on first call; the second null check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restores the saved identity and pushes the yid into the cookie store so the first requests
     * already carry it. The provider calls getInstance on every read, so ApiClient sees values
     * changed by later logins.
     */
    private AccountManager() {
        context = AppContext.getContext();
        // After a logout that cleared preferences the stored value is "yid_logout", which keeps a
        // restarted app signed out.
        yid = SharedPrefs.getString("file_user_account_data", "key_user_account_yid", "yid_read_failed");
        userName = SharedPrefs.getString("file_user_account_data", "key_user_account_uname", "");
        userId = SharedPrefs.getString("file_user_account_data", "key_user_account_uid", "");
        CookieStore.putCookie("yid", yid);

        ApiClient.getInstance().setUserInfoProvider(new UserInfoProvider() {
            @Override
            public String getUserId() {
                return AccountManager.getInstance().getUserId();
            }

            @Override
            public String getYid() {
                return AccountManager.getInstance().getYid();
            }
        });
    }

    /**
     * Login and auto-login transport errors reach their listeners only while this is non-null.
     */
    private Context context = null;

    /**
     * Zero-length array used only as the monitor for getInstance.
     */
    private static final byte[] lock = new byte[0];

    public String getWechatOpenId() {
        return wechatOpenId;
    }


    /**
     * Replaces the shared loginListener, so the callbacks of a login still in flight report to
     * whichever listener was set last.
     */
    public void loginByWechat(String code, LoginListener l) {
        loginListener = l;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login_type", "wechat");
            jsonObject.put("code", code);

        } catch (Exception e) {
        }
        // Whatever JSON was built is sent; an exception from put is ignored above.
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());

        ApiClient.getInstance().apiService.thirdPartLogin(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String str) {
                Logger.log("wxLogin result = " + str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("msg");
                    // Only code 1 counts as success; any other code and its msg are handed to
                    // onError unchanged.
                    if (code == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        String openId = data.optString("wechat_open_id", "");

                        data.optString("access_token", "");
                        wechatOpenId = openId;

                        // getString throws when yid or user_id is missing, which drops into the
                        // catch and reports -1; fields assigned before the throw keep their new
                        // values.
                        yid = data.getString("yid");
                        CookieStore.putCookie("yid", yid);
                        userName = data.optString("user_name");
                        userId = data.getString("user_id");
                        // Saved so the constructor restores this account on the next launch.
                        SharedPrefs.putString("file_user_account_data", "key_user_account_yid", yid);
                        SharedPrefs.putString("file_user_account_data", "key_user_account_uname", userName);
                        SharedPrefs.putString("file_user_account_data", "key_user_account_uid", userId);
                        if (loginListener != null) {
                            // The WeChat path always passes empty desc and url, unlike the SMS
                            // path.
                            loginListener.onLoginSuccess(message, "", "");
                        }
                        //解析任务奖励数据,回调给监听者
                        JSONArray taskAwardInfoList = data.optJSONArray("task_award_info_list");
                        // The list is delivered only when the array exists, after onLoginSuccess.
                        // Entries for which fromJson returns null are dropped, so three entries
                        // with one unreadable give a list of two.
                        if (taskAwardInfoList != null) {
                            ArrayList<CoinAward> list = new ArrayList<>();
                            for (int i = 0; i < taskAwardInfoList.length(); i++) {
                                JSONObject awardJson = taskAwardInfoList.getJSONObject(i);
                                CoinAward coinAward = CoinAward.fromJson(awardJson);
                                if (coinAward != null) {
                                    list.add(coinAward);
                                }
                            }
                            if (loginListener != null) {
                                loginListener.onTaskAwards(list);
                            }
                        }


                        //登录成功后发广播
                        sendLoginBroadcast("smsLogin");

                        // The profile refresh it starts is asynchronous, so the login broadcast
                        // above goes out before the profile fields change; those changes arrive
                        // through the separate user-info broadcast.
                        onLoginSuccess();
                    } else {
                        if (loginListener != null) {
                            loginListener.onError(code, message);
                        }
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here; it is reported as -1 with a generic
                    // message instead of the server's.
                    e.printStackTrace();
                    if (loginListener != null) {
                        loginListener.onError(-1 ,"未知错误");
                    }
                }

            }

            @Override
            public void onError(int errCode, String errMessage) {
                Logger.log("wxLogin error = " + errMessage);
                // The transport error code and message are dropped and -1 is reported instead.
                if (loginListener != null && context != null) {
                    loginListener.onError(-1, "未知错误");
                }
            }
        });
    }


    /**
     * Sends the phone number, the SMS code, a fixed version name and the device id; results go to
     * the shared loginListener.
     */
    public void loginBySms(String phoneNumber, final String code, LoginListener l) {

        loginListener = l;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone_number", phoneNumber);
            jsonObject.put("sms_validate_code", code);
            jsonObject.put("version_name", "1.0.1.5");
            jsonObject.put("device_id", GlobalConfig.getInstance().getDeviceId());
        } catch (Exception e) {

        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());

        ApiClient.getInstance().apiService.submitSmsLogin(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String str) {
                try {
                    Logger.log("login", str);
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("msg");
                    if (code == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String newYid = data.getString("yid");
                        CookieStore.putCookie("yid", newYid);
                        yid = newYid;
                        // user_name is required here through getString, whereas the WeChat path
                        // reads it with optString.
                        userName = data.getString("user_name");
                        userId = data.getString("user_id");
                        SharedPrefs.putString("file_user_account_data", "key_user_account_yid", yid);
                        SharedPrefs.putString("file_user_account_data", "key_user_account_uname", userName);
                        SharedPrefs.putString("file_user_account_data", "key_user_account_uid", userId);

                        if (loginListener != null) {
                            // Both values fall back to empty strings when the server leaves them
                            // out.
                            String desc = data.optString("answer_desc", "");
                            String url = data.optString("answer_url", "");
                            loginListener.onLoginSuccess(message, desc, url);
                        }

                        //解析任务奖励数据,回调给监听者
                        JSONArray taskAwardInfoList = data.optJSONArray("task_award_info_list");
                        if (taskAwardInfoList != null) {
                            ArrayList<CoinAward> list = new ArrayList<>();
                            for (int i = 0; i < taskAwardInfoList.length(); i++) {
                                JSONObject awardJson = taskAwardInfoList.getJSONObject(i);
                                CoinAward coinAward = CoinAward.fromJson(awardJson);
                                if (coinAward != null) {
                                    list.add(coinAward);
                                }
                            }
                            if (loginListener != null) {
                                loginListener.onTaskAwards(list);
                            }
                        }
                        //登录成功后发广播
                        sendLoginBroadcast("smsLogin");

                        onLoginSuccess();
                    } else {
                        if (loginListener != null) {
                            loginListener.onError(code,message);
                        }
                    }
                } catch (Exception e) {
                    // Any exception lands here, including one thrown by the listener's own
                    // onLoginSuccess or onTaskAwards, and is reported as -1.
                    if (loginListener != null) {
                        loginListener.onError(-1 ,"未知错误");
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (loginListener != null && context != null) {
                    loginListener.onError(-1 , "未知错误");
                }
            }
        });
    }



    /**
     * ifsuccess is "logout" only when source is exactly "logout"; "smsLogin" and "autoLogin" both
     * give "login_success", and source is not otherwise put into the intent.
     */
    private void sendLoginBroadcast(String source){

        Intent intent = new Intent();
        intent.setAction("action_refresh_account_state");
        intent.putExtra("reason", "reason_refresh_account_state");
        if (! StringUtils.isEqual("logout",source)){
            intent.putExtra("ifsuccess", "login_success");
        }else {
            intent.putExtra("ifsuccess", "logout");
        }
        // sendBroadcast on the application context delivers system-wide, not through a local
        // broadcast manager.
        AppContext.getContext().sendBroadcast(intent);

    }

    /**
     * Sent only after updateUserInfo has assigned every profile field from a code-1 response.
     */
    private void sendUserInfoBroadcast(){
        Intent intent = new Intent();
        intent.setAction("action_refresh_user_info_state");
        intent.putExtra("reason", "reason_refresh_user_info_state");
        AppContext.getContext().sendBroadcast(intent);
    }


    /**
     * False for the three sentinels and for empty, so an in-memory logout (yid set to "") reads as
     * signed out even when preferences were kept; any other string counts as signed in without
     * asking the server.
     */
    public boolean isLoggedIn() {
        if (TextUtils.equals("yid_not_init", yid)
                || TextUtils.equals("yid_read_failed", yid)
                || TextUtils.equals("yid_logout", yid)
                || StringUtils.isEmpty(yid)
                )
            return false;
        return true;
    }

    public boolean shouldHideOneYuan() {
        return isLoggedIn();
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Order: start the read-time tracker, request the profile, fetch config, then set the
     * application-wide login flag.
     */
    private void onLoginSuccess() {
        ReadTimeTracker.start("login");
        updateUserInfo(true);
        LiteMallConfigManager.getInstance().fetchConfig();
        BoxMallApplication.mHas_UserLogin= true;


    }

    /**
     * Resets every identity and balance field held as static state, plus extractCashType and qq.
     */
    private void clearAccount(boolean clearPreference, int lockerId, int from) {
        yid = "";
        userName = "";
        userId = "";
        cashBalance = 0;
        alipayAccount = "";
        wechatOpenId = "";
        realName = "";
        phoneNumber = "";
        hasPassword = true;
        pendingCount = 0;
        pendingIndex = -1;

        extractCashType = "";
        qq ="";

        setSessionToken("");
        // Removing the cookie stops later requests from carrying the old yid.
        CookieStore.removeCookie("yid");
        // With clearPreference false the stored yid survives, so the next launch's constructor
        // restores that account; true stores "yid_logout", which isLoggedIn rejects.
        if (clearPreference) {
            SharedPrefs.putString("file_user_account_data", "key_user_account_yid", "yid_logout");
            SharedPrefs.remove("file_user_account_data", "key_user_account_uname");
            SharedPrefs.remove("file_user_account_data", "key_user_account_uid");
        }

        sendLoginBroadcast("logout");
        // Config is fetched again in the signed-out state right after the logout broadcast.
        LiteMallConfigManager.getInstance().fetchConfig();

        ReadTimeTracker.clearRewardInfo();


    }

    public void setSessionToken(String sessionToken) {
        AccountManager.sessionToken = sessionToken;
    }



    /**
     * On success onLoginSuccess comes first, then onTaskAwards when the response has an award
     * list; otherwise only onError is called.
     */
    public interface LoginListener {
        void onTaskAwards(ArrayList<CoinAward> list);

        void onLoginSuccess(String message, String desc, String url);

        void onError(int errCode, String errMessage);
    }

    /**
     * One field shared by both login methods; it is not cleared after a login finishes.
     */
    private LoginListener loginListener;

    public interface AutoLoginListener {
        void onSuccess(String message);

        void onError(int errCode, String errMessage);
    }

    private AutoLoginListener autoLoginListener;

    /**
     * Set before the profile request and cleared in both callbacks.
     */
    private boolean updatingUserInfo = false;

    /**
     * Posts the current yid and a fixed version name; the refresh argument is not read.
     */
    public void updateUserInfo(boolean refresh) {
        updatingUserInfo = true;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("yid", yid);
            jsonObject.put("version_name", "1.0.1.5");
        } catch (Exception e) {

        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());

        ApiClient.getInstance().apiService.getUserInfo(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String str) {
                Logger.log("updateUserInfo:" ,str);
                // Cleared before parsing so a malformed response still resets the flag.
                updatingUserInfo = false;
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.getInt("code");
                    // A non-1 code leaves every field as it was and sends no broadcast.
                    if (code == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        cashExchangeInfo = data.optString("cash_exchange_info", "");
                        cashExchange = data.optBoolean("cash_exchange", false);


                        // user_info and its _id are required; if either is missing the exception
                        // is swallowed below, cashExchangeInfo and cashExchange keep their new
                        // values, and no broadcast is sent.
                        JSONObject userInfo = data.getJSONObject("user_info");
                        // User id comes from the profile's _id key here, not user_id as in the
                        // login responses.
                        userId = userInfo.getString("_id");

                        userName = userInfo.optString("user_name", "");
                        tributeBucket = userInfo.optString("tribute_bucket", "");
                        // optDouble with no default gives NaN when the key is absent.
                        cashBalance = userInfo.optDouble("cash_balance");
                        userInfoLoaded =true;

                        alipayAccount = userInfo.optString("alipay_account", ""); //alipay_account
                        wechatOpenId= userInfo.optString("wechat_open_id", ""); //wechat_open_id
                        idCard = userInfo.optString("id_card", "");
                        realName = userInfo.optString("real_name", ""); //real_name
                        phoneNumber = userInfo.optString("phone_number", ""); //phone_number
                        hasPassword = userInfo.optBoolean("has_password", true); //has_password
                        // optLong with no default gives 0 when the key is absent.
                        coinBalance = userInfo.optLong("coin_balance"); //coin_balance
                        diamondBalance= userInfo.optLong("diamond_balance");
                        vipCashTicket =userInfo.optLong("vip_cash_ticket");
                        cashTicket = userInfo.optLong("cash_ticket");


                        // optString with no default gives an empty string when the key is absent.
                        qq = userInfo.optString("qq");

                        avatarImage = userInfo.optString("avatar_image");
                        gender = userInfo.optString("gender");
                        birthDay = userInfo.optString("birth_day");
                        nickName = userInfo.optString("nick_name");
                        readTimePlan = userInfo.optString("readTimePlan");
                        extractCashUpperLimit = userInfo.optDouble("extract_cash_upper_limit");
                        // Read from data, not from user_info like the fields around it.
                        extractCashType = data.optString("extract_cash_type");
                        noviceExtractStatus  = userInfo.optString("novice_extract_status");
                        phoneBound = userInfo.optBoolean("phone_bound");


                        Logger.log("updateUserInfo:--" ,"nick_name="+ nickName +";birth_day="+
                                birthDay +";gender=" + gender +";avatar_image="+ avatarImage+";avatar_image="
                                + phoneBound);
                        sendUserInfoBroadcast();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Logger.log("updateUserInfo:" ,errMessage);
                updatingUserInfo = false;
            }
        });
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public String getWechatId() {
        return wechatOpenId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isPhoneBound() {
        return phoneBound;
    }
    /**
     * Profile balances and settings filled only by updateUserInfo; clearAccount resets qq here but
     * not these balances.
     */
    private long coinBalance = 0;
    private long diamondBalance =0;
    private long cashTicket=0 ;
    private long vipCashTicket =0;
    public String qq="";
    public String cashExchangeInfo = "";
    public boolean cashExchange = false;
    private String tributeBucket ="";
    /**
     * Stays "-1" until a profile has been loaded.
     */
    public String readTimePlan = "-1";
    private String placeholderText = "";

    public long getCoinBalance() {
        return coinBalance;
    }

    /**
     * lockerId and from are passed only to clearAccount when the server rejects the login.
     */
    public void autoLogin(String storedYid, AutoLoginListener l ,int lockerId , int from) {

        Logger.log("autoLogin yid", storedYid);

        JSONObject jsonObject = new JSONObject();
        try {
            // The request carries the stored yid field. The storedYid argument is only logged.
            jsonObject.put("yid", yid);
            jsonObject.put("version_name", "1.0.1.5");
            jsonObject.put("device_id", GlobalConfig.getInstance().getDeviceId());
        } catch (Exception e) {

        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());

        // A null listener, as tryAutoLogin passes, means the outcome is reported only through the
        // broadcast and the account fields.
        autoLoginListener = l;
        ApiClient.getInstance().apiService.autoLogin(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String str) {
                try {
                    Logger.log("autoLogin", str);
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("msg");
                    if (code == 1) {
                        String newYid = jsonObject.getJSONObject("data").getString("yid");
                        CookieStore.putCookie("yid", newYid);

                        userName = jsonObject.getJSONObject("data").getString("user_name");
                        userId = jsonObject.getJSONObject("data").getString("user_id");

                        // Preferences are rewritten only when the server returns a different yid;
                        // the in-memory name and id are updated either way, so the stored name and
                        // id can lag when the yid is unchanged.
                        if (!TextUtils.equals(yid, newYid)) {
                            yid = newYid;
                            SharedPrefs.putString("file_user_account_data", "key_user_account_yid", yid);
                            SharedPrefs.putString("file_user_account_data", "key_user_account_uname", userName);
                            SharedPrefs.putString("file_user_account_data", "key_user_account_uid", userId);

                        }
                        // Same follow-up as an interactive login: profile refresh, config fetch
                        // and read-time tracker.
                        updateUserInfo(true);
                        LiteMallConfigManager.getInstance().fetchConfig();
                        ReadTimeTracker.start("login");
                        autoLoginDone =true;

                        // The listener hears of success before the account-state broadcast is
                        // sent.
                        if (autoLoginListener != null) {
                            autoLoginListener.onSuccess(message);
                        }

                        //自动登录成功发广播
                        sendLoginBroadcast("autoLogin");
                    } else {
                        // A code other than 1 is treated as a rejected session: the listener is
                        // told, then clearAccount wipes memory and preferences and broadcasts a
                        // logout.
                        if (autoLoginListener != null) {
                            autoLoginListener.onError(code, message);
                        }
                        Logger.log("autoLogin failed", message);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("response", str);
                        clearAccount(true, lockerId, from);
                    }
                } catch (Exception e) {
                    // A parse failure reports a localized error but, unlike a rejection, leaves
                    // the account in place.
                    if (autoLoginListener != null && context != null) {
                        autoLoginListener.onError(-1, context.getString(R.string.error_unknown));
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("exception", e.getMessage());
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // A network failure leaves the account untouched, so the stored yid is kept for
                // the next attempt.
                if (autoLoginListener != null && context != null) {
                    autoLoginListener.onError(-1, context.getString(R.string.error_unknown));
                }
            }
        });
    }

    /**
     * Clears the account and broadcasts a logout; clearPreference decides whether the next launch
     * starts signed out.
     */
    public void logout(boolean clearPreference) {
        clearAccount(clearPreference, -1, -1);
    }
    /**
     * 调用自动登录
     */
    public void tryAutoLogin() {
        // Any exception while building or enqueueing the request is printed and not rethrown.
        try {
            Logger.log("hasExcuAutoLoginMethod" + autoLoginDone);
            // autoLoginDone turns true only when a success response arrives, so calls made before
            // that each send a request.
            if (!autoLoginDone) {
                autoLogin(getYid(), null,-1,-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the yid held in memory, which can be a sentinel; check isLoggedIn before treating it
     * as a session.
     */
    public String getYid() {
        return yid;
    }

}
