/*
 * Controls a serial-attached pan/tilt/zoom camera and an optional trigger device, either through a
 * JavaFX UI or through an interactive console. The constructor builds the serial transports and
 * command handlers and copies stored preferences into fields. start() then runs
 * lateInitialization, which probes serial ports, provisions the camera, applies stored settings
 * and presets, and finally hands off to the UI on the FX thread or enters the blocking
 * commandLoop. The public camera methods turn requests into ViscaData calls, applying the flip
 * multipliers and tracking the last commanded pan, tilt and zoom. Settings persist through
 * AppPrefs under small integer keys shared by the loaders and setters. The static app field holds
 * the single instance.
 */
package viscount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.Stage;

import utils.AppPrefs;
import utils.Log;
import utils.Updater;

import norbetec.LauncherController;
import norbetec.NorbeTec;

/**
 * Implements Log and DataLogger so the transports and ViscaData created in the constructor report
 * messages and raw traffic back through Log() and logData().
 */
public class Main
        implements Log, DataLogger {
    public static final String AppName = "LessonCam Control";
    public static final String Copyright_str = "Copyright \u00a9 2020-2021 Acme Devices Inc";
    public static final String Version = "1.1";
    static final String prgname = "LessonCam Control";

    public static final String SOFTWARE_UPDATE_ID = "YOUR_SOFTWARE_UPDATE_ID";

    /**
     * Step sizes for the console's "+" and "-" pan and tilt commands, passed to relPan and
     * relTilt, which multiply them by the control flip multipliers.
     */
    public static final int REL_PAN = 4;
    public static final int REL_TILT = 2;

    public static final String MSG_INIT_OK = "Camera found.";
    public static final String MSG_READY = "Ready.";

    /**
     * Set first thing in the constructor; getStopOnExit and setStopOnExit reach prefs through this
     * field, so the constructor must assign it before calling getStopOnExit.
     */
    public static Main app = null;

    public AppPrefs prefs = null;
    public String serialPortName = null;    // serial port to use
    /**
     * Loaded from pref key 20 in the constructor (default false) and rewritten by
     * setTriggerEnable.
     */
    public boolean triggerEnabled;
    /**
     * Pref key 21 stores the inverse of this flag, so a missing key means provisioning is allowed.
     */
    public boolean allowProvisioning;
    /**
     * Kept in step with pref key 23 by getStopOnExit and setStopOnExit.
     */
    public boolean stopCamOnExit;
    /**
     * Default for update checks, replaced at construction or by the SU command when pref key 11
     * holds a non-empty string.
     */
    public String prefUpdateURL = "https://webservices.example/updates";

    //
    // Instance variables:
    //
    LauncherController launcher = null;

    /**
     * Stays null until startUI runs, so every status report checks it and falls back to the
     * console when no UI exists.
     */
    NorbeTec ui = null;                   // out user-interface object (if UI active)

    /**
     * Every camera command goes through this handler, which shares the transport that searchPorts
     * leaves open.
     */
    ViscaData vsca = null;                  // ..and the VISCA command-set handler
    /**
     * Checks ports for the trigger device and, once given a port, calls back into activateTrigger.
     */
    JunoData juno = null;                   // "Presenter series" mic/trigger support

    Updater updater = null;                 // may be used for SW update checks

    /**
     * Opened and torn down once per candidate port by checkForDevices, then opened again by
     * searchPorts on the chosen camera port and left open.
     */
    SerialTransport transport = null;
    /**
     * Used only to probe ports for the trigger device at a fixed 19200 speed; the port that passes
     * is handed to juno.setPort.
     */
    SerialTransport jport = null;           // juno port
    /**
     * The -p port or the saved pref-9 port; searchPorts tries it before the rest, and null means
     * no preference.
     */
    private String prefPort = null;

    /**
     * progress counts steps done and progmax the expected total; setLaunchState turns them into a
     * fraction for the launcher.
     */
    private int progress = 0;
    private int progmax = 0;

    /**
     * Passed as the camera number to every ViscaData call; setCamera is the only place that
     * changes it.
     */
    private int Camera = 1;                 // current camera (left/right) 1/2
    /**
     * Control-direction multipliers: they flip the sign of pan and tilt inputs without changing
     * the camera image, and are saved as bytes 2 and 3 of pref 13.
     */
    private int HorzMult = 1;               // -1 while horizontal flip active
    private int VertMult = 1;               // -1 while vertical flip active
    /**
     * Image flip state last applied to the camera; saved as bytes 0 and 1 of pref 13.
     */
    private boolean HorzFlip = false;
    private boolean VertFlip = false;

    /**
     * True once a camera port has been opened; isReady clears it after repeated I/O errors and
     * restores it when the error count returns to zero.
     */
    private boolean appReady = false;          // signals if app is runable now
    /**
     * True only when a trigger search actually attached a device.
     */
    private boolean trigReady = false;
    private boolean provisioned = false;       // signals successful init
    private boolean initialized = false;       // signals successful init
    /**
     * Set together with clearing appReady in isReady, so recovery happens only after a loss that
     * isReady itself detected.
     */
    private boolean connectLost = false;       // becomes true when active connection is lost

    /**
     * Last successfully commanded values: absolute setters, presets and setToOrigin update them,
     * relative pan and tilt moves do not.
     */
    private int cmd_Pan = 0;                // current pan position
    private int cmd_Tilt = 0;               // current tilt position
    private int cmd_Zoom = 1;               // current zoom setting

    /**
     * Writes each byte as two uppercase hex digits with no separator; masking with 0xFF keeps
     * negative bytes from sign-extending. Example: {0x81, 0x0F} gives "810F"; null or empty gives
     * "".
     */
    public static String hexString(byte[] val) {
        String rv = "";
        int len = (null != val) ? val.length : 0;
        for (int i = 0; i < len; i++) {
            rv += String.format("%02X", val[i] & 0xFF);
        }

        return rv;
    }

    /**
     * Reverse of hexString, two characters per byte. Example: "8104FF" gives three bytes. Non-hex
     * characters make Integer.parseInt throw NumberFormatException; raw mode only passes strings
     * that matched pHex with whitespace removed.
     */
    public static byte[] stringHex(String val) {
        int len = (null != val) ? val.length() : 0;
        int idx = 0;
        byte[] rv = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            String hex = val.substring(i, i + 2);
            rv[idx++] = (byte) Integer.parseInt(hex, 16);
        }
        return rv;
    }

    public static String hexDump(byte[] data) {
        return hexDump(data, "");
    }

    /**
     * Lays the data out 16 bytes per line: prefix, hex column padded to 48 characters (16 entries
     * of " xx"), four spaces, then an ASCII column where non-printable bytes show as '.'. A null
     * or empty array gives "".
     */
    public static String hexDump(byte[] data, String prefix) {
        String rv = "";

        String hex = "";
        String ascii = "";

        if (null == prefix) prefix = "";

        if (null != data && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                // A full line is flushed when index 16, 32, ... is reached, before that byte is
                // added, so each line holds exactly 16 bytes.
                if (i > 0 && (i % 16) == 0) {
                    rv += String.format("%s%-48s    %s\n", prefix, hex, ascii);
                    hex = "";
                    ascii = "";
                }
                hex += String.format(" %02x", data[i] & 0xFF);

                // Java bytes are signed, so values 0x80 and above are negative, fail the lower
                // bound and print as '.'.
                if (0x20 <= data[i] && data[i] < 0x7F) {
                    byte[] ch = new byte[1];
                    ch[0] = data[i];
                    ascii += new String(ch);
                } else {
                    ascii += ".";
                }
            }

            // Flushes the last, possibly short, line; the %-48s padding keeps its ASCII column
            // aligned with the full lines.
            if (hex.length() > 0) {
                rv += String.format("%s%-48s    %s\n", prefix, hex, ascii);
            }
        }

        return rv;
    }

    /**
     * Deletes depth-first, children before the directory itself. listFiles returns null for a
     * plain file, which ends the recursion. Only the top-level delete result is returned, and
     * File.delete fails on a directory that still has entries.
     */
    public static boolean deleteFullTree(File dir) {
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File entry : allContents) {
                deleteFullTree(entry);
            }
        }
        return dir.delete();
    }

    //--------------------------------------------------------
    //
    // ..track a serial port
    //
    public Main(LauncherController lnchr, String portName, int portSpeed, int portMode) throws Exception {

        // Must come before getStopOnExit below, which reads preferences through app.
        app = this;
        launcher = lnchr;

        // The camera transport uses the caller's speed and mode; logging hooks are set before any
        // I/O so probe traffic is captured.
        transport = new SerialTransport(portSpeed, portMode);
        transport.setLoggers(this, this);

        //--- Create UART i/o data handler(s):
        //
        vsca = new ViscaData(transport, 8);
        vsca.setLogger(this);

        // The trigger transport always uses 19200 and mode 0, whatever -p or the speed arguments
        // say.
        jport = new SerialTransport(SerialTransport.Baud_19200, 0);
        jport.setLoggers(this, this);
        juno = new JunoData(jport);
        juno.elog = this;

        //--- Define application "prefs" database
        //
        prefs = new AppPrefs(this);

        //--- XFER prefs to our local config:
        Object po = prefs.getPref(11);
        // Only a non-empty string replaces the built-in update URL; any other stored type is
        // ignored.
        if (null != po && po instanceof String) {
            String nurl = (String)po;
            if (nurl.length() > 0) prefUpdateURL = nurl;
        }

        po = prefs.getPref(21);
        // The stored value is inverted: true in pref 21 disables provisioning. Missing or
        // non-Boolean means allowed, matching setProvisionEnable, which writes !enable.
        allowProvisioning = (null != po && po instanceof Boolean) ? !((Boolean) po).booleanValue() : true;

        po = prefs.getPref(20);
        // A missing or non-Boolean pref leaves the trigger search off.
        triggerEnabled = (null != po && po instanceof Boolean) ? ((Boolean) po).booleanValue() : false;

        // Called for its side effect of setting stopCamOnExit; the return value is not needed
        // here.
        getStopOnExit();  // get/setup default value 

        //
        // Either -p or a prefs-saved value may define the desired port...
        //
        if (null == portName) {
            // The saved pref-9 port is used only when no port came from the command line, so -p
            // always wins.
            po = prefs.getPref(9);
            if (null != po && po instanceof String) {
                String tmp = (String) po;
                if (tmp.length() > 0) portName = tmp;
            }
        }

        // May still be null, in which case searchPorts probes the whole list without a preferred
        // port.
        prefPort = portName;

    }

    //-----------------------------------------------
    //
    public boolean getStopOnExit() {
        // Gives true when key 23 is undefined or not a Boolean, so stopping the camera on exit is
        // the default.
        if (app.prefs.prefIsDefined(23)) {
            Object po = app.prefs.getPref(23);
            stopCamOnExit = (null != po && po instanceof Boolean) ? ((Boolean) po).booleanValue() : true;
        } else {
            stopCamOnExit = true;
        }

        return stopCamOnExit;
    }


    //-----------------------------------------------
    // Early init as this app starts up
    //
    private int lateInitialization() {
        //
        // Ask SerialTransport for list of pre-existing device names:
        //
        String[] portList = transport.getNameList(true);
        //
        int portcnt = portList.length;

        // Estimates the progress steps: one camera probe per port, doubled when the trigger is
        // also sought, plus two for the preferred-port and final steps in searchPorts, plus one
        // for provisioning. Example: 3 ports with trigger and provisioning on give 3*2+2+1 = 9.
        progmax = portcnt;
        if (triggerEnabled) progmax *= 2;   // we'll search for both cam & mic
        progmax += 2;                       // load prefs and provisioning..
        if (allowProvisioning) progmax += 1;

        // Shows the launcher bar at zero before the first probe.
        setLaunchState(progress, progmax);

        // The return value is not used; searchPorts reports through appReady, trigReady and
        // serialPortName instead.
        searchPorts(portList, triggerEnabled, prefPort);

        if (appReady) {
            //
            //-- set basic default values (e.g. preset[0])
            //
            if (allowProvisioning) {
                // Provisioning runs only when allowed; a failure leaves provisioned false and also
                // skips loadPrefs below.
                provisioned = vsca.provision(Camera);
                if (!provisioned) Log(WRN_LEVEL, "Camera found, but provisioning failed.");
            }
            // With provisioning disabled, loadPrefs still runs so the software flip multipliers
            // are restored.
            if (provisioned || !allowProvisioning) {
                initialized = loadPrefs();
                if (initialized)
                    Log(NTC_LEVEL, MSG_INIT_OK);
                else {
                    Log(WRN_LEVEL, "Camera found, but initialization failed.");
                }
            }
        } else {
            // The port count separates "nothing answered" from "no ports at all"; startUI repeats
            // the same choice for the status line.
            if (portcnt > 0) {
                Log(ERR_LEVEL, "No Cameras found.");
            } else {
                Log(ERR_LEVEL, "No serial ports available.");
            }
        }

        //
        // Load stored presets (if any):
        //
        for (int i = 1; i <= 8; i++) {
            // Keys 1 to 8 hold presets as byte arrays written by editPreset; they are loaded even
            // when no camera was found, so the UI can still show them.
            Object po = prefs.getPref(i);

            if (null != po && po instanceof byte[]) {
                vsca.setPresetFromArray(i, (byte[]) po);
            }
        }

        //
        // Dbl-check default preset:
        //
        if (!vsca.hasPreset(1)) {
            // Preset 1 must exist because start-up and toggleVideo recall it; if none was stored,
            // a "Home" preset with all-zero values is created.
            byte[] ba = {0, 0, 0, 0};
            vsca.setPreset(1, "Home", ba, ba, ba, true);
        }

        //-- setup zero-offset position:
        //
        if (appReady && allowProvisioning) invokePreset(1);

        //------------------------------------------------------------------------
        //
        // Init complete and we're ready to enter the command-loop:
        //
        setLaunchState(progmax);

        // Returned so startUI can choose between the "No Cameras found." and "No serial ports
        // available." messages.
        return portcnt;
    }

    //----------------------------------------------
    //
    public void startUI(int portcnt) {

        // Clearing launcher turns later setLaunchState calls into no-ops once the UI owns the
        // window.
        launcher = null;
        // startUI depends on NorbeTec having published its instance in this static field before
        // this runs.
        ui = NorbeTec.appUI;

        try {
            ui.init(this);

            // Same decision as lateInitialization's log messages; the second argument to
            // showStatusLine is 0 for normal, 1 for warning and -1 for error, as used throughout
            // this class.
            if (appReady) {
                if (!provisioned && allowProvisioning) {
                    ui.showStatusLine("Camera found, but provisioning failed.", 1);
                } else if (initialized) {
                    ui.showStatusLine(MSG_INIT_OK, 0);
                } else {
                    ui.showStatusLine("Camera found, but initialization failed.", 1);
                }
            } else {
                if (portcnt > 0) {
                    ui.showStatusLine("No Cameras found.", -1);
                } else {
                    ui.showStatusLine("No serial ports available.", -1);
                }
            }

            // The trigger indicator is shown only when trigger support is enabled; trigReady tells
            // it whether a device was attached.
            if (triggerEnabled) ui.setTriggerUI(trigReady);

        } catch (Exception e) {
            // Failures during UI setup are logged and not rethrown, because this runs inside a
            // Platform.runLater task with no caller to receive them.
            e.printStackTrace();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unable to start UI: {0}", e.getMessage());
        }

    }

    //----------------------------------------------
    //
    public void start() {
        // With a UI this runs on the worker thread created by mainfx, so the port probing in
        // lateInitialization does not block the calling thread.
        Log(DBG_LEVEL, "DBG: Main.start()..");
        //
        // Setup and initialize the serial-transport..
        //
        int portcnt = lateInitialization();
        //
        // ..and finally, either start cmd-loop or the UI activity..

        if (null != launcher) {
            // UI work must run on the JavaFX application thread, so startUI is posted there.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    startUI(portcnt);
                }
            });

        } else {
            // Without a launcher there is no UI, so the console loop takes over this thread and
            // ends the process itself.
            commandLoop();
        }
    }

    //---[ utils.Log ]----------------------------------------------------
    //
    public static int LogLevel = DfltLevel;

    /**
     * A message is printed only when its level is at or below LogLevel; errors and warnings go to
     * stderr and the rest to stdout. Example: with LogLevel NTC_LEVEL, a DBG_LEVEL message is
     * dropped and a WRN_LEVEL one goes to stderr.
     */
    @Override
    public void Log(int lvl, String msg) {

        if (LogLevel >= lvl) {
            if (lvl <= WRN_LEVEL)
                System.err.println(msg);
            else
                System.out.println(msg);
        }
    }

    /**
     * Opened lazily in append mode on first use and kept open; if opening fails it stays null and
     * the next call tries again.
     */
    private PrintWriter logout = null;

    private void logToFile(String msg) {
        final String logName = "/tmp/lessoncam.log";

        if (logout == null) {
            try {
                logout = new PrintWriter(new FileOutputStream(logName, true));
            } catch (Exception e) {
                System.err.println("Unable to open app log file.");
                logout = null;
            }
        }
        if (logout != null) {
            logout.println(msg);
            // Flushing after every line keeps the file complete even if the process ends through
            // System.exit.
            logout.flush();
        }
    }

    //---[ DataLogger ]---------------------------------------------------
    //
    public static boolean doDataLogging = false;

    @Override
    public void logData(byte[] data, boolean datin) {
        // Delegates with the whole array; a null array throws here before the doDataLogging check
        // is reached.
        logData(data, 0, data.length, datin);
    }

    @Override
    public void logData(byte[] data, int offset, int len, boolean datin) {

        // The copy lets hexDump take a plain array; " <<" marks data read from the device and "
        // >>" data sent to it.
        if (doDataLogging) {
            byte[] ldat = new byte[len];
            String prefix = (datin) ? " <<" : " >>";
            System.arraycopy(data, offset, ldat, 0, len);
            System.out.print(hexDump(ldat, prefix));
        }
    }

    public void handleResponse(byte[] data) {
    }

    public void signal(int sigval) {
    }

    /**
     * Reports prog/max as a fraction, such as 3/9 = 0.33; progmax is at least 2 once
     * lateInitialization has set it, so the division is defined.
     */
    private void setLaunchState(int prog, int max) {
        if (null != launcher) {
            double val = (double) prog / max;
            launcher.setProgress(val);
        }
    }

    private void setLaunchState(int prog) {
        setLaunchState(prog, progmax);
    }
    //-- init-time port-names search:

    private boolean searchPorts(String[] portList, boolean wantTrigdev, String prefport) {
        // Starts as the preferred port; the loop replaces it only when a camera turns up on
        // another port.
        String portName = prefport;

        // A non-null list means a camera search at start-up; setTriggerEnable passes null to look
        // for the trigger only. addCam and addTrig keep the original requests once the want flags
        // are cleared.
        boolean wantCamdev = (null != portList);
        boolean addCam = wantCamdev;
        boolean addTrig = wantTrigdev;

        int pc = 0;

        // Cleared only for a camera search, so a later trigger-only search cannot drop a working
        // camera connection.
        if (addCam) appReady = false;

        //
        // If no user-supplied portList,
        // Ask SerialTransport for list of pre-existing device names:
        //
        if ( null == portList ) {
            // A trigger-only search has no list of its own, so it fetches the current port names
            // here.
            portList = transport.getNameList(true);
        }
        //
        //-- If a valid port prefs was saved, use it first:
        //
        if (null != prefport) {
            // The preferred port is checked for the camera only; finding one there means the loop
            // below never looks for a camera.
            pc = checkForDevices(prefport, wantCamdev, false);

            if (pc > 0) {
                wantCamdev = false;

            } else if (pc < 0) {
                wantTrigdev = !initJunoDevice(prefport);
            }

        } else {
            // Keeps the step count in line with progmax's two fixed steps when no preferred port
            // was probed.
            setLaunchState(++progress);
        }

        //
        // ..and then everywhere-else:
        //
        if (portList.length > 0) {
            // Stops as soon as nothing more is wanted; a port that answers as a camera is not also
            // checked for the trigger.
            for (String name : portList) {
                //------------------------------------------------------------------------
                //-- check this port..
                //

                if (!wantCamdev && !wantTrigdev) break;

                pc = checkForDevices(name, wantCamdev, wantTrigdev);
                if (pc != 0) {
                    if (pc > 0) {   // camera success
                        // portName changes only for a camera found here; when the preferred port
                        // already answered, wantCamdev is false and it stays unchanged.
                        if (wantCamdev) portName = name;
                        wantCamdev = false;

                    } else if (wantTrigdev) {   // wanted the trigger; got one

                        // A port that answers as the trigger device is attached to juno; if
                        // setPort fails, wantTrigdev stays true and the search goes on.
                        wantTrigdev = !initJunoDevice(name);
                    }
                }
            }
        }
        //
        //-- If we found a camera, open it now:
        //
        if (!wantCamdev && addCam) {
            // Recorded before opening, so it names the chosen port even if initialize then throws.
            serialPortName = portName;

            // For whatever reason we fail to connect &/or prov-init, we can't activate the camera..
            try {
                // This open stays in place as the working camera connection; an exception skips
                // both appReady and saving the port.
                transport.initialize(portName);     // !> EXCEPTION!

                appReady = true;
                // Remembers the working port under key 9 so the next launch probes it first.
                prefs.setPref(9, portName);    // store to prefs

            } catch (Exception e) {
                Log(ERR_LEVEL, e.getMessage());
            }
        }
        setLaunchState(++progress);

        // Set only when a trigger was both requested and attached.
        if (!wantTrigdev && addTrig) trigReady = true;

        // The camera search reports camera readiness, and the trigger-only search reports trigger
        // readiness.
        return (addCam) ? appReady : trigReady;
    }

    /**
     * Returns 1 for a camera, -1 for the trigger device and 0 for neither. Each probe opens the
     * port on its own transport and tears it down again, adding one progress step; a camera match
     * skips the trigger probe. Any exception is logged and the result so far is returned.
     */
    private int checkForDevices(String portName, boolean chkvsca, boolean chkjuno) {
        int rv = 0;

        try {
            if (chkvsca) {
                transport.initialize(portName);     // !> EXCEPTION!

                if (vsca.checkForValidDevice(transport, Camera)) {
                    rv = 1;
                    // A port is either the camera or the trigger, so after a camera match the
                    // second probe is not needed.
                    chkjuno = false;            // no need for if we found a camera
                }

                transport.teardown();
                setLaunchState(++progress);
            }

            if (chkjuno) {
                jport.initialize(portName);

                if (juno.checkForValidDevice(jport)) {
                    rv = -1;
                }

                jport.teardown();
                setLaunchState(++progress);
            }

        } catch (Exception e) {
            Log(ERR_LEVEL, String.format("CHECK FAILED: '%s' %s", portName, e.getMessage()));
        }

        Log(DBG_LEVEL, String.format("CHECK '%s' %d", portName, rv));
        return rv;
    }

    private boolean initJunoDevice(String portName) {
        boolean st = false;

        // The notifier is registered only when the port was accepted, so a failed attach leaves no
        // callback behind.
        st = juno.setPort(portName);
        if (st) {
            juno.setRecvNotifier(new Runnable() {
                @Override
                public void run() {
                    // Runs on each receive notice from juno; only when checkForTrigger reports a
                    // trigger does the camera video toggle.
                    if (juno.checkForTrigger()) activateTrigger();
                }
            });
        }
        return st;
    }

    private void releaseJunoDevice() {
        // kill the mic..
        juno.setRecvNotifier(null);
        juno.setPort(null);
    }

    //----------------------------------------------
    // ** this will only done when a Juno has been properly initialized
    //
    private void activateTrigger() {
        // The toggle result is sent to the UI power icon so it follows trigger-driven changes.
        int st = toggleVideo();
        if (null != ui) ui.setPowerIcon(st);
    }

    //-----------------------------------------------
    // Typ called by UI layer to check for app readiness;
    // with fullclear, also requires a clean I/O error count.
    //
    public boolean isReady(boolean fullclear) {

        // More than 3 I/O errors marks the link as lost and posts the error again on every call
        // while the count stays high. When the count later returns to 0, the app becomes ready
        // again and shows MSG_READY. Example: count 4 gives false; a later count of 0 gives true.
        if (vsca.ioErrorCnt > 3) {
            String msg = "The camera is not responsive.  Please check cables and relaunch the app.";
            appReady = false;
            connectLost = true;
            Log(ERR_LEVEL, msg);
            if (null != ui) {
                ui.showStatusLine(msg, -1);
            }

        } else if (!appReady && connectLost && vsca.ioErrorCnt == 0) {

            appReady = true;
            connectLost = false;
            if (null != ui) ui.showStatusLine(MSG_READY, 0);
        }

        // With fullclear the caller also needs an error-free link, so a ready app with any counted
        // error returns false.
        if (fullclear && appReady) {
            return (vsca.ioErrorCnt == 0);
        }

        return appReady;
    }

    //---[ ViscaData ]-----------------------------------------------------
    //
    // returns BOOLs array[4] = [hf, vf, hi, hv]
    //
    public boolean[] getFlipValues() {
        // Pref 13 holds four bytes: image flip horizontal and vertical, then control inversion
        // horizontal and vertical, as written by saveFlipPrefs. A missing or shorter array leaves
        // all four false.
        boolean[] vals = {false, false, false, false};
        Object po = prefs.getPref(13);
        if (null != po && po instanceof byte[]) {
            byte[] data = (byte[]) po;
            if (data.length >= 4) {
                vals[0] = (0 != data[0]);
                vals[1] = (0 != data[1]);
                vals[2] = (0 != data[2]);
                vals[3] = (0 != data[3]);
            }
        }

        return vals;
    }

    // returns constrainted value
    private int constrain(int value, String name, int min, int max, int prefkey) {
        // Clamps to the nearest bound and writes the clamped value back, so the warning is logged
        // only once. Example: stored brightness 20 becomes 14 and key 17 is rewritten.
        if (value < min || max < value) {
            value = (value < min) ? min : max;
            prefs.setPref(prefkey, new Integer(value));
            Log(WRN_LEVEL, String.format("pref '%s' constrained to %d", name, value));
        }

        return value;
    }

    // returns ARRAY[7]
    //
    public int[] getInitialValues() {
        // The order is video format, gamma, white balance, flicker, brightness, contrast,
        // saturation, which is how loadPrefs indexes the array. Defaults for missing keys are 2,
        // 0, 0, 1, 7, 7, 100.
        int[] ivals = new int[7];
        Object po = null;
        int idx = 0;

        // Video format:
        po = prefs.getPref(12);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "video format", ViscaData.MIN_VIDEO_FORMAT, ViscaData.MAX_VIDEO_FORMAT, 12);
        } else {
            ivals[idx] = ViscaData.DFLT_VIDEO_FORMAT;
        }
        idx++;

        // Gamma:
        po = prefs.getPref(14);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "gamma", ViscaData.MIN_GAMMA, ViscaData.MAX_GAMMA, 14);
        } else {
            ivals[idx] = ViscaData.DFLT_GAMMA;
        }
        idx++;

        // whitebalance mode:
        po = prefs.getPref(15);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "white balance", ViscaData.MIN_WHITE_BALANCE, ViscaData.MAX_WHITE_BALANCE, 15);
        } else {
            ivals[idx] = ViscaData.DFLT_WHITE_BALANCE;
        }
        idx++;

        //
        // Flicker adjust:
        //
        po = prefs.getPref(16);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "flicker", ViscaData.MIN_FLICKER_ADJ, ViscaData.MAX_FLICKER_ADJ, 16);
        } else {
            ivals[idx] = ViscaData.DFLT_FLICKER_ADJ;
        }
        idx++;

        // Brightness:
        po = prefs.getPref(17);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "brightness", ViscaData.MIN_BRIGHTNESS, ViscaData.MAX_BRIGHTNESS, 17);
        } else {
            ivals[idx] = ViscaData.DFLT_BRIGHTNESS;
        }
        idx++;

        // Contrast:
        po = prefs.getPref(18);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "contrast", ViscaData.MIN_CONTRAST, ViscaData.MAX_CONTRAST, 18);
        } else {
            ivals[idx] = ViscaData.DFLT_CONTRAST;
        }
        idx++;

        // Saturation:
        po = prefs.getPref(19);
        if (null != po && po instanceof Number) {
            ivals[idx] = constrain(((Number) po).intValue(), "saturation", ViscaData.MIN_SATURATION, ViscaData.MAX_SATURATION, 19);
        } else {
            ivals[idx] = ViscaData.DFLT_SATURATION;
        }

        return ivals;
    }

    public boolean setInitialValue(int prefRef, int value) {
        boolean st = false;

        // Only keys 12 and 14 to 19 are accepted; any other key returns false without writing.
        switch (prefRef) {
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                st = prefs.setPref(prefRef, new Integer(value));
                break;

            default:
        }
        return st;
    }

    ///////////////////////////////////////////////////////
    //
    // Camera Control Methods:
    //
    public int[] getPTZ() {
        // Returns the tracked values, not a fresh query of the camera, so relative moves are not
        // reflected.
        int[] rv = {cmd_Pan, cmd_Tilt, cmd_Zoom};
        return rv;
    }

    public void setCamera(int cam) {
        Camera = cam;
    }

    //-----------------------------------------------
    //
    public boolean getVideoState() {
        // A Power value of 1 is the only state counted as video on.
        return (1 == vsca.Power);
    }

    public int toggleVideo() {
        // A positive result means the video was turned on, so preset 1 recentres the camera; a
        // negative result is a failure; zero is returned without logging.
        int st = vsca.toggleVideo(Camera, true);
        if (st > 0) {
            invokePreset(1);                // center the cam when turning it on

        } else if (st < 0) {
            Log(WRN_LEVEL, "toggleVideo failed");
        }

        return st;
    }

    public boolean stopVideo() {
        boolean st = true;

        // When the handler is not ready there is nothing to stop, and true is returned.
        if (vsca.ready()) {
            st = vsca.stopVideo(Camera);

            if ( null != ui )
                ui.stopViewer();
        }

        return st;
    }

    public boolean relPosition(int padj, int tadj, boolean chk) {
        boolean st = false;
        // The multipliers reverse the requested direction while control flip is active; the
        // tracked pan and tilt are not updated for relative moves.
        int pval = padj * HorzMult;
        int tval = tadj * VertMult;

        st = vsca.position(Camera, pval, tval, false, chk);
        if (!st) Log(WRN_LEVEL, "relPan failed");

        return st;
    }

    public boolean relPan(int adj, boolean chk) {
        boolean st = false;

        int val = adj * HorzMult;
        st = vsca.pan(Camera, val, false, chk);
        if (!st) Log(WRN_LEVEL, "relPan failed");

        return st;
    }

    public boolean setPan(int val) {
        boolean st = false;
        // The range check runs on the flipped value, and the flipped value is what is stored.
        // Example: with HorzMult -1, setPan(30) sends -30 and cmd_Pan becomes -30.
        int newval = val * HorzMult;

        if (checkPanRange(newval)) {
            st = vsca.pan(Camera, newval, true);
            if (st) cmd_Pan = newval;
        }

        if (!st) Log(WRN_LEVEL, "setPan failed");
        return st;
    }

    public boolean relTilt(int adj, boolean chk) {
        boolean st = false;

        int val = adj * VertMult;
        st = vsca.tilt(Camera, val, false, chk);
        if (!st) Log(WRN_LEVEL, "relTilt failed");

        return st;
    }

    public boolean setTilt(int val) {
        boolean st = false;
        // Tilt's range is not symmetric, so flipping changes what is accepted. Example: with
        // VertMult -1, setTilt(20) sends -20, but setTilt(40) becomes -40 and is rejected.
        int newval = val * VertMult;

        if (checkTiltRange(newval)) {
            st = vsca.tilt(Camera, newval, true);
            //
            if (st) cmd_Tilt = newval;
        }

        if (!st) Log(WRN_LEVEL, "setTilt failed");

        return st;
    }

    public boolean relZoom(int adj, boolean chk) {
        boolean st = false;
        // Relative zoom works from the tracked value. Example: cmd_Zoom 1 with adj -1 gives 0, out
        // of range, so it is clamped to 1; one step past MAX_ZOOM clamps back to MAX_ZOOM. The
        // command is sent even when the clamped value equals the current one.
        int newval = cmd_Zoom + adj;

        //
        // Disallow change@min/max zoom:
        //
        if (!checkZoomRange(newval))
            newval = (adj < 0) ? ViscaData.MIN_ZOOM : ViscaData.MAX_ZOOM;

        st = vsca.zoom(Camera, newval, chk);
        if (st) cmd_Zoom = newval;

        if (!st) Log(WRN_LEVEL, "relZoom failed");

        return st;
    }

    public boolean setZoom(int val) {
        boolean st = false;

        // Out-of-range values are rejected without sending, and cmd_Zoom changes only on success.
        if (checkZoomRange(val)) {
            st = vsca.zoom(Camera, val);
            if (st) cmd_Zoom = val;
        }
        if (!st) Log(WRN_LEVEL, "setZoom failed");

        return st;
    }

    ///////////////////////////////////////////////////////
    //
    // Preset Control Methods:
    //
    public boolean invokePreset(int preset) {
        boolean st = false;

        // doPreset returns pan, tilt and zoom in that order, or null on failure; the tracked
        // values take what the preset moved to.
        int[] ptz = vsca.doPreset(Camera, preset);
        if (null != ptz) {
            cmd_Pan = ptz[0];
            cmd_Tilt = ptz[1];
            cmd_Zoom = ptz[2];
            st = true;
        }

        return st;
    }

    public String getPresetName(int preset) {
        return (vsca.getPresetName(preset));
    }

    public boolean hasPreset(int preset) {
        return vsca.hasPreset(preset);
    }

    public boolean isPresetActive(int preset) {
        return vsca.isPresetActive( preset );
    }

    public boolean editPreset(int preset, String name, boolean active, boolean pos) {
        boolean st = false;

        // A null name clears the preset and its pref. With pos true the current camera position is
        // stored under the name; otherwise only the name and active flag change. Success is saved
        // under the pref key equal to the preset number, matching what lateInitialization loads.
        if (null != name) {
            if (pos) {
                st = vsca.setPreset(preset, Camera, name, active);
            } else {
                st = vsca.setPreset(preset, name, active);
            }

            if (st)
                prefs.setPref(preset, vsca.presetToArray(preset));
        } else {
            st = vsca.clrPreset(preset);
            if (st)
                prefs.removePref(preset);
        }

        if (!st) Log(WRN_LEVEL, "editPreset failed");

        return st;
    }

    //-----------------------------------------------
    // Set zero-offset position..
    //
    public boolean setToOrigin() {
        // Moves to pan and tilt zero first, then sets zoom to 1; the tracked values are reset only
        // when both steps succeed.
        boolean st = vsca.position(Camera, 0, 0, true);
        if (st) st = vsca.zoom(Camera, 1);

        if (st) {
            cmd_Pan = 0;
            cmd_Tilt = 0;
            cmd_Zoom = 1;
        }
        if (!st) Log(WRN_LEVEL, "setToOrigin failed");

        return st;
    }

    public boolean doFactoryReset() {
        boolean st = false;

        if (allowProvisioning) {
            // Runs only when provisioning is allowed. After a successful reset, the stored
            // settings are cleared and the control multipliers go back to normal direction.
            st = vsca.factoryReset(Camera);

            // ..then reset software's flip refs and clear defaults-prefs
            if (st) {
                clearPrefs();
                HorzMult = 1;
                VertMult = 1;
            }
        }

        return st;
    }

    public boolean setVideoFormat(int val) {
        boolean st = false;

        // Accepts the same 1 to 4 range that getInitialValues enforces; the value is saved only
        // after the camera accepts it.
        if (allowProvisioning && ViscaData.MIN_VIDEO_FORMAT <= val && val <= ViscaData.MAX_VIDEO_FORMAT) {
            st = vsca.videoFormat(Camera, val);
            if (st) setInitialValue(12, val);
        }

        return st;
    }

    //-----------------------------------------------
    //
    public boolean setFlip(boolean horizontal, boolean vertical) {
        boolean st = false;

        if (allowProvisioning) {
            // This flips the camera image; saveFlipPrefs stores the new image flips together with
            // the current control multipliers.
            st = vsca.flipView(Camera, horizontal, vertical);

            if (st) {
                HorzFlip = horizontal;
                VertFlip = vertical;
                saveFlipPrefs();
            }
        }

        return st;
    }

    public boolean setControlFlip(boolean horizontal, boolean vertical) {
        // Changes only the software direction of pan and tilt input; no camera command is sent, so
        // it always returns true.
        HorzMult = (horizontal) ? -1 : 1;
        VertMult = (vertical) ? -1 : 1;
        saveFlipPrefs();

        return true;
    }

    public boolean setGamma(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_GAMMA <= val && val <= ViscaData.MAX_GAMMA) {
            st = vsca.gamma(Camera, val);
            if (st) setInitialValue(14, val);
        }

        return st;
    }

    public boolean setWhiteBalance(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_WHITE_BALANCE <= val && val <= ViscaData.MAX_WHITE_BALANCE) {
            st = vsca.whiteBalance(Camera, val);
            if (st) setInitialValue(15, val);
        }

        return st;
    }

    public boolean setFlickerAdjust(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_FLICKER_ADJ <= val && val <= ViscaData.MAX_FLICKER_ADJ) {

            st = vsca.fadjust(Camera, val);
            if (st) setInitialValue(16, val);
        }

        return st;
    }

    public boolean setBrightness(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_BRIGHTNESS <= val && val <= ViscaData.MAX_BRIGHTNESS) {
            st = vsca.brightness(Camera, val);
            if (st) setInitialValue(17, val);
        }

        return st;
    }

    public boolean setContrast(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_CONTRAST <= val && val <= ViscaData.MAX_CONTRAST) {
            st = vsca.contrast(Camera, val);
            if (st) setInitialValue(18, val);
        }

        return st;
    }

    public boolean setSaturation(int val) {
        boolean st = false;

        if (allowProvisioning && ViscaData.MIN_SATURATION <= val && val <= ViscaData.MAX_SATURATION) {
            st = vsca.saturation(Camera, val);
            if (st) setInitialValue(19, val);
        }

        return st;
    }

    public boolean setTriggerEnable(boolean enable) {
        boolean st = false;

        // Enabling starts a trigger-only port search; triggerEnabled becomes true only if a device
        // was attached. Enabling when already enabled returns true at once.
        if (enable) {
            if (!triggerEnabled) {
                if (searchPorts(null, true, null)) {
                    triggerEnabled = enable;
                    st = true;
                }
            } else
                st = true;

        } else {
            if (triggerEnabled) {
                // The device is released only if it was enabled; trigReady is cleared in any case.
                releaseJunoDevice();
                triggerEnabled = enable;
            }
            trigReady = false;
            st = true;
        }

        // Save enabling flag regardless of state;
        prefs.setPref(20, enable);

        return st;
    }

    public boolean setProvisionEnable(boolean enable) {
        boolean st = true;

        if (enable != allowProvisioning) {
            allowProvisioning = enable;
            // Saved inverted to match how the constructor reads key 21.
            prefs.setPref(21, !enable);
        }

        return st;
    }

    ///////////////////////////////////////////////////////
    //
    // Miscellaneous Control Methods:
    //

    //-----------------------------------------------
    // Each call will send a new request..
    //
    public int checkForUpdate() {
        // The updater is created once with the URL current at that time; every call sends a new
        // request. The console reads a positive result as "update available", 0 as "up to date",
        // -1 as unreachable and lower values as "no data".
        if (null == updater) {
            Log(DBG_LEVEL, String.format("Update checks via: %s", prefUpdateURL));

            updater = new Updater(SOFTWARE_UPDATE_ID, prefUpdateURL);
            updater.setPlatformRestriction(Updater.PLATFORM_NONE, null);
        }

        return updater.checkForNewVersion(Version);
    }

    public void setStopOnExit(boolean flag) {
        stopCamOnExit = flag;
        // Saved under key 23 so getStopOnExit returns it on later launches.
        app.prefs.setPref(23, new Boolean(flag));
    }

    //-----------------------------------------------
    // Only called from command-loop when no UI
    //
    public boolean listPorts(boolean filter) {
        boolean stat = false;

        // A " *" suffix marks names that SerialTransport.acceptedName accepts; returns false when
        // the list is empty.
        String[] list = transport.getNameList(filter);
        if (list.length > 0) {
            for (String name : list) {
                String prefp = (SerialTransport.acceptedName(name)) ? " *" : "";
                System.out.println(name + prefp);
                stat = true;
            }
        }

        return stat;
    }

    //------------------------------------------------------------------------------------------
    // Methods and data invoked from events:
    //

    //-----------------------------------------------
    //
    private void showStatus(boolean okay) {
        String msg = null;
        boolean err = false;

        // A failure always reports "COM Error"; success reports "Ready" only while the transport
        // is ready, and otherwise shows nothing.
        if (!okay) {
            msg = "COM Error";
            err = true;
        } else if (transport.ready()) {
            msg = "Ready";
        }

        if (null != msg) {
            if (null == ui) {
                System.err.println("Status: " + msg);
            } else {
                ui.showStatusLine(msg, (err) ? -1 : 0);
            }
        }
    }

    ///////////////////////////////////////////////////////
    //
    // Private methods:
    //
    private boolean checkPanRange(int val) {
        // Pan accepts -170 to 170 and tilt -30 to 90, both inclusive; zoom accepts 1 to
        // ViscaData.MAX_ZOOM.
        boolean st = (ViscaData.MIN_PAN <= val && val <= ViscaData.MAX_PAN);

        return st;
    }

    private boolean checkTiltRange(int val) {
        boolean st = (ViscaData.MIN_TILT <= val && val <= ViscaData.MAX_TILT);

        return st;
    }

    private boolean checkZoomRange(int val) {
        boolean st = (ViscaData.MIN_ZOOM <= val && val <= ViscaData.MAX_ZOOM);

        return st;
    }

    private void clearPrefs() {
        // Removes the flip record and the listed setting keys, so getInitialValues falls back to
        // its defaults for them on the next load.
        prefs.removePref(13);
        prefs.removePref(12);
        prefs.removePref(15);
        prefs.removePref(14);
        prefs.removePref(16);
        prefs.removePref(17);
        prefs.removePref(18);
        prefs.removePref(19);
    }

    /**
     * Restores flips first and then the camera settings in getInitialValues order, stopping at the
     * first setting the camera rejects. Any negative state makes the result false. With
     * provisioning disabled, only the software flip multipliers are restored and true is returned.
     */
    private boolean loadPrefs() {

        boolean rv = false;

        //---[Flip Values load-and-set: ]
        int state = 0;
        boolean[] fv = getFlipValues();

        if (allowProvisioning) {
            rv = vsca.flipView(Camera, fv[0], fv[1]);     // set cam & sw flips
        } else {
            rv = true;
        }

        if (rv) {
            HorzFlip = fv[0];
            VertFlip = fv[1];
            // The control multipliers are restored only when the flip step succeeded, which is
            // always the case with provisioning off.
            HorzMult = (fv[2]) ? -1 : 1;
            VertMult = (fv[3]) ? -1 : 1;

        } else {
            state = -1;
        }

        //---[Other settings ]
        if (allowProvisioning && state >= 0) {

            int[] vals = getInitialValues();

            if (!vsca.videoFormat(Camera, vals[0])) {
                state = -2;

            } else if (!vsca.gamma(Camera, vals[1])) {
                state = -4;

            } else if (!vsca.whiteBalance(Camera, vals[2])) {
                state = -3;

            } else if (!vsca.fadjust(Camera, vals[3])) {
                state = -4;

            } else if (!vsca.brightness(Camera, vals[4])) {
                state = -5;

            } else if (!vsca.contrast(Camera, vals[5])) {
                state = -6;

            } else if (!vsca.saturation(Camera, vals[6])) {
                state = -7;
            }
        }

        Log(DBG_LEVEL, String.format("loadPrefs: %d", state));
        rv = (state >= 0);
        return rv;
    }

    private void saveFlipPrefs() {
        // Byte layout matches getFlipValues: image flip horizontal, vertical, then control
        // inversion horizontal, vertical, each 1 for on.
        byte[] data = new byte[4];
        data[0] = (byte) ((HorzFlip) ? 1 : 0);
        data[1] = (byte) ((VertFlip) ? 1 : 0);
        data[2] = (byte) ((HorzMult < 0) ? 1 : 0);
        data[3] = (byte) ((VertMult < 0) ? 1 : 0);

        prefs.setPref(13, data);
    }

    ///////////////////////////////////////////////////////
    //
    // Command-line handlers:

    //--[ regex ]----------------------------------------
    //
    private final Pattern pPTZ = Pattern.compile("^([PTZ]\\s)?\\s*(\\+|-|\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Used for G and C: "G 3" gives group 1 "G " and group 2 "3"; "G3" does not match.
     */
    private final Pattern pInt = Pattern.compile("^([A-Z]\\s)?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Allows a multi-letter command, so "AB 7" gives group 2 "7".
     */
    private final Pattern pInt2 = Pattern.compile("^([A-Z]+\\s)?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Preset save with an optional trailing name: "S 2 Front desk" gives group 2 "2" and group 4
     * "Front desk"; without a name group 4 is null.
     */
    private final Pattern pIntStr = Pattern.compile("^([A-Z]\\s)?\\s*(\\d+)(\\s+(\\S.*))?", Pattern.CASE_INSENSITIVE);
    /**
     * Extracts an advanced command name after H: "H AF" gives "AF"; names not starting with A do
     * not match.
     */
    private final Pattern pAHelp = Pattern.compile("^(H\\s)?\\s*(A[A-Z]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Two 0/1 flags: "AF 1 0" gives groups "1" and "0".
     */
    private final Pattern pFlip = Pattern.compile("^(AF\\s)?\\s*([01])\\s+([01])", Pattern.CASE_INSENSITIVE);
    private final Pattern pBool = Pattern.compile("^([A-Z]+\\s)?\\s*([01])", Pattern.CASE_INSENSITIVE);
    /**
     * One or more two-digit hex pairs with optional whitespace between them: "81 04 FF" matches,
     * while an odd digit count does not.
     */
    private final Pattern pHex = Pattern.compile("^(\\s*[0-9A-F]{2})+", Pattern.CASE_INSENSITIVE);
    /**
     * Optional http or https scheme, a dotted host name and at least one path segment, with an
     * optional trailing slash; a bare host name without a path is rejected.
     */
    private final Pattern pURL = Pattern.compile("^(https?://)?([0-9_A-Za-z][0-9_A-Za-z\\-]*(\\.[0-9_A-Za-z][0-9_A-Za-z\\-]*)+)(/[0-9_A-Za-z][0-9_A-Za-z\\-\\.]*)+/?$", Pattern.CASE_INSENSITIVE);

    //--[ command literals ]--
    private static final int CMD_UNKNOWN = 0;
    /**
     * Ending the loop needs exactly this value, which only standard mode produces.
     */
    private static final int CMD_EXIT = 1;
    private static final int CMD_HELP = 2;
    private static final int CMD_LIST = 3;
    private static final int CMD_ORIGIN = 4;
    /**
     * Pan, tilt and zoom must stay consecutive, because parseCmd builds the code as CMD_PAN plus an
     * offset of 0, 1 or 2.
     */
    private static final int CMD_PAN = 5;
    private static final int CMD_TILT = 6;
    private static final int CMD_ZOOM = 7;

    private static final int CMD_MAX = 8;

    private static final int CMD_PRESET = 9;
    private static final int CMD_ADVANCED = 10;
    private static final int CMD_RAW = 11;

    /**
     * Advanced and raw codes reuse the standard numbers; cmdMode decides which switch reads cmd.
     * Their exit code is -1, not CMD_EXIT, so leaving a sub-mode returns to standard mode instead
     * of quitting.
     */
    private static final int CMDA_EXIT = -1;
    private static final int CMDA_HELP = 2;
    private static final int CMDA_FRESET = 3;
    private static final int CMDA_FLIP = 4;
    private static final int CMDA_VFMT = 5;
    private static final int CMDA_BRIGHT = 6;
    private static final int CMDA_CONTRAST = 7;
    private static final int CMDA_SATUR = 8;
    private static final int CMDA_GAMMA = 9;
    private static final int CMDA_WBAL = 10;
    private static final int CMDA_FADJUST = 11;
    private static final int CMDA_TRIGGER = 12;
    private static final int CMDA_NO_ADV = 13;
    private static final int CMDA_UPDATE = 14;
    private static final int CMDA_URL = 15;
    private static final int CMDA_RM_PREFS = 16;

    private static final int CMDR_EXIT = -1;
    private static final int CMDR_HELP = 2;
    private static final int CMDR_SEND = 3;

    // 0 = standard, 1 = advanced, 2 = raw
    private int cmdMode = 0;

    private void commandLoop() {

        cmdInfo info = null;
        // Starting at CMD_HELP prints the help text first; the help cases never read info, which
        // is still null then.
        int cmd = CMD_HELP;
        // Raw mode forces data logging on; the saved value is restored when raw mode exits.
        boolean holddl = doDataLogging;
        // Passed to vsca.sendCmd for each raw command.
        int timeout = 1000;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("");
        do {
            //
            // After an invalid command; restart loop
            //
            if (CMD_UNKNOWN == cmd) {
                System.err.println(">> Unrecognized command.  Try again.");
            } else if (0 == cmdMode) {
                switch (cmd) {
                    case CMD_HELP:
                        System.out.println("App name: " + AppName);
                        System.out.println("Version: " + Version);
                        System.out.println(Copyright_str);
                        System.out.println("\nAvaliable commands:");
                        System.out.println("\tQ or X      Quit");
                        System.out.println("\tH or ?      This help text");
                        System.out.println("\tL[1]        List [all] serial ports");
                        System.out.println("\tP (num)*    Pan to num");
                        System.out.println("\tT (num)*    Tilt to num");
                        System.out.println("\tZ (num)*    Zoom to num");
                        System.out.println("\tD           display (list) all presets");
                        System.out.println("\tG (num)     go to preset position num");
                        System.out.println("\tS (num)     save preset num (w/optional name)");
                        System.out.println("\tC (num)     clear preset num");
                        System.out.println("\tA           Enter Advanced mode");
                        System.out.println("\tW           Enter raw exchange mode");
                        System.out.println("\n*(num) may be only '+' or '-' to inc/dec");
                        break;

                    case CMD_LIST:
                        // "L" has no argument and lists filtered ports; "L1" passes "1", which
                        // lists all ports.
                        String inStr = info.getArg(0);
                        boolean bval = (inStr == null);

                        if (!listPorts(bval))
                            System.err.println("Error listing serial ports.");
                        break;

                    case CMD_ORIGIN:
                        cmd_Pan = cmd_Tilt = 0;
                        setToOrigin();
                        break;

                    case CMD_PAN:
                        inStr = info.getArg(0);
                        // pPTZ's group 2 always matches something, so inStr is "+", "-" or digits
                        // here.
                        if (inStr.equals("+")) {
                            relPan(REL_PAN, true);
                        } else if (inStr.equals("-")) {
                            relPan(-REL_PAN, true);
                        } else {

                            int ival = Integer.parseInt(inStr);
                            setPan(ival);
                        }
                        break;

                    case CMD_TILT:
                        inStr = info.getArg(0);
                        if (inStr.equals("+")) {
                            relTilt(REL_TILT, true);
                        } else if (inStr.equals("-")) {
                            relTilt(-REL_TILT, true);
                        } else {

                            int ival = Integer.parseInt(inStr);
                            setTilt(ival);
                        }
                        break;

                    case CMD_ZOOM:
                        inStr = info.getArg(0);
                        int zval = cmd_Zoom;
                        if (inStr.equals("+")) {
                            // The +/- forms step from the tracked zoom within 1..MAX_ZOOM before
                            // sending; the range check below decides whether setZoom is called at
                            // all, and setZoom tracks the value only once it is sent.
                            if (zval < ViscaData.MAX_ZOOM) zval++;
                        } else if (inStr.equals("-")) {
                            if (zval > ViscaData.MIN_ZOOM) zval--;
                        } else {
                            zval = Integer.parseInt(inStr);
                        }

                        if (checkZoomRange(zval))
                            setZoom(zval);
                        break;

                    case CMD_PRESET:
                        inStr = info.getArg(0); // form of (D)(S #)(G #)

                        // Only presets 1 to 4 are listed; each line shows number, A or i for
                        // active, name, then zoom@pan,tilt from getPresetValue.
                        if (inStr.equals("D")) {
                            System.out.println("List of Presets:");
                            for (int i = 1; i <= 4; i++) {
                                if (vsca.hasPreset(i)) {
                                    String nam = vsca.getPresetName(i);
                                    String activ = (vsca.isPresetActive( i )) ? "A" : "i";
                                    int[] pa = vsca.getPresetValue(i);
                                    System.out.println(String.format(" %d:%s '%s' %d@%d,%d", i, activ, nam, pa[2], pa[0], pa[1]));
                                } else {
                                    System.out.println(String.format(" %d <undefined>", i));
                                }
                            }
                            break;
                        }

                        // For G, C and S the preset number is argument 1; argument 0 holds the
                        // letter.
                        int ival = Integer.parseInt(info.getArg(1));

                        if (inStr.equals("G")) {
                            invokePreset(ival);

                        } else if (inStr.equals("C")) {
                            editPreset(ival, null, false, false);

                        } else if (inStr.equals("S")) {
                            String name = info.getArg(2);
                            if (null == name) {
                                // Without a name, "S 3" saves as "Preset-3".
                                name = String.format("Preset-%d", ival);
                            }

                            // Saving always captures the current position and marks the preset
                            // active.
                            editPreset(ival, name, true, true);
                        }
                        break;
                    case CMD_ADVANCED:
                        // Setting cmd to CMD_HELP also makes the advanced switch below run
                        // CMDA_HELP (same value) in this pass; info for "A" has no arguments, so
                        // the general advanced help prints at once.
                        cmdMode = 1;
                        cmd = CMD_HELP;
                        break;
                    case CMD_RAW:
                        cmdMode = 2;
                        cmd = CMD_HELP;
                        // Raw mode turns on data logging so every exchange is dumped in hex.
                        doDataLogging = true;
                        break;

                    default:
                        break;
                }
            }
            //---[advanced mode ]------------------------------------------------------------------
            //
            if (1 == cmdMode) {
                switch (cmd) {
                    case CMDA_EXIT:
                        cmdMode = 0;
                        break;

                    case CMDA_HELP: {
                        String inStr = info.getArg(0);
                        if (null == inStr || inStr.length() < 1) {
                            System.out.println("\nAdvanced commands:");
                            System.out.println("\tQ or X      Exit mode");
                            System.out.println("\tH or ?      This help text");
                            System.out.println("\tH (cmd)     Help on specific command");
                            System.out.println("\tAF 0/1 0/1  Set horizontal and vertical flip (off/on)");
                            //
                            String rng = stringRange(ViscaData.MIN_VIDEO_FORMAT, ViscaData.MAX_VIDEO_FORMAT);
                            System.out.println(String.format("\tAV (num)    Set video format to given value (%s)", rng));

                            rng = stringRange(ViscaData.MIN_BRIGHTNESS, ViscaData.MAX_BRIGHTNESS);
                            System.out.println(String.format("\tAB (num)    Set brightness to given value (%s)", rng));

                            rng = stringRange(ViscaData.MIN_CONTRAST, ViscaData.MAX_CONTRAST);
                            System.out.println(String.format("\tAC (num)    Set contrast to given value (%s)", rng));

                            rng = stringRange(ViscaData.MIN_SATURATION, ViscaData.MAX_SATURATION);
                            System.out.println(String.format("\tAS (num)    Set saturation to given value (%s step 10)", rng));

                            rng = stringRange(ViscaData.MIN_GAMMA, ViscaData.MAX_GAMMA);
                            System.out.println(String.format("\tAG (num)    Set gamma to given value (%s)", rng));

                            rng = stringRange(ViscaData.MIN_WHITE_BALANCE, ViscaData.MAX_WHITE_BALANCE);
                            System.out.println(String.format("\tAW (num)    Set white balance to given value (%s)", rng));

                            rng = stringRange(ViscaData.MIN_FLICKER_ADJ, ViscaData.MAX_FLICKER_ADJ);
                            System.out.println(String.format("\tAA (num)    Set flicker adjustment to given value (%s)", rng));

                            System.out.println("\tAR          Reset to factory defaults");
                            System.out.println("\tAT 0/1      Set mic trigger enabling (off/on)");
                            System.out.println("\tAX 0/1      Disable/Enable advanced provisioning");
                            System.out.println("\tAU          Check for update");
                            System.out.println("\tSU          Set/show update URL");
                            System.out.println("\tPX          Remove all prefs");

                            break;
                        }

                        // Only the first two letters count; "H AFX" gives help for AF. Names
                        // without a leading A never get here with an argument, because pAHelp
                        // drops them and the general help prints instead.
                        byte[] ba = inStr.substring(0, (inStr.length() > 1) ? 2 : 1).toUpperCase().getBytes();

                        if (ba.length > 1 && ba[0] == 'A') {
                            switch (ba[1]) {
                                case 'R':
                                    System.out.println("\nHelp on Factory Reset command: AR");
                                    System.out.println("\tSets all advanced control settings back to default values");
                                    break;

                                case 'F':
                                    System.out.println("\nHelp on Flip command: AF 0/1 0/1");
                                    System.out.println("\tFirst param sets horizontal flip off(0) or on(1);");
                                    System.out.println("\tSecond param sets vertical flip off(0) or on(1).");
                                    break;

                                case 'V':
                                    System.out.println("\nHelp on Video Format command: AV (num)");
                                    System.out.println("\tThe numeric parameter sets the format as follows:");
                                    System.out.println("\t\t1 = 1080P @ 30 fps");
                                    System.out.println("\t\t2 = 1080P @ 25 fps");
                                    System.out.println("\t\t3 =  720P @ 30 fps");
                                    System.out.println("\t\t4 =  720P @ 25 fps");
                                    break;

                                case 'S':
                                    System.out.println("\nHelp on Saturation command: AS (num)");
                                    System.out.println("\tThe numeric parameter represents a percent-saturation (e.g. 80%).");
                                    break;

                                case 'G':
                                    System.out.println("\nHelp on Gamma command: AG (num)");
                                    System.out.println("\tThe numeric parameter sets the gamma value as follows:");
                                    System.out.println("\t\t0 = 'default'");
                                    System.out.println("\t\t1 = 0.47");
                                    System.out.println("\t\t2 = 0.50");
                                    System.out.println("\t\t3 = 0.52");
                                    System.out.println("\t\t4 = 0.55");
                                    break;

                                case 'W':
                                    System.out.println("\nHelp on White Balance command: AW (num)");
                                    System.out.println("\tThe numeric parameter sets the white balance value as follows:");
                                    System.out.println("\t\t0 = 'AUTO'");
                                    System.out.println("\t\t1 = 3000K");
                                    System.out.println("\t\t2 = 3500K");
                                    System.out.println("\t\t3 = 4000K");
                                    System.out.println("\t\t4 = 4500K");
                                    System.out.println("\t\t5 = 5000K");
                                    System.out.println("\t\t6 = 5500K");
                                    System.out.println("\t\t7 = 6000K");
                                    System.out.println("\t\t8 = 6500K");
                                    System.out.println("\t\t9 = 7000K");
                                    break;

                                case 'A':
                                    System.out.println("\nHelp on Flicker Adjustment command: AA (num)");
                                    System.out.println("\tThe numeric parameter sets the gamma value as follows:");
                                    System.out.println("\t\t0 = 'OFF'");
                                    System.out.println("\t\t1 = 50Hz");
                                    System.out.println("\t\t2 = 60Hz");
                                    break;

                                default:
                                    System.out.println(String.format("\n--No help available for %s", inStr));
                            }
                        }
                        break;
                    }
                    //
                    ///--  AdvCmd forms:
                    //
                    case CMDA_FRESET: {
                        doFactoryReset();

                        break;
                    }
                    case CMDA_FLIP: {
                        String inStr = info.getArg(0);
                        String sval = info.getArg(1);
                        // pFlip guarantees "0" or "1", so any other value counts as off.
                        boolean hflip = inStr.equals("1");
                        boolean vflip = sval.equals("1");

                        setFlip(hflip, vflip);

                        break;
                    }
                    case CMDA_VFMT: {
                        // Ranges are checked in the setters; an out-of-range value is ignored
                        // without a message.
                        int ival = Integer.parseInt(info.getArg(0));

                        setVideoFormat(ival);

                        break;
                    }
                    case CMDA_BRIGHT: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setBrightness(ival);

                        break;
                    }
                    case CMDA_CONTRAST: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setContrast(ival);
                        break;
                    }
                    case CMDA_SATUR: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setSaturation(ival);
                        break;
                    }
                    case CMDA_GAMMA: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setGamma(ival);
                        break;

                    }
                    case CMDA_WBAL: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setWhiteBalance(ival);
                        break;
                    }

                    case CMDA_FADJUST: {
                        int ival = Integer.parseInt(info.getArg(0));

                        setFlickerAdjust(ival);
                        break;
                    }
                    case CMDA_TRIGGER: {
                        // pBool accepts only 0 or 1, so any non-zero value means enable.
                        boolean bval = (0 != Integer.parseInt(info.getArg(0)));

                        setTriggerEnable(bval);

                        break;
                    }
                    case CMDA_NO_ADV: {
                        boolean bval = (0 != Integer.parseInt(info.getArg(0)));

                        setProvisionEnable(bval);
                        break;
                    }
                    case CMDA_UPDATE: {
                        int ival = checkForUpdate();

                        if (ival > 0) {
                            System.out.println("\n An update is available!");

                        } else if (ival == 0) {
                            System.out.println("\n Software is at latest version.");

                        } else {
                            String url = prefUpdateURL;

                            int pos = url.indexOf("/", 8);
                            if (pos > 0) url = url.substring(0, pos); // show domain part only

                            System.out.println("\n Unable to check for updates.");
                            if (ival < -1) {
                                System.out.println("Contacted: " + url);
                                System.out.println("Data not available; contact Acme Devices.");
                            } else {
                                System.out.println("Attempted Contact: " + url);
                                System.out.println("Unable to access server.  Check your internet access.");
                            }
                        }

                        break;
                    }
                    case CMDA_URL: {
                        String inStr;

                        System.out.println("\nCurrent Update URL: " + prefUpdateURL);
                        System.out.println("Enter new URL below, or leave the entry blank to keep the current value.");
                        do {
                            System.out.print("New URL: ");
                            try {
                                // Trimmed input; an exception reading is treated like a blank
                                // entry.
                                inStr = in.readLine().trim();

                            } catch (Exception e) {
                                inStr = "";
                            }

                            // A blank entry leaves the current URL unchanged.
                            if (inStr.length() == 0) break;

                            Matcher m = pURL.matcher(inStr);
                            if (m.matches()) {
                                String sval;

                                if (null != m.group(1) && m.group(1).length() >= 1) {
                                    sval = inStr;
                                } else {
                                    sval = "https://" + inStr;
                                }

                                // The value is read back from prefs, so the field changes only to
                                // what was actually stored.
                                if ( prefs.setPref(11, sval) ) {
                                    Object po = prefs.getPref(11);
                                    if (null != po && po instanceof String) {
                                        String nurl = (String)po;
                                        if (nurl.length() > 0) prefUpdateURL = nurl;
                                    }
                                }
                                break;
                            }

                            System.out.println("Bad URL; try again..\n");

                        } while (true);

                        break;
                    }
                    case CMDA_RM_PREFS: {
                        String inStr;
                        System.out.println("\nClearing prefs will also EXIT this app immediately.");

                        System.out.print("Are you sure you want to remove ALL preferences [y/N]? ");
                        try {
                            inStr = in.readLine().trim();

                        } catch (Exception e) {
                            inStr = "";
                        }
                        if (inStr.startsWith("Y") || inStr.startsWith("y")) {

                            // Removes keys 0, 1, 2 and onward one at a time, stopping at the first
                            // key removePref reports as not removed; i counts the removals.
                            int i = 0;
                            while (prefs.removePref(i)) i++;
                            System.out.println(String.format("  Removed %d prefs.  Now exiting...", i));

                            // Exits at once, as the prompt warned, so nothing is written back
                            // after the prefs are cleared.
                            System.exit(0);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (2 == cmdMode) {
                //-----[ raw mode ]-------------------------------------------------------
                //
                switch (cmd) {
                    case CMDR_EXIT:
                        cmdMode = 0;
                        // Restores the data-logging setting from before raw mode.
                        doDataLogging = holddl;
                        break;

                    case CMDR_HELP: {
                        String inStr = info.getArg(0);
                        if (null == inStr || inStr.length() < 1) {
                            System.out.println("\nIn Raw-mode most inputs are hexidecimal-byte strings which are sent directly");
                            System.out.println("to the camera; spaces between hex-pairs are optional (e.g. 81 04 FF).  A limited");
                            System.out.println("set of other commands are also available, as described below.");
                            System.out.println("\nRaw-mode commands:");
                            System.out.println("\tQ or X      Exit mode");
                            System.out.println("\tH or ?      This help text");
                        }

                        break;
                    }
                    case CMDR_SEND: {
                        String inStr = info.getArg(0);  // string of hex digits

                        // The argument is already stripped of whitespace by parseCmd, so stringHex
                        // sees pairs of hex digits only.
                        vsca.sendCmd(stringHex(inStr), timeout);

                        break;
                    }

                    default:
                        break;
                }
            }
            //
            //  ...and otherwise prompt for next command:
            //

            if (0 == cmdMode) {
                System.out.print("\n Enter command [QHLPTZDGSCAW]: ");
            } else if (1 == cmdMode) {
                System.out.print("\n Enter advanced command [XHA:FVBCSGWARTXU]: ");
            } else if (2 == cmdMode) {
                System.out.print("\n Enter raw command [X to exit, H for help]: ");
            } else {
                //
                ////////////////////////////////////////////////////////////////////////////////
                //
                System.err.println("Command mode reset to default.");
                cmdMode = 0;
                cmd = CMD_HELP;
                continue;
            }

            // A blank line becomes "?", so pressing Enter shows help for the current mode.
            String inStr = getLine(in);

            info = parseCmd(inStr);
            // An unrecognized or badly formed line gives CMD_UNKNOWN and an error message next
            // time round.
            cmd = (null != info) ? info.getCmd() : CMD_UNKNOWN; // CMD_UNKNOWN on failed parse

        } while (cmd != CMD_EXIT);

        System.exit(0);
    }

    private String stringRange( int min, int max ) {
        return String.format("%d-%d", min, max );
    }

    private String getLine(BufferedReader in) {
        String str = null;
        try {
            str = in.readLine();
            // The end of input, or a failed read, quits as X does, leaving each mode in turn.
            str = (null == str) ? "X" : str.trim();
            if (str.length() == 0) str = "?";

        } catch (IOException ioe) {
            str = "X";
        }

        return str;
    }
    //-----------------------------------------------
    //  A parsed command and its args; parseCmd returns
    //  null if it doesn't recognize the command.
    //
    class cmdInfo {
        /**
         * Holds the mode-specific command code and its positional arguments.
         */
        int cmd;
        String[] args;

        public cmdInfo(int cmdval, String[] aa) {
            cmd = cmdval;
            args = aa;
        }

        public int getCmd() {
            return cmd;
        }

        /**
         * Returns null for a missing argument array or an out-of-range index; the help and list
         * cases rely on this to detect "no argument".
         */
        public String getArg(int idx) {
            String rv = null;
            if (null != args && 0 <= idx && idx < args.length) rv = args[idx];
            return rv;
        }
    }

    private cmdInfo parseCmd(String inStr) {
        cmdInfo cmd = null;
        int ref = 0;
        // Only the first one or two characters, upper-cased, pick the command; the full line is
        // then matched against the command's pattern.
        int smax = (inStr.length() > 1) ? 2 : 1;
        byte[] ba = inStr.substring(0, smax).toUpperCase().getBytes();
        String[] args = null;

        if (0 == cmdMode) {
            //---[ main/std mode ]-----------------------------------------------------------------
            switch (ba[0]) {
                // The cases fall through on purpose: Z adds 2, T adds 1, P adds 0. Example: "Z +"
                // gives CMD_PAN+2 = CMD_ZOOM.
                case 'Z':
                    ref++;       // each case falls thru to the next..
                case 'T':
                    ref++;
                case 'P':

                    Matcher m = pPTZ.matcher(inStr);
                    if (m.matches()) {
                        args = new String[]{m.group(2)};
                        cmd = new cmdInfo(CMD_PAN + ref, args);
                    } else {
                        System.err.println("Missing or unrecognized P/T/Z cmd parameter: " + inStr);
                    }
                    break;

                case '?':
                case 'H':
                    cmd = new cmdInfo(CMD_HELP, args);
                    break;

                case 'C':
                case 'G':
                    m = pInt.matcher(inStr);
                    if (m.matches()) {
                        // Argument 0 becomes "G" or "C" and argument 1 the preset number, as
                        // CMD_PRESET expects.
                        args = new String[]{m.group(1).toUpperCase().trim(), m.group(2)};
                        cmd = new cmdInfo(CMD_PRESET, args);
                    } else {
                        System.err.println("Missing or unrecognized G/C cmd parameter: " + inStr);
                    }
                    break;

                case 'D':
                    args = new String[]{"D"};
                    cmd = new cmdInfo(CMD_PRESET, args);
                    break;

                case 'S':
                    m = pIntStr.matcher(inStr);
                    if (m.matches()) {
                        args = new String[]{"S", m.group(2), m.group(4)};
                        cmd = new cmdInfo(CMD_PRESET, args);
                    } else {
                        System.err.println("Missing or unrecognized S cmd parameter: " + inStr);
                    }
                    break;

                case 'L':
                    // Only a '1' right after the L selects the unfiltered list.
                    if (ba.length > 1 && ba[1] == '1') args = new String[]{"1"};
                    cmd = new cmdInfo(CMD_LIST, args);
                    break;

                case 'A':
                    cmd = new cmdInfo(CMD_ADVANCED, args);
                    break;

                case 'W':
                    cmd = new cmdInfo(CMD_RAW, args);
                    break;

                case 'X':
                case 'Q':
                    cmd = new cmdInfo(CMD_EXIT, args);
                    break;

                default:
            }

        } else if (1 == cmdMode) {
            //---[ advanced mode ]----------------------------------------------------------------
            //
            int cval = 0;
            switch (ba[0]) {
                case 'Q':
                case 'X':
                    cmd = new cmdInfo(CMDA_EXIT, args);
                    break;

                case '?':
                    cmd = new cmdInfo(CMDA_HELP, args);
                    break;

                case 'H':
                    Matcher m = pAHelp.matcher(inStr);
                    if (m.matches()) {
                        args = new String[]{m.group(2).toUpperCase()};
                    }
                    cmd = new cmdInfo(CMDA_HELP, args);
                    break;

                case 'A':
                    if (ba.length > 1) {
                        switch (ba[1]) {
                            case 'R':
                                cmd = new cmdInfo(CMDA_FRESET, null);
                                break;

                            case 'F':
                                m = pFlip.matcher(inStr);
                                if (m.matches()) {
                                    args = new String[]{m.group(2), m.group(3)};
                                    cmd = new cmdInfo(CMDA_FLIP, args);
                                } else {
                                    System.err.println("Missing or unrecognized AF cmd parameter(s): " + inStr);
                                }
                                break;

                            case 'V':
                                if (0 == cval) cval = CMDA_VFMT;
                            case 'B':
                                if (0 == cval) cval = CMDA_BRIGHT;
                            case 'C':
                                if (0 == cval) cval = CMDA_CONTRAST;
                            case 'S':
                                if (0 == cval) cval = CMDA_SATUR;
                            case 'G':
                                if (0 == cval) cval = CMDA_GAMMA;
                            case 'W':
                                if (0 == cval) cval = CMDA_WBAL;
                            case 'A':
                                if (0 == cval) cval = CMDA_FADJUST;

                                // All these commands share one numeric argument; pInt2 accepts the
                                // two-letter name before it.
                                m = pInt2.matcher(inStr);
                                if (m.matches()) {
                                    args = new String[]{m.group(2)};
                                    cmd = new cmdInfo(cval, args);
                                } else {
                                    System.err.println(String.format("Missing or unrecognized A%c cmd parameter: %s", (char) ba[1], inStr));
                                }
                                break;

                            case 'T':
                                if (0 == cval) cval = CMDA_TRIGGER;
                            case 'X':
                                if (0 == cval) cval = CMDA_NO_ADV;
                                // AT and AX share the 0/1 pattern; cval set above tells them
                                // apart.
                                m = pBool.matcher(inStr);
                                if (m.matches()) {
                                    args = new String[]{m.group(2)};
                                    cmd = new cmdInfo(cval, args);
                                } else {
                                    System.err.println("Missing or unrecognized AT cmd parameter(s): " + inStr);
                                }
                                break;

                            case 'U':
                                cmd = new cmdInfo(CMDA_UPDATE, null);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 'S':
                    // Two-letter commands that do not start with A are recognized only by their
                    // exact second letter.
                    if (ba.length > 1 && ba[1] == 'U') cmd = new cmdInfo(CMDA_URL, null);
                    break;

                case 'P':
                    if (ba.length > 1 && ba[1] == 'X') cmd = new cmdInfo(CMDA_RM_PREFS, null);
                    break;
            }

        } else if (2 == cmdMode) {
            //---[ raw mode ]---------------------------------------------------------------------
            //
            switch (ba[0]) {
                case '?':
                case 'H':
                    cmd = new cmdInfo(CMDR_HELP, args);
                    break;

                case 'Q':
                case 'X':
                    cmd = new cmdInfo(CMDR_EXIT, args);
                    break;

                default:
            }

            // Anything that is not help or exit is tried as hex; "81 09 FF" becomes "8109FF".
            // Input that fails pHex returns null and shows as unrecognized.
            if (null == cmd) {
                Matcher m = pHex.matcher(inStr);
                if (m.matches()) {
                    args = new String[]{inStr.replaceAll("\\s", "")};
                    cmd = new cmdInfo(CMDR_SEND, args);
                }
            }
        }

        return cmd;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Class static utils:
    //

    private static void usage(String msg) {
        // A null message prints only the usage text.
        if (null != msg) System.err.println("ERR>> " + msg);
        System.err.println("Usage: java -jar " + prgname + ".jar [-p portName][-i][-l lvl]");
        System.err.println(" ..OR: java -jar " + prgname + ".jar -L[1]");
        System.err.println(" ..OR: java -jar " + prgname + ".jar -V");
        System.err.println("  -p portName  name of preferred serial port (COM1, FTDMPI2, etc)");
        System.err.println("  -i           interactive command-line mode");
        System.err.println("  -l lvl       set logging (verbosity) level (dflt: 0)");
        System.err.println("  -l d         enable data logging");
        System.err.println("  -L[1]        list [all] serial ports and exit");
        System.err.println("  -V           print version and exit");
    }

    /**
     * Options are read until the first argument without a leading dash. The result is [useUI,
     * portName, speed, mode], always 9600 and mode 0. -L and -V print and exit here before any
     * serial setup.
     */
    public static Object[] parseArgs(String[] args) {
        String portName = null;
        int portSpeed = SerialTransport.Default_Serial_Baud;
        int portMode = 0;           // N, 8, 1
        int loglevel = NTC_LEVEL;
        boolean logdata = false;
        boolean useUI = true;
        boolean showVer = false;
        boolean listPorts = false;
        boolean filterPorts = true;

        //----------------------------------------------
        // command-LINE arg processing:
        //
        for (int i = 0; i < args.length; i++) {
            String aval = null;
            String arg = args[i];

            if (!arg.startsWith("-")) break;

            if       ( arg.startsWith("-i") ) {
                useUI = false;

            } else if( arg.startsWith("-p") ) {
                // Accepts "-pCOM3" or "-p COM3"; a missing value exits with usage.
                if ( arg.length() > 2 ) {
                    portName = arg.substring(2);
                } else if ( (i + 1) < args.length && !(args[i+1].startsWith("-")) ) {
                    portName = args[++i];
                } else {
                    usage("Missing port value");
                    System.exit(-1);
                }

            } else if( arg.startsWith("-l") ) {
                // Accepts "-l3", "-l 3", "-ld" and "-l d"; a bare -l raises the default level of 2
                // to 3. A non-numeric level throws NumberFormatException.
                if ( arg.length() > 2 ) {
                    if ( arg.equals( "-ld" )) {
                        logdata = true;
                    }
                    else loglevel = Integer.parseInt(arg.substring(2), 10);

                } else if ( (i + 1) < args.length && !(args[i+1].startsWith("-")) ) {

                    if ( (args[++i]).equals( "d" )) {
                        logdata = true;
                    }
                    else loglevel = Integer.parseInt( args[i], 10 );

                } else {
                    loglevel++;
                }
            } else if( arg.startsWith("-?") ) {
                // Prints the JVM architecture before the usage text, then exits.
                String sysArch = System.getProperty("os.arch");
                System.err.println("Arch is " + sysArch );

                usage(null);
                System.exit(0);

            } else if( arg.startsWith("-L") ){
                listPorts = true;
                if ( arg.startsWith("-L1") ) filterPorts = false;

            } else if( arg.startsWith("-V") ){
                showVer = true;

            } else {
                usage("Unknown arg: " + arg);
                System.exit(-1);
            }
        }

        if (listPorts) {
            String[] list = SerialTransport.getPortList(filterPorts);
            System.out.println(String.format("List of%s serial ports:", (filterPorts ? " recognized" : "")));
            for (String name : list) {
                System.out.println(String.format("  %s", name));
            }
            System.exit(0);
        }

        if (showVer) {
            System.out.println(String.format("%s, version %s", AppName, Version));
            System.out.println(Copyright_str);
            System.exit(0);
        }

        // Levels above DBG_LEVEL are capped at it; zero or below leaves LogLevel at its default.
        if (loglevel > 0) {
            if (loglevel > DBG_LEVEL) loglevel = DBG_LEVEL;
            Main.LogLevel = loglevel;
        }

        // Applied before Main is built, so probe traffic during start-up is dumped when -ld is
        // given.
        Main.doDataLogging = logdata;
        
        Object[] alist = new Object[4];
        alist[0] = new Boolean( useUI );
        alist[1] = portName;
        alist[2] = new Integer( portSpeed );
        alist[3] = new Integer( portMode );

        return alist;
    }

    //----------------------------------------------
    // Entry point from the FX application:
    //
    public static void mainfx(Stage stage, String[] args) {

        Object[] alist = parseArgs(args);
        boolean useUI = (Boolean) alist[0];
        String  portName = (String) alist[1];
        int     portSpeed = (Integer) alist[2];
        int     portMode = (Integer) alist[3];

        try {
            NorbeTec ui = null;
            LauncherController launcher = null;

            if (useUI) {
                ui = new NorbeTec(stage);

                launcher = LauncherController.self;
                launcher.postprep(AppName, String.format("version %s", Version), Copyright_str);
            }

            // The constructor reads prefs and builds the transports but does no port probing; that
            // waits for start().
            final Main myApp = new Main(launcher, portName, portSpeed, portMode);

            if (useUI) {
                // start() runs on a separate thread so the port probing does not block this
                // thread; startUI comes back to the FX thread through Platform.runLater.
                Thread mt = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        myApp.start();
                    }
                });

                mt.start();

            } else {
                // Without a UI, start() runs on this thread and ends in commandLoop, which exits
                // the process.
                myApp.start();
            }
        } catch (Exception e) {
            // Setup errors, such as a failure while building the transports, are reported here and
            // not rethrown.
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
