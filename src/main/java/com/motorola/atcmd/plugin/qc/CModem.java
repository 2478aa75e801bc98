/*
 * Owns the modem tty device named by ModemBase.getRilModemDevName and relays what it reads to the
 * packet-data AT manager. run opens the device through openTTY, then reads in a loop and hands
 * each non-null chunk to PsdAtManager.processResponse. The loop stops only when a read throws
 * AtDeviceException, and the device is closed after that. sendCommand writes on the same device,
 * and mTtyOpen is the shared flag that keeps open and close from repeating.
 */
package com.motorola.atcmd.plugin.qc;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.AtDeviceException;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class CModem implements Runnable {
    private String DEVNAME = ModemBase.getRilModemDevName();
    private static final String TAG = "ATCMD";
    private AtDevice mAtDev = new AtDevice(DEVNAME);
    /**
     * Set from the result of mAtDev.open() and reset by closeTTY; finalize relies on it, so a
     * device that was never opened is not closed.
     */
    public boolean mTtyOpen = false;
    private byte[] mResponseBuffer = new byte[64];

    protected void finalize() throws Throwable {
        closeTTY();
    }

    public CModem() {
        AtCommandLogUtil.logd(TAG, "CModem constructed");
    }

    public void run() {
        if (openTTY() == true) {
            boolean loop = true;
            while(loop) {
                try {
                    // A null result means no data arrived this time, so the loop simply reads
                    // again.
                    String line = readResponse(500);
                    if(line != null) {
                        PsdAtManager.processResponse(line);
                    }
                }
                catch (AtDeviceException e) {
                    loop = false;
                }
            }
            closeTTY();
        }
    }

    public void sendCommand(String command)
    {
        if (mAtDev != null)
            mAtDev.writeData(command);
    }

    public String readResponse(int timeout_ms) throws AtDeviceException
    {
        byte[] rdata;
        String response;

        if (mAtDev != null) {
            rdata =  mAtDev.readTtyData();
            if (rdata != null) {
                response = new String(rdata);
                AtCommandLogUtil.loge(TAG, "Response: " + response);
                return response;
            }
        }
        return null;
    }

    public synchronized boolean openTTY() {
        if(mTtyOpen == false) {
            if(mAtDev != null) {
                mTtyOpen = mAtDev.open();
            }
        }
        return mTtyOpen;
    }

    public void closeTTY() {
        if(mTtyOpen == true) {
            if(mAtDev != null) {
                mAtDev.close();
                mTtyOpen = false;
            }
        }
    }
}
