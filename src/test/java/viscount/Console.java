package viscount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Permission;

import utils.AppPrefs;

/**
 * Runs the program's console faces inside the test JVM: typed lines in, printed output back, and
 * System.exit caught and recorded instead of ending the JVM.
 */
final class Console {

    static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Status of the last System.exit, or null when the run did not exit. */
    static Integer status;

    static String run(String input, Runnable body) {
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(ps);
        System.setErr(ps);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int st) {
                throw new Exit(st);
            }
        });
        status = null;
        try {
            body.run();
        } catch (Exit e) {
            status = e.status;
        } finally {
            System.setSecurityManager(null);
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /** A fresh start: no stored settings, and the log level and data logging parseArgs sets. */
    static void reset() {
        AppPrefs prefs = new AppPrefs();
        for (int i = 0; i < 24; i++) prefs.removePref(i);
        Main.LogLevel = 2;
        Main.doDataLogging = false;
    }

    /** A Main built as mainfx builds it, on the given ports, through start-up into the console. */
    static Main start(SerialDouble.Ports ports, String port, String input) throws Exception {
        Main main = new Main(null, port, 9600, 0);
        SerialDouble.install(main, ports);
        output = run(input, main::start);
        return main;
    }

    /** What the last start printed. */
    static String output;
}
