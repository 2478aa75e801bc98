/*
 * Handler for +CGCMOD that relays set and test requests to the modem via
 * PsdAtManager.sendAtCommand. Its registration follows modembase.networkService: when the service
 * is present the handler is registered, and when it is absent the handler is unregistered and
 * cleanUp is run.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCGCMOD extends AtCommandHandler implements AtCommandHandlerExtApi  {

    private static final String mName = "+CGCMOD";
    private static final String TAG = "ATCMD";

    public AtCGCMOD(ModemBase pModembase) {
        super(pModembase);
    }

    public void handlerDepsChanged() {
        if (modembase.networkService != null) {
            // Re-enable the AT+CGCMOD cmd handler 
            modembase.getAtParser().register(mName, this);
            AtCommandLogUtil.logd(TAG, mName + " registered into the atcmd fw!");
        } else {
            // Disable the AT+CGCMOD cmd holder
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, mName + " unregistered from the atcmd fw!");
            cleanUp();
        }
    }

    public AtCommandResult handleReadCommand() {
        // The read form never reaches the modem; it answers at once with a result built from code
        // 4.
        return  new AtCommandResult(4);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        // The full input line held by the parser is sent, which carries whatever parameters the
        // user gave.
        final String command = modembase.getAtParser().getProcessingInput();
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleTestCommand() {
        // The test form is rebuilt here as AT+CGCMOD=?.
        final String command = "AT" + mName + "=?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }

}
