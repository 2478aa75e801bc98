/*
 * Handles +CGQREQ by passing each request to the modem with PsdAtManager.sendAtCommand and
 * returning that result. handlerDepsChanged registers the handler while modembase.networkService
 * is present and unregisters it when that service is null.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCGQREQ extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String mName = "+CGQREQ";
    private static final String TAG = "ATCMD";

    public void handlerDepsChanged() {
        if (modembase.networkService != null) {
            // Re-enable the AT+CGQREQ cmd handler
            modembase.getAtParser().register(mName, this);
        } else {
            // Disable the AT+CGQREQ cmd holder
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
        }
    }

    public AtCGQREQ(ModemBase pModembase) {
        super(pModembase);
    }

    public AtCommandResult handleReadCommand() {
        // The read form is the fixed string AT+CGQREQ?, and the test form below is AT+CGQREQ=?.
        final String command = "AT" + mName + "?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        // For set, the user's parameters travel inside the parser's current input line, which is
        // forwarded whole; args is not consulted.
        final String command = modembase.getAtParser().getProcessingInput();
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleTestCommand() {
        final String command = "AT" + mName + "=?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }
}
