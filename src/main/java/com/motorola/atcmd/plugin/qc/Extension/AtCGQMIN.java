/*
 * Relays the +CGQMIN AT command to the modem through PsdAtManager.sendAtCommand. Unlike the
 * handlers that react to network service changes, it registers itself in its constructor and stays
 * registered.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCGQMIN extends AtCommandHandler {
    private static final String mName = "+CGQMIN";

    public AtCGQMIN(ModemBase pModembase) {
        super(pModembase);
        modembase.getAtParser().register(mName, this);
    }

    public AtCommandResult handleReadCommand() {
        final String command = "AT" + mName + "?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        // Set requests are sent as the parser's current input line rather than rebuilt from args.
        final String command = modembase.getAtParser().getProcessingInput();
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    public AtCommandResult handleTestCommand() {
        final String command = "AT" + mName + "=?";
        return PsdAtManager.sendAtCommand(modembase, command);
    }

}
