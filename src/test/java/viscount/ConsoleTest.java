/*
 * Covers start-up arguments and the typed console through Console, which swaps System.in and
 * System.out and turns System.exit into a recorded status. Each console(...) call builds a fresh
 * Main on the OnCamera ports with COM3 preferred, feeds the typed lines, and returns what was
 * printed. Assertions then read that text, Console.status, and the decoded command list the camera
 * double kept. Stored settings are cleared before each test, but they persist between the console
 * runs inside one test.
 */
package viscount;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command line (Main.parseArgs) and the typed console (-i, Main.commandLoop). */
class ConsoleTest extends OnCamera {

    @BeforeEach
    void plugInAnotherPort() {
        // A second port whose device never answers, so port listings hold more than the camera.
        ports.put("/dev/ttyS0", (data, port) -> { });
    }

    String console(String input) throws Exception {
        // Console.start records the printed text in Console.output and returns the started Main,
        // which is dropped here.
        Console.start(ports, "COM3", input);
        return Console.output;
    }

    @Test
    void versionPrintsAndExits() {
        // "-V" prints the version and exits; status 0 means System.exit(0) was caught.
        String out = Console.run("", () -> Main.parseArgs(new String[] {"-V"}));
        assertEquals(0, Console.status);
        assertTrue(out.contains("LessonCam Control, version 1.1") && out.contains(Main.Copyright_str), out);
    }

    @Test
    void portListingPrintsAndExits() {
        String out = Console.run("", () -> Main.parseArgs(new String[] {"-L"}));
        assertEquals(0, Console.status);
        assertTrue(out.contains("List of recognized serial ports:"), out);
        out = Console.run("", () -> Main.parseArgs(new String[] {"-L1"}));
        assertTrue(out.contains("List of serial ports:"), out);
    }

    @Test
    void usageOnRequestAndOnBadArguments() {
        String out = Console.run("", () -> Main.parseArgs(new String[] {"-?"}));
        assertEquals(0, Console.status);
        assertTrue(out.contains("Arch is " + System.getProperty("os.arch")) && out.contains("Usage:"), out);
        out = Console.run("", () -> Main.parseArgs(new String[] {"-x"}));
        // An unknown argument prints usage and exits with -1.
        assertEquals(-1, Console.status);
        assertTrue(out.contains("Unknown arg: -x") && out.contains("Usage:"), out);
        // "-p" as the last argument has no value to take.
        out = Console.run("", () -> Main.parseArgs(new String[] {"-i", "-p"}));
        assertEquals(-1, Console.status);
        assertTrue(out.contains("Missing port value"), out);
    }

    @Test
    void logLevelAndDataLogging() {
        // "-l 3" and "-l3" are both accepted; the test expects 9 to be held at 4.
        Main.parseArgs(new String[] {"-l", "3"});
        assertEquals(3, Main.LogLevel);
        Main.parseArgs(new String[] {"-l9"});
        assertEquals(4, Main.LogLevel);
        assertFalse(Main.doDataLogging);
        // After "-l d" the level reads 2, although the previous call left it at 4.
        Main.parseArgs(new String[] {"-l", "d"});
        assertTrue(Main.doDataLogging);
        assertEquals(2, Main.LogLevel);
    }

    @Test
    void preferredPortAndConsoleMode() throws Exception {
        // a[0] false means console mode (-i); a[1] is the preferred port.
        Object[] a = Main.parseArgs(new String[] {"-i", "-p", "COM7"});
        assertEquals(false, a[0]);
        assertEquals("COM7", a[1]);
        assertEquals("COM7", Main.parseArgs(new String[] {"-pCOM7"})[1]);
        assertEquals(true, Main.parseArgs(new String[0])[0]);

        // the preferred port is probed before the others, and a saved one when none is given
        ports.put("COM1", (data, port) -> fail("COM1 probed"));
        // COM3 is preferred, so COM1, which fails the test if touched, is never probed.
        Console.start(ports, "COM3", "Q\n");
        assertTrue(Console.output.contains(Main.MSG_INIT_OK));
        // With no port given, the COM3 saved by the previous start is used, so COM1 still isn't
        // probed.
        Console.start(ports, null, "Q\n");
        assertTrue(Console.output.contains(Main.MSG_INIT_OK));
    }

    @Test
    void helpAndQuit() throws Exception {
        // The test expects these five lines to print the command list four times, with X ending
        // the run by exit 0.
        String out = console("\nH\n?\nN\nX\n");
        assertEquals(0, Console.status);
        // Splitting on the heading and subtracting one counts how many times it appears.
        assertEquals(4, out.split("Avaliable commands:").length - 1, out);
        assertTrue(out.contains("Unrecognized command."));
        // Lowercase q quits too.
        console("q\n");
        assertEquals(0, Console.status);
    }

    @Test
    void listPorts() throws Exception {
        String out = console("L\nL1\nQ\n");
        // "COM3 *" marks the port the camera is open on; "L1" lists every port.
        assertTrue(out.contains("COM3 *") && out.contains("/dev/ttyS0\n"), out);
    }

    @Test
    void panTiltZoomByNumberPlusAndMinus() throws Exception {
        // "P +" and "T -" step by REL_PAN and REL_TILT; two "Z +" from step 5 reach 7.
        console("P 30\nT 20\nZ 5\nP +\nT -\nZ +\nZ +\nQ\n");
        assertTrue(cam.got("pan-tilt abs 30 20") && cam.got("zoom 5"), cam.commands.toString());
        assertEquals(30 + Main.REL_PAN, cam.panDegrees());
        assertEquals(20 - Main.REL_TILT, cam.tiltDegrees());
        assertEquals(7, cam.zoomStep());
        // The restart recalls preset 1, and P 200 and Z 99 are refused, so the zoom stays at step
        // 1.
        String out = console("P 200\nZ 99\nP x\nQ\n");
        assertTrue(out.contains("setPan failed") && out.contains("Missing or unrecognized P/T/Z"), out);
        assertEquals(1, cam.zoomStep());
    }

    @Test
    void presetsListedRecalledSavedAndCleared() throws Exception {
        // "S 3" without a name saves as "Preset-3"; "G 2" brings pan back from 0 to 30; "C 2"
        // clears slot 2 before the second "D" listing.
        String out = console("P 30\nT 20\nZ 5\nS 2 Front desk\nS 3\nP 0\nG 2\nD\nC 2\nD\nQ\n");
        assertEquals(30, cam.panDegrees());
        // Listing entries read as zoom step@pan,tilt, e.g. 5@30,20 from Z 5, P 30 and T 20.
        assertTrue(out.contains(" 1:A 'Home' 1@0,0") && out.contains(" 2:A 'Front desk' 5@30,20")
                && out.contains(" 3:A 'Preset-3' 5@30,20"), out);
        assertTrue(out.contains(" 2 <undefined>") && out.contains(" 4 <undefined>"), out);
        assertTrue(console("G\nQ\n").contains("Missing or unrecognized G/C cmd parameter"));
    }

    @Test
    void advancedMode() throws Exception {
        // In advanced mode AV 3 goes out as video format 8 and AW 3 as white balance 2. AB 20 is
        // out of range and isn't sent, and after "AX 0" turns provisioning off, AB 3 isn't sent
        // either.
        String out = console("A\nAF 1 0\nAV 3\nAB 9\nAC 5\nAS 80\nAG 2\nAW 3\nAA 2\nAB 20\nH AW\nH\nAX 0\nAB 3\nX\nQ\n");
        assertTrue(cam.got("flip 1") && cam.got("video format 8") && cam.got("brightness 9") && cam.got("contrast 5")
                && cam.got("saturation 80") && cam.got("gamma 2") && cam.got("white balance 2") && cam.got("flicker 2"));
        assertFalse(cam.got("brightness 20") || cam.got("brightness 3"), "out of range, then provisioning off");
        assertTrue(out.contains("Advanced commands:") && out.contains("3 = 4000K"), out);

        cam.commands.clear();
        // AX 1 turns provisioning back on and AR resets the camera.
        console("A\nAX 1\nAR\nQ\nQ\n");
        assertTrue(cam.got("reset defaults"));
        // A fresh Main reads the stored settings: the reset emptied key 17 (brightness), and
        // provisioning is allowed again.
        Main main = new Main(null, null, 9600, 0);
        assertNull(main.prefs.getPref(17));
        assertTrue(main.allowProvisioning);
    }

    @Test
    void advancedTriggerUpdateUrlAndPrefs() throws Exception {
        // A trigger microphone in trigger mode on COM1.
        SerialDouble.Trigger mic = new SerialDouble.Trigger(true);
        ports.put("COM1", mic);
        // SU asks for a URL, rejects a line that isn't one and keeps the next; AU then tries that
        // host.
        String out = console("A\nAT 1\nSU\nnot a url\nhttp://updates.invalid/updates\nAU\nX\nQ\n");
        assertTrue(out.contains("Bad URL; try again.."), out);
        assertTrue(out.contains("Attempted Contact: http://updates.invalid"), out);
        Main main = new Main(null, null, 9600, 0);
        assertEquals("http://updates.invalid/updates", main.prefUpdateURL);
        assertTrue(main.triggerEnabled);

        // PX asks for confirmation; "y" removes all 24 keys and exits with status 0.
        out = console("A\nPX\ny\n");
        assertEquals(0, Console.status);
        assertTrue(out.contains("Removed 24 prefs."), out);
        // The trigger setting was among the removed keys, so a fresh Main has it off again.
        assertFalse(new Main(null, null, 9600, 0).triggerEnabled);
    }

    @Test
    void rawModeSendsHexAndDumpsTheExchange() throws Exception {
        // Raw mode sends typed hex and prints both directions; this frame is the zoom inquiry the
        // camera double answers.
        String out = console("W\n81 09 04 47 FF\nH\nX\nQ\n");
        assertTrue(out.contains(" >> 81 09 04 47 ff") && out.contains(" << 90 50 00 00 00 00 ff"), out);
        assertTrue(out.contains("Raw-mode commands:"));
        assertFalse(Main.doDataLogging, "restored on leaving raw mode");
        // Hex without spaces is accepted; this power command carries 3, not 2, so the double
        // switches off.
        console("W\n8101040003FF\nX\nQ\n");
        assertFalse(cam.power);
    }
}
