// Stand-in for the AT command service's com.motorola.atcmd.base.AtDevice (the host's, served by no
// registry), the RIL modem's tty, with a plain stand-in of the modem behind it: not a modem emulation.
// Nothing answers by itself: what the modem receives is shown ("modem <- AT+CGDCONT?") and kept, and the
// host side makes the modem send (send) or unplugs it (unplug).
package com.motorola.atcmd.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AtDevice {
    /** How long readTtyData() waits for the modem, within CModem's 500 ms. */
    private static final long READ_WAIT_MS = 400;
    private static final long HOST_WAIT_MS = 5000;

    private static final Object sLock = new Object();
    private static final List<String> sReceived = Collections.synchronizedList(new ArrayList<String>());
    private static AtDevice sOpenLine = null;
    /** What the modem sends, until the line takes it. */
    private static byte[] sChunk = null;
    /** The line took a chunk and hasn't come back for the next one. */
    private static boolean sHandling = false;
    private static boolean sUnplugged = false;
    /** The thread that reads the line (CModem's). */
    private static Thread sReader = null;

    private final String mDevName;

    public AtDevice(String devName) {
        mDevName = devName;
    }

    /** Opens the line: true when the device exists. */
    public boolean open() {
        synchronized (sLock) {
            if (!new File(mDevName).exists()) {
                return false;
            }
            sOpenLine = this;
            sUnplugged = false;
            return true;
        }
    }

    public void close() {
        synchronized (sLock) {
            if (sOpenLine == this) {
                sOpenLine = null;
            }
            sLock.notifyAll();
        }
    }

    public void writeData(String data) {
        String command = data.trim();
        sReceived.add(command);
        System.out.println("modem <- " + command);
    }

    /** The next chunk that the modem sent, or null when none came within a short while. */
    public byte[] readTtyData() throws AtDeviceException {
        synchronized (sLock) {
            sReader = Thread.currentThread();
            sHandling = false;
            sLock.notifyAll();
            long end = System.currentTimeMillis() + READ_WAIT_MS;
            while (sChunk == null && !sUnplugged && waitUntil(end)) {
            }
            if (sUnplugged) {
                throw new AtDeviceException("modem unplugged");
            }
            byte[] chunk = sChunk;
            sChunk = null;
            sHandling = chunk != null;
            return chunk;
        }
    }

    /** Host side: the modem sends the text, framed by CR LF; returns once the line has handled it. */
    public static void send(String text) {
        synchronized (sLock) {
            if (sOpenLine == null) {
                return;
            }
            sChunk = ("\r\n" + text + "\r\n").getBytes();
            sHandling = false;
            sLock.notifyAll();
            long end = System.currentTimeMillis() + HOST_WAIT_MS;
            while ((sChunk != null || sHandling) && sOpenLine != null && waitUntil(end)) {
            }
        }
    }

    /**
     * Host side: from now on reads throw, until the line is opened again; returns once it is closed and
     * its reader has ended.
     */
    public static void unplug() {
        Thread reader;
        synchronized (sLock) {
            sUnplugged = true;
            sChunk = null;
            sLock.notifyAll();
            long end = System.currentTimeMillis() + HOST_WAIT_MS;
            while (sOpenLine != null && waitUntil(end)) {
            }
            reader = sReader;
            sReader = null;
        }
        try {
            if (reader != null) {
                reader.join(HOST_WAIT_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Host side: what the modem has received, a command a line. */
    public static List<String> received() {
        return sReceived;
    }

    private static boolean waitUntil(long end) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        try {
            sLock.wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
