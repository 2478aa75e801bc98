/*
 * Base of the plug-in tests: before each test it creates the modem device file, fixes the time
 * zone and starts an AtHost that writes into a buffer. It then sets PDU mode without header
 * details, resets with ATZ and empties the static lists of what the modem and the RIL received, so
 * each test sees only its own traffic. te() plays lines and returns what the TE was shown, and
 * each test ends with host.end().
 */
package com.motorola.atcmd.plugin.qc;

import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.example.AtHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.TimeZone;

/** Each test runs a TE session through the example host, with the modem device present. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    static final String OK = "\r\nOK\r\n";
    static final String ERROR = "\r\nERROR\r\n";
    /**
     * Whether this file exists decides whether the modem line can open and which commands the
     * plug-in offers.
     */
    static final File MODEM = new File(ModemBase.getRilModemDevName());

    private final ByteArrayOutputStream mTe = new ByteArrayOutputStream();
    AtHost host;

    @Before
    public void startSession() throws Exception {
        MODEM.createNewFile();
        // Fixed to UTC so that times the plug-in formats do not depend on the machine the tests
        // run on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Autoflush pushes every println into the buffer before te() reads it.
        host = new AtHost(new PrintStream(mTe, true));
        te("AT+CMGF=0", "AT+CSDH=0", "ATZ");
        // These lists are static and outlive a host, so they are cleared after setup to drop
        // earlier tests' and setup's own entries.
        AtDevice.received().clear();
        AtSmsUtil.getInstance().getRilReceived().clear();
    }

    @After
    public void endSession() {
        host.end();
    }

    /** Hands the lines to the host; gives what the TE was shown meanwhile. */
    String te(String... lines) {
        for (String line : lines) {
            host.line(line);
        }
        String shown = mTe.toString();
        // Emptied after reading, so the next te() call returns only new output.
        mTe.reset();
        return shown;
    }
}
