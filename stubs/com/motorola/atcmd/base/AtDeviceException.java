// Stand-in for the AT command service's com.motorola.atcmd.base.AtDeviceException (the host's, served
// by no registry): the tty failed.
package com.motorola.atcmd.base;

public class AtDeviceException extends Exception {
    public AtDeviceException(String message) {
        super(message);
    }
}
