/*
 * Tests the AppPrefs store, whose settings are addressed by integer keys 0 to 23, each accepting
 * only one value type. setPref reports success as a boolean, and getPref gives null for an unset
 * key, or false for an unset flag. Stored values outlive the AppPrefs instance, since other tests
 * read them back through a fresh one. So each test first empties every key.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppPrefsTest {

    AppPrefs prefs = new AppPrefs();

    @BeforeEach
    void clean() {
        // Keys 0 to 23 are the whole range; key 24 is refused, as the last test shows.
        for (int i = 0; i < 24; i++) prefs.removePref(i);
    }

    @Test
    void windowLocationRoundTripsWithNegativeCoordinates() {
        // An unset point reads null, so this also proves the clean-up emptied it.
        assertNull(prefs.getPref(AppPrefs.APP_LOC_key));
        assertTrue(prefs.setPref(AppPrefs.APP_LOC_key, new Point(1200, 340)));
        assertEquals(new Point(1200, 340), prefs.getPref(AppPrefs.APP_LOC_key));
        // a window left of the main screen
        prefs.setPref(AppPrefs.APP_LOC_key, new Point(-10, -4));
        // Negative coordinates come back unchanged, so the stored form keeps the sign.
        assertEquals(new Point(-10, -4), prefs.getPref(AppPrefs.APP_LOC_key));
    }

    @Test
    void eachKindOfKeyRoundTripsAndRefusesOtherTypes() {
        // A 16-byte preset record, checked only for coming back byte for byte equal.
        byte[] preset = {2, 1, 'A', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        assertTrue(prefs.setPref(AppPrefs.PRESET_8_key, preset));
        assertArrayEquals(preset, (byte[]) prefs.getPref(AppPrefs.PRESET_8_key));
        assertTrue(prefs.setPref(AppPrefs.SERIAL_PORT_key, "COM3"));
        assertEquals("COM3", prefs.getPref(AppPrefs.SERIAL_PORT_key));
        // An Integer on the string-valued update URL key is refused.
        assertFalse(prefs.setPref(AppPrefs.UPDATE_URL_key, 5));

        // booleans read false when unset; numbers read null
        assertEquals(false, prefs.getPref(AppPrefs.ADV_STOP_ON_EXIT_key));
        // Reading false from an unset flag doesn't define it; prefIsDefined tells "unset" from a
        // stored false.
        assertFalse(prefs.prefIsDefined(AppPrefs.ADV_STOP_ON_EXIT_key));
        assertTrue(prefs.setPref(AppPrefs.ADV_STOP_ON_EXIT_key, true));
        assertEquals(true, prefs.getPref(AppPrefs.ADV_STOP_ON_EXIT_key));
        assertNull(prefs.getPref(AppPrefs.ADV_BRIGHTNESS_key));
        assertTrue(prefs.setPref(AppPrefs.ADV_BRIGHTNESS_key, 9));
        assertEquals(9, prefs.getPref(AppPrefs.ADV_BRIGHTNESS_key));
        // The string "9" is refused on an integer key; no parsing is done.
        assertFalse(prefs.setPref(AppPrefs.ADV_BRIGHTNESS_key, "9"));

        // the flip record is four bytes or nothing
        assertTrue(prefs.setPref(AppPrefs.ADV_FLIPPING_key, new byte[] {1, 0, 0, 1}));
        assertArrayEquals(new byte[] {1, 0, 0, 1}, (byte[]) prefs.getPref(AppPrefs.ADV_FLIPPING_key));
        // After a two-byte record the key reads null, so the short record isn't kept as the flip
        // value.
        prefs.setPref(AppPrefs.ADV_FLIPPING_key, new byte[] {1, 0});
        assertNull(prefs.getPref(AppPrefs.ADV_FLIPPING_key));

        assertTrue(prefs.removePref(AppPrefs.SERIAL_PORT_key));
        assertNull(prefs.getPref(AppPrefs.SERIAL_PORT_key));
        // Both calls must return false: set refuses key 24, and remove refuses it too.
        assertFalse(prefs.setPref(24, "x") || prefs.removePref(24));
        assertNull(prefs.getPref(24));
    }
}
