/*
 * Keeps the incoming-SMS indications that the terminal still has to acknowledge with +CNMA, and
 * answers the +CNMA action, set, test and read forms. Two static vectors are shared by every
 * instance. addNotification fills the direct list when an indication goes to the terminal.
 * addBufferedNotification fills the buffered list when indications held during online data mode
 * are flushed. The action and set commands take from the buffered list first, one entry per
 * command; only when it is empty do they clear the direct list and pass the acknowledgement to the
 * RIL. canSendNotificationToTE lets senders hold back a new URC while an earlier one is
 * unanswered, and reset empties both lists.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.Vector;

public class AtCNMA extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    /**
     * Values of the <n> argument: 0 acknowledges the same way as the parameterless command, 1
     * sends RP-ACK and 2 sends RP-ERROR; CNMA_SEND_RP_ACK is package-visible because AtCNMI
     * acknowledges with it directly.
     */
    private static final int CNMA_WORK_AS_IN_TEXT_MODE = 0;
    static final int CNMA_SEND_RP_ACK = 1;
    private static final int CNMA_SEND_RP_ERROR = 2;
    /**
     * Built from the three constants, this evaluates to "[012]?", an optional single digit from 0
     * to 2, and the constructor installs it as mArgRegularExpr.
     */
    private static final String N_ARG_REG_EXPR = "["
            + Integer.toString(CNMA_WORK_AS_IN_TEXT_MODE)
            + Integer.toString(CNMA_SEND_RP_ACK)
            + Integer.toString(CNMA_SEND_RP_ERROR) + "]?";
    /**
     * Static, so every handler instance and the static helpers see the same list; AtCNMI adds to
     * it before deciding whether to emit a URC, and a size above one means an earlier indication
     * is still unanswered.
     */
    private static Vector<String> unAcknowledgedNotifications = new Vector<String>();
    /**
     * Filled only by the online-data-mode flush in AtCNMI; those messages were already RP-ACKed to
     * the RIL when buffered, so acknowledging one here only removes it locally.
     */
    private static Vector<String> unAcknowledgedBufferedNotifications = new Vector<String>();
    private AtSmsUtil mAtSmsUtil;

    /**
     * Registers this instance under "+CNMA" with the modem's AT parser, so building it is enough
     * to make the command reachable.
     */
    public AtCNMA(ModemBase mb) {
        super(mb);
        mArgRegularExpr = N_ARG_REG_EXPR;
        mAtSmsUtil = AtSmsUtil.getInstance();
        modembase.getAtParser().register("+CNMA", this);
        AtCommandLogUtil.logd(TAG,
                "AtCNMA: Construct a new CNMA handler");
    }

    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd(TAG,
                "AtCNMA: handleReadCommand():");

        return new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: handleActionCommand() --------------------------");
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: handleActionCommand() unAcknowledgedNotifications:");
        for (int i = 0; i < unAcknowledgedNotifications.size(); i++) {
            AtCommandLogUtil.logv(TAG,
                    "handleActionCommand() [" + i + "] = "
                            + unAcknowledgedNotifications.get(i));
        }
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: handleActionCommand() ---------------------------");

        AtCommandResult result;
        // The buffered list is checked before the direct list, so with one buffered and two direct
        // entries the first call only drops the buffered entry and sends nothing to the RIL, and
        // the second call clears both direct entries and sends a single RP-ACK.
        if (unAcknowledgedNotifications.isEmpty()
                && unAcknowledgedBufferedNotifications.isEmpty()) {
            AtCommandLogUtil
                    .loge(TAG,
                            "AtCNMA: handleActionCommand:  CMS_NO_ACKNOWLEDGE_EXPECTED");
            result = new AtCommandResult(
                    AtErrorCode.CMS_NO_ACKNOWLEDGE_EXPECTED);
        } else if (!unAcknowledgedBufferedNotifications.isEmpty()) {
            /* remove the oldest buffered notification */
            unAcknowledgedBufferedNotifications.remove(0);
            result = new AtCommandResult(0);
        } else {
            // One acknowledgement clears every pending direct entry at once, including any whose
            // URC was held back by canSendNotificationToTE, and the RIL receives exactly one
            // RP-ACK for them.
            unAcknowledgedNotifications.clear();
            /* Send Command ACK to RIL */
            mAtSmsUtil.sendCNMACommandToRIL(modembase, CNMA_SEND_RP_ACK);
            result = new AtCommandResult(0);
        }
        return result;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logv(TAG, "AtCNMA: handleSetCommand()");
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: handleSetCommand() --------------------------");
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: handleSetCommand() unAcknowledgedNotifications:");
        for (int i = 0; i < unAcknowledgedNotifications.size(); i++) {
            AtCommandLogUtil.logv(
                    TAG,
                    "AtCNMA: handleSetCommand() [" + i + "] = "
                            + unAcknowledgedNotifications.get(i));
        }
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: handleSetCommand() ---------------------------");
        AtCommandResult result;
        for (int i = 0; i < args.length; i++) {
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: handleSetCommand() parameter #" + (i + 1) + " = "
                            + args[i].toString());
        }
        // Format type 0 is PDU mode and 1 is text mode, as the test command's log messages show;
        // only PDU mode accepts the <n> argument.
        switch (mAtSmsUtil.getSmsFormatType()) {
        case 0:
            if (args.length == 0) {
                AtCommandLogUtil.loge(TAG,
                        "AtCNMA: set operation without parameters is not supported");
                result = new AtCommandResult(
                        AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            } else {
                // Only reached with at least one argument. For "AT+CNMA=2" this gives n = 2, which
                // later goes to the RIL as RP-ERROR.
                int n = Integer.parseInt(args[0].toString());
                // n = 0 reuses the action command, so it always acknowledges with RP-ACK whatever
                // the lists contain.
                if (n == CNMA_WORK_AS_IN_TEXT_MODE) {
                    result = handleActionCommand();
                } else {
                    if (unAcknowledgedNotifications.isEmpty()
                            && unAcknowledgedBufferedNotifications.isEmpty()) {
                        AtCommandLogUtil
                                .loge(TAG,
                                        "AtCNMA: handleSetCommand:  CMS_NO_ACKNOWLEDGE_EXPECTED");
                        result = new AtCommandResult(
                                AtErrorCode.CMS_NO_ACKNOWLEDGE_EXPECTED);
                    } else if (!unAcknowledgedBufferedNotifications.isEmpty()) {
                        /* remove the oldest buffered notification */
                        unAcknowledgedBufferedNotifications.remove(0);
                        result = new AtCommandResult(0);
                    } else {
                        // Unlike the action command, the RIL receives n itself, so 1 yields RP-ACK
                        // and 2 yields RP-ERROR for all cleared entries.
                        unAcknowledgedNotifications.clear();
                        /* Send Command ACK to RIL */
                        mAtSmsUtil.sendCNMACommandToRIL(modembase, n);
                        result = new AtCommandResult(0);
                    }
                }
            }
            break;

        // Text mode takes no <n>, so any set form is rejected and both lists stay untouched.
        case 1:
            /* the n parameter is not allowed in text mode. */
            AtCommandLogUtil.loge(TAG,
                    "AtCNMA: set operation is not supported in TEXT mode");
            result = new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            break;
        default:
            result = new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            break;
        }
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result;
        switch (mAtSmsUtil.getSmsFormatType()) {
        case 0:
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: handleTestCommand() in PDU mode");
            // With the constants above, this yields "+CNMA: (0-2)".
            result = new AtCommandResult("+CNMA: ("
                    + Integer.toString(CNMA_WORK_AS_IN_TEXT_MODE)
                    + "-"
                    + Integer.toString(CNMA_SEND_RP_ERROR)
                    + ")");
            break;
        case 1:
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: handleTestCommand() in TEXT mode");
            /* there is no parameter in text mode, so don't reply the range */
            result = new AtCommandResult(0);
            break;
        default:
            result = new AtCommandResult(0);
            break;
        }
        return result;
    }

    @Override
    public void reset(boolean nvm_too) {
        // Both lists are static, so resetting any instance discards pending indications for every
        // user of this class; nvm_too is not consulted.
        unAcknowledgedNotifications.clear();
        unAcknowledgedBufferedNotifications.clear();
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: reset unAcknowledgedNotifications");
    }

    /*
     * Add the given notification to the unacknowledged notifications list. This
     * shall be called from any class that receives a new message notification
     */
    public static void addNotification(String msg) {
        AtCommandLogUtil.logv(TAG, "AtCNMA: addNotification() begin");
        // Callers query canSendNotificationToTE right after this add, so the new message counts
        // towards the size check there.
        unAcknowledgedNotifications.add(msg);

        AtCommandLogUtil.logv(TAG,
                "AtCNMA: addNotification() ---------------------------");
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: addNotification() unAcknowledgedNotifications:");
        for (int i = 0; i < unAcknowledgedNotifications.size(); i++) {
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: addNotification() [" + i + "] = "
                            + unAcknowledgedNotifications.get(i));
        }
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: addNotification() ---------------------------");
        AtCommandLogUtil.logv(TAG, "AtCNMA: addNotification() end");
    }

    public static void addBufferedNotification(String msg) {
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: addBufferedNotification() begin");
        // Nothing here sends a URC; AtCNMI's flush sends it just before recording it.
        unAcknowledgedBufferedNotifications.add(msg);

        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: addBufferedNotification() ---------------------------");
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: addBufferedNotification() unAcknowledgedNotifications:");
        for (int i = 0; i < unAcknowledgedBufferedNotifications.size(); i++) {
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: addBufferedNotification() [" + i + "] = "
                            + unAcknowledgedBufferedNotifications.get(i));
        }
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: addBufferedNotification() ---------------------------");
    }

    /*
     * Return true if it is ok send notifications directly to TE
     */
    public static boolean canSendNotificationToTE() {
        AtCommandLogUtil.logv(TAG,
                "AtCNMA: canSendNotificationToTE() begin");
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: canSendNotificationToTE() unAcknowledgedNotifications:");
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: canSendNotificationToTE() ---------------------------");
        for (int i = 0; i < unAcknowledgedNotifications.size(); i++) {
            AtCommandLogUtil.logv(TAG,
                    "AtCNMA: canSendNotificationToTE() [" + i + "] = "
                            + unAcknowledgedNotifications.get(i));
        }
        AtCommandLogUtil
                .logv(TAG,
                        "AtCNMA: canSendNotificationToTE() ---------------------------");
        // Only the direct list is consulted. After addNotification, a size of 1 means the new
        // message is the only pending one and may be sent; a size of 2 means an earlier one is
        // still unanswered. A size of 0 also returns true, which is the case in AtCNMI's +CMTI
        // path, where nothing is added first.
        return (unAcknowledgedNotifications.size() == 1 || unAcknowledgedNotifications
                .size() == 0);
    }
}
