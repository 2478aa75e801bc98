// The start: a TE session on standard input, under Robolectric. Lines that start with AT go to the
// plug-in; the others are events (see AtHost and the README).
package com.motorola.atcmd.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The Robolectric runner supplies the Android classes, so the session runs as a JUnit test even
 * when it is started from main.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 when the session test passed and 1 otherwise, after any failure traces have
        // gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // The TE output shares standard output with the host's own prints, such as "modem <- ..."
        // and unknown lines.
        AtHost host = new AtHost(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; only then does end() clean up the handlers and unplug the
        // modem.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.line(line);
        }
        host.end();
    }
}
