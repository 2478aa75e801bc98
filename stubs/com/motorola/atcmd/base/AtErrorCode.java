// Stand-in for the AT command service's com.motorola.atcmd.base.AtErrorCode (the host's, served by no
// registry): a +CME or +CMS error.
package com.motorola.atcmd.base;

public class AtErrorCode {
    public enum ErrorType { CME_ERROR, CMS_ERROR }

    public static final AtErrorCode CME_OPERATION_NOT_SUPPORTED =
            new AtErrorCode(ErrorType.CME_ERROR, 4, "operation not supported");
    public static final AtErrorCode CMS_NO_ACKNOWLEDGE_EXPECTED =
            new AtErrorCode(ErrorType.CMS_ERROR, 340, null);

    private final ErrorType mType;
    private final int mNumber;
    private final String mText;

    private AtErrorCode(ErrorType type, int number, String text) {
        mType = type;
        mNumber = number;
        mText = text;
    }

    public static AtErrorCode valueOf(ErrorType type, int number) {
        return new AtErrorCode(type, number, null);
    }

    /** As the TE sees it: +CMS errors always by number, +CME errors as the +CMEE mode says. */
    String toTeText(int cmee) {
        if (mType == ErrorType.CMS_ERROR) {
            return "+CMS ERROR: " + mNumber;
        }
        if (cmee == 0) {
            return "ERROR";
        }
        return "+CME ERROR: " + (cmee == 2 && mText != null ? mText : String.valueOf(mNumber));
    }
}
