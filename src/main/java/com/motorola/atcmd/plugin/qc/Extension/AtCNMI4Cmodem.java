/*
 * Forwards an AT+CNMI setting to the modem without waiting, and later reports the modem's final
 * answer on the current modem channel. Callers share one instance from getDefault, and
 * getDefault(ModemBase) also records which modem gets the final OK or ERROR. handleSetCommand
 * copies the new values into the object returned by getCNMIconfig, marks a set as pending and
 * sends the command as internal code CNMI. resultOk or resultERROR then clear the pending mark,
 * and only resultOk commits the values through updateCNMIconfig.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

class AtCNMI4Cmodem {
    private final static String TAG    = "ATCMD";
    private final static String CMDNAME = "+CNMI";
    private static AtCNMI4Cmodem sInstance = null;
    private static ModemBase sCurrentModem = null;
    private AtSmsUtil mSmsUtilApi = null;
    private AtSmsUtil.CNMI mCNMIConfig = null;
    /**
     * True from handleSetCommand until resultOk or resultERROR consumes the answer; both ignore
     * calls while it is false.
     */
    private boolean mCModemSetActionUnfinished = false;

    AtCNMI4Cmodem() {
        mCModemSetActionUnfinished = false;
        mSmsUtilApi = AtSmsUtil.getInstance();
        mCNMIConfig = mSmsUtilApi.getCNMIconfig();
    }

    public static AtCNMI4Cmodem getDefault() {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        return sInstance;
    }

    public static AtCNMI4Cmodem getDefault(ModemBase Modem) {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        // Only the latest modem passed in receives the final result, so each caller replaces the
        // one before it.
        if (sCurrentModem == null || !sCurrentModem.equals(Modem)){
            sCurrentModem = Modem;
        }
        return sInstance;
    }

    public boolean IsUnFinished() {
        return mCModemSetActionUnfinished;
    }

    public AtCommandResult handleSetCommand(AtSmsUtil.CNMI cnmi) {
        String CommandLine = "AT+CNMI" + "=" + cnmi.mode + "," + cnmi.mt + "," + cnmi.bm + "," + cnmi.ds + "," + cnmi.bfr;
        AtCommandLogUtil.logv(TAG, "CommandLine is " + CommandLine);
        mCNMIConfig.mode = cnmi.mode;
        mCNMIConfig.mt = cnmi.mt;
        mCNMIConfig.bm = cnmi.bm;
        mCNMIConfig.ds = cnmi.ds;
        mCNMIConfig.bfr = cnmi.bfr;
        mCModemSetActionUnfinished = true;
        AtCommandLogUtil.logv(TAG,"sendAtCommandToCModem AT+CNMI");
        PsdAtManager.sendInternalAtCommand(PsdAtManager.CNMI, CommandLine);
        // Code 100 is returned at once, the same code sendAtCommand gives after sending; the real
        // OK or ERROR goes out later as a URC.
        return new AtCommandResult(100);
    }

    public void resultOk() {
        // If getDefault(ModemBase) was never called, sCurrentModem is null: nothing is sent, the
        // flag stays set and the values are not committed.
        if(mCNMIConfig !=null && sCurrentModem != null && mCModemSetActionUnfinished) {
            mCModemSetActionUnfinished = false;
            mSmsUtilApi.updateCNMIconfig(mCNMIConfig);
            sCurrentModem.sendURC("\r\nOK\r\n");
        }
    }

    public void resultERROR() {
        if(sCurrentModem != null && mCModemSetActionUnfinished) {
            mCModemSetActionUnfinished = false;
            sCurrentModem.sendURC("\r\nERROR\r\n");
        }
    }
}
