/*
 * Checks the packet data commands: the plug-in passes set, read and test forms to the modem in
 * upper case and leaves the answer to it, and answers a few read forms itself. It also covers
 * opening the line on first use, following the network service, relaying what the modem sends by
 * itself (broadcasts by +CMGF mode), and PsdAtManager's own requests.
 */
package com.motorola.atcmd.plugin.qc;

import static org.junit.Assert.assertEquals;

import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

public class PacketDataTest extends HostTestBase {
    private static final String CBM_HELLO_PDU = "000100320011C8329BFD6E341A8D46A3D168341A8D46A3D168341A8D46A3D168"
            + "341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46"
            + "A3D168341A8D46A3D100";

    @Test
    public void commandsPassThroughAndTheModemAnswersTheTe() {
        // Nothing reaches the TE yet: the final result of a passed-on command comes only from the
        // modem.
        assertEquals("", te("AT+CGDCONT=1,\"IP\",\"internet\"", "AT+CGACT?", "AT+cgatt=?", "AT+CGQREQ?",
                "AT+CGQMIN=1,2", "AT+CGEQREQ=?", "AT+CGEQMIN?", "AT+CGCMOD=?", "AT$QCDGEN=1,100"));
        // The lower-case AT+cgatt=? arrives at the modem as AT+CGATT=?.
        assertEquals(Arrays.asList("AT+CGDCONT=1,\"IP\",\"internet\"", "AT+CGACT?", "AT+CGATT=?", "AT+CGQREQ?",
                "AT+CGQMIN=1,2", "AT+CGEQREQ=?", "AT+CGEQMIN?", "AT+CGCMOD=?", "AT$QCDGEN=1,100"),
                AtDevice.received());
        // In the Java source "\\n" is a backslash and n, which AtHost turns into CR LF; the
        // modem's answer then reaches the TE framed by CR LF.
        assertEquals("\r\n+CGDCONT: 1,\"IP\",\"internet\"\r\n\r\nOK\r\n", te("modem +CGDCONT: 1,\"IP\",\"internet\"\\n\\nOK"));
    }

    @Test
    public void readFormsThatStayHereAnswerError() {
        // These forms are answered here (two ERRORs, then OK for the test form), and nothing is
        // sent to the modem.
        assertEquals(ERROR + ERROR + OK, te("AT+CGCMOD?", "AT$QCDGEN?", "AT$QCDGEN=?"));
        assertEquals(0, AtDevice.received().size());
    }

    @Test
    public void theLineOpensOnFirstUseAndIsErrorWhenItCannot() throws Exception {
        MODEM.delete();
        // Without the device the line cannot open, so the command gives ERROR and is not sent;
        // once the file exists, the same command opens the line and is sent.
        assertEquals(ERROR, te("AT+CGATT?"));
        assertEquals(0, AtDevice.received().size());
        MODEM.createNewFile();
        assertEquals("", te("AT+CGATT?"));
        assertEquals(Arrays.asList("AT+CGATT?"), AtDevice.received());
    }

    @Test
    public void handlersFollowTheNetworkService() {
        te("network off");
        // Without the network service every packet command here gives ERROR, except +CGQMIN, which
        // is still sent; after "network on", +CGACT is sent again.
        assertEquals(ERROR + ERROR + ERROR + ERROR + ERROR + ERROR + ERROR + ERROR, te("AT+CGACT?", "AT+CGATT?",
                "AT+CGDCONT?", "AT+CGQREQ?", "AT+CGEQREQ?", "AT+CGEQMIN?", "AT+CGCMOD=?", "AT$QCDGEN=1"));
        assertEquals("", te("AT+CGQMIN?", "network on", "AT+CGACT?"));
        assertEquals(Arrays.asList("AT+CGQMIN?", "AT+CGACT?"), AtDevice.received());
    }

    @Test
    public void whatTheModemSendsByItselfReachesTheTe() {
        // Opens the line first, so that the modem's own output has a reader.
        te("AT+CGATT?");
        assertEquals("\r\n+CREG: 1\r\n", te("modem +CREG: 1"));
        // The base class left PDU mode on, so the text broadcast becomes +CBM: 88 and a PDU; text
        // with a character it cannot take in PDU mode shows nothing, and in text mode the
        // broadcast is shown as the modem sent it.
        assertEquals("+CBM: 88\r\n" + CBM_HELLO_PDU + "\r\n", te("modem +CBM: 1,50,0,1,1\\nHello"));
        assertEquals("", te("modem +CBM: 1,50,0,1,1\\n\u4e2d"));
        assertEquals(OK + "\r\n+CBM: 1,50,0,1,1\r\nHello\r\n", te("AT+CMGF=1", "modem +CBM: 1,50,0,1,1\\nHello"));
    }

    @Test
    public void whatTheModemSendsBeforeAnyTeCommandDoesNotStopTheLine() throws Exception {
        Field mb = PsdAtManager.class.getDeclaredField("mb");
        mb.setAccessible(true);
        // The reflection sets PsdAtManager's static field mb to null; the lines after it check
        // that the modem's output, solicited or not, still flows to the TE and that the line keeps
        // working.
        mb.set(null, null);
        assertEquals(OK, te("AT+CNMI=0,0,2", "modem OK", "modem +CREG: 1"));
        assertEquals("\r\n+CGATT: 1\r\n" + OK, te("AT+CGATT?", "modem +CGATT: 1", "AT+CNMI=0,0,0", "modem OK"));
    }

    @Test
    public void networkDeactivationAndOnlineDataModeAreNotRelayed() {
        te("AT+CGATT?");
        // Network deactivation and a RING between "dun up" and "dun down" show nothing on the TE.
        assertEquals("", te("modem +CGEV: NW DEACT", "dun up", "modem RING", "dun down"));
    }

    @Test
    public void psdRequestsReachTheModem() {
        PsdAtManager.sendActReq("user", "secret");
        PsdAtManager.sendDeactReq();
        PsdAtManager.getAddrInfo();
        // Each static request call sends one command straight to the modem, with the given user
        // and password placed unquoted in the first.
        assertEquals(Arrays.asList("AT+CGTAUP=1,0,user,secret", "AT+CGACT=0,1", "AT+CGPADDR=1"), AtDevice.received());
        // ipToInt and intToIp round-trip a dotted address unchanged.
        assertEquals("200.100.50.25", PsdAtManager.intToIp(PsdAtManager.ipToInt("200.100.50.25")));
    }
}
