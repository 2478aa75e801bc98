/*
 * Handles +CNMI, which sets, reports and lists how new-SMS indications reach the terminal, and
 * turns SMS broadcasts into +CMT or +CMTI unsolicited results. handlerDepsChanged registers both
 * the broadcast receiver and the command once; cleanUp unregisters the receiver. The receiver
 * reads the stored CNMI configuration from AtSmsUtil on every broadcast. It either acknowledges
 * the message to the RIL at once, parks the text in an in-memory ring buffer while the link is in
 * online data mode, or records it in AtCNMA and sends it when no earlier indication is pending. A
 * data-link-down broadcast flushes the ring buffer into URCs and into AtCNMA's buffered list. Set
 * commands that change <bm> are handed to AtCNMI4Cmodem; others update the configuration directly.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCNMI extends AtCommandHandler implements AtCommandHandlerExtApi {
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+CNMI";
    // body of incoming SMSes
    private static final String SMS_BODY_RECV_ACTION =
            "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Guards the one-time registration in handlerDepsChanged and tells cleanUp whether there is a
     * receiver to unregister.
     */
    private boolean mReady = false;
    private static final String SMS_URI_RECV_ACTION =
        "android.provider.Telephony.SMS_RECEIVED_STORED";
    /**
     * Holds indications that arrive while in mode 2 and online data mode, until the data-link-down
     * broadcast triggers flush.
     */
    private SmsIndicationsBuffer mSmsbf = new SmsIndicationsBuffer();

    private BroadcastReceiver mSmsReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The full-message broadcast drives +CMT; it is acted on only when <mt> is 2, and in
            // modes 0 to 3.
            if (SMS_BODY_RECV_ACTION.equals(intent.getAction())) {
                AtSmsUtil.CNMI cnmi = mSmsUtilApi.getCNMIconfig();

                switch (cnmi.mode) {
                    case 0:
                    case 1:  /* discard rec */
                    case 2:
                    case 3:
                        // In mode 1 during online data mode the message is dropped with no URC and
                        // no acknowledgement; in every other listed mode processing continues.
                        if (!((cnmi.mode == 1) && PsdAtManager.isOnline_data_mode())) {
                            if (cnmi.mt == 2) {
                                Bundle bundle = intent.getExtras();
                                if (null != bundle) {
                                    SmsMessage[] messages = Telephony.Sms.Intents
                                            .getMessagesFromIntent(intent);

                                    String readinfo = null;
                                    if (mSmsUtilApi.getSmsFormatType() == 0) {

                                        // An empty message array yields no indication at all, and
                                        // no RIL acknowledgement either.
                                        if (messages.length >= 1) {
                                            readinfo = "";
                                            for (SmsMessage msgInfo : messages) {
                                                // The first PDU octet holds the length of the
                                                // service-centre address that precedes the TPDU, and
                                                // the +CMT <length> counts only the TPDU. For
                                                // example, a 30-byte PDU starting with 7 reports 30
                                                // - 1 - 7 = 22.
                                                int realPduLen = msgInfo.getPdu().length
                                                        - 1
                                                        - msgInfo.getPdu()[0];

                                                // Each part of a multi-part message gets its own
                                                // +CMT line pair, all joined into one string that is
                                                // then buffered, recorded or dropped as a whole.
                                                readinfo += "+CMT: ,"
                                                        + realPduLen
                                                        + "\r\n"
                                                        + mSmsUtilApi
                                                        .smsPdubyte2HexStr(msgInfo.getPdu())
                                                        + "\r\n";
                                            }

                                            // Buffered messages are RP-ACKed immediately because
                                            // nobody can answer +CNMA while in data mode; this is
                                            // why AtCNMA later drops buffered entries without
                                            // contacting the RIL.
                                            if ((cnmi.mode == 2) && PsdAtManager.isOnline_data_mode()) {
                                                mSmsbf.add(readinfo);
                                                mSmsUtilApi.sendCNMACommandToRIL(modembase, AtCNMA.CNMA_SEND_RP_ACK);
                                            } else if (cnmi.mode == 0) {
                                                // Mode 0 sends no URC; the message is acknowledged
                                                // at once and readinfo is discarded.
                                                mSmsUtilApi.sendCNMACommandToRIL(modembase, AtCNMA.CNMA_SEND_RP_ACK);
                                            } else {
                                                AtCommandLogUtil.logv(TAG, "AtCNMI: adding new unAcknowledged message: " + readinfo);

                                                /* Add the new notification to the unAcknowledgedNotifications */
                                                AtCNMA.addNotification(readinfo);
                                                // The URC goes out only when this is the sole
                                                // pending entry; otherwise it waits in AtCNMA's
                                                // list, and AtCNMA's next acknowledgement clears it.
                                                if (AtCNMA.canSendNotificationToTE()) {
                                                    /* Send the URC */
                                                    modembase.sendURC(readinfo);
                                                }
                                            } /* mode */
                                        } /* messages.length */
                                    } else {/* CMGF=1 */
                                        String messageBody;

                                        StringBuffer msgBody = new StringBuffer();
                                        // In text mode the parts' display bodies are joined into
                                        // one body, while the sender and timestamp come from the
                                        // first part only.
                                        for (int i = 0; i < messages.length; i++) {
                                            msgBody.append(messages[i].getDisplayMessageBody());
                                        }
                                        messageBody = msgBody.toString();

                                        // Sender Number
                                        String number = messages[0].getOriginatingAddress();
                                        // Time Stamp
                                        long timeStamp = messages[0].getTimestampMillis();

                                        // The CSDH show mode picks the short "<oa>",,"<scts>"
                                        // header for 0, and the long header with address types,
                                        // first octet, PID, DCS, service centre and length for any
                                        // other value.
                                        if (mSmsUtilApi.getCsdhShowMode() == 0) {
                                            // +CMT: "<oa>",,"<scts>"
                                            readinfo = "+CMT: " + "\"" + number
                                                    + "\"" + ",,"
                                                    + "\"" + mSmsUtilApi.timeStampFormat(timeStamp)
                                                    + "\"" + "\r\n"
                                                    + messageBody + "\r\n";
                                        } else {
                                            // fetch SCA from SC
                                            String scaHeader = mSmsUtilApi.getServiceCenterAddress(modembase, CMDNAME);
                                            // The service-centre address is fetched first, because
                                            // its type is derived from the fetched string.
                                            String scaTypeHeader = mSmsUtilApi.getAddressType(modembase, CMDNAME, scaHeader);
                                            // +CMT: "<oa>",,"<scts>",<tooa>,<fo>,<pid>,<dcs>,"<sca>",<tosca>,<length>
                                            readinfo = "+CMT: " + "\"" + number + "\"" + ",,"
                                                    + "\""
                                                    + mSmsUtilApi.timeStampFormat(timeStamp)
                                                    + "\","
                                                    + mSmsUtilApi
                                                    .getAddressType(modembase, CMDNAME, number)
                                                    + ","
                                                    + mSmsUtilApi.getFirstOctet(messages[0])
                                                    + ","
                                                    + messages[0].getProtocolIdentifier()
                                                    + ","
                                                    + mSmsUtilApi.getDataCodingScheme(messages[0])
                                                    + ","
                                                    + "\"" + scaHeader + "\""
                                                    + "," + scaTypeHeader
                                                    + ","
                                                    + messageBody.length()
                                                    + "\r\n"
                                                    + messageBody + "\r\n";
                                        }

                                        /* +CNMI indicate */
                                        if (cnmi.mode == 2 && PsdAtManager.isOnline_data_mode()) {
                                            // The same three-way decision as in PDU mode: buffer
                                            // and RP-ACK in mode 2 during online data mode, RP-ACK
                                            // only in mode 0, otherwise record in AtCNMA and send
                                            // when no other indication is pending.
                                            mSmsbf.add(readinfo);
                                            mSmsUtilApi.sendCNMACommandToRIL(modembase, AtCNMA.CNMA_SEND_RP_ACK);
                                        } else if (cnmi.mode == 0) {
                                            mSmsUtilApi.sendCNMACommandToRIL(modembase, AtCNMA.CNMA_SEND_RP_ACK);
                                        } else {
                                            AtCommandLogUtil.logd(CMDNAME, "adding new unAcknowledged message: "
                                                    + readinfo);

                                            /* Add the new notification to the unAcknowledgedNotifications */
                                            AtCNMA.addNotification(readinfo);
                                            if (AtCNMA.canSendNotificationToTE()) {
                                                /* Send the URC */
                                                modembase.sendURC(readinfo);
                                            }
                                        }
                                    }
                                }
                            }
                        } /* mode */
                        break;
                    default:
                        break;
                }
            } else if (SMS_URI_RECV_ACTION.equals(intent.getAction())) {
                // The stored-message broadcast drives +CMTI, only when <mt> is 1; mode 0 has no
                // case, so it produces nothing here.
                AtSmsUtil.CNMI cnmi = mSmsUtilApi.getCNMIconfig();

                switch (cnmi.mode) {
                    case 1:  /* discard rec */
                    case 2:
                    case 3:
                        if (!((cnmi.mode == 1) && PsdAtManager.isOnline_data_mode())) {
                            if (cnmi.mt == 1) {
                                Bundle bundle = intent.getExtras();
                                if (null != bundle) {
                                    String readinfo;
                                    String receivedSmsUriStr = (String) bundle.get("uri");
                                    // The message index is taken from the "uri" extra's path. A
                                    // path of "/5" becomes "5" after dropping the leading slash,
                                    // which gives index 5.
                                    Uri receivedSmsUri = Uri.parse(receivedSmsUriStr);

                                    String receivedSmsIndex = receivedSmsUri.getEncodedPath();

                                    int index = Integer.parseInt(receivedSmsIndex.substring(1));

                                    // +CMTI: <mem1>,<index>
                                    readinfo = "+CMTI: \"ME\"" + "," + index + "\r\n";

                                    // indicate according to <mode>
                                    if (cnmi.mode == 2
                                            && PsdAtManager.isOnline_data_mode()) {
                                        // +CMTI needs no +CNMA, so it is neither recorded in
                                        // AtCNMA nor acknowledged to the RIL. When not buffered,
                                        // it is sent only if AtCNMA has at most one pending direct
                                        // entry.
                                        mSmsbf.add(readinfo);
                                    } /*
                                       * If it is ok send notifications directly to
                                       * TE
                                       */
                                    else if (AtCNMA.canSendNotificationToTE()) {
                                        /* Send the URC */
                                        modembase.sendURC(readinfo);
                                    }
                                }
                            }
                        } /* mode 1 && ONLINE_DATA_MODE */
                        break;
                    default:
                        break;
                }
            } else if ("com.motorola.intent.action.ATCMD_DUN_DOWN".equals(intent
                    .getAction())) {
                AtCommandLogUtil.logv(CMDNAME, "online mode release");
                // When the data link goes down, every indication parked during online data mode is
                // sent, and each is registered with AtCNMA as a buffered notification.
                mSmsbf.flush();
            }
        }

    };

    private AtSmsUtil mSmsUtilApi;

    public AtCNMI(ModemBase mb) {
        super(mb);
        mSmsUtilApi = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG,
                "AtCNMI: Construct a new CNMI handler");
    }

    @Override
    public void handlerDepsChanged() {
        if (!mReady) {
            // The filter covers full-message, stored-message and data-link-down broadcasts; the
            // command is registered at the same moment, so +CNMI only becomes reachable once the
            // receiver is in place.
            IntentFilter mSmsRecieverFilter = new IntentFilter();
            mSmsRecieverFilter.addAction(SMS_BODY_RECV_ACTION);
            mSmsRecieverFilter.addAction(SMS_URI_RECV_ACTION);
            mSmsRecieverFilter.addAction("com.motorola.intent.action.ATCMD_DUN_DOWN");
            modembase.appcontext.registerReceiver(mSmsReciever, mSmsRecieverFilter);
            modembase.getAtParser().register(CMDNAME, this);
            mReady = true;
        }
    }

    /**
     * Returns -1 when the arguments are acceptable and 500 otherwise, and fills cnmi in place. The
     * fourth and fifth arguments may only be "0" and are checked but never stored. Null or empty
     * args succeed and leave cnmi as the caller built it. Fields not given keep the values passed
     * to the CNMI constructor in handleSetCommand, not the current configuration.
     */
    private int parse(Object[] args, AtSmsUtil.CNMI cnmi) {
        if (null != args) {
            switch (args.length) {
                case 0:
                    break;
                case 1:
                    // matches tests the whole string, so "1" passes and "01" or "4" does not;
                    // parseInt therefore never sees an invalid value.
                    if (args[0].toString().matches("0|1|2|3")) {
                        cnmi.mode = Integer.parseInt(args[0].toString());
                    } else {
                        return 500;
                    }
                    break;
                case 2:
                    if (args[0].toString().matches("0|1|2|3")
                            && args[1].toString().matches("0|1|2")) {
                        cnmi.mode = Integer.parseInt(args[0].toString());
                        cnmi.mt = Integer.parseInt(args[1].toString());
                    } else {
                        return 500;
                    }
                    break;
                case 3:
                    if (args[0].toString().matches("0|1|2|3")
                            && args[1].toString().matches("0|1|2")
                            && args[2].toString().matches("0|2")) {
                        cnmi.mode = Integer.parseInt(args[0].toString());
                        cnmi.mt = Integer.parseInt(args[1].toString());
                        cnmi.bm = Integer.parseInt(args[2].toString());
                    } else {
                        return 500;
                    }
                    break;
                case 4:
                    if (args[0].toString().matches("0|1|2|3")
                            && args[1].toString().matches("0|1|2")
                            && args[2].toString().matches("0|2")
                            && args[3].toString().matches("0")) {
                        cnmi.mode = Integer.parseInt(args[0].toString());
                        cnmi.mt = Integer.parseInt(args[1].toString());
                        cnmi.bm = Integer.parseInt(args[2].toString());
                    } else {
                        return 500;
                    }
                    break;
                case 5:
                    if (args[0].toString().matches("0|1|2|3")
                            && args[1].toString().matches("0|1|2")
                            && args[2].toString().matches("0|2")
                            && args[3].toString().matches("0")
                            && args[4].toString().matches("0")) {
                        cnmi.mode = Integer.parseInt(args[0].toString());
                        cnmi.mt = Integer.parseInt(args[1].toString());
                        cnmi.bm = Integer.parseInt(args[2].toString());
                    } else {
                        return 500;
                    }
                    break;
                default:
                    return 500;
            }
        }
        return -1;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem.getDefault(modembase);

        // While AtCNMI4Cmodem reports unfinished work, every set attempt returns result code 4
        // without parsing.
        if (AtCNMIactionOnCmodem.IsUnFinished()) {
            return new AtCommandResult(4);
        }
        AtSmsUtil.CNMI cnmi = new AtSmsUtil.CNMI(0, 0, 0, 0, 0);

        // A rejected parse also returns result code 4. A changed <bm> value goes through
        // AtCNMI4Cmodem; otherwise the new values are stored at once and the result code is 0.
        if (-1 != parse(args, cnmi)) {
            return new AtCommandResult(4);
        } else if ((cnmi.bm) != mSmsUtilApi.getCNMIconfig().bm) {
            return AtCNMIactionOnCmodem.handleSetCommand(cnmi);
        } else {
            mSmsUtilApi.updateCNMIconfig(cnmi);
            return new AtCommandResult(0);
        }
    }

    @Override
    public AtCommandResult handleReadCommand() {
        AtSmsUtil.CNMI cnmi = mSmsUtilApi.getCNMIconfig();
        AtCommandResult result = new AtCommandResult(0);
        // Prints mode, mt, bm, ds and bfr in that order, for example "+CNMI: 2,2,0,0,0".
        result.addResponse("+CNMI: " + cnmi.mode + "," + cnmi.mt + "," + cnmi.bm + ","
                + cnmi.ds + "," + cnmi.bfr);
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(0);
        // These ranges mirror the patterns parse accepts for the five positions.
        result.addResponse("+CNMI: (0-3),(0-2),(0,2),(0),(0)");
        return result;
    }

    @Override
    public void cleanUp() {
        if (mReady) {
            modembase.appcontext.unregisterReceiver(mSmsReciever);
        }
    }

    /**
     * Static entry points that forward the outcome of a <bm> change to the AtCNMI4Cmodem returned
     * by getDefault().
     */
    public static void cmodemResultOK() {
        AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem.getDefault();
        AtCNMIactionOnCmodem.resultOk();
    }

    public static void cmodemResultERROR() {
        AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem.getDefault();
        AtCNMIactionOnCmodem.resultERROR();
    }

    /**
     * A fixed ring of 100 slots. Once full, each add overwrites the oldest entry, so only the
     * latest 100 indications survive.
     */
    class SmsIndicationsBuffer {
        private static final int MAX_SMS_NUMBER = 100;
        private String[] mSmsArray = new String[MAX_SMS_NUMBER];
        private int cursor = 0;

        void add(String element) {
            mSmsArray[cursor] = element;
            // Example: after 102 adds, cursor is 2, slots 0 and 1 hold the 101st and 102nd
            // entries, and slot 2 holds the oldest one still kept.
            cursor = (cursor + 1) % MAX_SMS_NUMBER;
        }

        void flush() {
            // Starting at cursor visits the slots from oldest to newest, so URCs leave in arrival
            // order. Each slot is nulled after sending, so a second flush sends nothing.
            for (int k = cursor; k < cursor + MAX_SMS_NUMBER; k++) {
                int i = k % MAX_SMS_NUMBER;
                if (mSmsArray[i] != null) {
                    modembase.sendURC(mSmsArray[i]);
                    AtCNMA.addBufferedNotification(mSmsArray[i]);
                    mSmsArray[i] = null;
                }
            }
            // All slots are null at this point, so restarting at 0 keeps the oldest-first order
            // for the next round of adds.
            cursor = 0;
        }
    }
}
