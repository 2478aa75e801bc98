/*
 * Checks +CMEE: each set value is sent to the modem and also decides how the plug-in's +CME errors
 * reach the TE, as a number, as text or as plain ERROR; ATZ returns the mode to 0, and other
 * values give ERROR.
 */
package com.motorola.atcmd.plugin.qc;

import static org.junit.Assert.assertEquals;

import com.motorola.atcmd.base.AtDevice;

import org.junit.Test;

import java.util.Arrays;

public class CmeeTest extends HostTestBase {

    @Test
    public void theModeReachesTheModemAndShapesCmeErrors() {
        assertEquals(OK + "\r\n+CMEE: 1\r\n" + OK + "\r\n+CME ERROR: 4\r\n", te("AT+CMEE=1", "AT+CMEE?", "AT+CNMA?"));
        assertEquals(OK + "\r\n+CME ERROR: operation not supported\r\n", te("AT+CMEE=2", "AT+CNMA?"));
        // An empty set argument gives OK and is sent to the modem as AT+CMEE=0, as the list below
        // shows, so the next +CME error shows as plain ERROR.
        assertEquals(OK + ERROR, te("AT+CMEE=", "AT+CNMA?"));
        assertEquals(Arrays.asList("AT+CMEE=1", "AT+CMEE=2", "AT+CMEE=0"), AtDevice.received());
        assertEquals("\r\n+CMEE: (0-2)\r\n" + OK, te("AT+CMEE=?"));
    }

    @Test
    public void otherValuesAreErrorAndAtzResetsTheMode() {
        assertEquals(ERROR + ERROR, te("AT+CMEE=3", "AT+CMEE=\"1\""));
        assertEquals(OK + OK + "\r\n+CMEE: 0\r\n" + OK, te("AT+CMEE=2", "ATZ", "AT+CMEE?"));
    }
}
