// Stand-in for the AT command service's com.motorola.atcmd.base.AtCommandResult (the host's, served by
// no registry): a handler's response lines and final result.
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.List;

public class AtCommandResult {
    static final int OK = 0;
    static final int ERROR = 4;
    /** No final result now: the answer reaches the TE later through ModemBase.sendURC. */
    private static final int LATER = 100;
    /** V.250's verbose result codes, by number. */
    private static final String[] VERBOSE = {
        "OK", "CONNECT", "RING", "NO CARRIER", "ERROR", null, "NO DIALTONE", "BUSY", "NO ANSWER"
    };

    private final int mResultCode;
    private final AtErrorCode mErrorCode;
    private final List<String> mResponses = new ArrayList<String>();

    public AtCommandResult(int resultCode) {
        mResultCode = resultCode;
        mErrorCode = null;
    }

    public AtCommandResult(String response) {
        this(OK);
        addResponse(response);
    }

    public AtCommandResult(AtErrorCode errorCode) {
        mResultCode = ERROR;
        mErrorCode = errorCode;
    }

    public void addResponse(String response) {
        mResponses.add(response);
    }

    public AtErrorCode getErrorCode() {
        return mErrorCode;
    }

    /** What the TE sees, in V.250's verbose form; nothing for a result that comes later. */
    String toTeText(int cmee) {
        if (mResultCode == LATER) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String response : mResponses) {
            text.append("\r\n").append(response).append("\r\n");
        }
        String result = mErrorCode != null ? mErrorCode.toTeText(cmee) : VERBOSE[mResultCode];
        return text.append("\r\n").append(result).append("\r\n").toString();
    }
}
