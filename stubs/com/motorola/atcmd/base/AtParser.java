// Stand-in for the AT command service's com.motorola.atcmd.base.AtParser (the host's, served by no
// registry): handlers register under their command names, and the host hands it one command line at a
// time. It answers AT+CMGF and AT+CSDH itself, as the AT command service does.
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtParser {
    /** AT, then Z, or one command name and its form: ? read, =? test, =args set, nothing: action. */
    private static final Pattern COMMAND_LINE = Pattern.compile(
            "AT(?:(Z)|([+$][A-Z0-9]+)(\\?|=\\?|=(.*))?)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ModemBase mModemBase;
    private final Map<String, AtCommandHandler> mHandlers = new HashMap<String, AtCommandHandler>();
    private String mProcessingInput = "";

    AtParser(ModemBase modembase) {
        mModemBase = modembase;
        register("+CMGF", new SmsSetting(modembase, "+CMGF"));
        register("+CSDH", new SmsSetting(modembase, "+CSDH"));
    }

    public synchronized void register(String name, AtCommandHandler handler) {
        mHandlers.put(name.toUpperCase(Locale.ROOT), handler);
    }

    public synchronized void unregister(String name) {
        mHandlers.remove(name.toUpperCase(Locale.ROOT));
    }

    /** The command line being handled, as the TE typed it. */
    public String getProcessingInput() {
        return mProcessingInput;
    }

    /** Handles one command line and shows its result to the TE. */
    public void process(String line) {
        mProcessingInput = line;
        Object cmee = mModemBase.getShareData(ModemBase.ShareDataKey.KEY_CMEE);
        mModemBase.sendURC(handle(line).toTeText(cmee instanceof Integer ? (Integer) cmee : 0));
    }

    private AtCommandResult handle(String line) {
        Matcher m = COMMAND_LINE.matcher(line);
        if (!m.matches()) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        if (m.group(1) != null) {
            for (AtCommandHandler handler : handlers()) {
                handler.reset(false);
            }
            return new AtCommandResult(AtCommandResult.OK);
        }
        if (m.group(2) == null) {
            return new AtCommandResult(AtCommandResult.OK);
        }
        AtCommandHandler handler;
        synchronized (this) {
            handler = mHandlers.get(m.group(2).toUpperCase(Locale.ROOT));
        }
        String form = m.group(3);
        if (handler == null) {
            return new AtCommandResult(AtCommandResult.ERROR);
        } else if (form == null) {
            return handler.handleActionCommand();
        } else if (form.equals("?")) {
            return handler.handleReadCommand();
        } else if (form.equals("=?")) {
            return handler.handleTestCommand();
        } else if (handler.mArgRegularExpr != null && !m.group(4).matches(handler.mArgRegularExpr)) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        return handler.handleSetCommand(splitArguments(m.group(4)));
    }

    private synchronized HashSet<AtCommandHandler> handlers() {
        return new HashSet<AtCommandHandler>(mHandlers.values());
    }

    /** Splits at commas outside double quotes: whole numbers become Integers, the rest stays as typed. */
    private static Object[] splitArguments(String text) {
        List<Object> args = new ArrayList<Object>();
        if (text.isEmpty()) {
            return args.toArray();
        }
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || (text.charAt(i) == ',' && !quoted)) {
                String arg = text.substring(start, i);
                args.add(arg.matches("\\d{1,9}") ? (Object) Integer.valueOf(arg) : arg);
                start = i + 1;
            } else if (text.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return args.toArray();
    }

    /** AT+CMGF (SMS format: 0 PDU, 1 text) and AT+CSDH (text mode header details), kept in AtSmsUtil. */
    private static class SmsSetting extends AtCommandHandler {
        private final String mName;

        SmsSetting(ModemBase modembase, String name) {
            super(modembase);
            mName = name;
            mArgRegularExpr = "[01]";
        }

        @Override
        public AtCommandResult handleSetCommand(Object[] args) {
            if (mName.equals("+CMGF")) {
                AtSmsUtil.getInstance().setSmsFormatType((Integer) args[0]);
            } else {
                AtSmsUtil.getInstance().setCsdhShowMode((Integer) args[0]);
            }
            return new AtCommandResult(AtCommandResult.OK);
        }

        @Override
        public AtCommandResult handleReadCommand() {
            AtSmsUtil sms = AtSmsUtil.getInstance();
            return new AtCommandResult(mName + ": "
                    + (mName.equals("+CMGF") ? sms.getSmsFormatType() : sms.getCsdhShowMode()));
        }
    }
}
