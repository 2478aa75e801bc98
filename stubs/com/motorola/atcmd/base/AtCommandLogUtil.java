// Stand-in for the AT command service's com.motorola.atcmd.base.AtCommandLogUtil (the host's, served by
// no registry): hands on to android.util.Log.
package com.motorola.atcmd.base;

import android.util.Log;

public class AtCommandLogUtil {
    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }
}
