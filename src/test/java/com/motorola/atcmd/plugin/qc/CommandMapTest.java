/*
 * Checks which commands the plug-in offers: thirteen while the modem device file exists, only
 * +CNMA without it, and all but +CGCMOD when the customer id is verizon.
 */
package com.motorola.atcmd.plugin.qc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.motorola.atcmd.example.AtHost;
import com.motorola.os.Build;

import org.junit.Test;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

public class CommandMapTest extends HostTestBase {

    private static Map commandMap() throws Exception {
        // A new host reads the map as things stand now; the base class's host was made before the
        // test changed the device file or the customer id. Its TE output is discarded.
        return new AtHost(new PrintStream(OutputStream.nullOutputStream())).getCommandHandlerMap();
    }

    @Test
    public void everyCommandWhileTheModemDeviceExists() {
        Map map = host.getCommandHandlerMap();
        assertEquals("[$QCDGEN, +CGACT, +CGATT, +CGCMOD, +CGDCONT, +CGEQMIN, +CGEQREQ, +CGQMIN, +CGQREQ,"
                + " +CMEE, +CNMA, +CNMI, +CSCB]", new TreeSet(map.keySet()).toString());
        // Handler class names are nested binary names with a dot, the same strings AtHost loads
        // with Class.forName.
        assertEquals("com.motorola.atcmd.plugin.qc.Mot.AtQCDGEN", map.get("$QCDGEN"));
        assertEquals("com.motorola.atcmd.plugin.qc.Extension.AtCNMA", map.get("+CNMA"));
    }

    @Test
    public void onlyCnmaWithoutTheModemDevice() throws Exception {
        MODEM.delete();
        assertEquals(Collections.singleton("+CNMA"), commandMap().keySet());
    }

    @Test
    public void noCgcmodForVerizon() throws Exception {
        Build.CUSTOMERID = "verizon";
        try {
            Map map = commandMap();
            assertFalse(map.containsKey("+CGCMOD"));
            // Twelve is the thirteen commands above less +CGCMOD.
            assertEquals(12, map.size());
        } finally {
            // Restored in finally, so a failing assertion cannot leave later tests running as
            // verizon.
            Build.CUSTOMERID = "";
        }
    }
}
