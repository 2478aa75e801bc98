// Stand-in for the AT command service's com.motorola.atcmd.base.AtSmsUtil (the host's, served by no
// registry): the SMS settings the service keeps (AT+CMGF, AT+CSDH, +CNMI, +CSCB) and its SMS helpers.
// The RIL behind sendCNMACommandToRIL is the phone's: a plain stand-in that shows the acknowledgement
// ("RIL <- CNMA 1") and keeps it.
package com.motorola.atcmd.base;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtSmsUtil {
    private static final String TAG = "ATCMD";
    /** A text-mode cell broadcast: +CBM: <sn>,<mid>,<dcs>,<page>,<pages>, then its data. */
    private static final Pattern CBM_TEXT =
            Pattern.compile("\\+CBM: (\\d{1,5}),(\\d{1,5}),(\\d{1,3}),(\\d{1,2}),(\\d{1,2})\r\n(.*)", Pattern.DOTALL);
    /** 82 octets of cell broadcast content hold 93 septets. */
    private static final int CB_CONTENT_SEPTETS = 93;
    private static final int CB_CONTENT_OCTETS = 82;
    private static AtSmsUtil sInstance = null;

    public static class CNMI {
        public int mode, mt, bm, ds, bfr;

        public CNMI(int mode, int mt, int bm, int ds, int bfr) {
            this.mode = mode;
            this.mt = mt;
            this.bm = bm;
            this.ds = ds;
            this.bfr = bfr;
        }
    }

    public static class CSCB {
        public int mode;
        public String mids;
        public String dcss;

        public CSCB(int mode, String mids, String dcss) {
            this.mode = mode;
            this.mids = mids;
            this.dcss = dcss;
        }
    }

    private int mSmsFormatType = 0;
    private int mCsdhShowMode = 0;
    private CNMI mCnmi = new CNMI(0, 0, 0, 0, 0);
    private CSCB mCscb = new CSCB(0, "", "");
    private final List<String> mRilReceived = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized AtSmsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AtSmsUtil();
        }
        return sInstance;
    }

    /** 0 PDU, 1 text (AT+CMGF). */
    public int getSmsFormatType() {
        return mSmsFormatType;
    }

    void setSmsFormatType(int type) {
        mSmsFormatType = type;
    }

    /** 0 or 1 (AT+CSDH). */
    public int getCsdhShowMode() {
        return mCsdhShowMode;
    }

    void setCsdhShowMode(int mode) {
        mCsdhShowMode = mode;
    }

    public synchronized CNMI getCNMIconfig() {
        return new CNMI(mCnmi.mode, mCnmi.mt, mCnmi.bm, mCnmi.ds, mCnmi.bfr);
    }

    public synchronized void updateCNMIconfig(CNMI cnmi) {
        mCnmi = new CNMI(cnmi.mode, cnmi.mt, cnmi.bm, cnmi.ds, cnmi.bfr);
    }

    public synchronized void updateCSCBconfig(CSCB cscb) {
        mCscb = new CSCB(cscb.mode, cscb.mids, cscb.dcss);
    }

    /** Acknowledges the received message to the network through the RIL: 1 RP-ACK, 2 RP-ERROR. */
    public void sendCNMACommandToRIL(ModemBase mb, int n) {
        mRilReceived.add("CNMA " + n);
        System.out.println("RIL <- CNMA " + n);
    }

    /** Host side: what the RIL has received. */
    public List<String> getRilReceived() {
        return mRilReceived;
    }

    public String smsPdubyte2HexStr(byte[] pdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pdu) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** 27.005's <scts>: yy/MM/dd,hh:mm:ss±zz in the phone's time zone, zz in quarters of an hour. */
    public String timeStampFormat(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss", Locale.US);
        int quarters = TimeZone.getDefault().getOffset(millis) / (15 * 60 * 1000);
        return format.format(new Date(millis)) + (quarters < 0 ? "-" : "+")
                + String.format(Locale.US, "%02d", Math.abs(quarters));
    }

    /** The type-of-address octet: 145 international, else 129. */
    public String getAddressType(ModemBase mb, String cmd, String address) {
        return address != null && address.startsWith("+") ? "145" : "129";
    }

    /** The service centre address the phone uses. */
    public String getServiceCenterAddress(ModemBase mb, String cmd) {
        String sca = SmsManager.getDefault().getSmscAddress();
        AtCommandLogUtil.logd(TAG, cmd + ": service centre address " + sca);
        return sca;
    }

    /** The TPDU's first octet: it follows the SC address. */
    public int getFirstOctet(SmsMessage message) {
        byte[] pdu = message.getPdu();
        return pdu[1 + pdu[0]] & 0xFF;
    }

    /** The data coding scheme: it follows the originating address and the protocol identifier. */
    public int getDataCodingScheme(SmsMessage message) {
        byte[] pdu = message.getPdu();
        int address = 2 + pdu[0];
        int addressDigits = pdu[address] & 0xFF;
        return pdu[address + 2 + (addressDigits + 1) / 2 + 1] & 0xFF;
    }

    /**
     * The hex of the 88-octet PDU (3GPP TS 23.041) of a text-mode cell broadcast; null when the text
     * isn't of that form or its data can't be packed in the GSM 7-bit default alphabet.
     */
    public String parseCellBroadcaseMessageText2PDU(String text) {
        Matcher m = CBM_TEXT.matcher(text);
        if (!m.matches()) {
            return null;
        }
        String data = m.group(6);
        int septets = GsmAlphabet.countGsmSeptetsUsingTables(data, false, 0, 0);
        if (septets < 0 || septets > CB_CONTENT_SEPTETS) {
            return null;
        }
        byte[] packed;
        try {
            packed = GsmAlphabet.stringToGsm7BitPacked(
                    data + "\r".repeat(CB_CONTENT_SEPTETS - septets), 0, true, 0, 0);
        } catch (EncodeException e) {
            return null;
        }
        int serial = Integer.parseInt(m.group(1));
        int mid = Integer.parseInt(m.group(2));
        byte[] pdu = new byte[6 + CB_CONTENT_OCTETS];
        pdu[0] = (byte) (serial >> 8);
        pdu[1] = (byte) serial;
        pdu[2] = (byte) (mid >> 8);
        pdu[3] = (byte) mid;
        pdu[4] = (byte) Integer.parseInt(m.group(3));
        pdu[5] = (byte) (Integer.parseInt(m.group(4)) << 4 | Integer.parseInt(m.group(5)));
        // byte 0 of packed is the septet count
        System.arraycopy(packed, 1, pdu, 6, CB_CONTENT_OCTETS);
        return smsPdubyte2HexStr(pdu);
    }
}
