/*
 * Owns the single CModem link and routes commands and responses through it. sendAtCommand sends a
 * command from a TE and remembers its ModemBase so that later output is forwarded there.
 * sendInternalAtCommand sends a command on the plugin's own behalf and tags it in sCurrent so
 * processResponse can use its final result instead of forwarding it. The TTY is opened when first
 * needed, and a thread running the CModem starts once it is open. All state is static, so a new
 * send overwrites the tag of one still pending.
 */
package com.motorola.atcmd.plugin.qc.psd;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.CModem;
import com.motorola.atcmd.plugin.qc.Extension.AtCNMI;

public class PsdAtManager {
    private static final String TAG   = "ATCMD";
    private static final String CR= "\r";
    public static final int CGTAUP = 1;
    public static final int CGACT = 2;
    public static final int CGDEACT = 3;
    public static final int CGPADDR = 4;
    public static final int CGPADDR2 = 5;
    public static final int CGTDNS = 6;
    public static final int CGTDNS2 = 7;
    public static final int CGTNIN = 8;
    public static final int CMEE = 9;
    public static final int UNSOL = 10;
    public static final int CNMI = 11;
    public static final int CMAX = 11;

    private static boolean sInternalCommand = false;
    private static int sCurrent;
    private static String sInterface;
    private static int sIpAddr;
    private static int sDns1;
    private static int sDns2;
    private static boolean online_data_mode = false;
    public  static boolean engine_test_mode = false;
    private static boolean recv_sighup = false;
    private static CModem sCModem = null;
    private static ModemBase mb = null;
    public static String sDunApnName = "";

    public static void sendInternalAtCommand(int cmd, String cs) {
        // Codes outside 1 to 11 clear the internal state and send nothing.
        if (!(CGTAUP <= cmd && cmd <= CNMI)) {
            sInternalCommand = false;
            sCurrent = 0;
            return;
        } else {
            if (sCModem == null) {
                sCModem = new CModem();
            }
            if (!sCModem.mTtyOpen) {
                // If the TTY cannot be opened, only a CNMI request is answered with an error;
                // other codes return quietly and leave sInternalCommand and sCurrent unchanged.
                if (!sCModem.openTTY()) {
                    if (cmd == CNMI) {
                        AtCNMI.cmodemResultERROR();
                    }
                    return;
                }
                new Thread(sCModem).start();
            }
        }
        // The tag must be set before sending so that the reply is treated as internal and not
        // forwarded to the TE.
        sInternalCommand = true;
        sCurrent = cmd;
        sCModem.sendCommand(cs + CR);
    }

    public static AtCommandResult sendAtCommand(ModemBase mbase, String c) {
        if (sCModem == null) {
            // engine_test_mode becomes true only when a TE command is the first thing to create
            // the CModem.
            engine_test_mode = true;
            sCModem = new CModem();
        }
        if (!sCModem.mTtyOpen) {
            if (!sCModem.openTTY()) {
                return new AtCommandResult(4);
            }
            new Thread(sCModem).start();
        }
        // Clearing the internal tag here means any output, including the reply to an internal
        // command still pending, is forwarded to this ModemBase.
        mb = mbase;
        sCurrent = 0;
        sInternalCommand = false;
        sCModem.sendCommand(c + CR);
        return new AtCommandResult(100);
    }

    public static void getAddrInfo() {
        sendInternalAtCommand(CGPADDR, "AT+CGPADDR=1");
    }

    public static void sendActReq(String userName, String password) {
        // Username and password are inserted as given, with no quoting, for example user a and
        // password b give AT+CGTAUP=1,0,a,b.
        String c = "AT+CGTAUP=1,0,";
        c += userName;
        c += ",";
        c += password;
        sendInternalAtCommand(CGTAUP, c);
    }

    public static void sendDeactReq() {
        sendInternalAtCommand(CGDEACT, "AT+CGACT=0,1");
    }

    public static void processResponse(String r) {
        // The upper-cased copy is used only for matching; the original text r is what gets
        // forwarded.
        String ur= r.toUpperCase();

        if (isOnline_data_mode()){
            // responses are not handled here while in online data mode
        }
        else if (ur.contains("+CGEV: NW DEACT")){
            AtCommandLogUtil.loge(TAG,"Network Deactivated Event Received!");
        }
        else{
            if (!sInternalCommand) {
                if (mb == null) {
                    AtCommandLogUtil.logd(TAG, "No TE has used the modem yet, discard the message");
                }
                // In PDU format, cell broadcast URCs are converted to PDU before forwarding
                else if (r.startsWith("\r\n+CBM:") && r.endsWith("\r\n")){
                    if (AtSmsUtil.getInstance().getSmsFormatType() == 0) {
                        String CellBroadcastMsgPdu = AtSmsUtil.getInstance().parseCellBroadcaseMessageText2PDU(r.substring(2, r.length()-2));
                        if (CellBroadcastMsgPdu != null){
                            mb.sendURC("+CBM: 88\r\n" + CellBroadcastMsgPdu + "\r\n");
                        }
                        else{
                            AtCommandLogUtil.logd(TAG, "CellBroadcastMsgPdu is  null, discard the message");
                        }
                    }
                    else{
                        mb.sendURC(r);
                    }
                }
                else{
                    mb.sendURC(r);
                }
            }
            else {
                // Only CNMI replies are used here. For other internal codes the output is neither
                // forwarded nor does it clear the tag, so it stays internal until the next send.
                switch (sCurrent) {
                    case CNMI:
                        // Only an exact, CRLF-framed OK counts as success, while any text
                        // containing ERROR counts as failure.
                        if (ur.equals("\r\nOK\r\n")){
                            AtCNMI.cmodemResultOK();
                        }
                        else if (ur.contains("ERROR")){
                            AtCNMI.cmodemResultERROR();
                        }
                        else{
                            // not the final result: the modem's answer is still to come
                            break;
                        }
                        sInternalCommand = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static int ipToInt(String addr) {
        int num=0;

        if (addr == null || addr.length() == 0) {
            return 0;
        }

        String[] addrArray = addr.split("\\.");

        for (int i=0; i < addrArray.length; i++) {
            num = num * 256 + Integer.parseInt(addrArray[i]) % 256;
        }

        return num;
    }

    public static String intToIp(int addr) {
        int[] addrArray=new int[4];

        for (int i = addrArray.length - 1; i >= 0; i--) {
            addrArray[i] = addr & 0xFF;
            addr >>= 8;
        }

        return (addrArray[0] + "." + addrArray[1] + "." + addrArray[2] + "." + addrArray[3]);
    }

    /**
     * While this is true, processResponse drops all modem output.
     */
    public static void setOnline_data_mode(boolean online_data_mode) {
        PsdAtManager.online_data_mode = online_data_mode;
    }

    public static boolean isOnline_data_mode() {
        return online_data_mode;
    }

    public static void setRecv_sighup(boolean recv_sighup) {
        PsdAtManager.recv_sighup = recv_sighup;
    }

    public static boolean isRecv_sighup() {
        return recv_sighup;
    }
}
