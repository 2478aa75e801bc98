// Stand-in for the AT command service's com.motorola.atcmd.base.AtCommandHandler (the host's, served by
// no registry): the base of every AT command handler.
package com.motorola.atcmd.base;

public abstract class AtCommandHandler {
    protected ModemBase modembase;
    /** The set form's argument text must match it whole; null: no check. */
    protected String mArgRegularExpr = null;

    public AtCommandHandler(ModemBase modembase) {
        this.modembase = modembase;
    }

    public AtCommandResult handleActionCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public void reset(boolean nvm_too) {
    }

    public void cleanUp() {
    }
}
