/*
 * Collects device, app and hardware details once per process and exposes them through a lazily
 * created singleton, and turns them into a signed request token through a native method. The
 * private constructor runs init, which caches the app version and the telephony, Wi-Fi and Android
 * ID values, reads CPU, memory and screen details, derives a device UUID that is stored in
 * preferences, picks a MAC address and restores saved location strings. Most getters return these
 * cached fields. getSign and encodeDeviceInfo pass the cached values to stringFromJNI, whose
 * library is loaded when the class is initialised. The static helpers report the user agent and
 * storage sizes without using the singleton.
 */
package com.melneza.baseutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Pattern;

public class GlobalConfig {

    // 调试开关
    public static boolean debugEnabled = true;

    /**
     * Replaced on every init call, including calls that return early, so getChannel,
     * getPackageName and readResolution use whichever context was passed last.
     */
    private Context context = null;
    /**
     * Stays null if deriving the id fails, in which case getDeviceId returns "device_id_not_init".
     */
    private UUID deviceUuid = null;

    private String imei = null;
    private String androidId = null;

    private String networkOperator;
    private String wifiMac = null;
    /**
     * Fields set to "unknow" keep that literal when the matching read fails, so callers may see it
     * in place of a real value.
     */
    private String mac = "unknow";
    private String versionName = "0";
    private int versionCode = 0;
    private String serial = "unknow";
    private String cpuName = "unknow";
    private String cpuCores = "unknow";
    private String memory = "unknow";
    private String resolution = "unknow";
    private String phoneNumber = "unknow";

    /**
     * Replaced during init by the value saved in preferences, and replaced again by
     * refreshUserAgent.
     */
    public String userAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)";
    private ArrayList<String> marketPackages = new ArrayList<>();

    /**
     * If AppContext.get() returns null here, init returns before it sets hasInited, so a later
     * init call with a real context still does the full setup.
     */
    private GlobalConfig() {
        networkOperator = "";
        init(AppContext.get());
    }

    /**
     * The holder class is loaded only on first use, so the instance is built once and the class
     * loader handles thread safety.
     */
    public static GlobalConfig getInstance() {
        return InstanceHolder.instance;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Queries the WebView user agent again and saves it under the key that init reads, so the next
     * process can start with it without creating a WebView.
     */
    public void refreshUserAgent(Context context) {
        userAgent = getUserAgent(context);
        SharedPrefs.put("file_system_data", "key_user_agent", userAgent);
    }

    /**
     * Runs its body at most once per process because of the static hasInited flag. The context is
     * assigned before that check.
     */
    public void init(Context ctx) {
        context = ctx;
        if (ctx == null || hasInited)
            return;
        hasInited = true;

        userAgent = SharedPrefs.get("file_system_data", "key_user_agent", DEFAULT_USER_AGENT);
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                throw new RuntimeException("globalconfig init e " + e.getMessage());
            }
        }

        marketPackages = new ArrayList<>();
        marketPackages.add("com.tencent.android.qqdownloader");//腾讯
        marketPackages.add("com.qihoo.appstore");//360
        marketPackages.add("com.baidu.appsearch");//百度
        marketPackages.add("com.xiaomi.market");//小米
        marketPackages.add("com.huawei.appmarket");//华为
        marketPackages.add("com.wandoujia.phoenix2");//豌豆荚
        marketPackages.add("com.dragon.android.pandaspace");//91
        marketPackages.add("com.hiapk.marketpho");//安卓市场
        marketPackages.add("com.yingyonghui.market");//应用汇
        marketPackages.add("com.tencent.qqpimsecure");//手机管家
        marketPackages.add("com.mappn.gfan");//机锋
        marketPackages.add("com.pp.assistant");//pp助手
        marketPackages.add("zte.com.market");//中兴
        marketPackages.add("cn.goapk.market");//apk
        marketPackages.add("com.yulong.android.coolmart");//酷派
        marketPackages.add("com.lenovo.leos.appstore");//联想
        marketPackages.add("com.coolapk.market");//酷市场
        marketPackages.add("com.oppo.market");//oppo

        try {
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tm.getLine1Number();
        } catch (Exception e) {
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            networkOperator = tm.getNetworkOperator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiMac = wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // countCpuCores and readMemory catch every exception and return "unknow". readResolution
        // is wrapped in a try block because it can throw.
        cpuName = readCpuName();
        cpuCores = countCpuCores();
        memory = readMemory();
        try {
            resolution = readResolution();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reuses the id saved earlier. Otherwise it builds a name-based UUID from the IMEI plus
        // the Wi-Fi MAC, or from the Android ID plus the Wi-Fi MAC when the IMEI is missing or all
        // zeros. Certain specific results are replaced by random UUIDs, and the result is written
        // back, so later runs take the first branch.
        try {
            String deviceIdString = SharedPrefs.get("file_user_data", "key_device_id", null);
            if (deviceIdString != null) {
                // An existing id that has no install-version entry gets a fixed marker value. A
                // newly created id records the current versionCode instead.
                if (SharedPrefs.get("file_user_data", "ins_version", 0L) == 0L) {
                    SharedPrefs.put("file_user_data", "ins_version", 20171227L);
                }
                deviceUuid = UUID.fromString(deviceIdString);
            } else {
                SharedPrefs.put("file_user_data", "ins_version", versionCode);
                if (imei == null || StringUtils.isEqual("000000000000000", imei)) {
                    String str = androidId;
                    try {
                        // This one specific Android ID gets a random UUID instead of a hashed one.
                        if ("9774d56d682e549c".equals(str)) {
                            deviceUuid = UUID.randomUUID();
                        } else {
                            // nameUUIDFromBytes is deterministic, so the same inputs always give
                            // the same id. A null wifiMac is added to the string as the text
                            // "null".
                            deviceUuid = UUID.nameUUIDFromBytes((str + wifiMac).getBytes("utf8"));
                        }
                    } catch (Exception e) {
                    }
                } else {
                    deviceUuid = UUID.nameUUIDFromBytes((imei + wifiMac).getBytes("utf8"));
                    if (StringUtils.isEqual(deviceUuid.toString(), "4ba36d23-a78c-3393-b490-0ef38019d8ff")) {
                        deviceUuid = UUID.randomUUID();
                    } else if (StringUtils.isEqual(deviceUuid.toString(), "a739e25e-1b02-3ac2-89d8-f5d10fbc8856")) {
                        deviceUuid = UUID.randomUUID();
                    }
                }
            }
            // This specific derived value is also replaced by a random UUID, on either branch.
            if ("d41d8cd9-8f00-3204-a980-0998ecf8427e".equals(deviceUuid.toString())) {
                deviceUuid = UUID.randomUUID();
            }
            SharedPrefs.put("file_user_data", "key_device_id", deviceUuid.toString());
            serial = Build.SERIAL;

            // 设备ID处理失败时不读取网卡MAC
            try {
                // mac is overwritten for each interface that has a hardware address, so the last
                // one listed wins. For example, bytes 02 00 AB give "02:00:AB:", then "02:00:AB"
                // once the trailing colon is removed, and finally "0200AB".
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface nif = en.nextElement();

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null && macBytes.length != 0) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : macBytes)
                            sb.append(String.format("%02X:", b));
                        if (sb.length() > 0)
                            sb.deleteCharAt(sb.length() - 1);
                        mac = sb.toString();
                        mac = mac.replaceAll(":", "");
                        Logger.log("macaddress", "interfaceName=" + nif.getName() + ", mac=" + mac);
                    }
                }
            } catch (Exception exception) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Location strings saved earlier are restored, and each defaults to "" when it was never
        // stored.
        try {
            latitude = SharedPrefs.get("file_user_data", "location_latitude", "");
            longitude = SharedPrefs.get("file_user_data", "location_longitude", "");
            accuracy = SharedPrefs.get("file_user_data", "location_accuracy", "");
            locationTime = SharedPrefs.get("file_user_data", "location_time", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the start of the MCC+MNC operator code to a short tag. For example "46001" gives "lt".
     * Empty or unmatched codes give "".
     */
    public String getOperator() {
        if (networkOperator != null) {
            String operator = "";
            if (networkOperator.startsWith("46000") || networkOperator.startsWith("46002") || networkOperator.startsWith("46007")) {
                operator = "yd";
            } else if (networkOperator.startsWith("46001") || networkOperator.startsWith("46006")) {
                operator = "lt";
            } else if (networkOperator.startsWith("46003")) {
                operator = "dx";
            }
            return operator;
        }
        return "";
    }

    public String getSerial() {
        return serial;
    }

    public String getCpuName() {
        return cpuName;
    }

    public String getCpuCores() {
        return cpuCores;
    }

    public String getResolution() {
        return resolution;
    }

    public String getMemory() {
        return memory;
    }

    /**
     * 读取CPU名称
     */
    private String readCpuName() {
        // Reads only the first line of /proc/cpuinfo and splits it at the first colon followed by
        // whitespace, into at most two parts. For example "Processor\t: AArch64 Processor rev 4"
        // returns "AArch64 Processor rev 4".
        String[] cpuInfo = null;
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            String str;
            BufferedReader reader = new BufferedReader(fileReader);
            str = reader.readLine();
            reader.close();
            cpuInfo = str.split(":\\s+", 2);
            for (int i = 0; i < cpuInfo.length; i++) {
                Logger.log("getCpuName", cpuInfo[i]);
            }
            return cpuInfo[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "unknow";
    }

    private String countCpuCores() {
        try {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // cpu0, cpu1, ... cpu10 and up match, not cpufreq or cpuidle. A null
                    // listFiles result throws and gives "unknow".
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            };
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(filter);
            // Gives the count as a string. For example, cpu0 through cpu7 give "8".
            return "" + files.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknow";
    }

    /**
     * get total ram
     */
    private String readMemory() {
        String memTotalKb;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            // Takes the second whitespace-separated field of the first line. For example
            // "MemTotal:  3882520 kB" gives "3882520", a value in kB.
            memTotalKb = reader.readLine().split("\\s+")[1];
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "unknow";
        }
        // Divides by 1048576 to turn kB into GB and rounds up. For example 3882520 / 1048576 ≈
        // 3.70 gives "4GB".
        int totalGb = memTotalKb != null ? (int) Math.ceil(Float.valueOf(memTotalKb) / (1024 * 1024)) : 0;
        return totalGb + "GB";

    }

    /**
     * get resolution
     */
    private String readResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // For example, a 1080 by 1920 pixel display gives "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }


    /**
     * 获得用户应用 版本号
     */
    public String getVersionName() {
        return versionName;
    }

    public String getChannel() {
        return ChannelUtils.getChannel(context);
    }


    /**
     * 获取包名
     */
    public String getPackageName() {
        return context.getPackageName();
    }

    public String getWifiMac() {
        // Removes the colons so the format matches mac, and returns "" when no Wi-Fi MAC was read.
        return wifiMac == null ? "" : wifiMac.replaceAll(":", "");
    }

    public String getMac() {
        return mac;
    }

    /**
     * The catch handles a deviceUuid that is still null.
     */
    public String getDeviceId() {
        try {
            return deviceUuid.toString();
        } catch (Exception e) {
        }
        return "device_id_not_init";
    }

    public String getImei() {
        return imei;
    }

    public String getAndroidId() {
        return androidId;
    }

    /**
     * The arguments are passed by position: path becomes value, timeStamp goes into the imsi
     * parameter and nonceStr becomes extra.
     */
    public String getSign(String path, String timeStamp, String nonceStr) {
        return encodeDeviceInfo(path, timeStamp, nonceStr);
    }

    public String encodeDeviceInfo(String value, String imsi, String extra) {
        String obj = value;
        if (value == null) {
            obj = "";
        }
        try {
            Logger.log("====getDeviceID()", getDeviceId());
            Logger.log("====getIMEI()", getImei());
            Logger.log("====getMAC()", getWifiMac());
            Logger.log("====getANDROIDID()", getAndroidId());
            Logger.log("====getChannelName()", getChannel());
            Logger.log("====getClientVersion()", getVersionName());

            // Every null is replaced by the literal "null", so the native call never gets null for
            // these eight arguments.
            String[] strArray = new String[]{obj, imsi, getDeviceId(), getImei(), getWifiMac(), getAndroidId(), getChannel(), getVersionName()};
            for (int i = 0; i < strArray.length; i++) {
                if (strArray[i] == null) {
                    strArray[i] = "null";
                }
            }
            value = stringFromJNI(context, strArray[0], strArray[1], strArray[2], strArray[3], strArray[4], strArray[5], strArray[6], strArray[7], extra);
            // Pads the result on the left to at least 32 hex characters, which is 16 bytes. For
            // example "abc" gets 29 leading zeros. Longer results are left as they are.
            while (value.length() < 32) {
                value = "0" + value;
            }

            // 16 bytes give 22 Base64 characters with no padding or line breaks. The replace chain
            // then rewrites '+' and two other characters built from byte values.
            extra = Base64.encodeToString(hexToBytes(value), Base64.NO_PADDING | Base64.NO_WRAP);
            return extra.replaceAll("\\+", new String(new byte[]{0x2D}))
                    .replaceAll(new String(new byte[]{0x2F}), "_")
                    .replaceAll(new String(new byte[]{0x3D}), "");
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Turns each pair of characters into one byte, using ASCII offsets for 0-9, A-F and a-f. For
     * example "1aF0" gives {0x1A, (byte) 0xF0}.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] buffer = new byte[hexString.length() / 2];
        char[] c = hexString.toCharArray();
        // 高位和低位的半字节，非十六进制字符时沿用上一次的值
        int[] nibbles = new int[2];
        int k = 0;
        for (int i = 0; i < c.length; i += 2) {
            for (int j = 0; j < 2; j++) {
                if (c[i + j] >= '0' && c[i + j] <= '9') {
                    nibbles[j] = c[i + j] - 48;
                } else if (c[i + j] >= 'A' && c[i + j] <= 'F') {
                    nibbles[j] = (c[i + j] - 65) + 10;
                } else if (c[i + j] >= 'a' && c[i + j] <= 'f') {
                    nibbles[j] = (c[i + j] - 97) + 10;
                }
            }
            // The high nibble is shifted into the top four bits and combined with OR with the low
            // nibble.
            nibbles[0] = (nibbles[0] & 0xF) << 4;
            nibbles[1] &= 0xF;
            buffer[k] = (byte) (nibbles[0] | nibbles[1]);
            k++;
        }
        return buffer;
    }


    /**
     * Implemented in the library loaded by the static block at the end of the class.
     */
    public native String stringFromJNI(Context context, String value, String imsi, String deviceId, String imei, String wifiMac, String androidId, String channel, String versionName, String extra);

    /**
     * Static and shared by the single instance. It is set only when init receives a non-null
     * context.
     */
    private static boolean hasInited;

    private static class InstanceHolder {
        private static GlobalConfig instance = new GlobalConfig();
    }

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)";

    /**
     * 获取UA, 如果获取失败则返回一个默认的ua
     *
     * @param context context
     * @return 当前手机的UA或者默认的ua
     */
    public static String getUserAgent(Context context) {
        try {
            Logger.log("====getDefaultUserAgentString()", "");
            if (Build.VERSION.SDK_INT >= 17) {
                return DefaultUserAgentApi17.getUserAgent(context);
            }
        } catch (Exception e) {
            return DEFAULT_USER_AGENT;
        }

        try {
            // Calls the hidden WebSettings(Context, WebView) constructor with a null WebView. The
            // finally block makes it inaccessible again whether or not creation succeeds.
            Class settingsClass = android.webkit.WebSettings.class;
            Constructor constructor = settingsClass.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);// 让accessible状态为trusted

            try {
                Object settings = constructor.newInstance(context, null);
                return ((android.webkit.WebSettings) settings).getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Doesn't matter

        }

        try {
            return new android.webkit.WebView(context)
                    .getSettings().getUserAgentString();
        } catch (Exception e) {
        }
        return DEFAULT_USER_AGENT;
    }

    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the data partition size (block size × block count) to the external storage size when
     * that storage is mounted. For example 4096 × 1,000,000 blocks gives 4,096,000,000 bytes,
     * which Formatter turns into a readable string.
     */
    public static String getTotalStorage(Context context) {
        File dataDir = Environment.getDataDirectory();
        StatFs dataStatFs = new StatFs(dataDir.getPath());
        long dataBlockSize = dataStatFs.getBlockSizeLong();
        long dataBlockCount = dataStatFs.getBlockCountLong();
        long dataSize = dataBlockSize * dataBlockCount;
        long sdcardSize = 0;
        if (isSdCardMounted()) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sdCardStatFs = new StatFs(sdcardDir.getPath());
            long sdcardBlockSize = sdCardStatFs.getBlockSizeLong();
            long sdcardBlockCount = sdCardStatFs.getBlockCountLong();
            sdcardSize = sdcardBlockCount * sdcardBlockSize;
        }
        return Formatter.formatFileSize(context, dataSize + sdcardSize);

    }

    /**
     * Same sum as getTotalStorage, but it counts available blocks instead of all blocks.
     */
    public static String getAvailableStorage(Context context) {
        File dataDir = Environment.getDataDirectory();
        StatFs dataStatFs = new StatFs(dataDir.getPath());
        long dataSize = dataStatFs.getAvailableBlocksLong()
                * dataStatFs.getBlockSizeLong();

        long sdcradSize = 0;
        if (isSdCardMounted()) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sdCardStatFs = new StatFs(sdcardDir.getPath());
            sdcradSize = sdCardStatFs.getAvailableBlocksLong()
                    * sdCardStatFs.getBlockSizeLong();
        }
        return Formatter.formatFileSize(context, dataSize + sdcradSize);
    }

    /**
     * Keeps the API 17 call in its own class, which is reached only after the SDK_INT check in
     * getUserAgent.
     */
    @TargetApi(17)
    static class DefaultUserAgentApi17 {
        static String getUserAgent(Context context) {
            return android.webkit.WebSettings.getDefaultUserAgent(context);
        }
    }

    /**
     * Public location strings that init fills from preferences.
     */
    public String latitude;
    public String longitude;
    public String accuracy;

    /**
     * 位置上报时间
     */
    public String locationTime;

    static {
        // Loads the native library that holds stringFromJNI when the class is initialised. If this
        // fails, an error is thrown and GlobalConfig cannot be used.
        System.loadLibrary("net");
    }
}
