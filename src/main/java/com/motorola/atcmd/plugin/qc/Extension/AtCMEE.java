/*
 * Keeps the +CMEE setting locally and answers read and test forms itself. On a set it pushes the
 * new value to the modem and stores it in ModemBase share data under KEY_CMEE.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCMEE extends AtCommandHandler {
    private int mCmee = 0;

    /**
     * Accepts an empty argument or a single digit 0, 1 or 2.
     */
    private static final String ARG_REG_EXPR = "[012]?";
    private static final String TAG = "ATCMD";

    public AtCMEE(ModemBase pModembase) {
        super(pModembase);
        mArgRegularExpr = ARG_REG_EXPR;
        modembase.getAtParser().register("+CMEE", this);
        AtCommandLogUtil.logd(TAG, "Construct a new CMEE handler");
        // Starting from reset publishes 0 to share data as soon as the handler exists.
        reset(false);
    }

    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd(TAG, "CMEE: " + mCmee);
        return new AtCommandResult("+CMEE: " + mCmee);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {

        if (args.length == 0) {
            // If no param specified, set mCmee to default value 0
            mCmee = 0;
        } else {
            // The cast expects the parser to supply the argument as an Integer; for AT+CMEE=2 this
            // gives 2 and sends AT+CMEE=2.
            mCmee = (Integer) args[0];
        }

        PsdAtManager.sendInternalAtCommand(PsdAtManager.CMEE, "AT+CMEE=" + mCmee);
        updateShareData();

        return new AtCommandResult(0);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CMEE: (0-2)");
    }

    public void reset(boolean nvm_too) {
        mCmee = 0;
        updateShareData();
    }
    
    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEE, mCmee);
    }

}
