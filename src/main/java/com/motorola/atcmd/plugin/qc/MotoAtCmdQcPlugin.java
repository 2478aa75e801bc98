/*
 * Android service whose binder tells the plugin manager which AT commands this plugin handles, as
 * a map from command name to fully qualified handler class name. Only +CNMA is always offered; the
 * other handlers are added only when hasCAT finds the modem device file on disk.
 */
package com.motorola.atcmd.plugin.qc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.pluginMgr.IAtPlugin;
import com.motorola.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MotoAtCmdQcPlugin extends Service {

    private static final String BASIC_DIR = "com.motorola.atcmd.plugin.qc.Basic.";
    private static final String EXTENSION_DIR = "com.motorola.atcmd.plugin.qc.Extension.";

    private static final String MOTO_DIR = "com.motorola.atcmd.plugin.qc.Mot.";

    private IBinder mBinder = new IAtPlugin.Stub() {

        @Override
        public Map getCommandHandlerMap() {
            HashMap<String, String> AtHandlers = new HashMap<String, String>();

            // Extension AT Handlers
            AtHandlers.put("+CNMA", EXTENSION_DIR + "AtCNMA");

            // If the device file is missing, the returned map holds +CNMA alone.
            if(hasCAT())
            {
                 AtHandlers.put("+CMEE", EXTENSION_DIR + "AtCMEE");
                 AtHandlers.put("+CGACT", EXTENSION_DIR + "AtCGACT");
                 AtHandlers.put("+CGATT", EXTENSION_DIR + "AtCGATT");
                 AtHandlers.put("+CGDCONT", EXTENSION_DIR + "AtCGDCONT");

                 AtHandlers.put("+CGQREQ", EXTENSION_DIR + "AtCGQREQ");
                 AtHandlers.put("+CGQMIN", EXTENSION_DIR + "AtCGQMIN");
                 AtHandlers.put("+CGEQREQ", EXTENSION_DIR + "AtCGEQREQ");
                 AtHandlers.put("+CGEQMIN", EXTENSION_DIR + "AtCGEQMIN");

                 AtHandlers.put("$QCDGEN", MOTO_DIR + "AtQCDGEN");

                 AtHandlers.put("+CSCB", EXTENSION_DIR + "AtCSCB");

                 AtHandlers.put("+CNMI", EXTENSION_DIR + "AtCNMI");

                 // +CGCMOD is not offered for the verizon customer id
                 if (!TextUtils.equals("verizon", Build.CUSTOMERID)) {
                     // Reached only when the customer id differs from the string tested above;
                     // TextUtils.equals treats a null id as different, so +CGCMOD is added in that
                     // case too.
                     AtHandlers.put("+CGCMOD", EXTENSION_DIR + "AtCGCMOD");
                 }
            }

            return AtHandlers;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Checks the same device path that CModem opens, so the extra handlers are offered only where
     * that device node exists.
     */
    private boolean hasCAT()
    {
        String DEVNAME = ModemBase.getRilModemDevName();
        File cmodem = new File(DEVNAME);
        return cmodem.exists();
    }
}
