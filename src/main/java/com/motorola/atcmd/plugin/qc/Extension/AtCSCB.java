/*
 * Handles +CSCB. A set command is checked and split by parse, rebuilt as an AT+CSCB line and sent
 * to the modem through PsdAtManager.sendAtCommand. The settings are stored with updateCSCBconfig
 * only when the returned result has no error code. The read command is passed through unchanged,
 * and the test command is answered locally. The constructor registers the handler with the parser.
 */
package com.motorola.atcmd.plugin.qc.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;

public class AtCSCB extends AtCommandHandler{
    private final static String TAG = "ATCMD";
    private final static String CMDNAME = "+CSCB";
    private AtSmsUtil mAtSmsUtil = null;

    public AtCSCB(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(CMDNAME, this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCSCB: Construct a new CSCB handler");
    }

    /**
     * Fills CscbSettings from the arguments and returns -1 on success or 500 on any rejection. For
     * example, args 1, "0-5,7", "0" give mode 1, mids 0-5,7 and dcss 0. No arguments are accepted
     * and leave the caller's defaults in place; more than three are rejected.
     */
    private int parse(Object[] args, AtSmsUtil.CSCB CscbSettings) {
        int errType = 500;
        if(args == null) {
            return errType;
        }

        switch(args.length) {
            case 3:
                // Mode must be exactly 0 or 1. Each list must be quoted and hold one or more
                // numbers or number ranges separated by commas, so an empty "" list is rejected.
                if(args[0].toString().matches("0|1") == true && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"") == true
                    && args[2].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"") == true) {
                    // substring drops the surrounding quotes; they are added back when the command
                    // line is built.
                    CscbSettings.dcss = args[2].toString().substring(1, args[2].toString().length()-1);
                    CscbSettings.mids = args[1].toString().substring(1, args[1].toString().length()-1);
                    CscbSettings.mode = Integer.parseInt(args[0].toString());
                    errType = -1;
                }
                break;
            case 2:
                if(args[0].toString().matches("0|1") == true && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"") == true) {
                    CscbSettings.mids = args[1].toString().substring(1, args[1].toString().length()-1);
                    CscbSettings.mode = Integer.parseInt(args[0].toString());
                    errType = -1;
                }
                break;
            case 1:
                if(args[0].toString().matches("0|1") == true) {
                    CscbSettings.mode = Integer.parseInt(args[0].toString());
                    errType = -1;
                }
                break;
            case 0:
                errType = -1;
                break;
            default:
                break;
        }
        return errType;
    }

    // Test command
    public AtCommandResult handleTestCommand() {
        AtCommandResult res = new AtCommandResult(0);
        res.addResponse("+CSCB: (0-1)");
        return res;
    }

    // Set command
    public AtCommandResult handleSetCommand(Object[] args) {
        // These defaults are what gets sent for any field the caller left out, so a bare set sends
        // AT+CSCB=0,"","".
        AtSmsUtil.CSCB CscbSettings = new AtSmsUtil.CSCB(0, "", "");
        AtCommandResult res;

        if(-1 != parse(args, CscbSettings)) {
            // Every parse failure is reported as a CMS error with code 500, whatever the reason.
            res = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
        }
        else {
            String CommandLine = "AT+CSCB" + "=" + CscbSettings.mode + "," + "\"" + CscbSettings.mids + "\"" + "," + "\"" + CscbSettings.dcss + "\"";
            AtCommandLogUtil.logd(TAG, "AtCSCB: CommandLine is " + CommandLine);
            res = PsdAtManager.sendAtCommand(modembase, CommandLine);
            // Storing is skipped when the result carries an error code, so the stored config
            // changes only on a result with no error code.
            if(res.getErrorCode() == null){
                mAtSmsUtil.updateCSCBconfig(CscbSettings);
            }
        }
        return res;
    }

    // Read command
    public AtCommandResult handleReadCommand() {
        String CommandLine = "AT+CSCB?";
        AtCommandLogUtil.logd(TAG, "AtCSCB: CommandLine is " + CommandLine);
        return PsdAtManager.sendAtCommand(modembase, CommandLine);
    }
}
