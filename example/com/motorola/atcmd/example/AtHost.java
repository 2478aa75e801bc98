// The example host: it plays the phone's AT command service and Android's telephony under Robolectric,
// so that a TE can use the plug-in here. The tests go through the same joining.
package com.motorola.atcmd.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.qc.MotoAtCmdQcPlugin;
import com.motorola.atcmd.plugin.qc.psd.PsdAtManager;
import com.motorola.atcmd.pluginMgr.IAtPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins the plug-in to one ModemBase: the constructor binds the service and makes one handler for
 * each class the plug-in names, then each line() call either goes to the modem's AT parser or
 * plays an event on the Robolectric side, and end() closes the session; calls come in that order.
 */
public class AtHost {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Command names as keys and handler class names as values, as the plug-in reports them (for
     * example +CNMA to a class name string); the constructor loads the values by name.
     */
    private final Map mCommandHandlerMap;
    private final ModemBase mModem;
    /**
     * Every handler made from the map, kept so that end() and handlerDepsChanged() reach all of
     * them.
     */
    private final List<AtCommandHandler> mHandlers = new ArrayList<AtCommandHandler>();

    /** Binds the plug-in and creates its handlers for a TE whose output goes to te. */
    public AtHost(PrintStream te) throws Exception {
        // Robolectric's service controller runs the service's onCreate before get() hands back the
        // instance.
        MotoAtCmdQcPlugin plugin = Robolectric.buildService(MotoAtCmdQcPlugin.class).create().get();
        // The map is read through the plug-in's binder interface, the way a client of the bound
        // service reads it, not from the service object directly.
        mCommandHandlerMap = IAtPlugin.Stub.asInterface(plugin.onBind(new Intent())).getCommandHandlerMap();
        mModem = new ModemBase(mContext, te);
        // The session starts with telephony present; the "network off" line later sets this to
        // null.
        mModem.networkService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        for (Object className : mCommandHandlerMap.values()) {
            // Each handler class needs a public constructor that takes a ModemBase; a missing
            // class or constructor propagates out of this constructor as an exception.
            mHandlers.add((AtCommandHandler) Class.forName((String) className)
                    .getConstructor(ModemBase.class).newInstance(mModem));
        }
        // Runs only after every handler exists, so each extended handler sees the networkService
        // set above.
        handlerDepsChanged();
    }

    public Map getCommandHandlerMap() {
        return mCommandHandlerMap;
    }

    /** One input line: an AT command line from the TE, or an event of the host's or a device's. */
    public void line(String line) {
        String input = line.trim();
        // The input splits into a first word and the rest: "sms A B" gives "sms" and the argument
        // "A B", and "dun up" gives "dun" and "up"; a single word gives an empty argument.
        String[] words = input.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        // The match ignores case, so "at+cgatt?" also reaches the parser; a line shorter than two
        // characters never matches.
        if (input.regionMatches(true, 0, "AT", 0, 2)) {
            mModem.getAtParser().process(input);
        } else if (words[0].equals("modem")) {
            // The two typed characters backslash and n become CR LF, so "modem +CGDCONT: 1\n\nOK"
            // sends a multi-line answer; in the shown AtDevice, send returns only once the reading
            // line has taken it.
            AtDevice.send(arg.replace("\\n", "\r\n"));
        } else if (words[0].equals("sms")) {
            List<byte[]> pdus = new ArrayList<byte[]>();
            // Space-separated hex PDUs, one for each part of a multi-part message, go together
            // into the one "pdus" extra as an array of byte arrays.
            for (String pdu : arg.split(" ")) {
                pdus.add(hexToBytes(pdu));
            }
            broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", pdus.toArray()).putExtra("format", "3gpp"));
        } else if (words[0].equals("stored")) {
            broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED_STORED")
                    .putExtra("uri", "content://sms/" + arg));
        } else if (words[0].equals("smsc")) {
            // The default SmsManager's shadow reports this as the service centre address, which
            // text mode shows when header details are on.
            shadowOf(SmsManager.getDefault()).setSmscAddress(arg);
        } else if (input.equals("dun up")) {
            PsdAtManager.setOnline_data_mode(true);
        } else if (input.equals("dun down")) {
            PsdAtManager.setOnline_data_mode(false);
            // Besides clearing online data mode, the broadcast lets the plug-in show what it
            // buffered meanwhile, as SmsTest checks.
            broadcast(new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN"));
        } else if (input.equals("network off") || input.equals("network on")) {
            // Only the exact lines "network on" and "network off" get here; "on" restores the
            // telephony service, "off" clears it, and the extended handlers are then told.
            mModem.networkService = arg.equals("on") ? mContext.getSystemService(Context.TELEPHONY_SERVICE) : null;
            handlerDepsChanged();
        } else {
            // Goes to standard output, not to the TE stream, so in the tests an unknown line adds
            // nothing to what te() returns.
            System.out.println("unknown line: " + line);
        }
    }

    /** The end of input: the handlers clean up and the modem is unplugged. */
    public void end() {
        for (AtCommandHandler handler : mHandlers) {
            handler.cleanUp();
        }
        // In the shown AtDevice, unplug waits for the line to close and its reader thread to end,
        // so end() returns with the modem side stopped.
        AtDevice.unplug();
    }

    private void handlerDepsChanged() {
        for (AtCommandHandler handler : mHandlers) {
            // Only handlers that implement the extended interface are told; the rest never learn
            // of the change.
            if (handler instanceof AtCommandHandlerExtApi) {
                ((AtCommandHandlerExtApi) handler).handlerDepsChanged();
            }
        }
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
        // Robolectric queues broadcasts on the main looper; idling it runs the receivers now, so
        // their output reaches the TE before line() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make a byte: "0791" gives 0x07 then 0x91, and "91" parses as 145, which
        // the cast stores as -111. With an odd length the last digit is dropped, and a non-hex
        // digit throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
