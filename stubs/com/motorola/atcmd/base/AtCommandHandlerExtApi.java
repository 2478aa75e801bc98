// Stand-in for the AT command service's com.motorola.atcmd.base.AtCommandHandlerExtApi (the host's,
// served by no registry).
package com.motorola.atcmd.base;

public interface AtCommandHandlerExtApi {
    /** Called after the handler is created and whenever ModemBase.networkService changes. */
    void handlerDepsChanged();
}
