// Stand-in for the phone's com.motorola.os.Build (the host's, served by no registry): only the
// customer id that the plug-in reads.
package com.motorola.os;

public class Build {
    /** The phone's customer id, from the system property atcmd.customerid; a test may set it. */
    public static String CUSTOMERID = System.getProperty("atcmd.customerid", "");
}
