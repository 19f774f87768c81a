/*
 * Drives the real windows from the test thread. fx runs each read or action on the JavaFX thread
 * and blocks for its result, and waitFor polls a condition there until it holds. launch builds the
 * launcher and Main on the JavaFX thread and installs the serial double over the ports map
 * inherited from OnCamera. It then starts Main on a separate thread and waits for the main window.
 * Tests fire controls, then check the camera double's state and commands and the stored prefs.
 * Controls that open a modal dialog are fired with fireLater and answered with answer. close hides
 * every window after each test, so a later launch starts from a bare screen.
 */
package viscount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Toolkit;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norbetec.LauncherController;
import norbetec.NorbeTec;

/**
 * The windows, opened as mainfx and NorbeTec open them, on headless JavaFX, with Main on the camera
 * double; each control is fired as a click would fire it.
 */
class WindowsTest extends OnCamera {
    /**
     * Set by launch; a second launch in the same test replaces it with a new Main.
     */
    Main main;

    /**
     * The JavaFX runtime starts once per class; implicit exit is off so hiding every window in
     * close does not end the runtime before the next test.
     */
    @BeforeAll
    static void startFx() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            // The window list is copied to an array first because hiding a window removes it from
            // the live list while it is being walked.
            for (Window w : Window.getWindows().toArray(new Window[0])) w.hide();
            return null;
        });
    }

    /**
     * The FutureTask carries the result, or an exception thrown on the JavaFX thread, back to the
     * caller, which waits at most 10 seconds. Calling this from the JavaFX thread itself would
     * wait on its own queue until that timeout.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Each check runs on the JavaFX thread so node state is read there; 100 tries with a 100 ms
     * sleep give about 10 seconds before the test fails.
     */
    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (fx(cond::getAsBoolean)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the program as mainfx does, Main.start on its own thread. */
    void launch() throws Exception {
        main = fx(() -> {
            // NorbeTec is built first because the next line reads LauncherController.self.
            new NorbeTec(new Stage());
            LauncherController.self.postprep(Main.AppName, "version " + Main.Version, Main.Copyright_str);
            Main m = new Main(LauncherController.self, "COM3", 9600, 0);
            // The double is installed before start runs, so Main opens the doubled ports rather
            // than real ones.
            SerialDouble.install(m, ports);
            return m;
        });
        new Thread(main::start).start();
        // start runs asynchronously, so this waits until the main stage shows and the status label
        // has text.
        waitFor("the main window", () -> NorbeTec.primaryStage.isShowing() && !status().isEmpty());
    }

    /**
     * Looks the node up by its CSS id; the unchecked cast means a wrong type only fails where the
     * caller uses the result, and an unknown id gives null.
     */
    static <T extends Node> T node(Stage stage, String id) {
        @SuppressWarnings("unchecked")
        T n = (T) stage.getScene().lookup("#" + id);
        return n;
    }

    static <T extends Node> T main(String id) {
        return node(NorbeTec.primaryStage, id);
    }

    static <T extends Node> T adv(String id) {
        return node(NorbeTec.advancedSettings, id);
    }

    /**
     * Matches by visible text among nodes with the button style class; get throws if no button has
     * that text.
     */
    static Button button(Stage stage, String text) {
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> text.equals(((Button) n).getText())).findFirst().get();
    }

    /**
     * Reduces to the newest matching command, e.g. after "brightness 3" then "brightness 7",
     * last("brightness") gives "brightness 7"; null if none match.
     */
    String last(String kind) {
        return cam.commands.stream().filter(c -> c.startsWith(kind)).reduce((a, b) -> b).orElse(null);
    }

    static String status() {
        return ((Label) main("status_ctl")).getText();
    }

    static void click(String id) throws Exception {
        fx(() -> {
            ((ButtonBase) main(id)).fire();
            return null;
        });
    }

    /** A primary-button mouse event at (x, y) in the node and (screenX, screenY) on the screen. */
    static MouseEvent mouseEvent(javafx.event.EventType<MouseEvent> type, double x, double y, double screenX, double screenY) {
        // One click, no modifier keys, only the primary button held, and no pick result.
        return new MouseEvent(type, x, y, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    static void mouse(Node n, javafx.event.EventType<MouseEvent> type) throws Exception {
        fx(() -> {
            // Press and release use the same point, so the node sees no movement between them.
            n.fireEvent(mouseEvent(type, 0, 0, 100, 100));
            return null;
        });
    }

    /** Collects the names of the threads, other than JavaFX's, that change the value. */
    static List<String> changersOffFx(ObservableValue<?> value) throws Exception {
        // A copy-on-write list because the listener may add from any thread while the test reads
        // the list. It is returned live, and it stays empty when every change happens on the
        // JavaFX thread.
        List<String> threads = new CopyOnWriteArrayList<>();
        fx(() -> {
            value.addListener((o, a, b) -> {
                if (!Platform.isFxApplicationThread()) threads.add(Thread.currentThread().getName());
            });
            return null;
        });
        return threads;
    }

    /** Fires a control that opens a modal dialog, which blocks until it is answered. */
    static void fireLater(ButtonBase b) {
        // Not run through fx, which would block until the dialog closed, and nothing could answer
        // it in the meantime.
        Platform.runLater(b::fire);
    }

    /** Waits for the dialog whose header or content holds text, answers it with button, and returns its header. */
    static String answer(String text, ButtonType button) throws Exception {
        // One-element array so the polling lambda can hand the matched pane out.
        DialogPane[] found = new DialogPane[1];
        waitFor("a dialog with " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane p = (DialogPane) w.getScene().getRoot();
                    if ((p.getHeaderText() + p.getContentText()).contains(text)) found[0] = p;
                }
            }
            return null != found[0];
        });
        fx(() -> {
            ((Button) found[0].lookupButton(button)).fire();
            return null;
        });
        return found[0].getHeaderText();
    }

    @Test
    void launcherShowsProgressThenTheMainWindow() throws Exception {
        launch();
        ProgressBar bar = node(NorbeTec.launcher, "lnch_prog");
        assertEquals(1.0, bar.getProgress());
        assertEquals("version 1.1", ((Label) node(NorbeTec.launcher, "lnch_version")).getText());
        assertFalse(NorbeTec.launcher.isShowing());
        assertEquals(Main.MSG_INIT_OK, status());
        assertEquals("Home", ((Button) main("preset_1_ctl")).getText());
        assertTrue(((Button) main("preset_2_ctl")).getStyleClass().contains("deactivated"));

        // With no ports in the double, a fresh launch takes the no-ports error path.
        ports.clear();
        launch();
        waitFor("no ports", () -> status().equals("Error: No serial ports available."));
    }

    @Test
    void powerButtonTogglesTheVideoAndTheControls() throws Exception {
        launch();
        // Pan is moved off preset 1 so that the recentring when the video comes back shows as pan
        // 0.
        main.setPan(40);
        click("campower_ctl");
        waitFor("video off", () -> status().equals("Video off") && ((Button) main("preset_1_ctl")).isDisabled());
        assertFalse(cam.power);
        click("campower_ctl");
        waitFor("video on", () -> status().equals("Ready.") && !((Button) main("zoomin_ctl")).isDisabled());
        assertTrue(cam.power);
        assertEquals(0, cam.panDegrees(), "recentred on preset 1");
    }

    @Test
    void directionAndZoomButtonsRepeatWhileHeldAndOriginRecentres() throws Exception {
        launch();
        mouse(main("tiltup_ctl"), MouseEvent.MOUSE_PRESSED);
        // Held for over a second, which the check below allows for by asking for at least 5
        // degrees rather than an exact count.
        Thread.sleep(1100);
        mouse(main("tiltup_ctl"), MouseEvent.MOUSE_RELEASED);
        int tilt = cam.tiltDegrees();
        assertTrue(tilt >= 5, "one step on the press, more while held: " + tilt);
        // Half a second after release the tilt must not have moved, proving the repeat stopped.
        Thread.sleep(500);
        assertEquals(tilt, cam.tiltDegrees(), "stopped on release");
        // A quick press and release moves one step on each axis: pan 0 to 1, tilt down by 1.
        mouse(main("dnrgt_ctl"), MouseEvent.MOUSE_PRESSED);
        mouse(main("dnrgt_ctl"), MouseEvent.MOUSE_RELEASED);
        assertEquals(1, cam.panDegrees());
        assertEquals(tilt - 1, cam.tiltDegrees());
        mouse(main("zoomin_ctl"), MouseEvent.MOUSE_PRESSED);
        mouse(main("zoomin_ctl"), MouseEvent.MOUSE_RELEASED);
        assertEquals(2, cam.zoomStep());
        click("origin_ctl");
        assertEquals(0, cam.tiltDegrees());
        assertEquals(1, cam.zoomStep());
    }

    @Test
    void presetClickRecallsAndHoldOpensTheEditor() throws Exception {
        launch();
        main.setPan(40);
        // Pressed and released at once counts as a click and recalls preset 1, taking pan from 40
        // back to 0.
        mouse(main("preset_1_ctl"), MouseEvent.MOUSE_PRESSED);
        mouse(main("preset_1_ctl"), MouseEvent.MOUSE_RELEASED);
        assertEquals(0, cam.panDegrees());
        assertFalse(NorbeTec.presetEditor.isShowing());

        main.setPan(30);
        // Pressed without release counts as a hold: the editor opens and no recall happens, so pan
        // stays 30.
        mouse(main("preset_2_ctl"), MouseEvent.MOUSE_PRESSED);
        waitFor("the preset editor", () -> NorbeTec.presetEditor.isShowing());
        TextField name = node(NorbeTec.presetEditor, "name_pr_ctl");
        assertEquals("Preset 2", name.getText());
        assertEquals(30, cam.panDegrees(), "a hold does not recall");
        mouse(main("preset_2_ctl"), MouseEvent.MOUSE_RELEASED);

        // a blank or used name is refused; a new one is saved with the position
        Button save = node(NorbeTec.presetEditor, "save_pr_ctl");
        // The name is set on the JavaFX thread, then save is fired with fireLater because a
        // refused name raises a modal message.
        fx(() -> { name.setText("  "); return null; });
        fireLater(save);
        answer("cannot be blank", ButtonType.OK);
        assertTrue(fx(NorbeTec.presetEditor::isShowing), "kept open to correct the name");
        fx(() -> { name.setText("Home"); return null; });
        fireLater(save);
        answer("already used", ButtonType.OK);
        // Gives preset 6 the name Side, so a used name other than Home is refused too.
        main.editPreset(6, "Side", true, true);
        fx(() -> { name.setText("Side"); return null; });
        fireLater(save);
        answer("already used", ButtonType.OK);
        assertFalse(main.hasPreset(2));
        fx(() -> { name.setText("Desk"); return null; });
        fireLater(save);
        waitFor("the save", () -> main.hasPreset(2) && !NorbeTec.presetEditor.isShowing());
        assertEquals("Desk", main.getPresetName(2));
        assertEquals("Desk", ((Button) main("preset_2_ctl")).getText());
        assertFalse(((Button) main("preset_2_ctl")).getStyleClass().contains("deactivated"));
        // The first value, 30, is the pan set before the hold.
        assertArrayEquals(new int[] {30, 0, 1}, main.vsca.getPresetValue(2));

        // reopened, it can be deactivated, which also forbids saving the position
        mouse(main("preset_2_ctl"), MouseEvent.MOUSE_PRESSED);
        waitFor("the preset editor", () -> NorbeTec.presetEditor.isShowing());
        mouse(main("preset_2_ctl"), MouseEvent.MOUSE_RELEASED);
        CheckBox off = node(NorbeTec.presetEditor, "deactivate_pr_ctl");
        fx(() -> { off.fire(); return null; });
        assertTrue(((CheckBox) node(NorbeTec.presetEditor, "savepos_pr_ctl")).isDisabled());
        fireLater(save);
        waitFor("the save", () -> !main.isPresetActive(2));
        assertTrue(((Button) main("preset_2_ctl")).getStyleClass().contains("deactivated"));
    }

    @Test
    void extrasPaneAndExtraPresetsHideShowAndAreRemembered() throws Exception {
        launch();
        double wide = NorbeTec.primaryStage.getWidth();
        click("minmax_ctl");
        assertFalse(main("extras_pane").isVisible());
        assertEquals("+", ((Button) main("minmax_ctl")).getText());
        // Hiding the extras pane narrows the window by 205, and showing the extra presets widens
        // it by 115. For example, 800 goes to 595, then to 710.
        assertEquals(wide - 205, NorbeTec.primaryStage.getWidth(), 0.5);
        assertEquals(true, main.prefs.getPref(10));
        assertFalse(main("extra_presets").isVisible());

        fx(() -> { ((CheckBox) adv("show_pre_adv_ctl")).fire(); return null; });
        assertTrue(main("extra_presets").isVisible());
        assertEquals(wide - 205 + 115, NorbeTec.primaryStage.getWidth(), 0.5);
        assertEquals(true, main.prefs.getPref(22));

        // The relaunch reads prefs 10 and 22 back, so the pane starts hidden and the extra presets
        // start shown.
        launch();
        assertFalse(main("extras_pane").isVisible());
        assertTrue(main("extra_presets").isVisible());
        click("minmax_ctl");
        assertTrue(main("extras_pane").isVisible());
        assertEquals(240.0, main("extras_pane").getLayoutX());
    }

    @Test
    void advancedLinkOpensTheSettingsBesideTheMainWindow() throws Exception {
        launch();
        click("adv_ctl");
        waitFor("advanced settings", () -> NorbeTec.advancedSettings.isShowing());
        Stage m = NorbeTec.primaryStage;
        // The settings window opens at the main window's right edge, but no further right than 662
        // short of the screen width. For example, on a 1920 screen the limit is 1258, so a main
        // window at x 100 and 500 wide puts it at 600.
        double right = Toolkit.getDefaultToolkit().getScreenSize().getWidth() - 662;
        assertEquals(Math.min(m.getX() + m.getWidth(), right), NorbeTec.advancedSettings.getX(), 1);
        assertEquals("Ready.", status());
    }

    @Test
    void viewerCannotBeLaunchedHere() throws Exception {
        launch();
        click("viewer_ctl");
        assertEquals("Error: Unable to launch viewer", status());
    }

    /** What the JavaFX runtime does at exit: the application's stop(). */
    static void exitApp() throws Exception {
        fx(() -> {
            // The application class is in the unnamed package, which cannot be imported from
            // viscount, so it is created and stopped by reflection.
            Object app = Class.forName("LessonCam_Control").getDeclaredConstructor().newInstance();
            app.getClass().getMethod("stop").invoke(app);
            return null;
        });
    }

    @Test
    void exitSavesThePositionAndStopsTheCamera() throws Exception {
        launch();
        fx(() -> {
            NorbeTec.primaryStage.setX(123);
            NorbeTec.primaryStage.setY(45);
            return null;
        });
        exitApp();
        assertEquals(new Point(123, 45), main.prefs.getPref(0));
        assertFalse(cam.power);
        // Power is turned back on so the second exit can show that the camera is left running.
        cam.power = true;
        launch();
        assertEquals(123, NorbeTec.primaryStage.getX());

        // not when the setting says so
        fx(() -> { ((CheckBox) adv("stop_cam_adv_ctl")).fire(); return null; });
        assertEquals(false, main.prefs.getPref(23));
        exitApp();
        assertTrue(cam.power);
    }

    @Test
    void flipsChoicesAndSlidersReachTheCameraAndAreStored() throws Exception {
        launch();
        // The three value labels as the settings open, before any slider is moved.
        assertEquals("7 7 100", fx(() -> ((Label) adv("bright_adv_val")).getText() + " "
                + ((Label) adv("contrast_adv_val")).getText() + " " + ((Label) adv("saturate_adv_val")).getText()));
        CheckBox horz = adv("fliphorz_adv_ctl");
        CheckBox hctl = adv("fliphctl_adv_ctl");
        // The second flip box stays disabled until the first flip is on.
        assertTrue(hctl.isDisabled());
        fx(() -> { horz.fire(); return null; });
        assertTrue(cam.got("flip 1"));
        assertFalse(hctl.isDisabled());
        fx(() -> { hctl.fire(); return null; });
        main.setPan(10);
        // With both flips on, a pan of 10 set on Main reaches the camera as -10, within 1 degree.
        assertEquals(-10, cam.panDegrees(), 1);
        assertArrayEquals(new boolean[] {true, false, true, false}, main.getFlipValues());

        fx(() -> {
            ((ChoiceBox<?>) adv("gamma_adv_ctl")).getSelectionModel().select(2);
            ((ChoiceBox<?>) adv("whitebal_adv_ctl")).getSelectionModel().select(3);
            ((ChoiceBox<?>) adv("flicker_adv_ctl")).getSelectionModel().select(0);
            ((Slider) adv("bright_adv_ctl")).setValue(9);
            ((Slider) adv("contrast_adv_ctl")).setValue(3);
            ((Slider) adv("saturate_adv_ctl")).setValue(84);
            return null;
        });
        // A saturation of 84 reaches the camera as 80, and white balance index 3 arrives as 2.
        assertTrue(cam.got("gamma 2") && cam.got("white balance 2") && cam.got("flicker 0")
                && cam.got("brightness 9") && cam.got("contrast 3") && cam.got("saturation 80"), cam.commands.toString());
        assertEquals("80", ((Label) adv("saturate_adv_val")).getText());
        assertArrayEquals(new int[] {2, 2, 3, 0, 9, 3, 80}, main.getInitialValues());
    }

    @Test
    void micTriggerIsMarkedFoundAndItsTriggerTogglesThePowerIcon() throws Exception {
        launch();
        CheckBox trig = adv("trigger_adv_ctl");
        // Records any thread other than JavaFX's that enables or disables the box during the
        // searches below.
        List<String> offFx = changersOffFx(trig.disableProperty());
        fx(() -> { trig.fire(); return null; });
        // With no trigger port in the double, the box ends marked not found and enabled again.
        waitFor("not found", () -> trig.getStyleClass().contains("not_found") && !trig.isDisabled());
        assertFalse(main.triggerEnabled);

        // A trigger on COM1 lets the next search succeed.
        SerialDouble.Trigger mic = new SerialDouble.Trigger(true);
        ports.put("COM1", mic);
        fx(() -> { trig.fire(); return null; });
        // The box must be enabled again before it is fired a third time, which ends with it marked
        // found.
        waitFor("let go", () -> !trig.isDisabled());
        fx(() -> { trig.fire(); return null; });
        waitFor("found", () -> trig.getStyleClass().contains("found") && !trig.isDisabled());
        assertTrue(main.triggerEnabled);
        assertEquals(List.of(), offFx, "the box is updated on the JavaFX thread");
        // The current power graphic is kept so the trigger press can be shown to replace it.
        Node on = ((Button) main("campower_ctl")).getGraphic();
        mic.pressTrigger();
        waitFor("video off", () -> status().equals("Video off"));
        assertNotSame(on, ((Button) main("campower_ctl")).getGraphic());
        assertFalse(cam.power);
    }

    @Test
    void disablingAdvancedSettingsGreysThemAndRefusesThem() throws Exception {
        launch();
        fx(() -> { ((CheckBox) adv("adisable_adv_ctl")).fire(); return null; });
        assertFalse(main.allowProvisioning);
        assertTrue(adv("bright_adv_ctl").isDisabled() && adv("fliphorz_adv_ctl").isDisabled()
                && adv("facreset_adv_ctl").isDisabled());
        // While provisioning is off, Main refuses settings and returns false.
        assertFalse(main.setGamma(3));
        fx(() -> { ((CheckBox) adv("adisable_adv_ctl")).fire(); return null; });
        assertTrue(main.allowProvisioning && !adv("gamma_adv_ctl").isDisabled());
    }

    @Test
    void factoryResetAfterConfirmationReloadsTheSettings() throws Exception {
        launch();
        fx(() -> { ((Slider) adv("bright_adv_ctl")).setValue(12); return null; });
        assertEquals(12, main.prefs.getPref(17));
        // Cleared so the checks below see only commands from these two confirmations.
        cam.commands.clear();
        fireLater(adv("facreset_adv_ctl"));
        answer("Factory Reset", ButtonType.CANCEL);
        assertFalse(cam.got("reset defaults"));
        fireLater(adv("facreset_adv_ctl"));
        answer("Factory Reset", ButtonType.OK);
        // Only the OK answer sends the reset; afterwards brightness is back to 7 and pref 17 is
        // gone.
        waitFor("the reset", () -> ((Slider) adv("bright_adv_ctl")).getValue() == 7);
        assertTrue(cam.got("reset defaults"));
        assertNull(main.prefs.getPref(17));
    }

    @Test
    void updateCheckReportsNewerLatestOrUnable(@TempDir Path dir) throws Exception {
        // The service reports 1.2, newer than the launched version 1.1, so the first check finds
        // an update.
        String url = MainTest.updateService(dir, "1.2");
        launch();
        main.prefUpdateURL = url;
        Button update = button(NorbeTec.advancedSettings, "Check for Update");
        fireLater(update);
        assertEquals("Update Status: new", answer("An update is available!", ButtonType.OK));
        MainTest.updateService(dir, "1.1");
        fireLater(update);
        assertEquals("Update Status: current", answer("latest version", ButtonType.OK));
        // Both the updater and the URL are replaced before the check that must fail.
        main.updater = null;
        main.prefUpdateURL = "file:/no-such-server/updates";
        fireLater(update);
        answer("Unable to access server", ButtonType.OK);
    }

    @Test
    void cancelPutsBackTheOpeningValuesSaveKeepsThemAndTheTopBarDrags() throws Exception {
        launch();
        click("adv_ctl");
        fx(() -> { ((Slider) adv("bright_adv_ctl")).setValue(3); return null; });
        assertTrue(cam.got("brightness 3"));
        // The listener is added after the change to 3, so it sees only the put-back done by
        // cancel.
        List<String> offFx = changersOffFx(((Slider) adv("bright_adv_ctl")).valueProperty());
        fx(() -> { ((ButtonBase) adv("cancel_adv_ctl")).fire(); return null; });
        assertFalse(NorbeTec.advancedSettings.isShowing());
        waitFor("brightness put back", () -> ((Slider) adv("bright_adv_ctl")).getValue() == 7);
        assertEquals(7, main.prefs.getPref(17));
        assertEquals("brightness 7", last("brightness"));
        assertEquals(List.of(), offFx, "the window is put back on the JavaFX thread");

        click("adv_ctl");
        fx(() -> { ((Slider) adv("bright_adv_ctl")).setValue(4); return null; });
        fx(() -> { ((ButtonBase) adv("save_adv_ctl")).fire(); return null; });
        assertEquals(4, main.prefs.getPref(17));

        click("adv_ctl");
        double x = NorbeTec.advancedSettings.getX(), y = NorbeTec.advancedSettings.getY();
        // The root's first child is taken as the top bar that drags the window.
        Node top = NorbeTec.advancedSettings.getScene().getRoot().getChildrenUnmodifiable().get(0);
        fx(() -> {
            // The press at screen (200, 200) and the drag to (230, 210) should move the window by
            // 30 across and 10 down.
            top.fireEvent(mouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 200, 200));
            top.fireEvent(mouseEvent(MouseEvent.MOUSE_DRAGGED, 35, 15, 230, 210));
            return null;
        });
        assertEquals(x + 30, NorbeTec.advancedSettings.getX(), 0.5);
        assertEquals(y + 10, NorbeTec.advancedSettings.getY(), 0.5);
    }
}
