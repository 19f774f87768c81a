package viscount;

import java.util.logging.Level;
import java.util.logging.Logger;

import utils.Log;

public class ViscaData {

    public static final byte[] VSCA_VENDOR = {0x02, 0x20};
    public static final byte[] VSCA_MODEL = {0x05, 0x12};

    public static final byte MIN_PAN_SPEED = 0x5;
    public static final byte MAX_PAN_SPEED = 0x18;
    public static final byte MIN_TILT_SPEED = 0x1;
    public static final byte MAX_TILT_SPEED = 0x14;
    public static final int MIN_PAN = -170;
    public static final int MAX_PAN = 170;
    public static final int MIN_TILT = -30;
    public static final int MAX_TILT = 90;

    public static final int[] ZOOM_MAG_TBL = {
        0x0000, 0x07f8, 0x0E7B, 0x13fD, 0x18C2,
        0x1CF7, 0x20BA, 0x2422, 0x273D, 0x2A19,
        0x2CBF, 0x2F36, 0x3184, 0x33AE, 0x35B9,
        0x37A7, 0x397C, 0x3B3A, 0x3CE4, 0x3E7a,
        0x4000
    };
    public static final int MIN_ZOOM = 1;
    public static final int MAX_ZOOM = ZOOM_MAG_TBL.length;

    public static final int MIN_VIDEO_FORMAT = 1;
    public static final int MAX_VIDEO_FORMAT = 4;

    public static final int MIN_GAMMA = 0;
    public static final int MAX_GAMMA = 4;

    public static final int MIN_WHITE_BALANCE = 0;
    public static final int MAX_WHITE_BALANCE = 9;

    public static final int MIN_FLICKER_ADJ = 0;
    public static final int MAX_FLICKER_ADJ = 2;

    public static final int MIN_BRIGHTNESS = 0;
    public static final int MAX_BRIGHTNESS = 14;

    public static final int MIN_CONTRAST = 0;
    public static final int MAX_CONTRAST = 14;

    public static final int MIN_SATURATION = 0x3C;
    public static final int MAX_SATURATION = 0x82;

// White-balance mapping: index is the mapped value, entry is the raw Visca value.
    public static final int[] WHITE_BALANCE_MAP = {0, 1, 7, 2, 8, 4, 9, 10, 6, 11};

// Default Setting Values:
    public static final int DFLT_VIDEO_FORMAT = 0x02;
    public static final int DFLT_GAMMA = 0x00;
    public static final int DFLT_WHITE_BALANCE = 0x00;
    public static final int DFLT_FLICKER_ADJ = 0x01;
    public static final int DFLT_BRIGHTNESS = 0x07;
    public static final int DFLT_CONTRAST = 0x07;
    public static final int DFLT_SATURATION = 0x64;

    public static final int DFLT_CMD_DELAY = 1000;
    public static final int PowerOnDelay = 15000;

    public static final byte VSCA_B1_START = (byte) 0x80;
    public static final byte VSCA_B2_CMD = (byte) 0x01;
    public static final byte VSCA_B2_QRY = (byte) 0x09;
    public static final byte VSCA_B2_RSP = (byte) 0x50;

    public static final byte VSCA_BX_STOP = (byte) 0xFF;

    public static final byte VSCA_B1_RMASK = (byte) 0xf0;

    public static final byte VSCA_ACK = (byte) 0x41;
    public static final byte VSCA_COMPLETE = (byte) 0x51;

    public static final byte[] VSCA_RESET = {0x04, (byte) 0xa0, 0x10};
    public static final byte[] VSCA_PWR_OFF = {0x04, 0x00, 0x03};
    public static final byte[] VSCA_PWR_ON = {0x04, 0x00, 0x02};

    public static final byte[] VSCA_PANTILT_A = {0x06, 0x02};
    public static final byte[] VSCA_PANTILT_R = {0x06, 0x03};
    public static final byte[] VSCA_ZOOM = {0x04, 0x47};
    public static final byte[] VSCA_VID_FMT = {0x06, 0x35, 0x0};
    public static final byte[] VSCA_FLIP_VIEW = {0x04, (byte) 0xa4};
    public static final byte[] VSCA_GAMMA = {0x04, 0x5b};
    public static final byte[] VSCA_WHT_BAL = {0x04, 0x35};
    public static final byte[] VSCA_FLICKER_ADJ = {0x04, 0x23};
    public static final byte[] VSCA_BRIGHT = {0x04, (byte) 0xA1, 0x00, 0x00};
    public static final byte[] VSCA_CONTRAST = {0x04, (byte) 0xA2, 0x00, 0x00};
    public static final byte[] VSCA_SATURATION = {0x04, 0x49, 0x00, 0x00, 0x00};

    public static final byte[] VSCA_FOCUS_I = {0x04, 0x38, 0x2};
    public static final byte[] VSCA_AE_I = {0x04, 0x39, 0x0};
    public static final byte[] VSCA_FLICKER_I = {0x04, 0x23, 0x2};
    public static final byte[] VSCA_IR_RCV_I = {0x06, 0x08, 0x3};
    public static final byte[] VSCA_PT_LIMIT1_I = {0x06, 0x07, 0x01, 0x00,
        0x07, 0x0f, 0x0f, 0x0f,
        0x07, 0x0f, 0x0f, 0x0f};
    public static final byte[] VSCA_PT_LIMIT2_I = {0x06, 0x07, 0x01, 0x01,
        0x07, 0x0f, 0x0f, 0x0f,
        0x07, 0x0f, 0x0f, 0x0f};

    public static final byte[] VSCA_VERID_Q = {0x0, 0x2};
    public static final byte[] VSCA_PWR_Q = {0x4, 0x00};
    public static final byte[] VSCA_PANTILT_Q = {0x6, 0x12};
    public static final byte[] VSCA_ZOOM_Q = {0x4, 0x47};
    public static final byte[] VSCA_FLIP_Q = {0x4, (byte) 0xa4};

    public static final byte[] VSCA_ERR_SYNTAX = {0x60, 0x02};
    public static final byte[] VSCA_ERR_NOTEX = {0x61, 0x41};
    public static final int VSCA_ERROR_RLEN = 4;

    public static final byte VSCA_B_P_SPD = 0xd;
    public static final byte VSCA_B_P_SPDR = 0x04;
    public static final byte VSCA_B_T_SPD = 0xa;
    public static final byte VSCA_B_T_SPDR = 0x1;

    public static final int VSCA_VERID_Q_RLEN = 10;
    public static final int VSCA_PWR_Q_RLEN = 4;
    public static final int VSCA_PANTILT_Q_RLEN = 11;
    public static final int VSCA_ZOOM_Q_RLEN = 7;

// Command references:
    public static final byte CMD_QUERY_VERID = 0x01;
    public static final byte CMD_QUERY_POWER = 0x02;
    public static final byte CMD_QUERY_POSITION = 0x03;
    public static final byte CMD_QUERY_PAN = 0x04;
    public static final byte CMD_QUERY_TILT = 0x05;
    public static final byte CMD_QUERY_ZOOM = 0x06;
    public static final byte CMD_QUERY_VIDFMT = 0x07;
    public static final byte CMD_QUERY_FLIP = 0x08;

    public static final byte CMD_RESET_DFLTS = 0x65;
    public static final byte CMD_SET_POWER = 0x66;
    public static final byte CMD_SET_POS_ABS = 0x67;
    public static final byte CMD_SET_PAN_ABS = 0x68;
    public static final byte CMD_SET_TILT_ABS = 0x69;
    public static final byte CMD_SET_ZOOM = 0x6a;
    public static final byte CMD_SET_VID_FMT = 0x6b;
    public static final byte CMD_SET_FLIP = 0x6c;
    public static final byte CMD_SET_GAMMA = 0x6d;
    public static final byte CMD_SET_WHT_BAL = 0x6e;
    public static final byte CMD_SET_FADJUST = 0x6f;
    public static final byte CMD_SET_BRIGHT = 0x70;
    public static final byte CMD_SET_CONTRAST = 0x71;
    public static final byte CMD_SET_SATURATION = 0x72;
    public static final byte CMD_SET_FLICKER = 0x73;
    public static final byte CMD_INIT_FOCUS = 0x74;
    public static final byte CMD_INIT_AE = 0x75;
    public static final byte CMD_INIT_FLICKER = 0x76;
    public static final byte CMD_INIT_IR_RCV = 0x77;
    public static final byte CMD_INIT_PT_LIMIT1 = 0x78;
    public static final byte CMD_INIT_PT_LIMIT2 = 0x79;

// Video toggle and relative pan-tilt commands:
    public static final byte CMD_SET_VID_TGL = (byte) 0xc9;
    public static final byte CMD_SET_POS_REL = (byte) 0xcb;
    public static final byte CMD_SET_PAN_REL = (byte) 0xcc;
    public static final byte CMD_SET_TILT_REL = (byte) 0xcd;

// Used to check for a "not executable" error response:
    public static final byte CMD_ERR_NOTEX = (byte) 0xff;

    public boolean checkPositionCmd = false;
    public boolean checkZoomCmd = false;
    public byte Power = 0x1;  // 0 = off, 1 = on
    public int ioErrorCnt = 0;
    /**
     * Index 0 is the absolute-move speed and index 1 the relative-move speed.
     */
    private byte[] PanSpeed = {VSCA_B_P_SPD, VSCA_B_P_SPDR};
    /**
     * Index 0 is the absolute-move speed and index 1 the relative-move speed.
     */
    private byte[] TiltSpeed = {VSCA_B_T_SPD, VSCA_B_T_SPDR};
    private ViscaData.Preset[] presets = null;
    private final byte[] ProvisionCmds = {CMD_RESET_DFLTS};

    DataTransport transport = null;
    Log elog = null;
    private boolean cmdBusy = false;

    public ViscaData(DataTransport xport, int presetCnt) {
// Initialize preset storage:
        presets = new ViscaData.Preset[presetCnt];
        transport = xport;
    }

    @Override
    public String toString() {
        return "ViscaData";
    }

    public void setLogger(Log el) {
        elog = el;
    }

    public boolean ready() {
        boolean st = (null != (transport)) ? transport.ready() : false;
        return st;
    }

    /**
     * ************************************************************************
     * Set the pan speed. val 0 sets speed to default.
     *
     * @param speed
     * @param relative
     * @return
     */
    public boolean setPanSpeed(byte speed, boolean relative) {
        boolean ok = true;
        if (0 != speed) {
            if (MIN_PAN_SPEED <= speed && speed <= MAX_PAN_SPEED) {
                if (relative) {
                    PanSpeed[1] = speed;
                } else {
                    PanSpeed[0] = speed;
                }
            } else {
                ok = false;
            }
        } else if (relative) {
            PanSpeed[1] = VSCA_B_P_SPDR;
        } else {
            PanSpeed[0] = VSCA_B_P_SPD;
        }
        return ok;
    }

    /**
     * Same as setPanSpeed, using the tilt speed limits and defaults.
     */
    public boolean setTiltSpeed(byte speed, boolean relative) {
        boolean ok = true;
        if (0 != speed) {
            if (MIN_TILT_SPEED <= speed && speed <= MAX_TILT_SPEED) {
                if (relative) {
                    TiltSpeed[1] = speed;
                } else {
                    TiltSpeed[0] = speed;
                }
            } else {
                ok = false;
            }
        } else if (relative) {
            TiltSpeed[1] = VSCA_B_T_SPDR;
        } else {
            TiltSpeed[0] = VSCA_B_T_SPD;
        }
        return ok;
    }

    /**
     * ************************************************************************
     * Build a Visca command. This method constructs a Visca command from a
     * command reference and an optional (data) array.
     *
     * @param cmdRef Command reference
     * @param camera Camera ID
     * @param cmdData Command data (see interpretation below)
     * @return Command byte-array, or null if the reference or data is not
     * accepted.
     */
    public byte[] makeCommand(int cmdRef, int camera, byte[] cmdData) {
        byte[] cmd = null, alt;
        int dlen, alen, bsz;
        switch (cmdRef) {
            case CMD_QUERY_VERID:
// Verified device model here:
                dlen = VSCA_VERID_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_VERID_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_QUERY_POWER:
                dlen = VSCA_PWR_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_PWR_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_QUERY_PAN:
                dlen = VSCA_PANTILT_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_PANTILT_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_QUERY_TILT:
                dlen = VSCA_PANTILT_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_PANTILT_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_QUERY_ZOOM:
                dlen = VSCA_ZOOM_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_ZOOM_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_QUERY_FLIP:
                dlen = VSCA_FLIP_Q.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_QRY;
                System.arraycopy(VSCA_FLIP_Q, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_RESET_DFLTS:
                dlen = VSCA_RESET.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_RESET, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_SET_POWER:
                if (null != cmdData && cmdData.length == 1) {
                    alt = (cmdData[0] == 0) ? VSCA_PWR_OFF : VSCA_PWR_ON;
                    dlen = alt.length;
                    alen = 0;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(alt, 0, cmd, 2, dlen);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_POS_ABS:
            case CMD_SET_PAN_ABS:
            case CMD_SET_TILT_ABS:
                // The data is 4 bytes of signed degrees (pan hi/lo, tilt hi/lo) that get scaled
                // and nibble-split here, or 8 bytes already in nibble form (4 pan, 4 tilt) that
                // are copied unchanged, as presets store them. The pan, tilt and position
                // references all build the same frame, so a single-axis move must carry the other
                // axis's current value.
                if (null != cmdData && (cmdData.length == 4 || cmdData.length == 8)) {
                    dlen = VSCA_PANTILT_A.length;
                    alen = 10;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_PANTILT_A, 0, cmd, 2, dlen);
                    // Absolute moves use the first speed slot and relative moves the second; both
                    // bytes always come before the position nibbles.
                    cmd[2 + dlen] = PanSpeed[0];
                    cmd[3 + dlen] = TiltSpeed[0];
                    alen = 2 + dlen + 2;
                    if (cmdData.length == 4) {
// Convert and interleave the given pan and tilt data so it will fit in the
// allocated space for the command:
                        alt = interleaveArray(degree2rotval(cmdData[0], cmdData[1]), 0, 2);
                        System.arraycopy(alt, 0, cmd, alen, alt.length);
                    } else {
                        System.arraycopy(cmdData, 0, cmd, alen, 4);
                    }
                    alen += 4;
                    if (cmdData.length == 4) {
                        alt = interleaveArray(degree2rotval(cmdData[2], cmdData[3]), 0, 2);
                        System.arraycopy(alt, 0, cmd, alen, alt.length);
                    } else {
                        System.arraycopy(cmdData, 4, cmd, alen, 4);
                    }
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_POS_REL:
                if (null != cmdData && cmdData.length == 2) {
                    // Sign-extends the 8-bit relative step into a 16-bit high byte so that
                    // negative steps still scale correctly.
                    byte phibyte = (cmdData[0] & (byte) 0x80) == 0 ? (byte) 0x00 : (byte) 0xff;
                    byte thibyte = (cmdData[1] & (byte) 0x80) == 0 ? (byte) 0x00 : (byte) 0xff;
                    dlen = VSCA_PANTILT_R.length;
                    alen = 10;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_PANTILT_R, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = PanSpeed[1];
                    cmd[3 + dlen] = TiltSpeed[1];
                    alen = 2 + dlen + 2;
                    alt = interleaveArray(degree2rotval(phibyte, cmdData[0]), 0, 2);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    alen += 4;
                    alt = interleaveArray(degree2rotval(thibyte, cmdData[1]), 0, 2);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_PAN_REL:
                if (null != cmdData && cmdData.length == 1) {
                    byte hibyte = (cmdData[0] & (byte) 0x80) == 0 ? (byte) 0x00 : (byte) 0xff;
                    dlen = VSCA_PANTILT_R.length;
                    alen = 10;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_PANTILT_R, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = PanSpeed[1];
                    cmd[3 + dlen] = TiltSpeed[1];
                    alen = 2 + dlen + 2;
                    alt = interleaveArray(degree2rotval(hibyte, cmdData[0]), 0, 2);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    alen += 4;
                    // A pan-only relative move sends zero for tilt, so the 4 tilt nibbles are
                    // zero-filled.
                    for (; alen < bsz - 1; alen++) {
                        cmd[alen] = (byte) 0x00;
                    }
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_TILT_REL:
                if (null != cmdData && cmdData.length == 1) {
                    byte hibyte = (cmdData[0] & (byte) 0x80) == 0 ? (byte) 0x00 : (byte) 0xff;
                    dlen = VSCA_PANTILT_R.length;
                    alen = 10;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_PANTILT_R, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = PanSpeed[1];
                    cmd[3 + dlen] = TiltSpeed[1];
                    alen = 2 + dlen + 2;
                    // A tilt-only relative move sends zero for pan: the pan nibbles are
                    // zero-filled first, then tilt fills the last 4 bytes.
                    for (; alen < bsz - 4 - 1; alen++) {
                        cmd[alen] = (byte) 0x00;
                    }
                    alt = interleaveArray(degree2rotval(hibyte, cmdData[0]), 0, 2);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_ZOOM:
                // One byte is a zoom step that goes through ZOOM_MAG_TBL; four bytes are raw
                // nibbles, as presets store them.
                if (null != cmdData && (cmdData.length == 1 || cmdData.length == 4)) {
                    dlen = VSCA_ZOOM.length;
                    alen = 4;
                    // alen is set to 4 before allocation so the frame has room for four position
                    // nibbles.
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_ZOOM, 0, cmd, 2, dlen);
                    alen = 2 + dlen;      // zoom position data (2 bytes)
                    if (cmdData.length == 1) {
                        alt = interleaveArray(mag2data(cmdData[0]), 0, 2);
                        System.arraycopy(alt, 0, cmd, alen, alt.length);
                    } else {
                        System.arraycopy(cmdData, 0, cmd, alen, 4);
                    }
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_VID_FMT:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_VID_FMT.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_VID_FMT, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_FLIP:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_FLIP_VIEW.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_FLIP_VIEW, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x03);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_GAMMA:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_GAMMA.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_GAMMA, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_WHT_BAL:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_WHT_BAL.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_WHT_BAL, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_FADJUST:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_FLICKER_ADJ.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_FLICKER_ADJ, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_BRIGHT:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_BRIGHT.length;
                    alen = 2;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_BRIGHT, 0, cmd, 2, dlen);
                    alen = 2 + dlen;
                    alt = interleaveArray(cmdData, 0, 1);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_CONTRAST:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_CONTRAST.length;
                    alen = 2;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_CONTRAST, 0, cmd, 2, dlen);
                    alen = 2 + dlen;
                    alt = interleaveArray(cmdData, 0, 1);
                    System.arraycopy(alt, 0, cmd, alen, alt.length);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_SET_SATURATION:
                // The saturation body already holds three fixed data bytes, so the level goes into
                // the single byte that follows them and is masked to four bits.
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_SATURATION.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_SATURATION, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            // Uses the same body as flicker adjust, so the flicker and flicker-adjust references
            // produce identical frames.
            case CMD_SET_FLICKER:
                if (null != cmdData && cmdData.length == 1) {
                    dlen = VSCA_FLICKER_ADJ.length;
                    alen = 1;
                    bsz = 3 + dlen + alen;
                    cmd = new byte[bsz];
                    cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                    cmd[1] = VSCA_B2_CMD;
                    System.arraycopy(VSCA_FLICKER_ADJ, 0, cmd, 2, dlen);
                    cmd[2 + dlen] = (byte) (cmdData[0] & 0x0f);
                    cmd[bsz - 1] = VSCA_BX_STOP;
                }
                break;

            case CMD_INIT_FOCUS:
                dlen = VSCA_FOCUS_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_FOCUS_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_INIT_AE:
                dlen = VSCA_AE_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_AE_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_INIT_FLICKER:
                dlen = VSCA_FLICKER_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_FLICKER_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_INIT_IR_RCV:
                dlen = VSCA_IR_RCV_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_IR_RCV_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_INIT_PT_LIMIT1:
                dlen = VSCA_PT_LIMIT1_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_PT_LIMIT1_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_INIT_PT_LIMIT2:
                dlen = VSCA_PT_LIMIT2_I.length;
                bsz = 3 + dlen;
                cmd = new byte[bsz];
                cmd[0] = (byte) (VSCA_B1_START | (camera & 0xf));
                cmd[1] = VSCA_B2_CMD;
                System.arraycopy(VSCA_PT_LIMIT2_I, 0, cmd, 2, dlen);
                cmd[bsz - 1] = VSCA_BX_STOP;
                break;

            case CMD_SET_VID_TGL:
                // Power is written as the opposite of its current state, so the frame turns a
                // powered-off camera on and vice versa. Power itself is only updated after a
                // successful send.
                byte[] alt1 = new byte[1];
                alt1[0] = (byte) ((0 == Power) ? 1 : 0); // toggle logic high/low
                cmd = makeCommand(CMD_SET_POWER, camera, alt1);
                break;
        }
        return cmd;
    }

    /**
     * ************************************************************************
     * Check a device response for an acknowledge or command-complete reply.
     *
     * @param resp Device response record
     * @param ack Accept Acknowledge if 'true'
     * @param cmplt Accept Command Complete if 'true'
     * @return 'true' if the response matches an accepted reply.
     */
    public boolean checkForAck(byte[] resp, boolean ack, boolean cmplt) {
        boolean st = false;

        // Accepts 3-byte replies whose high nibble is above the command start byte's, meaning they
        // come from a device address rather than the controller. The second byte picks ack or
        // completion.
        if (null != resp && resp.length >= 3 && (resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK) && resp[2] == VSCA_BX_STOP) {
            if (ack && resp[1] == VSCA_ACK) {
                st = true;
            } else if (cmplt && resp[1] == VSCA_COMPLETE) {
                st = true;
            }
        }

        return st;
    }

    /**
     * ************************************************************************
     * Check a device response to the given command reference.
     *
     * @param cmd Command reference
     * @param resp Device response record
     * @return 'true' if the response is valid for the command.
     */
    public boolean checkResponse(byte cmd, byte[] resp) {
        boolean st = false;
        switch (cmd) {
            case CMD_ERR_NOTEX:
                // The "not executable" reply is checked by its two error bytes and the terminator
                // at index 3.
                if (null != resp && resp.length >= VSCA_ERROR_RLEN && (resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK)) {
                    if (resp[1] == VSCA_ERR_NOTEX[0] && resp[2] == VSCA_ERR_NOTEX[1]
                            && resp[3] == VSCA_BX_STOP) {
                        st = true;
                    }
                }
                break;

            case CMD_QUERY_VERID:
                if (null != resp && resp.length >= VSCA_VERID_Q_RLEN) {
                    if ((resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK) && resp[1] == VSCA_B2_RSP
                        && resp[2] == VSCA_VENDOR[0] && resp[3] == VSCA_VENDOR[1]
                        && resp[4] == VSCA_MODEL[0] && resp[5] == VSCA_MODEL[1]
                        && resp[9] == VSCA_BX_STOP) {
                        st = true;
                    } else {
                        logmsg(Log.NTC_LEVEL, String.format(" ..check-response data error:\n%s", Main.hexDump(resp)));
                    }
                } else {
                    logmsg(Log.NTC_LEVEL, String.format(" chkresp insufficient data (%d)", (null == resp) ? -1 : resp.length));
                }
                break;

            case CMD_QUERY_POWER:
                if (null != resp && resp.length >= VSCA_PWR_Q_RLEN && (resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK)) {
                    // Accepts a power reply only when byte 2 is 0x02 or 0x03; any other value
                    // fails.
                    if (resp[1] == VSCA_B2_RSP && (resp[2] == 0x02 || resp[2] == 0x03) && resp[3] == VSCA_BX_STOP) {
                        st = true;
                    }
                }
                break;

            case CMD_QUERY_PAN:
            case CMD_QUERY_TILT:
                if (null != resp && resp.length >= VSCA_PANTILT_Q_RLEN && (resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK)) {
                    // The pan-tilt reply holds 8 nibble bytes at indices 2..9, followed by the
                    // terminator at index 10.
                    if (resp[1] == VSCA_B2_RSP && resp[10] == VSCA_BX_STOP) {
                        st = true;
                    }
                }
                break;

            case CMD_QUERY_ZOOM:
                if (null != resp && resp.length >= VSCA_ZOOM_Q_RLEN && (resp[0] & VSCA_B1_RMASK) > (VSCA_B1_START & VSCA_B1_RMASK)) {
                    // The zoom reply holds 4 nibble bytes at indices 2..5, followed by the
                    // terminator at index 6.
                    if (resp[1] == VSCA_B2_RSP && resp[6] == VSCA_BX_STOP) {
                        st = true;
                    }
                }
                break;

            default:
                break;
        }

        return st;
    }

    /**
     * ************************************************************************
     * Check that provided address points to a valid Visca device.
     *
     * @param xport Transport Interface
     * @param camera Camera ID
     * @return 'true' if address points to a Visca device
     */
    public boolean checkForValidDevice(SerialTransport xport, int camera) {
        boolean st = false;
        try {
            byte[] errmsg;
            if (xport.ready()) {
                boolean retry;
                do {
                    byte[] cmd = makeCommand(CMD_QUERY_VERID, camera, null);
                    retry = false;
                    if (null != cmd) {
                        int cnt = 25;
                        int pending, mincnt = 0;

                        xport.sendBytes(cmd);
                        do {
                            pending = xport.getRecvCount();
                            if (pending >= VSCA_VERID_Q_RLEN) {
                                byte[] resp = xport.recvBytes();
                                st = checkResponse(CMD_QUERY_VERID, resp);
                                break;
                            } else if (pending >= VSCA_ERROR_RLEN) {
                                if (++mincnt >= 2) {
                                    errmsg = xport.recvBytes();
                                    st = checkResponse(CMD_ERR_NOTEX, errmsg);
                                    if (st) {
// Device reported "not executable"; power it on and retry:
                                        byte[] alt1 = new byte[1];
                                        alt1[0] = 1;
                                        cmd = makeCommand(CMD_SET_POWER, camera, alt1);
                                        if (null != cmd && sendCmd(cmd, false, true, PowerOnDelay)) {
                                            retry = true;
                                            Power = 0x1;
                                        }
                                        st = false;
                                    }
                                    break;
                                }
                            }
                            // Interruption or any transport exception during the wait is caught
                            // below and reported as an invalid device.
                            Thread.sleep(200);
                        } while (--cnt > 0);
                        if (cnt <= 0) {
                            logmsg(Log.NTC_LEVEL, " ..check timed out..");
                        }
                    }
                } while (retry);
            }
        } catch (Exception e) {
            st = false;
            logmsg(Log.NTC_LEVEL, " ..check dev exception..");
        }

        return st;
    }

    /**
     * ************************************************************************
     * Toggle the power [off/on] state.
     *
     * @param camera Camera ID
     * @param chkComplete Check for command complete if 'true'.
     * @return New power state.
     */
    public int toggleVideo(int camera, boolean chkComplete) {
        int st = -1;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Toggle video");
        byte[] data = {0, 1};
        byte[] cmd = makeCommand(CMD_SET_VID_TGL, camera, data);

        int timeout = DFLT_CMD_DELAY;

// Completion is only checked when powering on:
        if (Power != 0) {
            chkComplete = false;
        }

        if (chkComplete) {
            timeout = PowerOnDelay;
        }

        if (sendCmd(cmd, false, chkComplete, timeout)) {
            // Power flips only after a successful send, so a failed send leaves the stored state
            // unchanged.
            Power = (byte) (Power ^ (byte) 1);
            st = Power;
        }
        if (st < 0) {
            logmsg(Log.NTC_LEVEL, "toggleVideo error");
        }
        return st;
    }

    /**
     * ************************************************************************
     * Turn the power [off] state.
     *
     * @param camera Camera ID
     * @return 'true' if successful
     */
    public boolean stopVideo(int camera) {

        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        if (0 == Power) {
            return true;
        }

        logmsg(Log.DBG_LEVEL, "Stop video");
        byte[] data = {0, 1};
        byte[] cmd = makeCommand(CMD_SET_VID_TGL, camera, data);

        st = sendCmd(cmd, false, false);

        if (st) {
            Power = (byte) 0;
        }
        return st;
    }

    /**
     * ************************************************************************
     * Get current pan, tilt and zoom values.
     *
     * @param camera Camera ID
     * @return 3-int array of [Pan, Tilt, Zoom] values, or null if a query fails.
     */
    public int[] getPTZ(int camera) {

        int[] rv = new int[3];

        byte[] data = getPos(camera, false);
        byte[] zm = getZoom(camera, false);
        if (null == data || null == zm) {
            return null;
        }

        rv[0] = (data[0] << 8) | (data[1] & 0xff);
        rv[1] = (data[2] << 8) | (data[3] & 0xff);

        rv[2] = zm[0] & 0xff;

        logmsg(Log.DBG_LEVEL, String.format("P: %02x %02x -> %d, T: %02x %02x -> %d, Z: %02x %02x -> %d, ", data[0]&0xff, data[1]&0xff, rv[0], data[2]&0xff, data[3]&0xff, rv[1], zm[0]&0xff, zm[0]&0xff, rv[2]));

        return rv;
    }

    /**
     * ************************************************************************
     * Pan the camera by a relative amount.
     *
     * @param camera Camera ID
     * @param val Pan value to send
     * @return 'true' if successful.
     */
    public boolean pan(int camera, int val) {
        return pan(camera, val, false, checkPositionCmd);
    }

    /**
     * ************************************************************************
     * Pan the camera.
     *
     * @param camera Camera ID
     * @param val Pan value to send, depending on the value of the abs parameter
     * @param abs 'true' pans to value. If 'false', pans by value; a positive
     * value increments pan and a negative value decrements pan.
     * @return 'true' if successful.
     */
    public boolean pan(int camera, int val, boolean abs) {
        return pan(camera, val, abs, true);
    }

    /**
     * ************************************************************************
     * Pan the camera.
     *
     * @param camera Camera ID
     * @param val Pan value to send, depending on the value of the abs parameter
     * @param abs 'true' pans to value. If 'false', pans by value; a positive
     * value increments pan and a negative value decrements pan.
     * @param chk 'true' checks for acknowledge and command completion.
     * @return 'true' if successful.
     */
    public boolean pan(int camera, int val, boolean abs, boolean chk) {
        boolean st = false;
        byte[] data;
        byte[] cmd;

        if (cmdBusy) {
            return st;
        }
        if (!abs) {
// Relative pan:
            if (val < 0) {
                logmsg(Log.DBG_LEVEL, "Decrement Pan");
                data = new byte[1];
                data[0] = (byte) (val & 0x00ff);
                cmd = makeCommand(CMD_SET_PAN_REL, camera, data);
            } else {
                logmsg(Log.DBG_LEVEL, "Increment Pan");
                data = new byte[1];
                data[0] = (byte) (val & 0x00ff);
                cmd = makeCommand(CMD_SET_PAN_REL, camera, data);
            }
        } else {
            logmsg(Log.DBG_LEVEL, String.format("Pan to: %d", val));
            // The current tilt is read first because the pan-only absolute frame also carries
            // tilt. A failed position query fails the pan.
            data = getPos(camera, false);
            if (null == data) {
                return st;
            }

            data[0] = (byte) ((val >> 8) & 0x00ff);
            data[1] = (byte) (val & 0x00ff);

            cmd = makeCommand(CMD_SET_PAN_ABS, camera, data);
        }

        st = sendCmd(cmd, chk, chk);

        if (!st) {
            if (abs) {
                logmsg(Log.NTC_LEVEL, String.format("pan error (val = x%04x)", val));
            } else {
                logmsg(Log.NTC_LEVEL, String.format("pan error (val = %d)", val));
            }
        }
        return st;
    }

    /**
     * ************************************************************************
     * Tilt the camera by a relative amount.
     *
     * @param camera Camera ID
     * @param val Tilt value to send
     * @return 'true' if successful.
     */
    public boolean tilt(int camera, int val) {
        return tilt(camera, val, false, checkPositionCmd);
    }

    /**
     * ************************************************************************
     * Tilt the camera.
     *
     * @param camera Camera ID
     * @param val Tilt value to send, depending on the value of the abs
     * parameter
     * @param abs 'true' tilts to value. If 'false', tilts by value.
     * @return 'true' if successful.
     */
    public boolean tilt(int camera, int val, boolean abs) {
        return tilt(camera, val, abs, true);
    }

    /**
     * ************************************************************************
     * Tilt the camera.
     *
     * @param camera Camera ID
     * @param val Tilt value to send, depending on the value of the abs
     * parameter
     * @param abs 'true' tilts to value. If 'false', tilts by value.
     * @param chk 'true' checks for acknowledge and command completion.
     * @return 'true' if successful.
     */
    public boolean tilt(int camera, int val, boolean abs, boolean chk) {
        boolean st = false;
        byte[] data;
        byte[] cmd;

        if (cmdBusy) {
            return st;
        }
        if (!abs) {
            if (val < 0) {
                logmsg(Log.DBG_LEVEL, "Decrement Tilt");
                data = new byte[1];
                data[0] = (byte) (val & 0x00ff);
                cmd = makeCommand(CMD_SET_TILT_REL, camera, data);
            } else {
                logmsg(Log.DBG_LEVEL, "Increment Tilt");
                data = new byte[1];
                data[0] = (byte) (val & 0x00ff);
                cmd = makeCommand(CMD_SET_TILT_REL, camera, data);
            }
        } else {
            logmsg(Log.DBG_LEVEL, String.format("Tilt to: %d", val));
            // The current pan is read first because the tilt-only absolute frame also carries pan.
            // A failed position query fails the tilt.
            data = getPos(camera, false);
            if (null == data) {
                return st;
            }

            data[2] = (byte) ((val >> 8) & 0x00ff);
            data[3] = (byte) (val & 0x00ff);

            cmd = makeCommand(CMD_SET_TILT_ABS, camera, data);
        }

        st = sendCmd(cmd, chk, chk);

        if (!st) {
            if (abs) {
                logmsg(Log.NTC_LEVEL, String.format("tilt error (val = x%04x)", val));
            } else {
                logmsg(Log.NTC_LEVEL, String.format("tilt error (val = %d)", val));
            }
        }
        return st;
    }

    /**
     * ************************************************************************
     * Move to a new position by a relative amount.
     *
     * @param camera Camera ID
     * @param pan Pan value to send
     * @param tilt Tilt value to send
     * @return 'true' if successful.
     */
    public boolean position(int camera, int pan, int tilt) {
        return position(camera, pan, tilt, false, checkPositionCmd);
    }

    /**
     * ************************************************************************
     * Move to a new position.
     *
     * @param camera Camera ID
     * @param pan Pan value to send, depending on the value of the abs parameter
     * @param tilt Tilt value to send, depending on the value of the abs
     * parameter
     * @param abs 'true' moves to the values. If 'false', moves by the values.
     * @return 'true' if successful.
     */
    public boolean position(int camera, int pan, int tilt, boolean abs) {
        return position(camera, pan, tilt, abs, true);
    }

    /**
     * ************************************************************************
     * Move to a new position.
     *
     * @param camera Camera ID
     * @param pan Pan value to send, depending on the value of the abs parameter
     * @param tilt Tilt value to send, depending on the value of the abs
     * parameter
     * @param abs 'true' moves to the values. If 'false', moves by the values.
     * @param chk 'true' checks for acknowledge and command completion.
     * @return 'true' if successful.
     */
    public boolean position(int camera, int pan, int tilt, boolean abs, boolean chk) {
        boolean st = false;
        byte[] data;
        byte[] cmd;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Position");
        if (abs) {
            data = new byte[4];
            data[0] = (byte) ((pan >> 8) & 0x00ff);
            data[1] = (byte) (pan & 0x00ff);
            data[2] = (byte) ((tilt >> 8) & 0x00ff);
            data[3] = (byte) (tilt & 0x00ff);

            cmd = makeCommand(CMD_SET_POS_ABS, camera, data);
        } else {
            data = new byte[2];
            // Relative steps are cut to a signed byte, so the usable range is -128..127 degrees.
            data[0] = (byte) pan;
            data[1] = (byte) tilt;
            cmd = makeCommand(CMD_SET_POS_REL, camera, data);
        }

        st = sendCmd(cmd, chk, chk);
        if (!st) {
            if (abs) {
                logmsg(Log.NTC_LEVEL, String.format("position error (val = x%04x,x%04x)", pan, tilt));
            } else {
                logmsg(Log.NTC_LEVEL, String.format("position error (val = %d,%d)", pan, tilt));
            }
        }
        return st;
    }

    /**
     * ************************************************************************
     * Zoom to a magnification step.
     *
     * @param camera Camera ID
     * @param val Zoom magnification step (MIN_ZOOM to MAX_ZOOM)
     * @return 'true' if successful.
     */
    public boolean zoom(int camera, int val) {
        return zoom(camera, val, checkZoomCmd);
    }

    /**
     * ************************************************************************
     * Zoom to a magnification step.
     *
     * @param camera Camera ID
     * @param val Zoom magnification step (MIN_ZOOM to MAX_ZOOM)
     * @param chk 'true' checks for acknowledge and command completion.
     * @return 'true' if successful.
     */
    public boolean zoom(int camera, int val, boolean chk) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, String.format("Zoom to: %d", val));
        byte[] data = new byte[1];
        // Out-of-range steps are not rejected; mag2data turns them into step 1.
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_ZOOM, camera, data);

        st = sendCmd(cmd, chk, chk);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("zoom error (val = %d)", val));
        }
        return st;
    }

    /**
     * ************************************************************************
     * Factory Reset.
     *
     * @param camera Camera ID
     * @return 'true' if successful.
     */
    public boolean factoryReset(int camera) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Factory Reset");
        byte[] cmd = makeCommand(CMD_RESET_DFLTS, camera, null);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, "factory reset error");
        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the video format.
     *
     * @param camera Camera ID
     * @param val Requested format ID.
     * @return 'true' if successful.
     */
    public boolean videoFormat(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }

// Offset the format ID to the camera's format code:
        val += 5;
        logmsg(Log.DBG_LEVEL, "Video Format");
        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_VID_FMT, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("video format error (val = %d)", val));
        }
        return st;
    }

    /**
     * ************************************************************************
     * Flip the Camera View.
     *
     * @param camera Camera ID
     * @param horizontal 'True' flips horizontal view. If 'false', view is
     * restored (unflipped).
     * @param vertical 'True' flips vertical view. If 'false', view is
     * restored (unflipped).
     * @return 'true' if successful.
     */
    public boolean flipView(int camera, boolean horizontal, boolean vertical) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }

        byte[] data = new byte[1];
        data[0] = (byte) 0x00;
        if (horizontal) {
            data[0] = (byte) (data[0] | (byte) 0x01);
        }
        if (vertical) {
            data[0] = (byte) (data[0] | (byte) 0x02);
        }

        logmsg(Log.DBG_LEVEL, String.format("flipView to: %d", data[0]));
        byte[] cmd = makeCommand(CMD_SET_FLIP, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("flip error (val = %d,%d)", horizontal ? 1 : 0, vertical ? 1 : 0));
        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the gamma mode.
     *
     * @param camera Camera ID
     * @param val Gamma mode.
     * @return 'true' if successful.
     */
    public boolean gamma(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Gamma");

        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_GAMMA, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("gamma error (val = %d)", val));

        }
        return st;
    }

    /**
     * ************************************************************************
     * White-Balance value conversion.
     *
     * @param inval Input value of either mapped form (if toRaw is 'true') or
     * raw Visca form (if toRaw is 'false').
     * @param toRaw 'true' converts from mapped value to Visca value. If
     * 'false', converts from Visca value to mapped value.
     * @return Converted value or -1 if inval is outside the range of legal
     * values.
     */
    public int whiteBal_cvt(int inval, boolean toRaw) {
        int newval = -1;
        if (!toRaw) {
// cvt to mapped val:
            for (int i = MIN_WHITE_BALANCE; i <= MAX_WHITE_BALANCE; i++) {
                if (inval == WHITE_BALANCE_MAP[i]) {
                    newval = i;
                    break;
                }
            }
        } else if (MIN_WHITE_BALANCE <= inval && inval <= MAX_WHITE_BALANCE) {
// cvt to Raw:
            newval = WHITE_BALANCE_MAP[inval];
        }
        return newval;
    }

    /**
     * ************************************************************************
     * Set the white-balance mode.
     *
     * @param camera Camera ID
     * @param val White-balance mode (mapped value).
     * @return 'true' if successful.
     */
    public boolean whiteBalance(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }

        int cvtval = whiteBal_cvt(val, true);

        // A mapped value outside 0..9 sends nothing, is logged and returns false.
        if (cvtval >= 0) {

            logmsg(Log.DBG_LEVEL, "White Balance");

            byte[] data = new byte[1];
            data[0] = (byte) cvtval;
            byte[] cmd = makeCommand(CMD_SET_WHT_BAL, camera, data);

            st = sendCmd(cmd, true, true);
        }
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("white balance error (val = %d->%d)", val, cvtval));

        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the flicker adjust mode.
     *
     * @param camera Camera ID
     * @param val Flicker Adjust mode.
     * @return 'true' if successful.
     */
    public boolean fadjust(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Flicker Adjust");
        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_FADJUST, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("flicker adjust error (val = %d)", val));

        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the brightness level.
     *
     * @param camera Camera ID
     * @param val Brightness level, 0 (darkest) to 14 (brightest).
     * @return 'true' if successful.
     */
    public boolean brightness(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Brightness");
        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_BRIGHT, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("brightness error (val = %d)", val));

        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the contrast level.
     *
     * @param camera Camera ID
     * @param val Contrast level, 0 (min) to 14 (max).
     * @return 'true' if successful.
     */
    public boolean contrast(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
        logmsg(Log.DBG_LEVEL, "Contrast");
        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_CONTRAST, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("contrast error (val = %d)", val));

        }
        return st;
    }

    /**
     * ************************************************************************
     * Set the saturation level.
     *
     * @param camera Camera ID
     * @param val Saturation level, MIN_SATURATION to MAX_SATURATION.
     * @return 'true' if successful.
     */
    public boolean saturation(int camera, int val) {
        boolean st = false;

        if (cmdBusy) {
            return st;
        }
// Scale the saturation value to the camera's range:
        val = (val + (10 / 2)) / 10;
        val = val - 6;
        logmsg(Log.DBG_LEVEL, "Saturation");

        byte[] data = new byte[1];
        data[0] = (byte) val;
        byte[] cmd = makeCommand(CMD_SET_SATURATION, camera, data);

        st = sendCmd(cmd, true, true);
        if (!st) {
            logmsg(Log.NTC_LEVEL, String.format("saturation error (val = %d)", val));

        }
        return st;
    }

    /**
     * ************************************************************************
     * Invoke a saved preset for selected camera.
     *
     * @param camera Camera ID
     * @param preset Preset no.
     * @return Current camera state as array of [pan, tilt, zoom] values
     */
    public int[] doPreset(int camera, int preset) {
        int[] rv = null;

        if (hasPreset(preset)) {
            preset--;
            boolean st = presets[preset].invoke(camera);

            if (st) {
                // Preset positions are stored as raw nibble bytes and converted here into degrees
                // and a zoom step.
                byte[] ptz = presets[preset].get();
                byte[] pt = pt_raw2val(ptz, 0, 8);
                byte[] zm = zm_raw2val(ptz, 8, 4);

                rv = new int[3];

                rv[0] = (pt[0] << 8) | (pt[1] & 0xff);
                rv[1] = (pt[2] << 8) | (pt[3] & 0xff);

                rv[2] = zm[0] & 0xff;

                logmsg(Log.DBG_LEVEL, String.format(" Preset state: %d, %d, %d", rv[0], rv[1], rv[2]));
            }
        }

        return rv;
    }

    /**
     * ************************************************************************
     * Return the specified preset name.
     *
     * @param preset Preset no.
     * @return Name of preset or null if not set.
     */
    public String getPresetName(int preset) {

        String name = null;
        // Pre-decrement turns the 1-based preset number into an array index; 0 and values above
        // the preset count fail this check.
        if (0 <= --preset && preset < presets.length) {
            if (null != presets[preset]) {
                name = presets[preset].name;
            }
        }
        return name;
    }

    /**
     * ************************************************************************
     * Return the specified preset values.
     *
     * @param preset Preset no.
     * @return int array of [pan, tilt, zoom] values.
     */
    public int[] getPresetValue(int preset) {

        int[] va = null;
        if (0 <= --preset && preset < presets.length) {
            if (null != presets[preset]) {
                byte[] ptz = presets[preset].get();
                byte[] pt = pt_raw2val(ptz, 0, 8);
                byte[] zm = zm_raw2val(ptz, 8, 4);

                va = new int[3];

                va[0] = (pt[0] << 8) | (pt[1] & 0xff);
                va[1] = (pt[2] << 8) | (pt[3] & 0xff);

                va[2] = zm[0] & 0xff;
            }
        }
        return va;
    }

    /**
     * ************************************************************************
     * Does selected camera have the specified preset?.
     *
     * @param preset Preset no.
     * @return 'true' if camera has preset (even if not currently active).
     */
    public boolean hasPreset(int preset) {

        if (0 <= --preset && preset < presets.length) {
            if (null != presets[preset]) {
                return presets[preset].set;
            }
        }
        return false;
    }

    /**
     * ************************************************************************
     * Is the specified preset marked as active?
     *
     * @param preset Preset no.
     * @return 'true' if active.
     */
    public boolean isPresetActive(int preset) {

        if (0 <= --preset && preset < presets.length) {
            if (null != presets[preset]) {
                return presets[preset].active;
            }
        }
        return false;
    }

    /**
     * ************************************************************************
     * Set only preset name (and active state).
     *
     * @param preset Preset no.
     * @param name New preset name
     * @param active Active flag
     * @return 'true' if success
     */
    public boolean setPreset(int preset, String name, boolean active) {

        boolean st = false;

        // Only renames presets that were already set; it never creates one.
        if (0 <= --preset && preset < presets.length && null != presets[preset]) {
            st = presets[preset].set(name, active);
        }
        return st;
    }

    /**
     * ************************************************************************
     * Set a preset to the camera's current position.
     *
     * @param preset Preset no.
     * @param camera Camera ID
     * @param name Preset index name
     * @param active Active state
     * @return 'true' if success
     */
    public boolean setPreset(int preset, int camera, String name, boolean active) {

        boolean st = false;
        byte[] tilt;

        if (0 <= --preset && preset < presets.length) {
            // If either query fails it returns null, and the preset is not saved.
            byte[] pan = getPos(camera, true);
            byte[] zoom = getZoom(camera, true);
            if (null == pan || null == zoom) {
                return st;
            }
            tilt = new byte[4];

            logmsg(Log.DBG_LEVEL, String.format("setPreset[%d]: ", preset));
            System.arraycopy(pan, 4, tilt, 0, 4);

            // The index is turned back into a 1-based number because the overload decrements it
            // again.
            st = setPreset(preset + 1, name, pan, tilt, zoom, active);
        }

        return st;
    }

    /**
     * ************************************************************************
     * Set a preset to the given values.
     *
     * @param preset Preset no.
     * @param name Name
     * @param pan pan values
     * @param tilt tilt values
     * @param zoom zoom value
     * @param active Active flag
     * @return 'true' if successful
     */
    public boolean setPreset(int preset, String name, byte[] pan, byte[] tilt, byte[] zoom, boolean active) {

        boolean st = false;

        if (0 <= --preset && preset < presets.length) {
            if (null == presets[preset]) {
                presets[preset] = new ViscaData.Preset();
            }
            st = presets[preset].set(name, pan, tilt, zoom, active);
        }
        return st;
    }

    /**
     * ************************************************************************
     * Make a byte-array from the given preset.
     *
     * @param preset Preset no.
     * @return Byte array containing pan-tilt-zoom positions or null if
     * preset not defined. The array is formated as follows: [0]:
     * version, [1]: no. of name bytes, [...]: name characters
     * (variable length), [...]:4 pan,4 tilt,4 zoom (12 bytes total),
     * [...]: active state.
     */
    public byte[] presetToArray(int preset) {

        byte[] data = null;
        if (0 <= --preset && preset < presets.length && null != presets[preset]) {
            data = presets[preset].toArray();
        }
        return data;
    }

    /**
     * ************************************************************************
     * Set the given preset from a byte-array.
     *
     * @param preset Preset no.
     * @param data Byte array containing pan-tilt-zoom positions. The array is
     * formated as follows: [0]: version, [1]: no. of name bytes, [...]:
     * name characters (variable length), [...]:4 pan,4 tilt,4 zoom (12
     * bytes total), [...]:1 active (0 or 1).
     * @return 'true' if successful
     */
    public boolean setPresetFromArray(int preset, byte[] data) {

        boolean st = false;

        if (0 <= --preset && preset < presets.length) {
            if (null == presets[preset]) {
                presets[preset] = new ViscaData.Preset();
            }
            st = presets[preset].set(data);
        }
        return st;
    }

    /**
     * ************************************************************************
     * Clear a preset.
     *
     * @param preset Preset no.
     * @return 'true' if successful
     */
    public boolean clrPreset(int preset) {

        boolean st = false;

        if (0 <= --preset && preset < presets.length) {
            if (null != presets[preset]) {
                st = presets[preset].clear();
            }
        }
        return st;
    }

    /**
     * ************************************************************************
     * Provision a Visca Device.
     *
     * @param camera Camera ID
     * @return 'true' if successful.
     */
    public boolean provision(int camera) {
        boolean st = false;
        int i;
        byte[] cmd;

        for (i = 0; i < ProvisionCmds.length; i++) {
            cmd = makeCommand(ProvisionCmds[i], camera, null);

            // Each provisioning command is tried, then after a 200 ms pause retried once with a 2
            // s timeout. The first command that fails twice stops the loop.
            st = sendCmd(cmd, true, true);
            if (!st) {
// Pause and retry the command once before failing:
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

                st = sendCmd(cmd, true, true, 2000);
                if (!st) {
                    break;
                }
            }
        }
        if (!st) {
            logmsg(Log.WRN_LEVEL, String.format("Provisioning failed at %d", i));
        }
        return st;
    }

    /**
     * ************************************************************************
     * Send a command and check for acknowledge and completion.
     *
     * @param cmd Command bytes
     * @param timeout Timeout in msec
     * @return 'true' if successful
     */
    public boolean sendCmd(byte[] cmd, int timeout) {
        return sendCmd(cmd, true, true, timeout);
    }

    /**
     * ************************************************************************
     *
     * @param cmd Command bytes
     * @param ack Check for Acknowledge if 'true'
     * @param cmplt Check for Command Complete if 'true'
     * @return 'true' if successful
     */
    private boolean sendCmd(byte[] cmd, boolean ack, boolean cmplt) {
        return sendCmd(cmd, ack, cmplt, DFLT_CMD_DELAY);
    }

    /**
     * ************************************************************************
     *
     * @param cmd Command bytes
     * @param ack Check for Acknowledge if 'true'
     * @param cmplt Check for Command Complete if 'true'
     * @param timeout Timeout in msec
     * @return 'true' if successful
     */
    private boolean sendCmd(byte[] cmd, boolean ack, boolean cmplt, int timeout) {
        boolean st = false;

        if (!ready()) {
            return st;
        }
// Drain receive queue:
        transport.recvBytes();

        if (null != cmd && !cmdBusy) {
            cmdBusy = true;
            int pending, cnt = timeout / 200;
            try {
                transport.sendBytes(cmd);
                st = true;
                if (ack || cmplt) {
                    st = false;
                    byte[] resp;
                    boolean retest = false;
                    do {
                        pending = transport.getRecvCount();
                        if (pending >= 3) {
                            resp = transport.recvBytes();
                            st = checkForAck(resp, ack, cmplt);
                            // If the reply is the other kind (for example an ack when only
                            // completion is wanted), it waits for one more reply; a second
                            // mismatch ends the wait.
                            if (st || retest || !checkForAck(resp, cmplt, ack)) {
                                break;
                            }

// Got the other reply type; wait once more for the expected one:
                            retest = true;
                            logmsg(Log.DBG_LEVEL, String.format(" sendCmd, retest wait (%d)..", cnt));
                        }
                        Thread.sleep(200);
                        if (--cnt < 1) {
                            break;
                        }
                    } while (true);
                    if (st) {
                        ioErrorCnt = 0;
                        logmsg(Log.DBG_LEVEL, " sendCmd check: OK");
                    } else if (pending < 1 && cnt < 1) {
                        ioErrorCnt++;
                        logmsg(Log.DBG_LEVEL, " sendCmd check: Failed (timeout)");
                    } else {
                        logmsg(Log.DBG_LEVEL, " sendCmd check: Failed (data err)");
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                st = false;
                ioErrorCnt++;
            }
            cmdBusy = false;
        }

        return st;
    }

    /**
     * ************************************************************************
     *
     * @param camera Camera ID
     * @param raw 'true' returns the raw response bytes
     * @return Pan-tilt data, or null on failure
     */
    private byte[] getPos(int camera, boolean raw) {
        byte[] data = null;
        byte[] cmd = makeCommand(CMD_QUERY_PAN, camera, null);

        boolean st = sendCmd(cmd, false, false);

        if (st) {
            int pending, cnt = 5;
            byte[] resp = null;
            do {
                pending = transport.getRecvCount();
                if (pending >= VSCA_PANTILT_Q_RLEN) {
                    resp = transport.recvBytes();
                    st = checkResponse(CMD_QUERY_PAN, resp);
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            } while (--cnt > 0);
            if (st && pending >= VSCA_PANTILT_Q_RLEN) {
                logmsg(Log.INF_LEVEL, String.format(" Pan-Tilt response:\n%s", Main.hexDump(resp)));
                if (raw) {
                    data = new byte[8];
                    System.arraycopy(resp, 2, data, 0, 8);
                } else {
                    data = pt_raw2val(resp, 2, 8);
                }
                ioErrorCnt = 0;
            } else {
                ioErrorCnt++;
            }
        }

        return data;
    }

    /**
     * ************************************************************************
     *
     * @param camera Camera ID
     * @param raw 'true' returns the raw response bytes
     * @return Zoom data, or null on failure
     */
    private byte[] getZoom(int camera, boolean raw) {
        byte[] data = null;
        byte[] cmd = makeCommand(CMD_QUERY_ZOOM, camera, null);

        boolean st = sendCmd(cmd, false, false);

        if (st) {
            byte[] resp = null;
            int pending, cnt = 5;
            do {
                pending = transport.getRecvCount();
                if (pending >= VSCA_ZOOM_Q_RLEN) {
                    resp = transport.recvBytes();
                    st = checkResponse(CMD_QUERY_ZOOM, resp);
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            } while (--cnt > 0);
            if (st && pending >= VSCA_ZOOM_Q_RLEN) {
                logmsg(Log.INF_LEVEL, String.format(" Zoom response:\n%s", Main.hexDump(resp)));
                if (raw) {
                    data = new byte[4];
                    System.arraycopy(resp, 2, data, 0, 4);
                } else {
                    data = zm_raw2val(resp, 2, 4);
                }
                ioErrorCnt = 0;
            } else {
                ioErrorCnt++;
            }
        }

        return data;
    }

    /**
     * ************************************************************************
     *
     * @param hibyte
     * @param lowbyte
     * @return
     */
    private byte[] degree2rotval(byte hibyte, byte lowbyte) {

        byte[] data = new byte[2];
        int val = (hibyte << 8) | (lowbyte & 0xff);

        val = val * (18 * 8);
        val = (val + (10 / 2)) / 10;

        data[1] = (byte) (val & 0xff);
        data[0] = (byte) ((val >> 8) & 0xff);
        return data;
    }

    /**
     * ************************************************************************
     *
     * @param hibyte
     * @param lowbyte
     * @return
     */
    private byte[] rotval2degree(byte hibyte, byte lowbyte) {
        byte[] data = new byte[2];
        int val = (hibyte << 8) | (lowbyte & 0xff);

        val = val * (10);
        val = (val + (18 * 8) / 2) / (18 * 8);

        data[1] = (byte) (val & 0xff);
        data[0] = (byte) ((val >> 8) & 0xff);
        return data;
    }

    /**
     * ************************************************************************
     *
     * @param mag
     * @return
     */
    private byte[] mag2data(byte mag) {
        byte[] data = new byte[2];

// Out-of-range values fall back to the minimum zoom:
        if (mag < MIN_ZOOM || MAX_ZOOM < mag) {
            mag = MIN_ZOOM;
        }
        int val = ZOOM_MAG_TBL[mag - 1];
        data[1] = (byte) (val & 0xff);
        data[0] = (byte) ((val >> 8) & 0xff);
        return data;
    }

    /**
     * ************************************************************************
     *
     * @param data
     * @param pos
     * @param len
     * @return
     */
    private byte[] interleaveArray(byte[] data, int pos, int len) {
        byte[] barray = null;

        if (null != data) {
            int j = pos;
            int dlen = 2 * len;
            barray = new byte[dlen];
            byte val;
            for (int i = 0; i < dlen; i++) {
                if (i % 2 == 0) {
                    val = (byte) ((data[j] >> 4) & (byte) 0x0f);
                } else {
                    val = (byte) (data[j] & (byte) 0x0f);
                    j++;
                }
                barray[i] = val;
            }
        }
        return barray;
    }

    /**
     * ************************************************************************
     *
     * @param data
     * @param pos
     * @param len
     * @return
     */
    private byte[] unweaveArray(byte[] data, int pos, int len) {
        byte[] barray = null;
        byte val = 0;

        if (null != data) {
            int j = 0;
            int dlen = len / 2;
            barray = new byte[dlen];
            for (int i = 0; i < len; i++) {
                if (i % 2 == 0) {
                    val = (byte) (data[i + pos] & (byte) 0x0f);
                } else {
                    val = (byte) ((val << 4) | ((byte) (data[i + pos] & (byte) 0x0f)));
                    barray[j++] = val;
                }
            }

        }
        return barray;
    }

    /**
     * ************************************************************************
     *
     * @param buf
     * @param offset
     * @param len
     */
    private byte[] pt_raw2val(byte[] buf, int offset, int len) {
        byte[] data = new byte[4];
        byte[] uwd = unweaveArray(buf, offset, len);
        byte[] hold;

        hold = rotval2degree(uwd[0], uwd[1]);
        data[0] = hold[0];
        data[1] = hold[1];

        hold = rotval2degree(uwd[2], uwd[3]);
        data[2] = hold[0];
        data[3] = hold[1];
        return data;
    }

    /**
     * ************************************************************************
     *
     * @param buf
     * @param offset
     * @param len
     */
    private byte[] zm_raw2val(byte[] buf, int offset, int len) {
        byte[] data = new byte[1];
        byte[] uwd = unweaveArray(buf, offset, len);

        if (uwd.length == 2) {
            int val = (uwd[0] << 8) | (uwd[1] & 0xff);
            int i = 0;
            while (i < ZOOM_MAG_TBL.length && val > ZOOM_MAG_TBL[i]) {
                i++;
            }
            if (i < ZOOM_MAG_TBL.length) {
                data[0] = (byte) (i + 1);
            }
        }
        return data;
    }

    /**
     * ************************************************************************
     *
     * @param lvl
     * @param msg
     */
    private void logmsg(int lvl, String msg) {
        if (null != elog) {
            elog.Log(lvl, msg);
        }
    }

    /**
     * ************************************************************************
     * Not used for Visca.
     *
     * @param kcm_class
     * @param data
     */
    void handleResponse(byte kcm_class, byte[] data) {

    }

    /**
     * One stored preset. Positions are kept as raw nibble bytes as the camera reports them, so
     * they can be sent back unchanged.
     */
    class Preset {

        boolean set = false;
        boolean active = true;
        String name = null;
        byte[] panPos = new byte[4];
        byte[] tiltPos = new byte[4];
        byte[] zoom = new byte[4];

        private final int presetMinFormatRev = 1;
        private final int presetFormatRev = 2;

        /**
         * ********************************************************************
         * Preset constructor.
         */
        public Preset() {
            set = false;
        }

        /**
         * ********************************************************************
         * Get the preset values.
         *
         * @return pan-tilt-zoom values.
         */
        public byte[] get() {
            byte[] ptz = new byte[12];
            System.arraycopy(this.panPos, 0, ptz, 0, 4);
            System.arraycopy(this.tiltPos, 0, ptz, 4, 4);
            System.arraycopy(this.zoom, 0, ptz, 8, 4);

            return ptz;
        }

        /**
         * ********************************************************************
         * Set only the name and active state of a preset.
         *
         * @param newname Preset name
         * @param isActive Active state
         * @return 'true' if preset had been previously set.
         */
        public boolean set(String newname, boolean isActive) {
            if (set) {
                name = newname;
                active = isActive;
                return true;
            }
            return false;
        }

        /**
         * ********************************************************************
         * Set the preset values.
         *
         * @param newname Preset name
         * @param panVal pan values
         * @param tiltVal tilt values
         * @param zoomVal zoom value
         * @param isActive Active flag
         * @return 'true' if successful
         */
        public boolean set(String newname, byte[] panVal, byte[] tiltVal, byte[] zoomVal, boolean isActive) {
            boolean st = false;

            // Null arrays throw here instead of returning false. Extra bytes past the first four
            // are ignored.
            if (panVal.length >= 4 && tiltVal.length >= 4 && zoomVal.length >= 4) {
                name = newname;
                System.arraycopy(panVal, 0, panPos, 0, 4);
                System.arraycopy(tiltVal, 0, tiltPos, 0, 4);
                System.arraycopy(zoomVal, 0, zoom, 0, 4);
                set = true;
                active = isActive;
                st = true;
                ViscaData.this.logmsg(Log.INF_LEVEL, "Preset saved");
            }
            return st;
        }

        /**
         * ********************************************************************
         * Clear a preset.
         *
         * @return 'true' if successful
         */
        public boolean clear() {
            set = false;
            active = false;
            ViscaData.this.logmsg(Log.INF_LEVEL, "Preset cleared");
            return true;
        }

        /**
         * ********************************************************************
         * Invoke a preset.
         *
         * @param camera Camera ID
         * @return 'true' if successful
         */
        public boolean invoke(int camera) {
            boolean st = false;
            ViscaData.this.logmsg(Log.DBG_LEVEL, "Preset invoked");

            // Unset or inactive presets do nothing and return false. Pan-tilt is sent first, and
            // zoom only if that succeeds.
            if (set && active) {

                byte[] data = new byte[8];
                byte[] cmd;

                System.arraycopy(this.panPos, 0, data, 0, 4);
                System.arraycopy(this.tiltPos, 0, data, 4, 4);
                cmd = ViscaData.this.makeCommand(CMD_SET_PAN_ABS, camera, data);
                st = ViscaData.this.sendCmd(cmd, true, true);

                if (st) {
                    cmd = ViscaData.this.makeCommand(CMD_SET_ZOOM, camera, this.zoom);
                    st = ViscaData.this.sendCmd(cmd, true, true);
                }
            }
            return st;
        }

        /**
         * ********************************************************************
         * Set the preset position values.
         *
         * @param data Byte array containing pan-tilt-zoom positions. The array
         * is formated as follows: [0]: version, [1]: no. of name bytes,
         * [...]: name characters (variable length), [...]:4 pan,4 tilt,4
         * zoom (12 bytes total). [...]:1 active (0 or 1).
         * @return 'true' if successful
         */
        public boolean set(byte[] data) {

            boolean st = false;

            if (null != data && data.length >= 14 && data[0] >= presetMinFormatRev
                    && data[1] >= 0 && data.length >= data[1] + 14) {
                String newname = null;
                byte[] pan = new byte[4];
                byte[] tilt = new byte[4];
                byte[] zm = new byte[4];
                boolean actv = true;

                int slen = data[1];
                if (slen > 0) {
                    byte[] nmdata = new byte[slen];
                    System.arraycopy(data, 2, nmdata, 0, slen);
                    newname = new String(nmdata);
                }
                int pos = 2 + slen;
                System.arraycopy(data, pos, pan, 0, 4);
                pos += 4;
                System.arraycopy(data, pos, tilt, 0, 4);
                pos += 4;
                System.arraycopy(data, pos, zm, 0, 4);

                // The trailing active flag is read only for format version 2. Version 1 data, or
                // data without the flag, loads as active.
                if (data.length > (slen + 14) && data[0] == presetFormatRev) {
                    actv = (data[slen + 14] != 0);
                }

                st = set(newname, pan, tilt, zm, actv);
            }
            return st;
        }

        /**
         * ********************************************************************
         * Make a byte-array from the given preset.
         *
         * @return Byte array containing pan-tilt-zoom positions. The array is
         * formated as follows: [0]: version, [1]: no. of name bytes, [...]:
         * name characters (variable length), [...]:4 pan,4 tilt,4 zoom (12
         * bytes total). [...]:1 active (0 or 1).
         */
        public byte[] toArray() {

            // name.getBytes() uses the platform default charset. The name length goes in one byte,
            // so names longer than 127 bytes do not read back correctly.
            byte[] nmdata = (null != name) ? name.getBytes() : new byte[0];
            int slen = nmdata.length;
            int dlen = 1 + 1 + slen + 4 + 4 + 4 + 1;
            byte[] data = new byte[dlen];
            data[0] = presetFormatRev;
            data[1] = (byte) nmdata.length;
            if (slen > 0) {
                System.arraycopy(nmdata, 0, data, 2, slen);
            }
            int pos = 2 + slen;
            System.arraycopy(this.panPos, 0, data, pos, 4);
            pos += 4;
            System.arraycopy(this.tiltPos, 0, data, pos, 4);
            pos += 4;
            System.arraycopy(this.zoom, 0, data, pos, 4);
            pos += 4;
            data[pos] = (byte) (active ? 0x1 : 0x0);

            return data;
        }
    }

}
