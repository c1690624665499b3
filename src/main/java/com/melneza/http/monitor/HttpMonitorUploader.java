/*
 * Samples finished HTTP requests and stores the outcome of each URL path in preferences that work
 * across processes, then sends them as one analytics event at most about once a minute. addRecord
 * writes to the main file, or to a cache file while an upload is running, and then calls upload.
 * upload checks the timing and network conditions and starts a background thread that sends and
 * clears the main file, saves the upload time and then flushes the cache file. The upload time is
 * stored in the same main file as the records and is left out when they are collected.
 */
package com.melneza.http.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.MultiprocessSharedPreferences;
import com.melneza.baseutils.NetworkUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * http请求监控数据收集分析类
 */
public class HttpMonitorUploader {

    /**
     * 上一次的数据上传时间
     */
    private volatile long lastUploadTime = -1;

    /**
     * Static, so only one upload thread runs across all uploader instances. The uploading flag, by
     * contrast, belongs to each instance.
     */
    private static Thread uploadThread;

    /**
     * Holds the path records together with the last upload time under KEY_LAST_UPLOAD_TIME.
     */
    private SharedPreferences prefs;
    private SharedPreferences cachePrefs;

    private AtomicBoolean uploading = new AtomicBoolean(false);

    private Context context = AppContext.get();

    /**
     * If no time was saved, lastUploadTime stays -1, and the first shouldUpload call only records
     * the current time.
     */
    public HttpMonitorUploader() {
        //init sharepreference and lastUploadTime
        prefs = MultiprocessSharedPreferences.getSharedPreferences(context, "file_http_monitor", Context.MODE_PRIVATE);
        cachePrefs = MultiprocessSharedPreferences.getSharedPreferences(context, "file_http_monitor_cache", Context.MODE_PRIVATE);

        boolean containsLastUploadTime = prefs.contains(KEY_LAST_UPLOAD_TIME);
        if (containsLastUploadTime) {
            this.lastUploadTime = prefs.getLong(KEY_LAST_UPLOAD_TIME, System.currentTimeMillis());
        }
    }

    public void addRecord(RequestRecord record) {
        if (record == null) {
            return;
        }
        // Dropped records return early, so they never start an upload.
        if (Math.random() >= 0.05) {
            //随机数，只采集5%的样本
            return;
        }

        boolean cache = false;
        SharedPreferences.Editor editor;
        if (uploading.get()) {
            // 当前在上传数据，缓存
            editor = cachePrefs.edit();
            cache = true;
        } else {
            // 没有上传数据，存储
            editor = prefs.edit();
        }
        // Only the URL path is used as the key, so the host and query are dropped. Equal paths on
        // different hosts share one entry, and a newer record replaces the older one.
        String path = record.url;
        Uri uri = Uri.parse(path);
        String host = uri.getHost();
        path = uri.getPath();
        Logger.log("HttpMonitorUpLoad", "addData start-------------------------------------------" + "useCacheSp=" + cache);
        Logger.log("HttpMonitorUpLoad", "url=" + record.url + "   host=" + host + "   path=" + path);
        // For example code 200 with duration 3200 is stored as "200_3s", and a failure under 3 s
        // is stored as "-1".
        if (record.duration >= 3000) {
            //大于等于3s
            editor.putString(path, record.code + "_3s");
        } else {
            editor.putString(path, record.code + "");
        }
        editor.apply();

        //收集了之后，进行上传
        upload();
        Logger.log("HttpMonitorUpLoad", "addData end--------------------------------------" + "useCacheSp=" + cache);
    }

    private void saveLastUploadTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_UPLOAD_TIME, time);
        editor.apply();
    }

    //检测上传条件，不会冲突上传
    private synchronized boolean shouldUpload() {
        // The first call ever only stamps the current time, so the first upload happens at least a
        // minute later.
        if (this.lastUploadTime == -1) {
            this.lastUploadTime = System.currentTimeMillis();
            saveLastUploadTime(lastUploadTime);
            return false;
        }
        //判断是否有网络
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        //间隔1分钟上传一次http请求数据
        long time = 1000 * 60;
        Logger.log("HttpMonitorUpLoad", "needUpLoad System.currentTimeMillis() - lastUploadTime=" + (System.currentTimeMillis() - lastUploadTime) + "   time=" + time);
        // For example, last 100000 and now 160001 give 60001 > 60000, so it returns true. A
        // difference of exactly 60000 returns false.
        return System.currentTimeMillis() - lastUploadTime > time;
    }

    /**
     * Synchronized, so two callers cannot both pass the checks and start two threads.
     */
    private synchronized void upload() {
        if (uploading.get()) {
            Logger.log("HttpMonitorUpLoad", "upLoadData  return-------------------------------------------");
            // 如果正在上传，则返回
            return;
        }

        if (uploadThread != null && uploadThread.isAlive()) {
            Logger.log("HttpMonitorUpLoad", "uploadThread thread is alive----------------------");
            // 已经有线程在上传数据，则返回
            return;
        }

        // 判断是否把已经记录的数据上传
        boolean needUpLoad = shouldUpload();
        if (needUpLoad) {
            // 在当前处于不是上传状态，且需要上传
            uploading.set(true);
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 上传已经记录的数据
                    try {
                        if (prefs != null) {
                            Map<String, ?> all = prefs.getAll();
                            HashMap<String, String> map = collectRecords(all, false);
                            if (map != null && map.size() > 0) {
                                //上传数据后清除
                                TCAgent.onEvent(AppContext.get(), "http_monitor", "", map);
                                // clear also removes the saved upload time. The finally block
                                // writes it back.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.clear();
                                editor.apply();
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("HttpMonitorUpLoad", "upLoadData error=" + e.getLocalizedMessage());
                    } finally {
                        // The flag is cleared before the cache is flushed, so records added from
                        // then on go to the main file and not to the cache being cleared.
                        uploading.set(false);
                        lastUploadTime = System.currentTimeMillis();
                        saveLastUploadTime(lastUploadTime);
                        if (cachePrefs != null) {
                            Map<String, ?> all = cachePrefs.getAll();

                            HashMap<String, String> map = collectRecords(all, true);
                            // collectRecords returns null for an empty cache, so no event is sent
                            // then.
                            if (map != null) {
                                //上传缓存数据后清除
                                TCAgent.onEvent(AppContext.get(), "http_monitor", "", map);
                                SharedPreferences.Editor editor = cachePrefs.edit();
                                editor.clear();
                                editor.apply();
                            }
                        }
                    }
                }
            });
            uploadThread.start();
        }
    }

    /**
     * Returns null for null or empty input. The time entry is skipped before the cast, because it
     * holds a long and every record value is a String.
     */
    private HashMap<String, String> collectRecords(Map<String, ?> obj, boolean isCache) {
        HashMap<String, String> map = null;
        if (obj != null && obj.size() > 0) {
            Logger.log("HttpMonitorUpLoad", "upLoadData start isCache=" + isCache);
            Iterator<? extends Map.Entry<String, ?>> iterator = obj.entrySet().iterator();
            String key;
            String value;
            map = new HashMap<>();
            while (iterator.hasNext()) {
                Map.Entry<String, ?> next = iterator.next();
                key = next.getKey();//key
                if (KEY_LAST_UPLOAD_TIME.equals(key)) {
                    //上次上传时间，不进行记录
                    continue;
                }
                value = (String) next.getValue();//value
                map.put(key, value);
            }
            Logger.log("HttpMonitorUpLoad", "upLoadData end size=" + map.size() + "   isCache=" + isCache);
        }
        return map;
    }


    //记录上传时间的key
    private static final String KEY_LAST_UPLOAD_TIME = "key_last_upload_time";

    /**
     * 保存请求记录
     */
    public static class RequestRecord {

        //http code
        int code;

        //完成时间
        long duration;

        String url;

        public RequestRecord(String url, int code, long duration) {
            this.url = url;
            this.code = code;
            this.duration = duration;
        }
    }
}
