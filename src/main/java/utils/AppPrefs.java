package utils;

import java.awt.Point;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Typed wrapper over the per-user Preferences node; each key ID maps to a fixed storage type (byte
 * array, string, int or boolean) that getPref and setPref must agree on.
 */
public class AppPrefs {

   /*
    * Defined pref IDs for all key/value use. ID's MUST correspond to array pref_key
    *    index and all must be < 24.
    */
   public static final int APP_LOC_key = 0;
   public static final int PRESET_1_key = 1;
   public static final int PRESET_2_key = 2;
   public static final int PRESET_3_key = 3;
   public static final int PRESET_4_key = 4;
   public static final int PRESET_5_key = 5;
   public static final int PRESET_6_key = 6;
   public static final int PRESET_7_key = 7;
   public static final int PRESET_8_key = 8;
   public static final int SERIAL_PORT_key = 9;
   public static final int HIDE_CONTROL_key = 10;
   public static final int UPDATE_URL_key = 11;
   public static final int ADV_VID_FMT_key = 12;
   public static final int ADV_FLIPPING_key = 13;
   public static final int ADV_GAMMA_key = 14;
   public static final int ADV_WHT_BAL_key = 15;
   public static final int ADV_FADJUST_key = 16;
   public static final int ADV_BRIGHTNESS_key = 17;
   public static final int ADV_CONTRAST_key = 18;
   public static final int ADV_SATURATION_key = 19;
   public static final int ADV_USE_TRIGGER_key = 20;
   public static final int ADV_DISABLE_key = 21;
   public static final int ADV_SHOW_XPRE_key = 22;
   public static final int ADV_STOP_ON_EXIT_key = 23;

   // Unique prefs root
   private static final String prefName = "/com/gofrontrow/cam_control";

   /**
    * Indexed by the *_key constants, so order here must match their values; ADV_FADJUST_key is
    * stored under the name "ADV_FLK_ADJUST".
    */
   private static final String pref_key[] = {
      "APP_LOC",
      "PRESET_1",
      "PRESET_2",
      "PRESET_3",
      "PRESET_4",
      "PRESET_5",
      "PRESET_6",
      "PRESET_7",
      "PRESET_8",
      "SERIAL_PORT",
      "HIDE_CONTROL",
      "UPDATE_URL",
      "ADV_VID_FMT",
      "ADV_FLIPPING",
      "ADV_GAMMA",
      "ADV_WHT_BAL",
      "ADV_FLK_ADJUST",
      "ADV_BRIGHTNESS",
      "ADV_CONTRAST",
      "ADV_SATURATION",
      "ADV_USE_TRIGGER",
      "ADV_DISABLE",
      "ADV_SHOW_XPRE",
      "ADV_STOP_ON_EXIT"
   };

   private Preferences prefs;
   private boolean prefsChanged = false;
   private Log logger = null;

   public AppPrefs() {
      prefs = Preferences.userRoot().node(prefName);
   }

   public AppPrefs(Log logobj) {
      prefs = Preferences.userRoot().node(prefName);
      logger = logobj;
   }

   /**
    * Retrieve the specified preference
    * @param prefKey The key identifier (use constants defined in this class)
    * @return the preferences object or null on failure
    */
   public Object getPref(int prefKey) {
      Object obj = null;

      // Unknown key IDs fall through every case and return null rather than throwing.
      switch (prefKey) {
         case APP_LOC_key:
            // The stored array must hold at least 4 bytes; a shorter value throws
            // ArrayIndexOutOfBoundsException here.
            byte[] data = prefs.getByteArray(pref_key[prefKey], null);
            if (null != data) {
               // Each coordinate is stored as two big-endian bytes and read back as a signed 16-bit
               // value, so a window left of or above the main screen keeps its negative coordinate.
               int x = (short)((data[0]<<8)|(data[1]&0xFF));
               int y = (short)((data[2]<<8)|(data[3]&0xFF));
               obj = new Point(x,y);
            }
            break;

         case PRESET_1_key:
         case PRESET_2_key:
         case PRESET_3_key:
         case PRESET_4_key:
         case PRESET_5_key:
         case PRESET_6_key:
         case PRESET_7_key:
         case PRESET_8_key:
            data = prefs.getByteArray(pref_key[prefKey], null);
            if (null != data) {
               obj = data;
            }
            break;

         case SERIAL_PORT_key:
            String sval = prefs.get(pref_key[prefKey], null);
            if (null != sval) {
               obj = sval;
            }
            break;

         case HIDE_CONTROL_key:
            // Booleans are never null: an unset key reads as FALSE, so callers cannot tell unset
            // from false here.
            boolean bval = prefs.getBoolean(pref_key[prefKey], false);
            obj = new Boolean(bval);
            break;

         case UPDATE_URL_key:
            sval = prefs.get(pref_key[prefKey], null);
            if (null != sval) {
               obj = sval;
            }
            break;

         case ADV_VID_FMT_key:
            // -1 is the "unset" sentinel, so a genuinely stored -1 is also reported as null.
            int ival = prefs.getInt(pref_key[prefKey], -1);
            if (-1 != ival) {
               obj = new Integer(ival);
            }
            break;

         case ADV_FLIPPING_key:
            data = prefs.getByteArray(pref_key[prefKey], null);
            // Flipping data is accepted only when exactly 4 bytes long; any other length reads as
            // null.
            if (null != data && data.length==4) {
               obj = data;
            }
            break;

         case ADV_GAMMA_key:
         case ADV_WHT_BAL_key:
         case ADV_FADJUST_key:
         case ADV_BRIGHTNESS_key:
         case ADV_CONTRAST_key:
         case ADV_SATURATION_key:
            ival = prefs.getInt(pref_key[prefKey], -1);
            if (-1 != ival) {
               obj = new Integer(ival);
            }
            break;

         case ADV_USE_TRIGGER_key:
         case ADV_DISABLE_key:
         case ADV_SHOW_XPRE_key:
         case ADV_STOP_ON_EXIT_key:
            bval = prefs.getBoolean(pref_key[prefKey], false);
            obj = new Boolean(bval);
            break;
      }

      return obj;
   }

   /**
    * Tests the specified preference key to see if pref data is defined.
    * @param prefKey The key identifier (use constants defined in this class)
    * @return true if data exists for this key, false if it is not defined or
    *    preferences cannot be accessed.
    */
   public boolean prefIsDefined(int prefKey) {
      // Reading every type as a string works because Preferences stores all values as strings
      // internally; a key outside 0..23 throws ArrayIndexOutOfBoundsException.
      boolean rv = (null != prefs.get(pref_key[prefKey], null));

      return rv;
   }

   /**
    * Set the specified preference
    * @param prefKey the key identifier (use constants defined in this class)
    * @param value the preferences object
    * @return true if the pref was set successfully, false if not or pref was not modified
    */
   public boolean setPref(int prefKey, Object value) {
      boolean set = false;

      switch (prefKey) {
         case APP_LOC_key:
            if (null != value && value instanceof Point) {
               Point pnt = (Point) value;
               byte[] data = new byte[4];
               // Only the low 16 bits of each coordinate are kept: -32768 to 32767 round-trip.
               data[0] = (byte) ((pnt.x >> 8)&0xFF);
               data[1] = (byte) (pnt.x & 0xFF);
               data[2] = (byte) ((pnt.y >> 8)&0xFF);
               data[3] = (byte) (pnt.y & 0xFF);
               prefs.putByteArray(pref_key[prefKey], data);
               set = true;
            }
            break;

         case PRESET_1_key:
         case PRESET_2_key:
         case PRESET_3_key:
         case PRESET_4_key:
         case PRESET_5_key:
         case PRESET_6_key:
         case PRESET_7_key:
         case PRESET_8_key:
            if (null != value && value instanceof byte[]) {
               byte[] data = (byte[]) value;
               prefs.putByteArray(pref_key[prefKey], data);
               set = true;
            }
            break;

         case SERIAL_PORT_key:
            if (null != value && value instanceof String) {
               String str = (String) value;
               prefs.put(pref_key[prefKey], str);
               set = true;
            }
            break;

         case HIDE_CONTROL_key:
            if (null != value && value instanceof Boolean) {
               Boolean bool = (Boolean) value;
               prefs.putBoolean(pref_key[prefKey], bool);
               set = true;
            }
            break;

         case UPDATE_URL_key:
            if (null != value && value instanceof String) {
               String str = (String) value;
               prefs.put(pref_key[prefKey], str);
               set = true;
            }
            break;

         case ADV_VID_FMT_key:
            if (null != value && value instanceof Number) {
               Number num = (Number) value;
               // Any Number is truncated to int, e.g. 2.9 is stored as 2.
               prefs.putInt(pref_key[prefKey], num.intValue());
               set = true;
            }
            break;

         case ADV_FLIPPING_key:
            if (null != value && value instanceof byte[]) {
               byte[] data = (byte[]) value;
               prefs.putByteArray(pref_key[prefKey], data);
               set = true;
            }
            break;

         case ADV_GAMMA_key:
         case ADV_WHT_BAL_key:
         case ADV_FADJUST_key:
         case ADV_BRIGHTNESS_key:
         case ADV_CONTRAST_key:
         case ADV_SATURATION_key:
            if (null != value && value instanceof Number) {
               Number num = (Number)value;
               prefs.putInt(pref_key[prefKey], num.intValue());
               set = true;
            }
            break;

         case ADV_USE_TRIGGER_key:
         case ADV_DISABLE_key:
         case ADV_SHOW_XPRE_key:
         case ADV_STOP_ON_EXIT_key:
            if (null != value && value instanceof Boolean) {
               Boolean bool = (Boolean) value;
               prefs.putBoolean(pref_key[prefKey], bool);
               set = true;
            }
            break;

         // Unlike getPref, an unknown key returns early without touching prefsChanged.
         default:
            return false;
      }
      if (set)
         prefsChanged = true;
      return set;
   }

   /**
    * Remove/reset the specified preference
    * @param prefKey the key identifier (use constants defined in this class)
    * @return true if the pref was reset successfully, false if not or invalid preference key
    */
   public boolean removePref(int prefKey) {
      boolean changed = false;

      switch (prefKey) {
         case APP_LOC_key:
         case PRESET_1_key:
         case PRESET_2_key:
         case PRESET_3_key:
         case PRESET_4_key:
         case PRESET_5_key:
         case PRESET_6_key:
         case PRESET_7_key:
         case PRESET_8_key:
         case SERIAL_PORT_key:
         case HIDE_CONTROL_key:
         case UPDATE_URL_key:
         case ADV_VID_FMT_key:
         case ADV_FLIPPING_key:
         case ADV_GAMMA_key:
         case ADV_WHT_BAL_key:
         case ADV_FADJUST_key:
         case ADV_BRIGHTNESS_key:
         case ADV_CONTRAST_key:
         case ADV_SATURATION_key:
         case ADV_USE_TRIGGER_key:
         case ADV_DISABLE_key:
         case ADV_SHOW_XPRE_key:
         case ADV_STOP_ON_EXIT_key:
            // Removing an absent key still counts as a change and marks prefs for flushing.
            prefs.remove(pref_key[prefKey]);
            changed = true;
            break;

      }

      if (changed)
         prefsChanged = true;
      return changed;
   }

    /**
     * Flushes the user preferences to persistent store. Call at the end of the
     * application to assure that all prefs have been saved.
     */
   public void flush() {
      // Only writes to the backing store when a set or remove succeeded since construction; the
      // flag is never cleared, so later calls flush again.
      if (prefsChanged) {
         try {
            prefs.flush();
         } catch (BackingStoreException be) {
            // A failed flush is logged, not thrown, so callers cannot detect lost preferences.
            log(Log.ERR_LEVEL, "Error saving pref");
        }
      }
   }

   /**
    * Internal log wrapper. Logs to stderr if no logger was supplied in the
    *    constructor.
    *
    * @param lvl The log level of the message
    * @param msg The message to be logged
    */
   private void log(int lvl, String msg) {
      if (null != logger)
         logger.Log(lvl, msg);
      else
         System.err.println(msg);
   }
} // class
