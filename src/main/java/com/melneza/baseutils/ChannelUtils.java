/*
 * Reads the install channel from the app's own manifest meta-data, falling back to a fixed name
 * when it is absent.
 */
package com.melneza.baseutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtils {

    private static final String DEFAULT_CHANNEL = "default";

    /**
     * 渠道号取自 manifest 的 meta-data "CHANNEL"，没有时为 default
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                // String.valueOf also turns a meta-data value that the Bundle holds as a number
                // into text.
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (Exception e) {
            // Any failure is only printed, and the method falls through to the default.
            e.printStackTrace();
        }
        return DEFAULT_CHANNEL;
    }
}
