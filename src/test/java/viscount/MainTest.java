/*
 * Drives the camera, preset, settings, trigger and update work through Main's public methods, with
 * the serial devices replaced by SerialDouble. started() runs a full start-up with no port given
 * and quits the console at once, so each call is a fresh Main. Settings stored by one call are
 * read by the next within a test. Results are checked through the camera double's position and its
 * decoded command list.
 */
package viscount;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The camera, preset, settings, trigger and update jobs, driven through Main's public methods as
 * the window and the console call them, with the devices behind SerialDouble.
 */
class MainTest extends OnCamera {

    /**
     * No preferred port: the saved one, or a probe of every port, must find the camera.
     */
    Main started() throws Exception {
        return Console.start(ports, null, "Q\n");
    }

    @Test
    void startUpFindsTheCameraAppliesSettingsAndSavesItsPort() throws Exception {
        Main main = started();
        assertTrue(Console.output.contains(Main.MSG_INIT_OK), Console.output);
        // Key 9 holds the port the camera was found on.
        assertEquals("COM3", main.prefs.getPref(9));
        assertTrue(main.isReady(true));
        // provisioned, stored settings (here the defaults) applied, "Home" preset 1 recalled
        assertEquals("reset defaults", cam.commands.get(0));
        // With no stored settings the defaults are sent: brightness 7, saturation 100, flicker 1.
        assertTrue(cam.got("brightness 7") && cam.got("saturation 100") && cam.got("flicker 1"));
        assertEquals("Home", main.getPresetName(1));
        // The Home recall's move is the second-last command the camera recorded.
        assertEquals("pan-tilt abs 0 0", cam.commands.get(cam.commands.size() - 2));
    }

    @Test
    void startUpPowersOnACameraThatAnswersNotExecutable() throws Exception {
        // A camera that is off answers every other command with an error, and start-up's first
        // command is then to power it on.
        cam.power = false;
        Main main = started();
        assertTrue(cam.power);
        assertEquals("power on", cam.commands.get(0));
        assertTrue(Console.output.contains(Main.MSG_INIT_OK), Console.output);
        assertTrue(main.getVideoState());
    }

    @Test
    void startUpWithoutACamera() throws Exception {
        // With no ports, start-up reports none and the camera isn't ready.
        ports.clear();
        Main main = started();
        assertTrue(Console.output.contains("No serial ports available."), Console.output);
        assertFalse(main.isReady(false));
        // a port that never answers is no camera
        ports.put("COM1", (data, port) -> { });
        main = started();
        assertTrue(Console.output.contains("No Cameras found."), Console.output);
        assertNull(main.prefs.getPref(9));
    }

    @Test
    void absoluteMovesKeepTheirRangesAndFollowTheControlFlips() throws Exception {
        Main main = started();
        assertTrue(main.setPan(30) && main.setTilt(-30) && main.setZoom(5));
        assertEquals(30, cam.panDegrees());
        // A delta of 1 allows for rounding of the camera's 1/14.4 degree steps.
        assertEquals(-30, cam.tiltDegrees(), 1);
        assertEquals(5, cam.zoomStep());
        // Any accepted out-of-range value makes the chain true and fails; the position checks
        // after it show nothing moved.
        assertFalse(main.setPan(171) || main.setTilt(91) || main.setZoom(0) || main.setZoom(ViscaData.MAX_ZOOM + 1));
        assertEquals(30, cam.panDegrees());
        assertEquals(5, cam.zoomStep());

        // With both control flips on, pan 20 goes out as -20, and tilt 40 as -40, which is outside
        // the tilt range.
        main.setControlFlip(true, true);
        assertTrue(main.setPan(20));
        assertEquals(-20, cam.panDegrees(), 1);
        assertFalse(main.setTilt(40), "flipped, 40 is -40: out of the tilt range");
        assertTrue(main.setTilt(20));
        assertEquals(-20, cam.tiltDegrees(), 1);
    }

    @Test
    void movesAndPresetSavesThatNeedThePositionFailWhenItIsNotAnswered() throws Exception {
        Main main = started();
        main.setPan(30);
        // the camera still takes commands but leaves its inquiries unanswered
        ((SerialDouble) main.transport).device = (f, port) -> { if (f[1] != 9) cam.receive(f, port); };
        assertFalse(main.setPan(10));
        assertFalse(main.setTilt(10));
        assertFalse(main.editPreset(2, "Desk", true, true));
        assertFalse(main.hasPreset(2));
        assertEquals(30, cam.panDegrees());
    }

    @Test
    void relativeMovesAndOrigin() throws Exception {
        Main main = started();
        main.setPan(30);
        // From pan 30, REL_PAN brings the camera to 34, and REL_TILT brings tilt from 0 to 2.
        assertTrue(main.relPan(Main.REL_PAN, true));
        assertEquals(34, cam.panDegrees());
        assertTrue(main.relTilt(Main.REL_TILT, true));
        assertEquals(2, cam.tiltDegrees());
        // A move of -4, -2 returns to 30, 0.
        assertTrue(main.relPosition(-4, -2, true));
        assertEquals(30, cam.panDegrees());
        assertEquals(0, cam.tiltDegrees());
        main.setControlFlip(true, false);
        // With the pan flip on, +4 moves the other way: 30 to 26.
        main.relPan(4, true);
        assertEquals(26, cam.panDegrees());

        // relative zoom stops at the ends of its range
        main.setZoom(ViscaData.MAX_ZOOM);
        // At MAX_ZOOM a further step still returns true but the zoom stays at the end.
        assertTrue(main.relZoom(1, true));
        assertEquals(ViscaData.MAX_ZOOM, cam.zoomStep());
        main.setZoom(1);
        main.relZoom(-1, true);
        assertEquals(1, cam.zoomStep());
        // From step 1, +2 reaches 3; the earlier -1 at step 1 left it there.
        main.relZoom(2, true);
        assertEquals(3, cam.zoomStep());

        // Origin is pan 0, tilt 0, zoom step 1, and getPTZ reports the same.
        assertTrue(main.setToOrigin());
        assertEquals(0, cam.panDegrees());
        assertEquals(1, cam.zoomStep());
        assertArrayEquals(new int[] {0, 0, 1}, main.getPTZ());
    }

    @Test
    void videoToggleOffThenOnRecentresOnPresetOne() throws Exception {
        Main main = started();
        main.setPan(50);
        // toggleVideo returns 0 when it turns the camera off and 1 when it turns it on. Turning on
        // recentres through preset 1, so pan 50 becomes 0.
        assertEquals(0, main.toggleVideo());
        assertFalse(cam.power);
        assertFalse(main.getVideoState());
        assertEquals(1, main.toggleVideo());
        assertTrue(cam.power && main.getVideoState());
        assertEquals(0, cam.panDegrees());
        assertTrue(main.stopVideo());
        assertFalse(cam.power);
    }

    @Test
    void presetsSaveRenameDeactivateClearRecallAndSurviveARestart() throws Exception {
        Main main = started();
        main.setPan(30);
        main.setTilt(20);
        main.setZoom(5);
        // Saves slot 2 active with the current position, 30, 20, 5.
        assertTrue(main.editPreset(2, "Desk", true, true));
        main.setToOrigin();
        assertTrue(main.invokePreset(2));
        assertEquals(30, cam.panDegrees());
        assertEquals(20, cam.tiltDegrees());
        assertEquals(5, cam.zoomStep());
        assertArrayEquals(new int[] {30, 20, 5}, main.getPTZ());

        // renaming keeps the position; an unset preset can't be renamed
        main.setToOrigin();
        // Passing false for the last flag renames slot 2 without storing the origin; an empty slot
        // 3 can't be renamed this way.
        assertTrue(main.editPreset(2, "Door", true, false));
        assertFalse(main.editPreset(3, "Nothing", true, false));
        main.editPreset(4, "Board", true, true);
        // Passing false for the third flag marks slot 4 inactive, and an inactive preset can't be
        // invoked.
        main.editPreset(4, "Board", false, false);
        assertFalse(main.isPresetActive(4));
        assertFalse(main.invokePreset(4));
        main.editPreset(5, "Side", true, true);
        // A null name with both flags false clears slot 5 and removes its stored key 5.
        assertTrue(main.editPreset(5, null, false, false));
        assertFalse(main.hasPreset(5));
        assertNull(main.prefs.getPref(5));

        // A fresh start reads the presets back from storage: the name, position and inactive flag
        // all survive.
        Main again = started();
        assertEquals("Door", again.getPresetName(2));
        assertTrue(again.invokePreset(2));
        assertEquals(30, cam.panDegrees());
        assertTrue(again.hasPreset(4) && !again.isPresetActive(4));
        assertFalse(again.hasPreset(5));
    }

    @Test
    void advancedSettingsAreSentStoredAndClamped() throws Exception {
        Main main = started();
        // Video format 3 goes out as 8, and white balance 3 as the camera's 2.
        assertTrue(main.setBrightness(9) && main.setContrast(5) && main.setSaturation(80)
                && main.setGamma(2) && main.setWhiteBalance(3) && main.setFlickerAdjust(2)
                && main.setVideoFormat(3) && main.setFlip(true, false));
        assertTrue(cam.got("brightness 9") && cam.got("contrast 5") && cam.got("saturation 80")
                && cam.got("gamma 2") && cam.got("flicker 2") && cam.got("video format 8") && cam.got("flip 1"));
        assertTrue(cam.got("white balance 2"), "AW 3 is 4000K, the camera's 2");
        // The last three entries are brightness 9, contrast 5 and saturation 80.
        assertArrayEquals(new int[] {3, 2, 3, 2, 9, 5, 80}, main.getInitialValues());
        // setFlip(true, false) shows as the first entry; no control flip is set.
        assertArrayEquals(new boolean[] {true, false, false, false}, main.getFlipValues());
        // Each value here is outside its range, so none may be accepted.
        assertFalse(main.setBrightness(15) || main.setSaturation(50) || main.setVideoFormat(0) || main.setWhiteBalance(10));

        // stored values are applied at start; out-of-range ones are clamped and stored back
        main.prefs.setPref(17, 20);
        main.prefs.setPref(19, 10);
        cam.commands.clear();
        main = started();
        assertTrue(cam.got("brightness 14") && cam.got("saturation 60") && cam.got("gamma 2"), cam.commands.toString());
        assertEquals(14, main.prefs.getPref(17));
        assertEquals(60, main.prefs.getPref(19));
    }

    @Test
    void disabledProvisioningRefusesSettingsAndSkipsThemAtStart() throws Exception {
        Main main = started();
        main.setControlFlip(true, false);
        // Turning provisioning off stores true at key 21.
        assertTrue(main.setProvisionEnable(false));
        assertEquals(true, main.prefs.getPref(21));
        int sent = cam.commands.size();
        // No refused call may reach the camera, checked by the unchanged command count.
        assertFalse(main.setBrightness(5) || main.setFlip(true, true) || main.doFactoryReset());
        assertEquals(sent, cam.commands.size());

        cam.commands.clear();
        main = started();
        assertFalse(main.allowProvisioning);
        // Start-up skips the reset and the settings but still completes.
        assertFalse(cam.got("reset defaults") || cam.got("brightness 7"), cam.commands.toString());
        assertTrue(Console.output.contains(Main.MSG_INIT_OK));
        main.setPan(10);
        // The stored pan flip is still applied, so pan 10 reads -10.
        assertEquals(-10, cam.panDegrees(), 1, "control flips are still restored");
    }

    @Test
    void factoryResetClearsTheStoredSettings() throws Exception {
        Main main = started();
        main.setBrightness(3);
        main.setGamma(4);
        main.setFlickerAdjust(2);
        main.setFlip(true, true);
        main.setControlFlip(true, true);
        cam.commands.clear();
        // The reset is the first command sent. Keys 12 to 19 are emptied and the defaults are
        // reported again.
        assertTrue(main.doFactoryReset());
        assertEquals("reset defaults", cam.commands.get(0));
        for (int key = 12; key <= 19; key++) assertNull(main.prefs.getPref(key), "pref " + key);
        assertArrayEquals(new int[] {2, 0, 0, 1, 7, 7, 100}, main.getInitialValues());
        main.setPan(10);
        // The control flips are cleared as well: pan 10 reads 10.
        assertEquals(10, cam.panDegrees());
    }

    @Test
    void triggerDeviceIsFoundAndItsTriggerTogglesTheVideo() throws Exception {
        SerialDouble.Trigger mic = new SerialDouble.Trigger(true);
        ports.put("COM1", mic);
        // Key 20 set before start-up, so Main looks for the microphone on the other port.
        new utils.AppPrefs().setPref(20, true);
        Main main = Console.start(ports, "COM3", "Q\n");
        assertTrue(main.triggerEnabled);
        // Each press toggles the video: the first turns the camera off, the second back on.
        mic.pressTrigger();
        assertFalse(cam.power || main.getVideoState());
        mic.pressTrigger();
        assertTrue(cam.power && main.getVideoState());

        // Disabling stores false at key 20 and later presses are ignored; enabling stores true and
        // presses work again.
        assertTrue(main.setTriggerEnable(false));
        mic.pressTrigger();
        assertTrue(cam.power);
        assertEquals(false, main.prefs.getPref(20));
        assertTrue(main.setTriggerEnable(true));
        assertEquals(true, main.prefs.getPref(20));
        mic.pressTrigger();
        assertFalse(cam.power);
    }

    @Test
    void triggerDeviceNotInTriggerModeIsIgnored() throws Exception {
        ports.put("COM1", new SerialDouble.Trigger(false));
        Main main = Console.start(ports, "COM3", "Q\n");
        // The device answers 0 to the trigger-mode query, so enabling fails; the printed reason is
        // captured.
        String out = Console.run("", () -> assertFalse(main.setTriggerEnable(true)));
        assertFalse(main.triggerEnabled);
        assertTrue(out.contains("Juno device found but not in trigger mode, so ignored"), out);
    }

    @Test
    void updateCheck(@TempDir Path dir) throws Exception {
        // Feed version 1.2 is newer than this program's 1.1, so the check returns 1.
        String url = updateService(dir, "1.2");
        assertEquals(1, check(url));
        Main main = new Main(null, null, 9600, 0);
        main.prefUpdateURL = url;
        assertEquals(1, main.checkForUpdate());
        // A second check on the same Main gives the same result.
        assertEquals(1, main.checkForUpdate(), "the feed found by the first check is read again");
        updateService(dir, "1.1");
        // An equal version returns 0.
        assertEquals(0, check(url));
        Files.writeString(dir.resolve("updates/feed.xml"), "<rss></rss>\n");
        // A feed without a version, or a missing list for this program, returns a value below -1.
        assertTrue(check(url) < -1, "no version in the feed: no data");
        Files.delete(dir.resolve("updates/software/lst").resolve(Main.SOFTWARE_UPDATE_ID));
        assertTrue(check(url) < -1, "no list for this ID: no data");
        // An unreachable location returns -1.
        assertEquals(-1, check("file:/no-such-server/updates"));
    }

    /** The update service as files in dir: this program's list, naming a feed of the given version; returns its URL. */
    static String updateService(Path dir, String version) throws Exception {
        // The list under software/lst, named by this program's ID, names the feed; the feed gives
        // the version in an enclosure's sparkle:version attribute.
        Path lst = Files.createDirectories(dir.resolve("updates/software/lst"));
        Path feed = dir.resolve("updates/feed.xml");
        Files.writeString(lst.resolve(Main.SOFTWARE_UPDATE_ID),
                "<updates>\n<feed>" + feed.toUri() + "</feed>\n</updates>\n");
        Files.writeString(feed, "<rss><item>\n<enclosure sparkle:version=\"" + version + "\" length=\"1\"/>\n</item></rss>\n");
        // Returns the file URI of the updates directory, under which Main is expected to find the
        // list.
        return dir.resolve("updates").toUri().toString();
    }

    /**
     * A fresh Main per check, so nothing found by an earlier check is reused.
     */
    int check(String url) throws Exception {
        Main main = new Main(null, null, 9600, 0);
        main.prefUpdateURL = url;
        return main.checkForUpdate();
    }
}
