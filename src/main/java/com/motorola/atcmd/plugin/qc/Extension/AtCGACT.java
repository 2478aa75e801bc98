/*
 * Pass-through handler for the +CGACT AT command. Each request form is either rebuilt or taken as
 * typed, then sent on through PsdAtManager.sendAtCommand, and its result goes straight back to the
 * parser. handlerDepsChanged ties the handler's presence in the parser to
 * modembase.networkService: it registers the handler when that service exists, and unregisters and
 * cleans up when it is gone.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCGACT extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String mName = "+CGACT";
    private static final String TAG = "ATCMD";

    public AtCGACT(ModemBase pModembase) {
        super(pModembase);
    }

    public void handlerDepsChanged() {
        if (modembase.networkService != null) {
            // Re-enable the AT+CGACT cmd handler
            modembase.getAtParser().register(mName, this);
            AtCommandLogUtil.logd(TAG, mName + " registered into the atcmd fw!");

        } else {
            // Disable the AT+CGACT cmd holder
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, mName + " unregistered from the atcmd fw!");
            cleanUp();
        }
    }

    public AtCommandResult handleReadCommand() {

        final String command = "AT" + mName + "?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleSetCommand(Object[] args) {

        // The set form's arguments are not rebuilt from args; the whole input line the parser is
        // processing is forwarded as typed.
        final String command = modembase.getAtParser().getProcessingInput();
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleTestCommand() {

        final String command = "AT" + mName + "=?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }
}
