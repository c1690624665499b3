/*
 * Shows a plain text toast; duration goes straight to Toast.makeText, as LENGTH_SHORT or
 * LENGTH_LONG.
 */
package com.melneza.litemall.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
