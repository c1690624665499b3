/*
 * Stand-in for the Tongdun device-fingerprint SDK, written for this project (no registry serves
 * it): no risk service; onEvent returns a black box derived from the device's identifiers.
 */
package cn.tongdun.android.shell;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import cn.tongdun.android.shell.exception.FMException;

import java.security.MessageDigest;

public class FMAgent {

    public static final String ENV_PRODUCTION = "production";

    public static void init(Context context, String env) throws FMException {
        if (context == null) {
            throw new FMException("context is null");
        }
    }

    public static String onEvent(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + Build.FINGERPRINT + "|" + Build.MODEL + "|" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (Exception e) {
            return "";
        }
    }
}
