/*
 * Passes $QCDGEN straight to the modem. handlerDepsChanged registers the command with the parser
 * only while networkService is non-null and unregisters it otherwise. A set command sends the raw
 * input line exactly as it was typed, the read command returns code 4 and the test command returns
 * 0.
 */
package com.motorola.atcmd.plugin.qc.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtQCDGEN extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String TAG   = "ATCMD";
    private static final String mName = "$QCDGEN";

    public void handlerDepsChanged() {
        if (modembase.networkService != null) {
            modembase.getAtParser().register(mName, this);
        }
        else {
            modembase.getAtParser().unregister(mName);
        }
    }

    public AtQCDGEN(ModemBase mb) {
        super(mb);
    }

    @Override
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(4);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        String command = modembase.getAtParser().getProcessingInput();
        return PsdAtManager.sendAtCommand(modembase, command);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(0);
    }
}
