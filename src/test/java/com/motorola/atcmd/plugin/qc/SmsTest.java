/*
 * Checks incoming SMS under each +CNMI setting: shown as +CMT in PDU or text mode, as +CMTI when
 * stored, or not shown; +CNMA acknowledgement to the RIL, which AtSmsUtil records as "CNMA n";
 * buffering while the dial-up session is in online data mode; and +CSCB checks before the command
 * is sent to the modem.
 */
package com.motorola.atcmd.plugin.qc;

import static org.junit.Assert.assertEquals;

import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.AtSmsUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SmsTest extends HostTestBase {
    /** From +31641600986 through the service centre +31624000000: "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
    /**
     * The +CMT length counts the PDU's bytes after its service centre part: the 76 hex digits are
     * 38 bytes, less the 8 the address takes, gives 30. PART1 and PART2 give 29 and 27 the same
     * way.
     */
    private static final String CMT = "+CMT: ,30\r\n" + PDU + "\r\n";
    private static final String CMT_TEXT = "+CMT: \"+31641600986\",,\"02/08/26,19:37:41+00\"";
    /**
     * +CMS error 340: no acknowledgement was expected.
     */
    private static final String CMS_340 = "\r\n+CMS ERROR: 340\r\n";
    /** "Hi!" in two parts. */
    private static final String PART1 = "07911326040000F0440B911346610089F60008208062917314080A0500032A020100480069";
    private static final String PART2 = "07911326040000F0440B911346610089F6000820806291731408080500032A02020021";

    @Test
    public void cnmaAcknowledgesTheShownMessageToTheRil() {
        assertEquals(OK + CMT, te("AT+CNMI=2,2", "sms " + PDU));
        // A second message that arrives before the first is acknowledged shows nothing; the first
        // AT+CNMA gives OK and the next gives 340, and the RIL receives one "CNMA 1".
        assertEquals("", te("sms " + PDU));
        assertEquals(OK + CMS_340, te("AT+CNMA", "AT+CNMA"));
        assertEquals(Collections.singletonList("CNMA 1"), AtSmsUtil.getInstance().getRilReceived());
    }

    @Test
    public void aMultiPartMessageIsShownAPduAPart() {
        // Both PDUs of one multi-part message come in one event; each is shown as its own +CMT,
        // and one AT+CNMA acknowledges both.
        assertEquals(OK + "+CMT: ,29\r\n" + PART1 + "\r\n+CMT: ,27\r\n" + PART2 + "\r\n" + OK,
                te("AT+CNMI=2,2", "sms " + PART1 + " " + PART2, "AT+CNMA"));
        assertEquals(Collections.singletonList("CNMA 1"), AtSmsUtil.getInstance().getRilReceived());
    }

    @Test
    public void cnmaSetFormInPduMode() {
        // With nothing to acknowledge, AT+CNMA=2 gives 340, while 3 and an empty argument give
        // ERROR.
        assertEquals("\r\n+CNMA: (0-2)\r\n" + OK + CMS_340 + ERROR + ERROR, te("AT+CNMA=?", "AT+CNMA=2", "AT+CNMA=3", "AT+CNMA="));
        // AT+CNMA=2 after a shown message reaches the RIL as "CNMA 2", and the AT+CNMA=0 after it
        // has nothing left to acknowledge.
        assertEquals(OK + CMT + OK + CMS_340, te("AT+CNMI=2,2", "sms " + PDU, "AT+CNMA=2", "AT+CNMA=0"));
        assertEquals(Collections.singletonList("CNMA 2"), AtSmsUtil.getInstance().getRilReceived());
        // ATZ drops the pending acknowledgement, so the AT+CNMA after it gives 340.
        assertEquals(CMT + OK + CMS_340, te("sms " + PDU, "ATZ", "AT+CNMA"));
    }

    @Test
    public void cnmaInTextMode() {
        // In text mode, AT+CNMA=1 is a +CME error 4 (shown by number under CMEE=1), while the test
        // form still gives OK.
        assertEquals(OK + OK + "\r\n+CME ERROR: 4\r\n" + OK, te("AT+CMGF=1", "AT+CMEE=1", "AT+CNMA=1", "AT+CNMA=?"));
    }

    @Test
    public void cnmiSetReadAndTest() {
        assertEquals(OK + "\r\n+CNMI: 2,1,0,0,0\r\n" + OK + "\r\n+CNMI: (0-3),(0-2),(0,2),(0),(0)\r\n" + OK,
                te("AT+CNMI=2,1,0,0,0", "AT+CNMI?", "AT+CNMI=?"));
        // Values out of range and a sixth parameter give ERROR, and none of these is sent to the
        // modem.
        assertEquals(ERROR + ERROR + ERROR + ERROR, te("AT+CNMI=4", "AT+CNMI=1,3", "AT+CNMI=1,1,1", "AT+CNMI=1,1,0,0,0,0"));
        assertEquals(0, AtDevice.received().size());
    }

    @Test
    public void aNewBmWaitsForTheModemsAnswer() throws Exception {
        MODEM.delete();
        // With the third value (bm) at 2 the command must reach the modem, so it fails without the
        // device; with the device it is sent padded to five values, and the TE waits for the
        // modem's OK or ERROR.
        assertEquals(ERROR, te("AT+CNMI=2,1,2"));
        MODEM.createNewFile();
        assertEquals("", te("AT+CNMI=2,1,2", "modem +CREG: 1"));
        // While the modem's answer is pending, another +CNMI gives ERROR and is not sent.
        assertEquals(ERROR, te("AT+CNMI=2,1"));
        assertEquals(OK + "\r\n+CNMI: 2,1,2,0,0\r\n" + OK, te("modem OK", "AT+CNMI?"));
        // When the modem answers ERROR, the earlier settings stay, so the next AT+CNMI=0,0,0 is
        // sent again.
        assertEquals(ERROR + "\r\n+CNMI: 2,1,2,0,0\r\n" + OK, te("AT+CNMI=0,0,0", "modem ERROR", "AT+CNMI?"));
        assertEquals(OK, te("AT+CNMI=0,0,0", "modem OK"));
        assertEquals(Arrays.asList("AT+CNMI=2,1,2,0,0", "AT+CNMI=0,0,0,0,0", "AT+CNMI=0,0,0,0,0"), AtDevice.received());
    }

    @Test
    public void modeZeroAcknowledgesWithoutTellingTheTe() {
        // With mt 0 the message never reaches the TE, yet the plug-in still acknowledges it to the
        // RIL.
        assertEquals(OK, te("AT+CNMI=0,2", "sms " + PDU));
        assertEquals(Collections.singletonList("CNMA 1"), AtSmsUtil.getInstance().getRilReceived());
    }

    @Test
    public void textModeCmtWithAndWithoutHeaderDetails() {
        assertEquals(OK + OK + CMT_TEXT + "\r\nHow are you?\r\n", te("AT+CMGF=1", "AT+CNMI=2,2", "sms " + PDU));
        // Header details add the service centre from the "smsc" event and end with the text
        // length, 12 for "How are you?"; the first AT+CNMA acknowledges the message shown before.
        assertEquals(OK + OK + CMT_TEXT + ",145,4,0,0,\"+31624000000\",145,12\r\nHow are you?\r\n",
                te("AT+CNMA", "AT+CSDH=1", "smsc +31624000000", "sms " + PDU));
    }

    @Test
    public void storedMessageIsShownAsCmti() {
        // With mt 1 only the stored message is announced, as +CMTI with index 7; the delivered PDU
        // after it shows nothing.
        assertEquals(OK + "+CMTI: \"ME\",7\r\n", te("AT+CNMI=1,1", "stored 7", "sms " + PDU));
    }

    @Test
    public void onlineDataModeBuffersUntilTheDialUpSessionEnds() {
        // During online data mode the +CMT is held back but the RIL is acknowledged at once; "dun
        // down" shows it, and the TE's AT+CNMA then gives OK without a second RIL acknowledgement.
        assertEquals(OK, te("AT+CNMI=2,2", "dun up", "sms " + PDU));
        assertEquals(Collections.singletonList("CNMA 1"), AtSmsUtil.getInstance().getRilReceived());
        assertEquals(CMT + OK + CMS_340, te("dun down", "AT+CNMA", "AT+CNMA"));
        // A +CMTI that comes during online data mode is not shown, even after "dun down".
        assertEquals(OK, te("AT+CNMI=1,1", "dun up", "stored 3", "dun down"));
        assertEquals(Collections.singletonList("CNMA 1"), AtSmsUtil.getInstance().getRilReceived());
    }

    @Test
    public void cscbIsCheckedAndSentToTheModem() {
        // Valid forms go to the modem with no answer here; AT+CSCB=1 is sent with two empty quoted
        // lists added.
        assertEquals("", te("AT+CSCB=0,\"1,5-7\",\"0-3\"", "AT+CSCB=1", "AT+CSCB?"));
        // A malformed list and mode 2 give +CMS error 500 here without being sent, and the test
        // form is answered here.
        assertEquals("\r\n+CMS ERROR: 500\r\n\r\n+CMS ERROR: 500\r\n\r\n+CSCB: (0-1)\r\n" + OK,
                te("AT+CSCB=0,\"1,x\"", "AT+CSCB=2", "AT+CSCB=?"));
        assertEquals(Arrays.asList("AT+CSCB=0,\"1,5-7\",\"0-3\"", "AT+CSCB=1,\"\",\"\"", "AT+CSCB?"), AtDevice.received());
    }
}
