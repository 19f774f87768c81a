/*
 * Replaces the serial transport with in-memory ports whose devices answer synchronously inside
 * sendBytes, pushing replies into the receive buffer and calling the receive notifier. Ports map
 * names to devices, and holders records which transport has each name open. Opening a port held by
 * another transport fails, as a serial device would. Camera decodes VISCA frames into readable
 * command strings and keeps pan, tilt, zoom and power. Trigger answers text queries and sends
 * trigger lines on demand.
 */
package viscount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import utils.Log;

/**
 * The device boundary for the tests: a SerialTransport whose ports are in-memory devices, a VISCA
 * camera and a trigger microphone, answering as the real ones do. A port held by one transport is
 * busy for the others, as a serial device is.
 */
class SerialDouble extends SerialTransport {

    /**
     * Gets each frame sent to the port, and the port to answer through.
     */
    interface Device {
        void receive(byte[] data, SerialDouble port);
    }

    /** The ports of one machine, by name, shared by its transports. */
    static class Ports extends TreeMap<String, Device> {
        /**
         * Which transport has each port open; initialize refuses a name held by another.
         */
        final Map<String, SerialDouble> holders = new HashMap<>();
    }

    final Ports ports;
    /**
     * The open port's device, or null when closed; a test may swap it to filter frames.
     */
    Device device = null;
    private Runnable notifier = null;
    private DataLogger dl = null;

    SerialDouble(Ports ports, int speed) throws Exception {
        super(speed, 0);
        this.ports = ports;
    }

    /** Puts doubles in place of the transports Main built, the device boundary; an earlier Main's ports are let go, as at its exit. */
    static void install(Main main, Ports ports) throws Exception {
        // Releases any ports an earlier Main left open, so the new transports can open them.
        ports.holders.clear();
        main.transport = new SerialDouble(ports, 9600);
        main.transport.setLoggers(main, main);
        main.vsca.transport = main.transport;
        // The microphone transport runs at 19200, the camera's at 9600; both log through Main.
        main.jport = new SerialDouble(ports, 19200);
        main.jport.setLoggers(main, main);
        main.juno.transport = main.jport;
    }

    @Override
    public void setLoggers(DataLogger dl, Log el) {
        super.setLoggers(dl, el);
        this.dl = dl;
    }

    @Override
    public String[] getNameList(boolean filter) {
        // The filter flag is ignored: both listings show every port.
        return ports.keySet().toArray(new String[0]);
    }

    @Override
    public boolean initialize(String name) throws Exception {
        // Releases any port this transport held before opening the new one.
        teardown();
        SerialDouble holder = ports.holders.get(name);
        // Reopening a port this transport already holds is allowed.
        if (!ports.containsKey(name) || (null != holder && this != holder)) {
            throw new Exception("Unable to find/open port: " + name);
        }
        ports.holders.put(name, this);
        serialPortName = name;
        device = ports.get(name);
        return true;
    }

    @Override
    public void teardown() {
        // A port is released only if one was open.
        if (null != device) {
            ports.holders.remove(serialPortName);
        }
        device = null;
    }

    @Override
    public boolean ready() {
        return null != device;
    }

    @Override
    public void sendBytes(byte[] data) throws Exception {
        if (null == device) {
            throw new Exception("No serial port initialized");
        }
        if (null != dl) dl.logData(data, false);
        // The device replies from inside this call, so replies are queued before sendBytes
        // returns; powering on is the exception.
        device.receive(data, this);
    }

    @Override
    public void setRecvNotifier(Runnable func) {
        super.setRecvNotifier(func);
        // Kept here so deliver can call it.
        notifier = func;
    }

    /** Bytes from the device, queued and notified as serialEvent does. */
    void deliver(byte[] data) {
        if (null != dl) dl.logData(data, true);
        serialRecvBuffer.pushData(data);
        if (null != notifier) notifier.run();
    }

    void deliverLater(byte[] data, long ms) {
        // Runs on a common-pool thread after the delay, in parallel with the test thread.
        CompletableFuture.runAsync(() -> deliver(data),
                CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS));
    }

    /**
     * Packs the low four bits of count bytes, highest first: bytes 0, 1, 2, 3 give 0x0123.
     */
    static int nibbles(byte[] b, int from, int count) {
        int v = 0;
        for (int i = from; i < from + count; i++) v = (v << 4) | (b[i] & 0xF);
        return v;
    }

    /**
     * The reverse for 16 bits: -288 is 0xFEE0, giving 0, F, E, E written as the four nibbles 0x0,
     * 0xF, 0xE, 0x0.
     */
    static byte[] toNibbles(int v) {
        return new byte[] {(byte) ((v >> 12) & 0xF), (byte) ((v >> 8) & 0xF), (byte) ((v >> 4) & 0xF), (byte) (v & 0xF)};
    }

    /** A VISCA camera at address 1; pan and tilt in steps of 1/14.4 degree. */
    static class Camera implements Device {
        /** Zoom positions of steps 1 to 21. */
        static final int[] ZOOM_POSITIONS = ViscaData.ZOOM_MAG_TBL;
        /**
         * Volatile because commands come from several threads.
         */
        volatile boolean power = true;
        volatile int pan = 0, tilt = 0, zoom = 0;
        /** Each command received, decoded, e.g. "brightness 9"; the windows send from several threads. */
        final List<String> commands = new CopyOnWriteArrayList<>();

        /**
         * Rounds steps to degrees: 288 steps give 2880 / 144 = 20.
         */
        int panDegrees() { return Math.round(pan * 10f / 144f); }
        int tiltDegrees() { return Math.round(tilt * 10f / 144f); }
        /**
         * The first step whose table position is not below the zoom; a zoom above every entry
         * gives the last step.
         */
        int zoomStep() {
            int i = 0;
            while (i < ZOOM_POSITIONS.length - 1 && zoom > ZOOM_POSITIONS[i]) i++;
            return i + 1;
        }
        boolean got(String command) { return commands.contains(command); }

        @Override
        public void receive(byte[] f, SerialDouble port) {
            int n = f.length;
            // Frames not addressed to camera 1 with a 0xFF end are ignored with no reply.
            if (n < 3 || f[0] != (byte) 0x81 || f[n - 1] != (byte) 0xFF) return;
            // Exactly 81 01 04 00 02 FF.
            boolean powerOn = n == 6 && f[1] == 1 && f[2] == 4 && f[3] == 0 && f[4] == 2;
            // Switched off, the camera answers everything but power on with an error.
            if (!power && !powerOn) {
                port.deliver(new byte[] {(byte) 0x90, 0x61, 0x41, (byte) 0xFF});
            } else if (f[1] == 9) {
                inquiry(f, port);
            } else if (f[1] == 1 && command(f)) {
                port.deliver(new byte[] {(byte) 0x90, 0x41, (byte) 0xFF});
                byte[] done = {(byte) 0x90, 0x51, (byte) 0xFF};
                // powering up completes well after the ACK, as on a real camera
                if (powerOn) port.deliverLater(done, 100); else port.deliver(done);
            } else {
                // Anything else gets this error reply.
                port.deliver(new byte[] {(byte) 0x90, 0x60, 0x02, (byte) 0xFF});
            }
        }

        private void inquiry(byte[] f, SerialDouble port) {
            // The inquiry code is bytes 2 and 3.
            int q = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
            byte[] r;
            if (q == 0x0002) {
                r = new byte[] {(byte) 0x90, 0x50, 0x02, 0x20, 0x05, 0x12, 0x01, 0x00, 0x02, (byte) 0xFF};
            } else if (q == 0x0612) {
                // 90 50, pan nibbles, tilt nibbles, FF; the header bytes are filled in below.
                r = new byte[11];
                System.arraycopy(toNibbles(pan), 0, r, 2, 4);
                System.arraycopy(toNibbles(tilt), 0, r, 6, 4);
            } else if (q == 0x0447) {
                r = new byte[7];
                System.arraycopy(toNibbles(zoom), 0, r, 2, 4);
            } else {
                r = new byte[] {(byte) 0x90, 0x60, 0x02, (byte) 0xFF};
            }
            r[0] = (byte) 0x90;
            r[r.length - 1] = (byte) 0xFF;
            // Only data replies get 0x50; the four-byte error keeps its 0x60.
            if (r.length > 4) r[1] = 0x50;
            port.deliver(r);
        }

        private boolean command(byte[] f) {
            int c = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
            int n = f.length;
            String s;
            if (c == 0x0400 && n == 6) {
                // Any value but 2 means off.
                power = f[4] == 2;
                s = power ? "power on" : "power off";
            } else if (c == 0x04A0 && n == 6) {
                s = "reset defaults";
            } else if ((c == 0x0602 || c == 0x0603) && n == 15) {
                // Absolute and relative share one layout: pan in bytes 6 to 9, tilt in 10 to 13;
                // the short cast restores the sign.
                int p = (short) nibbles(f, 6, 4), t = (short) nibbles(f, 10, 4);
                pan = (c == 0x0602) ? p : pan + p;
                tilt = (c == 0x0602) ? t : tilt + t;
                // Records the degrees sent, so "rel" records the change, not the new position.
                s = String.format("pan-tilt %s %d %d", (c == 0x0602) ? "abs" : "rel",
                        Math.round(p * 10f / 144f), Math.round(t * 10f / 144f));
            } else if (c == 0x0447 && n == 9) {
                zoom = nibbles(f, 4, 4);
                s = "zoom " + zoomStep();
            } else if (c == 0x0635 && n == 7) {
                s = "video format " + f[5];
            } else if (c == 0x04A4 && n == 6) {
                s = "flip " + f[4];
            } else if (c == 0x045B && n == 6) {
                s = "gamma " + f[4];
            } else if (c == 0x0435 && n == 6) {
                s = "white balance " + f[4];
            } else if (c == 0x0423 && n == 6) {
                s = "flicker " + f[4];
            } else if ((c == 0x04A1 || c == 0x04A2) && n == 9) {
                s = ((c == 0x04A1) ? "brightness " : "contrast ") + nibbles(f, 4, 4);
            } else if (c == 0x0449 && n == 9) {
                // The sent value is stored as tens minus six: 2 gives (2 + 6) * 10 = 80.
                s = "saturation " + (nibbles(f, 4, 4) + 6) * 10;
            } else {
                // Unknown or wrong-length frames get the error reply and are not recorded.
                return false;
            }
            commands.add(s);
            return true;
        }
    }

    /** The trigger microphone: text lines ending in CR. */
    static class Trigger implements Device {
        /**
         * Decides the answer to ENABLETRIG: 1 or 0.
         */
        final boolean triggerMode;
        private String line = "";
        private SerialDouble port = null;

        Trigger(boolean triggerMode) {
            this.triggerMode = triggerMode;
        }

        @Override
        public void receive(byte[] data, SerialDouble port) {
            // pressTrigger answers through the port seen last.
            this.port = port;
            for (byte b : data) {
                if (b != '\r') {
                    // Characters build up until a CR, so a command split across sends still joins.
                    line += (char) (b & 0xFF);
                    continue;
                }
                String cmd = line.trim();
                line = "";
                // Only these two queries are answered; other lines are dropped silently.
                if (cmd.equals("INFO MVOL")) {
                    port.deliver("Name = Presenter\r\n".getBytes());
                } else if (cmd.equals("ENABLETRIG")) {
                    port.deliver((triggerMode ? "1\r\n" : "0\r\n").getBytes());
                }
            }
        }

        void pressTrigger() {
            // The unprompted line the microphone sends on a trigger.
            port.deliver("$Mic Trigger$\r\n".getBytes());
        }
    }
}
