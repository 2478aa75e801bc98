// Stand-in for the AT command service's com.motorola.atcmd.base.ModemBase (the host's, served by no
// registry): the service's link to one TE, the terminal that types AT commands.
package com.motorola.atcmd.base;

import android.content.Context;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.Map;

public class ModemBase {
    /** Values the framework shares between handlers. */
    public enum ShareDataKey { KEY_CMEE }

    /** Where the RIL modem device is when the system property atcmd.modem doesn't say. */
    private static final String DEFAULT_RIL_MODEM_DEV = "/dev/smd0";

    public Context appcontext;
    /** The telephony network service while the host has one, else null. */
    public Object networkService = null;

    private final PrintStream mTe;
    private final Map<ShareDataKey, Object> mShareData = new EnumMap<ShareDataKey, Object>(ShareDataKey.class);
    private final AtParser mAtParser = new AtParser(this);

    public ModemBase(Context appcontext, PrintStream te) {
        this.appcontext = appcontext;
        mTe = te;
    }

    public AtParser getAtParser() {
        return mAtParser;
    }

    /** Writes the text to the TE at once; any thread may call it. */
    public void sendURC(String text) {
        synchronized (mTe) {
            mTe.print(text);
            mTe.flush();
        }
    }

    public synchronized void setShareData(ShareDataKey key, Object value) {
        mShareData.put(key, value);
    }

    synchronized Object getShareData(ShareDataKey key) {
        return mShareData.get(key);
    }

    public static String getRilModemDevName() {
        return System.getProperty("atcmd.modem", DEFAULT_RIL_MODEM_DEV);
    }
}
