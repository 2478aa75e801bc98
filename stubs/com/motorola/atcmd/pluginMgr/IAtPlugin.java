// Stand-in for the plugin manager's AIDL interface com.motorola.atcmd.pluginMgr.IAtPlugin (the host's,
// served by no registry), written by hand: the plugin manager binds a plug-in and asks it for its map
// from AT command names to handler class names.
package com.motorola.atcmd.pluginMgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IAtPlugin extends IInterface {

    Map getCommandHandlerMap() throws RemoteException;

    abstract class Stub extends Binder implements IAtPlugin {
        private static final String DESCRIPTOR = "com.motorola.atcmd.pluginMgr.IAtPlugin";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder (the plug-in runs in the host's process). */
        public static IAtPlugin asInterface(IBinder obj) {
            // A binder from another process gives null here, where generated AIDL code wraps it in
            // a proxy.
            return obj == null ? null : (IAtPlugin) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
