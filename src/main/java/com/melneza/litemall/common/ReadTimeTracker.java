/*
 * Tracks one reading session at a time through static state shared by every caller. start records
 * the package, draws a fresh token, schedules an entry event two seconds later and refreshes the
 * reward info; tick advances elapsed toward maxReadTime and, on reaching it, stops the float
 * window timer and marks the session finished; stop cancels whatever is pending and can report the
 * end. The reward info fetched from the server feeds isRewardAvailable, the listeners and an
 * account broadcast.
 */
package com.melneza.litemall.common;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import retrofit2.Call;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.floatreadview.FloatWindowManager;
import com.melneza.litemall.user.AccountManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadTimeTracker {

	/**
	 * Locked during notification, and each listener is called while that lock is held.
	 */
	private static final List<ReadStateListener> listeners = new ArrayList<ReadStateListener>();

	/**
	 * Number of ticks planned per session; with maxReadTime 60 the step per tick is 60 / 15 = 4.
	 */
	private static long interval = 15L;
	/**
	 * Stays 0, so tick never advances elapsed, until a reward-info response has been handled.
	 */
	private static long increment;
	private static long elapsed;
	private static boolean finished;
    private static boolean enabled = true;

	/**
	 * 最大可阅读时间
	 */
    private static volatile int maxReadTime = 60;

    /**
     * 当前累计阅读时间
     **/
	private static volatile long readTime;

	public static volatile int readCount;
	public static volatile int totalCount;
	public static volatile int readStatus = 1;

	public static volatile int tickCount;

	/**
	 * 当前正在获取的包名
	 **/
	private static String packageName;
	private static volatile long startTime;
	private static volatile boolean running;
	public static void start(String pkgName) {
		startRead(pkgName,false);
	}
	
	/**
	 * Calling again before the two-second delay passes removes the pending entry message, so only
	 * the latest package and token are reported as entered.
	 */
	static void startRead(String pkgName,boolean isAd) {
		packageName = pkgName;
		token = generateToken(5);
		Logger.log("LiteMallReadUtils", "feed flash coin tryGetFeedRedPackets clickPackageName=" + packageName
				+ "   ValidHelper.currentPackage=com.melneza.mall  token=" + token);
		handler.removeMessages(0);
		//延迟上报进入事件
		Message message = Message.obtain();
		message.what = 0;
		handler.sendMessageDelayed(message, 2000L);
		requestRewardInfo("start");
    }

    public static synchronized long getMaxReadTime() {
        return maxReadTime;
    }

    /**
     * 设置已收藏次数与总次数，并更新剩余次数
     */
    public static synchronized void setReadCount(int favoriteCount, int total) {
        // A total of 0 is ignored entirely. Example: favoriteCount 10 and total 30 store those
        // counts and, if reward info is loaded, set its remaining count to 20.
        if (total == 0) return;

        readCount           = favoriteCount;
        ReadTimeTracker.totalCount = total;
        if(rewardInfo != null) {
            int remain = total - favoriteCount;
            Logger.log("fdqww", "设置处 setReadCount；；；；；；；；；；remain_count = " + remain);
            rewardInfo.remainCount = remain;
        }
    }

    /**
     * 设置当前包的剩余次数
     */
    public static synchronized void setRemainCount(int remainCount) {
        // Zero is ignored, so this cannot bring the remaining count down to 0; reward info must
        // already be loaded for any effect.
        if (remainCount == 0) return;

        if(rewardInfo != null) {
            rewardInfo.remainCount = remainCount;
        }
    }

    private static CountDownTimer timer;
	public static long getElapsed() {
	    return elapsed;
	}
	
	/**
	 * Clears progress for a new session without touching increment or the reward state.
	 */
	public static void reset() {
	    elapsed  = 0L;
	    finished = false;
	}
	
	/**
	 * The limit is checked before stepping, so with increment 4 elapsed passes 0, 4 and so on to
	 * 60 over fifteen calls and only the sixteenth call finishes; finishing repeats on every later
	 * call until reset.
	 */
	public static void tick() {
	    if (elapsed >= maxReadTime) {
            FloatWindowManager.getInstance().stopTimer();
            markFinished();
        } else {
            elapsed += increment;
        }
	    
	}

    private static void markFinished() {
        finished = true;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static synchronized void enable() {
        enabled = true;
    }
    
    /**
     * 强制停止阅读计时
     */
	public static void stop(boolean needToSend) {
        //注销Handler的全部message
        handler.removeMessages(0);

        if(mEntryCall != null) {
            mEntryCall.cancel();
            mEntryCall = null;
        }

        if(needToSend) {
            Logger.log("LiteMallReadUtils", "stopCheck readTime----------------=" + readTime);

            //发送
            sendReadEvent("" + System.currentTimeMillis(), packageName, "", "end", "" + readTime, token, null);
            // Cleared only after sendReadEvent has built its body, which already holds the old
            // token.
            token = "";
            packageName = "";
            tickCount = 0;
            running = false;
        }

        if(timer != null) {
            timer.cancel();
        }

        if(mOtherCall != null) {
            mOtherCall.cancel();
        }
	}

    private static Call<ResponseBody> mEntryCall;

	private static String token;//随机数
	/**
	 * Runs on the main thread; message 0 is the delayed entry report, whose reading_time is -1 and
	 * whose call is kept so stop can cancel it.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
                mEntryCall = sendReadEvent("" + System.currentTimeMillis(), packageName, "", "entry", "-1" , token, null);
			}
		}
	};
	
	/**
	 * Each character is drawn independently from the 62 letters and digits with java.util.Random,
	 * so a 5-character token has 62^5 = 916,132,832 possible values.
	 */
	public static String generateToken(int len){
		Random random = new Random();
		StringBuffer buffer = new StringBuffer();
		final char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		for(int i =0;i<len;i++){
			int rIdx = random.nextInt(62);
			buffer.append(chars[rIdx]);
		}
		return buffer.toString();
	}


    /**
     * ======================================================================
     *
     * http 接口
     *
     */

    public static ReadRewardInfo rewardInfo = null;
    /**
     * Skipped when logged out. On success a non-null parsed result replaces rewardInfo, increment
     * is recomputed, the counts go through setReadCount, listeners are told and a login broadcast
     * goes out.
     */
    public static void requestRewardInfo(String marker) {
        if(!AccountManager.getInstance().isLoggedIn()) return;

        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", AccountManager.getInstance().getUserId());
            obj.put("yid", AccountManager.getInstance().getYid());
        } catch (Exception e) {
        }

        final RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), obj.toString());
        ApiClient.getInstance().apiService.getFavoriteAwardInfo(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(final String result) {
                Logger.log("LiteMallReadUtils", " getLitemMallRequestInfo success= " + result);

                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject data = obj.optJSONObject("data");
                    // parse returns null for incomplete data, which keeps the previous rewardInfo;
                    // if none was ever loaded, reading its counts throws, the catch ends the
                    // callback, and listeners and broadcast are skipped.
                    ReadRewardInfo info = ReadRewardInfo.parse(data);

                    if(info != null) {
                        rewardInfo = info;
                    }

                    // Long division of the int limit by the long interval: 60 / 15 = 4; a limit
                    // that does not divide evenly is truncated, e.g. 70 / 15 gives 4.
                    increment   = (maxReadTime / interval);

                    setReadCount(rewardInfo.favoriteCount, rewardInfo.totalCount);
                    notifyListeners(true);

                    sendAccountBroadcast("login");

                } catch (Exception e) {
                    //json解析异常
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Logger.log("LiteMallReadUtils", " requestRewardInfo error= " + errorMessage);
            }
        });
    }

    /**
     * Any status other than logout reports login_success; sent as a global broadcast through the
     * application context, unlike the local one in LiteMallConfigManager.
     */
    private static void sendAccountBroadcast(String status) {
        Intent intent = new Intent();
        intent.setAction("action_refresh_litemall_readutil");
        intent.putExtra("reason","reason_refresh_account_state");
        if(!StringUtils.equals("logout", status)){
            intent.putExtra("ifsuccess","login_success");
        }else{
            intent.putExtra("ifsuccess","logout");
        }

        AppContext.get().sendBroadcast(intent);//发送广播
    }

    /**
     * Listeners receive true here, as in every call of notifyListeners, so the flag does not
     * reflect isRewardAvailable.
     */
    public static void clearRewardInfo() {
        rewardInfo = null;
        notifyListeners(true);
    }

    public static String getActionUrl() {
        return rewardInfo != null ? rewardInfo.actionUrl : "";
    }

    /**
     * True only when logged in, reward info is loaded, favoriteCount is below totalCount and the
     * top-right corner switch equals 1; a config that never loaded gives -1, which counts as off.
     */
    public static boolean isRewardAvailable() {
        if(rewardInfo == null || !AccountManager.getInstance().isLoggedIn()) return false;

        return  (rewardInfo.favoriteCount < rewardInfo.totalCount) && (LiteMallConfigManager.instance.getTopRightCornerShow() == 1);
    }

    public interface ReadStateListener {
        void onStateChanged(boolean isRewardAvailable);
    }

    private static void notifyListeners(boolean isRewardAvailable) {
        ReadStateListener listener;
        synchronized (listeners) {
            for(Iterator<ReadStateListener> iter = listeners.iterator(); iter.hasNext();) {
                listener = iter.next();
                if(listener != null) {
                    listener.onStateChanged(isRewardAvailable);
                }
            }
        }
    }

    private static Call<ResponseBody> mOtherCall = null;
	/**
	 * Returns null when logged out. The body carries only behavior, reading_time and token; the
	 * time, package, uuid and marker arguments are not sent. The returned call lets the caller
	 * cancel it.
	 */
	public static Call<ResponseBody> sendReadEvent(String currentTime, String pkgName, String uuid, String behavior, String readTime, String token, Marker marker) {
        if(!AccountManager.getInstance().isLoggedIn()) return null;

        JSONObject obj = new JSONObject();
        try {
            obj.put("behavior", behavior);
            obj.put("reading_time", readTime);
            obj.put("token", token);
        } catch (Exception e) {
        }
        Call<ResponseBody> call = ApiClient.getInstance().apiService.getLiteMallFlowExtract(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), obj.toString()));
        call.enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("LiteMallReadUtils", " sendReadEvent success= " + result);
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Logger.log("LiteMallReadUtils", " sendReadEvent error= " + errorMessage);
            }
        });
        return call;
    }

	/***
	 * 阅读领取的model
	 */
	public static class ReadRewardInfo {

        public String actionUrl = "";
        public String desc = "";
        public String appraiseDesc;
        public int remainCount = 0;
        public int favoriteCount = 10;
        public int totalCount = 30;
        public List<RewardItem> rewards; //奖励列表

        /**
         * Returns null for null input or when any of action_url, remain_count, desc,
         * appraise_desc, total_count or favorite_count is missing or of the wrong type, since the
         * get methods throw; a missing reward_list also ends in null because length is then called
         * on null.
         */
        public static ReadRewardInfo parse(JSONObject info) {
            if(info != null) {
                try {
                    ReadRewardInfo item = new ReadRewardInfo();

                    item.actionUrl = info.getString("action_url");
                    item.remainCount = info.getInt("remain_count");
                    item.desc = info.getString("desc");
                    item.appraiseDesc = info.getString("appraise_desc");

                    item.totalCount     =  info.getInt("total_count");
                    item.favoriteCount  = info.getInt("favorite_count");
                    item.appraiseDesc   = info.getString("appraise_desc");

                    JSONArray rewardList = info.optJSONArray("reward_list");
                    int length = rewardList.length();
                    for (int i = 0; i < length; i++) {
                         JSONObject o = rewardList.optJSONObject(i);

                        String count = o.optString("count");
                        String coinAmount = o.optString("coin_amount");
                        RewardItem reward = new RewardItem();
                        reward.count = count;
                        reward.coinAmount = coinAmount;
                        // rewards is created on the first entry, so an empty list leaves it null.
                        if (item.rewards == null) {
                            item.rewards = new ArrayList<RewardItem>();
                        }
                        item.rewards.add(reward);
                    }
                    return item;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public static class RewardItem {
            public String count = "";
            public String coinAmount = "";
        }

	}
}
