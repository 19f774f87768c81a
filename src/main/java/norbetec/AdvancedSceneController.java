/*
 * Backs the advanced camera settings window. initialize fills the three choice boxes and attaches
 * listeners to choices and sliders. postprep then receives the Main controller, loads the device's
 * current values into the controls and creates the snapshot holder. User edits reach the device at
 * once through sendChoice, sendSlider and the check box handlers, each calling a Main setter; the
 * UIupdateONLY flag blocks that path while code writes values into the controls. avStore records a
 * snapshot in AdvancedValues that Cancel replays, and slow device work runs on worker threads that
 * return results through Platform.runLater.
 */
package norbetec;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;

import utils.Log;
import utils.PlatformID;

import viscount.Main;

/**
 *
 * JavaFX control implementation file.
 */
public class AdvancedSceneController implements Initializable {

    /**
     * Assigned the controller instance in initialize; null until the FXML loader has created it.
     */
    public static AdvancedSceneController self = null;

    public static int DEFAULT_WIDTH = 662;
    public static int DEFAULT_HEIGHT = 350;

    /**
     * Labels added to the gamma box in this order, so an item's position in the box is its list
     * index.
     */
    private static final String[] gamma_list = new String[]{
        "Default", "0.47", "0.50", "0.52", "0.55"
    };
    /**
     * Only entry 0 is read, as the offset between list index and device value: sendChoice adds it
     * and initValues subtracts it.
     */
    private static final int[] gamma_val = new int[]{0, 1, 2, 3, 4};

    private static final String[] whitebal_list = new String[]{
        "AUTO",
        "3000K",
        "3500K",
        "4000K",
        "4500K",
        "5000K",
        "5500K",
        "6000K",
        "6500K",
        "7000K"
    };
    private static final int[] whitebal_val = new int[]{0, 1, 7, 2, 8, 4, 9, 10, 6, 11};

    /**
     * Flicker labels, indexed the same way as gamma, with flicker_val entry 0 as the offset.
     */
    private static final String[] flicker_list = new String[]{"OFF", "50 Hz", "60 Hz"};
    private static final int[] flicker_val = new int[]{0, 1, 2};

    /**
     * CSS classes that setTriggerUI adds to the trigger check box after an enable attempt;
     * setMicTrigger removes both before each new attempt.
     */
    private static final String FOUND_STYLE_CLASS = "found";
    private static final String NOT_FOUND_STYLE_CLASS = "not_found";

    @FXML // fx:id="save_adv_ctl"
    private Button save_adv_ctl; // Value injected by FXMLLoader

    @FXML // fx:id="cancel_adv_ctl"
    private Button cancel_adv_ctl; // Value injected by FXMLLoader

    @FXML // fx:id="facreset_adv_ctl"
    private Button facreset_adv_ctl; // Value injected by FXMLLoader

    @FXML
    private Label gamma_adv_lab;

    @FXML
    private ChoiceBox<String> gamma_adv_ctl;

    @FXML
    private Label whitebal_adv_lab;

    @FXML
    private ChoiceBox<String> whitebal_adv_ctl;

    @FXML
    private Label flicker_adv_lab;

    @FXML
    private ChoiceBox<String> flicker_adv_ctl;

    @FXML
    private Label bright_adv_lab;

    @FXML
    private Slider bright_adv_ctl;

    /**
     * Each *_val label shows its slider's value as an integer and is updated by the slider
     * listener even while UIupdateONLY is set.
     */
    @FXML
    private Label bright_adv_val;

    @FXML
    private Label contrast_adv_lab;

    @FXML
    private Slider contrast_adv_ctl;

    @FXML
    private Label contrast_adv_val;

    @FXML
    private Label saturate_adv_lab;

    @FXML
    private Slider saturate_adv_ctl;

    @FXML
    private Label saturate_adv_val;

    @FXML
    private CheckBox fliphorz_adv_ctl;

    /**
     * Control-flip boxes; setUIEnable and the flip handler enable each one only while its main
     * flip box is checked.
     */
    @FXML
    private CheckBox fliphctl_adv_ctl;

    @FXML
    private CheckBox flipvert_adv_ctl;

    @FXML
    private CheckBox flipvctl_adv_ctl;

    @FXML
    private CheckBox trigger_adv_ctl;

    @FXML
    private CheckBox adisable_adv_ctl;

    @FXML
    private CheckBox show_pre_adv_ctl;

    @FXML
    private CheckBox stop_cam_adv_ctl;

    @FXML
    private Label version_adv_lab;

    /* Reference to global controls */
    public Main controller = null;
    /**
     * appUI is copied from NorbeTec in initialize, but controller stays null until postprep, so
     * any handler that reaches the device needs postprep to have run first.
     */
    public NorbeTec appUI = null;

    /* Location of mouse at click (for window dragging) */
    private double adv_x;
    /**
     * Screen position of the last press or drag event, used as the reference for the next drag
     * step.
     */
    private double adv_y;
    /**
     * Snapshot of the control values, created in postprep and filled by avStore; the Cancel button
     * replays it through load.
     */
    private AdvancedValues avStored = null;
    /**
     * True while initValues writes device values into the controls, so listeners refresh labels
     * but sendChoice and sendSlider send nothing back.
     */
    private boolean UIupdateONLY = false;

    @FXML // Handle mouse events on top line of window (for window dragging)
    private void handleTopMouseAction(MouseEvent event) {
        // A press only records the pointer position; each drag moves the window by the pointer
        // movement since the previous event.
        EventType evt = event.getEventType();
        if (MouseEvent.MOUSE_DRAGGED == evt) {
            double curx = NorbeTec.advancedSettings.getX();
            double cury = NorbeTec.advancedSettings.getY();
            double newx = event.getScreenX();
            double newy = event.getScreenY();
            // Example: window at x 100, press at screen x 500, drag to 510 gives a new x of 110,
            // and 510 becomes the next reference.
            double vx = curx + (newx - adv_x);
            double vy = cury + (newy - adv_y);
            NorbeTec.advancedSettings.setX(vx);
            NorbeTec.advancedSettings.setY(vy);
            adv_x = newx;
            adv_y = newy;
        } else if (MouseEvent.MOUSE_PRESSED == evt) {
            adv_x = event.getScreenX();
            adv_y = event.getScreenY();
        }
    }

    @FXML // Handle action events for flip check boxes.
    private void handleFlipAction(ActionEvent event) {
        Object src = event.getSource();
        boolean hflip = fliphorz_adv_ctl.isSelected();
        boolean vflip = flipvert_adv_ctl.isSelected();
        // Each control flip is combined with its main flip before sending, so a ticked control box
        // under an unticked main flip is sent as false.
        boolean chflip = hflip && fliphctl_adv_ctl.isSelected();
        boolean cvflip = vflip && flipvctl_adv_ctl.isSelected();
        // A control flip counts only while its main flip is on. Turning a main flip off also
        // clears the matching control flip and disables its box. The box's checked state is kept,
        // so turning the flip back on restores the earlier choice.
        if (fliphorz_adv_ctl == src) {
            controller.setFlip(hflip, vflip);
            if (hflip) {
                controller.setControlFlip(chflip, cvflip);
            } else {
                controller.setControlFlip(false, cvflip);
            }
            fliphctl_adv_ctl.setDisable(!hflip);
            // Main flip changes end with isReady(false), as in sendSlider and sendChoice; a change
            // to a control flip alone does not.
            controller.isReady(false);
        } else if (flipvert_adv_ctl == src) {
            controller.setFlip(hflip, vflip);
            if (vflip) {
                controller.setControlFlip(chflip, cvflip);
            } else {
                controller.setControlFlip(chflip, false);
            }
            flipvctl_adv_ctl.setDisable(!vflip);
            controller.isReady(false);
        } else if ((fliphctl_adv_ctl == src) || (flipvctl_adv_ctl == src)) {
            controller.setControlFlip(chflip, cvflip);
        }
    }

    /**
     * Dispatches by event source. The trigger box passes resetui false because the box already
     * shows the user's click.
     */
    @FXML
    private void handleCheckBoxAction(ActionEvent event) {
        Object src = event.getSource();
        if (trigger_adv_ctl == src) {
            boolean flag = trigger_adv_ctl.isSelected();
            setMicTrigger(flag, false);
        } else if (adisable_adv_ctl == src) {
            boolean flag = adisable_adv_ctl.isSelected();
            setAdvDisable(flag);
        } else if (show_pre_adv_ctl == src) {
            boolean flag = show_pre_adv_ctl.isSelected();
            // The box means show, so its state is inverted for hideXtraPresets.
            appUI.ctlr_ui.hideXtraPresets(!flag);
        } else if (stop_cam_adv_ctl == src) {
            boolean flag = stop_cam_adv_ctl.isSelected();
            controller.setStopOnExit(flag);
        }
    }

    /**
     * Asks for confirmation in a dialog styled with base.css; closing the dialog or pressing
     * Cancel changes nothing.
     */
    @FXML
    private void handleFactoryResetButtonAction(ActionEvent event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(this.getClass().getResource("base.css").toExternalForm());
        dialogPane.getStyleClass().add("base");
        alert.setTitle("Factory Reset");
        alert.setHeaderText("ATTENTION! Factory Reset will erase most custom camera settings. Use with extreme caution.");
        alert.setContentText("Do you wish to proceed?");
        Optional<ButtonType> result = alert.showAndWait();
        result.ifPresent(btnType -> {
            if (btnType == ButtonType.OK) {
                // On a successful reset the controls are reloaded from the device through
                // initValues, which sets UIupdateONLY so the reloaded values are not sent back.
                if (controller.doFactoryReset()) {
                    initValues();                    
                }
                // isReady(false) is called whether or not the reset reported success.
                controller.isReady(false);
                // On Windows the per-user preference tree is deleted from the first of two AppData
                // locations that exists; a failed delete is only logged to stderr.
                if (PlatformID.getPlatform() == PlatformID.PlatformWindows) {
                    Path winprefpath = Paths.get(System.getProperty("user.home"), "AppData", "Local", "FrontRow", "LessonCam_Viewer");
                    File pp = winprefpath.toFile();
                    if (!pp.exists()) {
                        winprefpath = Paths.get(System.getProperty("user.home"), "AppData", "Local", "LessonCam_Viewer");
                        pp = winprefpath.toFile();
                    }
                    if (pp.exists()) {
                        boolean st2 = Main.deleteFullTree(pp);
                        if (!st2) {
                            System.err.println(String.format("Unable to remove Windows preferences..\n Loc: %s", winprefpath.toString()));
                        }
                    }
                }
            }
        });
    }

    @FXML // Handle check update.
    private void handleUpdateButtonAction(ActionEvent event) {
        // The working indicator is shown before the thread starts; doUpdateCheck posts its dialogs
        // to the FX thread.
        appUI.showWorking(NorbeTec.advancedSettings, true);
        new Thread() {
            @Override
            public void run() {
                doUpdateCheck();
                appUI.showWorking(NorbeTec.advancedSettings, false);
            }
        }.start();
    }

    @FXML // Handle final button actions (advanced settings done)
    private void handleFinalButtonAction(ActionEvent event) {
        Object src = event.getSource();
        // The window is hidden for both Save and Cancel. Only Cancel restores the stored snapshot,
        // on the FX thread once queued updates are done, while advanced controls are disabled.
        NorbeTec.advancedSettings.hide();
        // Save needs no further step here: each edit was already sent to the device by its
        // listener or handler.
        if ((cancel_adv_ctl == src)) { // Reset values from last save
            appUI.showWorking(NorbeTec.advancedSettings, true);
            appUI.setAdvancedEnable(false);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    avStored.load();
                    appUI.showWorking(NorbeTec.advancedSettings, false);
                    appUI.setAdvancedEnable(true);
                }
            });
        }
    }

    /**
     * The null checks skip wiring for any control the FXML did not inject.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        self = this;
        appUI = NorbeTec.appUI;

        if (null != gamma_adv_ctl) {
            ObservableList<String> items = gamma_adv_ctl.getItems();
            for (int i = 0; i < gamma_list.length; i++) {
                items.add(i, gamma_list[i]);
            }
            // The first item is selected before the listener is attached, so this initial
            // selection sends nothing to the device.
            gamma_adv_ctl.setValue(gamma_list[0]);
            // The listener passes the new list index to sendChoice; while initValues or load sets
            // the value, UIupdateONLY decides whether it is sent.
            gamma_adv_ctl.getSelectionModel().selectedIndexProperty().addListener(
                    new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    sendChoice(gamma_adv_ctl, new_val.intValue());
                }
            });
        }

        if (null != whitebal_adv_ctl) {
            ObservableList<String> items = whitebal_adv_ctl.getItems();
            for (int i = 0; i < whitebal_list.length; i++) {
                items.add(i, whitebal_list[i]);
            }
            whitebal_adv_ctl.setValue(whitebal_list[0]);
            whitebal_adv_ctl.getSelectionModel().selectedIndexProperty().addListener(
                    new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    sendChoice(whitebal_adv_ctl, new_val.intValue());
                }
            });
        }

        if (null != flicker_adv_ctl) {
            ObservableList<String> items = flicker_adv_ctl.getItems();
            for (int i = 0; i < flicker_list.length; i++) {
                items.add(i, flicker_list[i]);
            }
            flicker_adv_ctl.setValue(flicker_list[0]);
            flicker_adv_ctl.getSelectionModel().selectedIndexProperty().addListener(
                    new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    sendChoice(flicker_adv_ctl, new_val.intValue());
                }
            });
        }

        if (null != bright_adv_ctl) {
            bright_adv_ctl.valueProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    bright_adv_val.setText(String.format("%d", new_val.intValue()));
                    // Both new and old values are truncated to int, so slider moves that stay
                    // within one whole number send nothing.
                    sendSlider(bright_adv_ctl, new_val.intValue(), old_val.intValue());
                }
            });
        }

        if (null != contrast_adv_ctl) {
            contrast_adv_ctl.valueProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    contrast_adv_val.setText(String.format("%d", new_val.intValue()));
                    sendSlider(contrast_adv_ctl, new_val.intValue(), old_val.intValue());
                }
            });
        }

        if (null != saturate_adv_ctl) {
            saturate_adv_ctl.valueProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    // Saturation is rounded to the nearest multiple of 10: 47 becomes (52/10)*10 =
                    // 50 and 44 becomes 40. A move from 41 to 44 rounds both ends to 40, so
                    // nothing is sent.
                    int nval = ((new_val.intValue() + 5) / 10) * 10;
                    int oval = ((old_val.intValue() + 5) / 10) * 10;
                    saturate_adv_val.setText(String.format("%d", nval));
                    sendSlider(saturate_adv_ctl, nval, oval);
                }
            });
        }

        if (null != version_adv_lab) {
            // Main.Version is shown as set when this controller is created.
            version_adv_lab.setText(String.format("Version %s", Main.Version));
        }
    }

    /**
     * Must run after FXML loading. controller is set first because initValues reads it. The
     * snapshot starts empty until avStore, and load skips any empty part.
     */
    public void postprep(Main ctlr) {
        controller = ctlr;
        initValues();
        avStored = new AdvancedValues();
    }

    /**
     * Overwrites the snapshot with the current state of every control, replacing the previous one.
     */
    public void avStore() {
        avStored.store();
    }

    /**
     * A null list means the trigger box's own style classes. Only the class for the given state is
     * added, and never twice; the other class is left as it is.
     */
    public void setTriggerUI(boolean state, ObservableList<String> styleclasses) {
        if (null == styleclasses) {
            styleclasses = trigger_adv_ctl.getStyleClass();
        }
        if (state) {
            if (styleclasses.indexOf(FOUND_STYLE_CLASS) < 0) {
                styleclasses.add(FOUND_STYLE_CLASS);
            }
        } else {
            if (styleclasses.indexOf(NOT_FOUND_STYLE_CLASS) < 0) {
                styleclasses.add(NOT_FOUND_STYLE_CLASS);
            }
        }
    }

    /**
     * Runs on a worker thread. A status above 0 means an update exists, 0 means current, -1 means
     * the server could not be reached and below -1 means it was reached but gave no data.
     */
    private void doUpdateCheck() {
        String hdr = "Update Status:";
        String msg = null;
        int lvl = 2;

        int st = controller.checkForUpdate();
        if (st > 0) {
            final String shdr = hdr + " new";
            final String smsg = "An update is available!\n\n"
                    + "To update your software, click on the \"Go to Website\" button below and follow the online instructions.";
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    NorbeTec.urlDialog("Update Status", shdr, smsg,
                    "Go to Website", "https://www.examplecorp.example/cam_help/", "Web Error", "Unable to launch website in the default browser.");
                }
            });
        } else {
            if (st == 0) {
                hdr = hdr + " current";
                msg = "Software is at latest version.";
            } else {
                lvl = 0;
                hdr = "Unable to check for updates.";
                msg = "";
                String url = controller.prefUpdateURL;
                int pos = url.indexOf("/", 8);
                if (pos > 0) {
                    url = url.substring(0, pos);
                }
                if (st < -1) {
                    msg += "Contacted: " + url ;
                    msg += "\nData not available; contact Examplecorp.";
                } else {
                    msg += "Attempted Contact: " + url;
                    msg += "\nUnable to access server.  Check your internet access.";
                }
            }
            // Copied into finals so the Runnable built here on the worker thread can capture them
            // for the FX thread.
            final int slvl = lvl;
            final String shdr = hdr;
            final String smsg = msg;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    NorbeTec.messageDialog(slvl, "Update Status", shdr, smsg);
                }
            });
        }
    }

    private void initValues() {
        // The flip array holds horizontal, vertical, horizontal control and vertical control, in
        // that order; setSelected does not fire the boxes' action handlers, so nothing is sent
        // back.
        boolean bvals[] = controller.getFlipValues();
        fliphorz_adv_ctl.setSelected(bvals[0]);
        flipvert_adv_ctl.setSelected(bvals[1]);
        fliphctl_adv_ctl.setSelected(bvals[2]);
        flipvctl_adv_ctl.setSelected(bvals[3]);

        // Indices 1 to 6 hold gamma, white balance, flicker, brightness, contrast and saturation;
        // index 0 is not read here. Out-of-range choice indices are clamped by setSelectedIndex.
        int ivals[] = controller.getInitialValues();
        UIupdateONLY = true;
        // The device value minus the first table entry becomes the list index. gamma_val and
        // flicker_val start at 0, so a device value of 2 picks the third item. The whitebal_val
        // codes are not in order (e.g. 7 at index 2), yet only entry 0 is used: Main stores and
        // takes the list index, and ViscaData maps it to the camera's code.
        setSelectedIndex(gamma_adv_ctl, ivals[1] - gamma_val[0]);
        setSelectedIndex(whitebal_adv_ctl, ivals[2] - whitebal_val[0]);
        setSelectedIndex(flicker_adv_ctl, ivals[3] - flicker_val[0]);
        bright_adv_ctl.setValue(ivals[4]);
        contrast_adv_ctl.setValue(ivals[5]);
        saturate_adv_ctl.setValue(ivals[6]);
        UIupdateONLY = false;

        trigger_adv_ctl.setSelected(controller.triggerEnabled);
        // The box is ticked when provisioning is not allowed, and setUIEnable then disables the
        // device settings.
        adisable_adv_ctl.setSelected(!controller.allowProvisioning);
        setUIEnable(controller.allowProvisioning);

        Object po = controller.prefs.getPref(22);
        // Any value that is not a Boolean, including null, is treated as false.
        boolean flag = ((null != po) && (po instanceof Boolean)) ? (Boolean) po : false;
        show_pre_adv_ctl.setSelected(flag);

        stop_cam_adv_ctl.setSelected(controller.stopCamOnExit);
   }

    /**
     * Switches every device-setting control together. The trigger, disable, preset and
     * stop-on-exit boxes and the Save and Cancel buttons are left untouched, so the disable box
     * can always be unticked again.
     */
    private void setUIEnable(boolean enable) {
        facreset_adv_ctl.setDisable(!enable);
        fliphorz_adv_ctl.setDisable(!enable);
        flipvert_adv_ctl.setDisable(!enable);
        if (enable) {
            // When enabling, each control-flip box follows its main flip box instead of simply
            // being enabled.
            fliphctl_adv_ctl.setDisable(!fliphorz_adv_ctl.isSelected());
            flipvctl_adv_ctl.setDisable(!flipvert_adv_ctl.isSelected());
        } else {
            fliphctl_adv_ctl.setDisable(true);
            flipvctl_adv_ctl.setDisable(true);
        }
        flicker_adv_lab.setDisable(!enable);
        flicker_adv_ctl.setDisable(!enable);
        whitebal_adv_lab.setDisable(!enable);
        whitebal_adv_ctl.setDisable(!enable);
        gamma_adv_lab.setDisable(!enable);
        gamma_adv_ctl.setDisable(!enable);
        bright_adv_lab.setDisable(!enable);
        bright_adv_ctl.setDisable(!enable);
        bright_adv_val.setDisable(!enable);
        contrast_adv_lab.setDisable(!enable);
        contrast_adv_ctl.setDisable(!enable);
        contrast_adv_val.setDisable(!enable);
        saturate_adv_lab.setDisable(!enable);
        saturate_adv_ctl.setDisable(!enable);
        saturate_adv_val.setDisable(!enable);
    }

    private void setMicTrigger(boolean enable, boolean resetui) {
        // The style list is fetched and cleared on the calling thread. The worker hands the outcome
        // back to the FX thread, which adds the outcome class only when enabling.
        final ObservableList<String> styleclasses = trigger_adv_ctl.getStyleClass();
        styleclasses.remove(FOUND_STYLE_CLASS);
        styleclasses.remove(NOT_FOUND_STYLE_CLASS);
        appUI.showWorking(NorbeTec.advancedSettings, true);
        // The trigger, factory reset and Cancel controls stay disabled until the worker's
        // FX-thread callback runs, so none of them can start other device work in the meantime.
        trigger_adv_ctl.setDisable(true);
        facreset_adv_ctl.setDisable(true);
        cancel_adv_ctl.setDisable(true);
        Thread proc = new Thread() {
            @Override
            public void run() {
                // Blocking device call, kept off the FX thread; enable is captured from the method
                // parameter.
                boolean st = controller.setTriggerEnable(enable);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            setTriggerUI(st, styleclasses);
                        }
                        // With resetui set, the box is re-ticked only when the device accepted the
                        // value; after a failure it keeps whatever state it showed.
                        if (resetui && st) {
                            trigger_adv_ctl.setSelected(enable);
                        }
                        appUI.showWorking(NorbeTec.advancedSettings, false);
                        trigger_adv_ctl.setDisable(false);
                        facreset_adv_ctl.setDisable(false);
                        cancel_adv_ctl.setDisable(false);
                    }
                });
            }
        };
        proc.start();
    }

    /**
     * The controls are switched only when the controller accepts the change. A failed disable is
     * silent, and a failed enable posts a status line. The result tells load whether to re-tick
     * the box.
     */
    private boolean setAdvDisable(boolean disable) {
        boolean st = controller.setProvisionEnable(!disable);
        if (!st) {
            if (!disable) {
                appUI.showStatusLine("Advanced settings enabling incomplete (some settings failed)", 1);
            }
        } else {
            setUIEnable(!disable);
        }
        return st;
    }

    /**
     * Sends nothing when the value is unchanged or when initValues is writing values into the
     * controls; otherwise it calls the setter matching the slider.
     */
    private void sendSlider(Slider sld, int val, int oldval) {
        if ((oldval != val) && !UIupdateONLY) {
            if (bright_adv_ctl == sld) {
                controller.setBrightness(val);
                controller.isReady(false);
            } else if (contrast_adv_ctl == sld) {
                controller.setContrast(val);
                controller.isReady(false);
            } else if (saturate_adv_ctl == sld) {
                controller.setSaturation(val);
                controller.isReady(false);
            }
        }
    }

    /**
     * Converts the list index to a device value by adding entry 0 of that box's table. Example:
     * flicker index 2 plus 0 sends 2.
     */
    private void sendChoice(ChoiceBox<String> box, int idx) {
        if (!UIupdateONLY) {
            if (gamma_adv_ctl == box) {
                int val = idx + gamma_val[0];
                controller.setGamma(val);
                controller.isReady(false);
            } else if (whitebal_adv_ctl == box) {
                int val = idx + whitebal_val[0];
                controller.setWhiteBalance(val);
                controller.isReady(false);
            } else if (flicker_adv_ctl == box) {
                int val = idx + flicker_val[0];
                controller.setFlickerAdjust(val);
                controller.isReady(false);
            }
        }

    }

    /**
     * Returns -1 when the box's current value is not among its items, such as a null value; load
     * later clamps that to 0.
     */
    private int getSelectedIndex(ChoiceBox<String> box) {
        ObservableList<String> lst = box.getItems();
        String val = box.getValue();
        int idx = lst.indexOf(val);
        return idx;
    }

    /**
     * Clamps the index into 0 to size-1 and returns the index used. Example: 12 in the ten-item
     * white balance list becomes 9. The list must not be empty. Setting the value fires the box's
     * listener, so outside initValues the choice is sent to the device.
     */
    private int setSelectedIndex(ChoiceBox<String> box, int idx) {
        ObservableList<String> lst = box.getItems();
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= lst.size()) {
            idx = lst.size() - 1;
        }
        String val = lst.get(idx);
        box.setValue(val);
        return idx;
    }

    /**
     * Snapshot of the advanced controls, read from and written to the outer controller's fields.
     * Each array stays null until store, and load skips any null part.
     */
    class AdvancedValues {

        boolean flip_vals[] = null;
        int stored_vals[] = null;
        boolean checkboxes[] = null;

        public void store() {
            flip_vals = new boolean[4];
            flip_vals[0] = fliphorz_adv_ctl.isSelected();
            flip_vals[1] = flipvert_adv_ctl.isSelected();
            flip_vals[2] = fliphctl_adv_ctl.isSelected();
            flip_vals[3] = flipvctl_adv_ctl.isSelected();
            // Choice indices are stored as flicker, white balance, gamma, which is not the order
            // initValues reads them from the controller.
            stored_vals = new int[6];
            stored_vals[0] = getSelectedIndex(flicker_adv_ctl);
            stored_vals[1] = getSelectedIndex(whitebal_adv_ctl);
            stored_vals[2] = getSelectedIndex(gamma_adv_ctl);
            stored_vals[3] = (int) bright_adv_ctl.getValue();
            stored_vals[4] = (int) contrast_adv_ctl.getValue();
            stored_vals[5] = (int) saturate_adv_ctl.getValue();
            checkboxes = new boolean[4];
            checkboxes[0] = trigger_adv_ctl.isSelected();
            checkboxes[1] = adisable_adv_ctl.isSelected();
            checkboxes[2] = show_pre_adv_ctl.isSelected();
            checkboxes[3] = stop_cam_adv_ctl.isSelected();

        }

        public void load() {
            // The ready state is read before the replay so the end of load can tell whether the
            // replay lost it.
            final boolean prestate = controller.isReady(true);
            if (null != checkboxes) {
                // resetui=true lets the trigger worker re-tick the box, on the FX thread, once the
                // device accepts the value. This call returns at once; the trigger work goes on in
                // the background.
                setMicTrigger(checkboxes[0], true);
                // The disable box is re-ticked only when the controller accepted the provisioning
                // change.
                if (setAdvDisable(checkboxes[1])) {
                    adisable_adv_ctl.setSelected(checkboxes[1]);
                }
                appUI.ctlr_ui.hideXtraPresets(!checkboxes[2]);
                show_pre_adv_ctl.setSelected(checkboxes[2]);
                stop_cam_adv_ctl.setSelected(checkboxes[3]);
                controller.setStopOnExit(checkboxes[3]);
            }
            if (null != flip_vals) {
                // The four flip boxes are restored only when setFlip succeeds. Control boxes are
                // re-enabled only while provisioning is allowed, matching setUIEnable.
                if (controller.setFlip(flip_vals[0], flip_vals[1])) {
                    fliphorz_adv_ctl.setSelected(flip_vals[0]);
                    flipvert_adv_ctl.setSelected(flip_vals[1]);
                    fliphctl_adv_ctl.setSelected(flip_vals[2]);
                    flipvctl_adv_ctl.setSelected(flip_vals[3]);
                    if (controller.allowProvisioning) {
                        fliphctl_adv_ctl.setDisable(!flip_vals[0]);
                        flipvctl_adv_ctl.setDisable(!flip_vals[1]);
                    }
                }
            }
            if (null != stored_vals) {
                // A clamped index is logged and written back into the snapshot, so a later Cancel
                // replays the value actually used.
                int setidx = setSelectedIndex(flicker_adv_ctl, stored_vals[0]);
                if (setidx != stored_vals[0]) {
                    controller.Log(Log.WRN_LEVEL, String.format("Value index for %s constrained (now %d).", "flicker", setidx));
                    stored_vals[0] = setidx;
                }
                setidx = setSelectedIndex(whitebal_adv_ctl, stored_vals[1]);
                if (setidx != stored_vals[1]) {
                    controller.Log(Log.WRN_LEVEL, String.format("Value index for %s constrained (now %d).", "white balance", setidx));
                    stored_vals[1] = setidx;
                }
                setidx = setSelectedIndex(gamma_adv_ctl, stored_vals[2]);
                if (setidx != stored_vals[2]) {
                    controller.Log(Log.WRN_LEVEL, String.format("Value index for %s constrained (now %d).", "gamma", setidx));
                    stored_vals[2] = setidx;
                }
                // Each slider moves only after its setter succeeds; a rejected value leaves the
                // slider where it was.
                if (controller.setBrightness(stored_vals[3])) {
                    bright_adv_ctl.setValue(stored_vals[3]);
                }
                if (controller.setContrast(stored_vals[4])) {
                    contrast_adv_ctl.setValue(stored_vals[4]);
                }
                if (controller.setSaturation(stored_vals[5])) {
                    saturate_adv_ctl.setValue(stored_vals[5]);
                }
            }
            // Ready ends with the ready status line. Not ready shows a warning only when it was
            // ready before the replay.
            if (controller.isReady(true)) {
                appUI.showStatusLine(Main.MSG_READY, 0);
            } else if (prestate) {
                appUI.showStatusLine("Advance 'Cancel' recovery incomplete", 1);
            }
        }
    }
}
