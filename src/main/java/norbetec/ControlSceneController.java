package norbetec;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;

import utils.Log;
import utils.PlatformID;

import viscount.Main;

/**
 *
 * ControlSceneController handles the main camera control window: power,
 * viewer, presets, pan/tilt/zoom and the extra settings panes.
 *
 */
public class ControlSceneController implements Initializable {

    public static ControlSceneController self = null;

    private static final String DEACTIVE_STYLE_CLASS = "deactivated";
    private static final int VIEW_EXIT = 88;
    private static final int VIEW_RESTORE = 82;
    @FXML
    private Button campower_ctl;
    @FXML
    private Button viewer_ctl;
    @FXML
    private Button minmax_ctl;
    @FXML
    private Button preset_1_ctl;
    @FXML
    private Button preset_2_ctl;
    @FXML
    private Button preset_3_ctl;
    @FXML
    private Button preset_4_ctl;
    @FXML
    private AnchorPane extra_presets;
    @FXML
    private Button preset_5_ctl;
    @FXML
    private Button preset_6_ctl;
    @FXML
    private Button preset_7_ctl;
    @FXML
    private Button preset_8_ctl;
    @FXML
    private Button uplft_ctl;
    @FXML
    private Button tiltup_ctl;
    @FXML
    private Button uprgt_ctl;
    @FXML
    private Button panlft_ctl;
    @FXML
    private Button panrgt_ctl;
    @FXML
    private Button dnlft_ctl;
    @FXML
    private Button tiltdn_ctl;
    @FXML
    private Button dnrgt_ctl;
    @FXML
    private Button zoomin_ctl;
    @FXML
    private Button zoomout_ctl;
    @FXML
    private Button origin_ctl;
    @FXML
    private Label status_ctl;
    @FXML
    private Hyperlink adv_ctl;

    @FXML
    private Pane extras_pane;

    public Main controller = null; // set in postprep
    public NorbeTec appUI = null;
    public boolean showExtraPresets = false;

    Timer btnTimer = null; // set when a single button is pressed
    Timer preTimer = null; // set while a preset button is held
    Timer vwrTimer = null; // timer to revert viewer icon to off state
    private double curwidth, extra_width, xpre_width;

    private ImageView icon_CameraOff;
    private ImageView icon_CameraOn;
    private ImageView icon_ViewerOff;
    private ImageView icon_ViewerOn;

    private boolean viewerState = false;
    private Process viewProcess = null;

    private String hold_status_msg;
    private String hold_status_color;

    /**
     * Code to handle power button in main window. This will request a powerUp or
     * powerDown from the camera.
     * 
     * @param event the event that triggered us. It is ignored
     */
    @FXML
    private void handlePowerButtonAction(ActionEvent event) {
        // check camera ready status, but do not send query to camera
        if (controller.isReady(false)) {
            // do power off or on based on current state

            appUI.showWorking(NorbeTec.primaryStage, true);
            new Thread() {
                @Override
                public void run() { // invoke power change thread
                    int st = controller.toggleVideo();
                    appUI.setPowerIcon(st);
                    appUI.showWorking(NorbeTec.primaryStage, false);
                }
            }.start(); // if here, cmd issued
        }
    }

    /**
     * Code to handle launching or closing the cameraviewer sub-application .
     * This file only handles the UI and the call to the app, the viewer is
     * implemented in a separate project.
     *
     * @param event the event that triggered us. It is ignored
     */
    @FXML
    private void handleViewerButtonAction(ActionEvent event) {
        // controlViewer returns true only when a new viewer process was started. A restore request
        // on an already-on state returns false, so the icon is left unchanged.
        if (controlViewer(!(viewerState)) == true) {
            // launch viewer app
            viewerState = !viewerState;
            viewer_ctl.setGraphic(viewerState ? icon_ViewerOn : icon_ViewerOff);
            // The "on" icon reverts after 5000 ms whether the viewer is still running or not;
            // viewerState reverts with it, so the next click launches again instead of restoring.
            if (viewerState) {
                // prevent leaving stuck in the "on" state
                if (null != vwrTimer) {
                    // Any earlier revert timer is cancelled so that only one reset task is
                    // pending.
                    vwrTimer.cancel();
                }
                vwrTimer = new Timer();
                vwrTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        resetViewerIcon();
                    }
                }, 5000);
            }
        }
    }

    /**
     * Process preset button events. Preset buttons send commands to the camera
     * configured with the preset
     *
     * @param event the event that triggered the execution
     */
    @FXML
    private void handlePresetButtonEvent(MouseEvent event) {

        Object src = event.getSource();
        int ref = 0;

        if (preset_1_ctl == src) {
            ref = 1;
        } else if (preset_2_ctl == src) {
            ref = 2;
        } else if (preset_3_ctl == src) {
            ref = 3;
        } else if (preset_4_ctl == src) {
            ref = 4;
        } else if (preset_5_ctl == src) {
            ref = 5;
        } else if (preset_6_ctl == src) {
            ref = 6;
        } else if (preset_7_ctl == src) {
            ref = 7;
        } else if (preset_8_ctl == src) {
            ref = 8;
        }

        if (ref > 0) {
            // A press only arms the 2000 ms hold timer; the preset itself is invoked on release,
            // so a short click moves the camera and a long hold edits instead.
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                // launch timer for hold
                setupDelay(ref);
            } else if ((event.getEventType() == MouseEvent.MOUSE_RELEASED)
                    && (null != preTimer)) {
                // cancel any pending timer
                preTimer.cancel();
                preTimer = null;

                if (controller.invokePreset(ref)) {
                    updatePTZ();
                }
                controller.isReady(false);
            }
        }
    }

    /**
     * Process mouse button events on pan tilt buttons. Pressing on pan and tilt
     * will cause the camera to pan and tilt for as long as the mouse is held on
     * the button.
     *
     * @param event the event that triggered the command
     */
    @FXML
    private void handlePositionButtonEvent(MouseEvent event) {

        Object src = event.getSource();
        int ref = 0; // internal identifier to doPan,Tilt

        // Any event, press or release, cancels the running repeat timer first; this is what stops
        // continuous movement when the mouse is released.
        if (null != btnTimer) {
            // cancel any timer
            btnTimer.cancel();
            btnTimer = null;
        }

        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // allow repeating on POINTER PRESSED Only
            // initial click
            if (uplft_ctl == src) {
                // These ref codes must match the cases in RepeatCtrl.run. The diagonal codes are
                // 49, 50, 65 and 66; the pan and tilt codes are 1 to 4 and the zoom codes are 5
                // and 6.
                ref = 65;
                doPTmove(-1, 1, true);
            } else if (tiltup_ctl == src) {
                ref = 4;
                doTilt(1, true);
            } else if (uprgt_ctl == src) {
                ref = 66;
                doPTmove(1, 1, true);
            } else if (panlft_ctl == src) {
                ref = 1;
                doPan(-1, true);
            } else if (panrgt_ctl == src) {
                ref = 2;
                doPan(1, true);
            } else if (dnlft_ctl == src) {
                ref = 49;
                doPTmove(-1, -1, true);
            } else if (tiltdn_ctl == src) {
                ref = 3;
                doTilt(-1, true);
            } else if (dnrgt_ctl == src) {
                ref = 50;
                doPTmove(1, -1, true);
            }

            // set/start auto repeat if a button was pressed
            if (ref > 0) {
                setupRepeat(ref);
            }
        } // ignore MOUSE_RELEASED
    }

    /**
     * Process mouse button events on Zoom buttons. Pressing on plus will cause
     * the zoom to increase, pressing the minus button will decrease the zoom. As
     * with pan and tilt buttons, holding the press while on the button will
     * continually zoom for as long as the mouse is on the button.
     *
     * @param event the event that triggered the execution
     */
    @FXML
    private void handleZoomButtonEvent(MouseEvent event) {
        Object src = event.getSource();

        if (null != btnTimer) {
            btnTimer.cancel();
            btnTimer = null;
        }

        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // allow repeating on POINTER PRESSED Only
            // initial click
            if (zoomin_ctl == src) {
                doZoom(1, true);
                setupRepeat(6);
            } else if (zoomout_ctl == src) {
                doZoom(-1, true);
                setupRepeat(5);
            }
        } // ignore MOUSE_RELEASED
    }

    /**
     * Process origin/home button. Moves the camera to its origin position.
     *
     * @param event the event that triggered the command
     */
    @FXML
    private void handleOriginButtonAction(ActionEvent event) {
        // set Pan and Tilt to Zero
        controller.setToOrigin();
        controller.isReady(false);
    }

    /**
     * Process help button. Displays a help page for the application feature.
     *
     * @param event the event that triggered the command
     */
    @FXML
    private void handleHelpButtonAction(ActionEvent event) {
        appUI.launchURI(NorbeTec.helpURI,
                "Help Error", "Unable to launch help in the default browser.");
    }

    /**
     * Process advanced button in main window. This will open or raise the
     * dialog for additional camera and application functions
     *
     * @param event the event that triggered the command
     */
    @FXML
    private void handleAdvButtonAction(ActionEvent event) {

        if (null != appUI.advancedSettings) {
            // place the dialog beside the main window, kept on screen
            int newx = (int) (appUI.primaryStage.getX() + appUI.primaryStage.getWidth());
            int newy = ((int) (appUI.primaryStage.getY())) + 23;
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int sw = (int) screenSize.getWidth();
            int sh = (int) screenSize.getHeight();
            int fw = AdvancedSceneController.DEFAULT_WIDTH;
            int fh = AdvancedSceneController.DEFAULT_HEIGHT;

            if ((newx + fw) > sw) {
                // For example, with the main window ending at x=1800, fw=400 and sw=1920, newx
                // becomes 1800 - 280 = 1520.
                newx -= ((newx + fw) - sw);
                newy += 50;
            }
            if ((newy + fh) > sh) {
                newy -= ((newy + fh) - sh);
            }

            appUI.advancedSettings.setX(newx);
            appUI.advancedSettings.setY(newy);
            // avStore is called before show(), which orders it ahead of the dialog appearing.
            AdvancedSceneController.self.avStore();

            appUI.advancedSettings.show();

            // replace the camera-found message, leave others
            if (status_ctl.getText().equals(Main.MSG_INIT_OK)) {
                status_ctl.setText(Main.MSG_READY);
            }
        }
    }

    /**
     * Process min/max (-/+) button to hide/show the extras_pane / advanced
     * settings pane.
     *
     * @param event the event that triggered the command
     */
    @FXML
    private void handleMinMaxButtonAction(ActionEvent event) {
        hideExtra(extras_pane.isVisible());
    }

    /**
     * Initializes the controller class. This is called after the FXML document
     * is loaded
     *
     * The main function of this method is to setup default user interface
     * settings
     *
     * @param url of the request, not used so ignored
     * @param rb the ResourceBundle for internationalization
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        self = this;
        appUI = NorbeTec.appUI;

        icon_CameraOff = new ImageView(new Image(NorbeTec.class.getResourceAsStream("/norbetec/images/video-off.png")));
        icon_CameraOn = new ImageView(new Image(NorbeTec.class.getResourceAsStream("/norbetec/images/video-on.png")));

        icon_ViewerOff = new ImageView(new Image(NorbeTec.class.getResourceAsStream("/norbetec/images/viewer-off.png")));
        icon_ViewerOn = new ImageView(new Image(NorbeTec.class.getResourceAsStream("/norbetec/images/viewer-on.png")));
    }

    /**
     * Perform setup for work with the controller. This method does the work
     * that is needed after associate the controller class to this user
     * interface.
     *
     * @param ctlr to associate; the logic for the application
     */
    public void postprep(Main ctlr) {
        // These widths are captured once, while both panes are still visible, and are later used
        // as fixed deltas. The extra 5 px allows for spacing beside each pane.
        curwidth = appUI.primaryStage.getWidth();
        extra_width = extras_pane.getWidth() + 5;
        xpre_width = extra_presets.getWidth() + 5;

        controller = ctlr;

        // restore the saved window location
        Object po = controller.prefs.getPref(0);
        // Preference 0 must hold a Point; anything else leaves the window where the stage placed
        // it.
        if ((null == po) || !(po instanceof Point)) {
            controller.Log(Log.WRN_LEVEL, "No location prefs");
        } else {
            Point loc = (Point) po;
            appUI.primaryStage.setX(loc.x);
            appUI.primaryStage.setY(loc.y);
        }

        String pname = controller.getPresetName(1);
        boolean active = (controller.hasPreset(1)) && controller.isPresetActive(1);
        setPresetState(1, pname, active);

        pname = controller.getPresetName(2);
        active = (controller.hasPreset(2)) && controller.isPresetActive(2);
        setPresetState(2, pname, active);

        pname = controller.getPresetName(3);
        active = (controller.hasPreset(3)) && controller.isPresetActive(3);
        setPresetState(3, pname, active);

        pname = controller.getPresetName(4);
        active = (controller.hasPreset(4)) && controller.isPresetActive(4);
        setPresetState(4, pname, active);

        pname = controller.getPresetName(5);
        active = (controller.hasPreset(5)) && controller.isPresetActive(5);
        setPresetState(5, pname, active);

        pname = controller.getPresetName(6);
        active = (controller.hasPreset(6)) && controller.isPresetActive(6);
        setPresetState(6, pname, active);

        pname = controller.getPresetName(7);
        active = (controller.hasPreset(7)) && controller.isPresetActive(7);
        setPresetState(7, pname, active);

        pname = controller.getPresetName(8);
        active = (controller.hasPreset(8)) && controller.isPresetActive(8);
        setPresetState(8, pname, active);

        if (controller.isReady(false) == false) {
            // link down so desensitize UI major control as necessary
            setPowerIcon(0);
        }

        po = controller.prefs.getPref(10);
        // A missing or non-Boolean value for preference 10 leaves the extras pane visible.
        boolean hide = ((null != po) && po instanceof Boolean) ? ((Boolean) po) : false;
        // The saved hide state is applied after the widths are captured, so the width delta used
        // is still that of the visible pane.
        if (hide) {
            hideExtra(true);
        }
        po = controller.prefs.getPref(22);
        showExtraPresets = ((null != po) && po instanceof Boolean) ? ((Boolean) po) : false;
        // The extra preset pane is shown or hidden from preference 22. A missing or non-Boolean
        // value hides it.
        hideXtraPresets(!showExtraPresets);
    }

    /**
     * Handle save of window location. This would fail if the current
     * controller.prefs is null
     */
    public void saveLocation() {

        // all of this will fail badly if the controller reference is null!
        int x = (int) appUI.primaryStage.getX();
        int y = (int) appUI.primaryStage.getY();
        controller.prefs.setPref(0, new Point(x, y));
        controller.Log(Log.NTC_LEVEL, String.format("Saved loc: %d, %d", x, y));
    }

    /**
     * Update the power button graphic based on the state of the camera. Button
     * state: 0 = 'power off'; >0 = 'power on'
     *
     * @param state the UI is set based an value
     */
    public void setPowerIcon(int state) {
        // Negative states are ignored entirely and leave the icon and controls as they are.
        if (state >= 0) {
            if (0 == state) {
                campower_ctl.setGraphic(icon_CameraOff);
                stopViewer();
                setStatusLine("Video off", 1);
            } else {
                campower_ctl.setGraphic(icon_CameraOn);
                setStatusLine(Main.MSG_READY, 0);
            }
            setUIEnable(state > 0);
            // Turning video off also stops the viewer and hides an open advanced dialog.
            if ((0 == state) && appUI.advancedSettings.isShowing()) {
                appUI.advancedSettings.hide();
            }
        }
    }

    /**
     * Control visibility of the Extra presets. When the visibility changes,
     * the new state is stored in controller.prefs. These are additional
     * presets beyond the 4 that are displayed by default
     *
     * @param hide when true, hides the extra preset buttons
     */
    public void hideXtraPresets(boolean hide) {
        boolean visible = false;
        boolean isVisible = extra_presets.isVisible();
        boolean change = false;
        double extra_pos = extras_pane.getLayoutX();

        if (hide && isVisible) {
            visible = false;
            // Hiding the extra presets narrows the window and also shifts the extras pane left by
            // the same width, so it stays next to the preset column.
            curwidth -= (xpre_width);
            extra_pos -= xpre_width;
            change = true;
        } else if (!hide && !isVisible) {
            visible = true;
            curwidth += (xpre_width);
            extra_pos += xpre_width;
            change = true;
        }

        // The window width, visibility and preference are changed only on a real state change, so
        // repeated calls don't make curwidth drift.
        if (change) {
            appUI.primaryStage.setWidth(curwidth);
            extra_presets.setVisible(visible);
            extras_pane.setLayoutX(extra_pos);
            showExtraPresets = !hide;
            controller.prefs.setPref(22, new Boolean(showExtraPresets));
        }
    }

    /**
     * Set the enabled state for the advances settings button. Effective state is
     * also dependent on the current camera video power state.
     *
     * @param enable when true, enables the advanced settings gui
     */
    public void setAdvancedEnable(boolean enable) {
        // given the actual video state, if off, always disable, regardless
        if (false == controller.getVideoState()) {
            enable = false;
        }
        adv_ctl.setDisable(!enable);
    }

    /**
     * Set the current status line with the supplied text and color.
     *
     * @param msg the text to set into the line
     * @param color the color
     */
    public void setStatusLine(final String msg, final String color) {
        status_ctl.setText(msg);
        status_ctl.setTextFill(Paint.valueOf(color));
        status_ctl.setTooltip(new Tooltip(msg));
    }

    /**
     * Set the current status line with the supplied text and coded color.
     *
     * @param msg the text to set into the line
     * @param msgtype The message type: negative=error, 1=warning, 0=default,
     * greater than 1=info. When this parameter is greater than 1, we don't
     * reset/clear the hold_status
     */
    public void setStatusLine(String msg, int msgtype) {
        String color = "black";
        boolean reset_hold = true;

        // A negative type prefixes "Error: "; a type above 1 is informational and keeps the held
        // message for toggleStatusLine to restore later.
        if (msgtype < 0) {
            msg = NorbeTec.LBL_STAT_ERROR + msg;
            color = "red";
        } else if (msgtype > 1) {
            color = "blue"; // keep the held message
            reset_hold = false;
        } else if (msgtype > 0) {
            color = "orange";
        } else {
            color = "green";
        }

        if (reset_hold) {
            hold_status_msg = null;
        }
        setStatusLine(msg, color);
    }

    /**
     * Show/Restore the status line.The status line can hold a message, such as
     * found camera, and then be replaced with a message reporting something
     * else, such as the progress of a preset delivery. This allows restoring
     * that message. If the hold message is null, this method does nothing. Note
     * that there is one stored message.
     *
     * @param save if true, set the specified message, false causes the stored
     * message to be displayed.
     */
    public void toggleStatusLine(boolean save) {
        if (save) {
            // The color is stored as the Paint's string form and passed back through Paint.valueOf
            // when restored.
            hold_status_msg = status_ctl.getText();
            hold_status_color = status_ctl.getTextFill().toString();
        } else if (null != hold_status_msg) {
            setStatusLine(hold_status_msg, hold_status_color);
        }
    }

    /**
     * Unilateral call to close/exit cameraviewer sub-application.
     */
    public void stopViewer() {
        if (null != viewProcess) {
            // send camera live view exit
            sendViewCmd(VIEW_EXIT); // 'X'
        } else {
            controller.Log(Log.NTC_LEVEL, "No viewer process");
        }

    }

    /**
     * Set the preset state -- used to setup the button.
     * 
     * @param ref the button identifier
     * @param name optional name. If non-null, it sets the new text (for reset/restore)
     * @param active set the UI appearance according to the state. If true, the button is normal,
     * if false, the button with the DEACTIVE_STYLE_CLASS is added, which makes the button
     * look grey.
     */
    public void setPresetState(int ref, String name, boolean active) {
        Button pb = null;

        switch (ref) {
            case 1:
                pb = preset_1_ctl;
                break;
            case 2:
                pb = preset_2_ctl;
                break;
            case 3:
                pb = preset_3_ctl;
                break;
            case 4:
                pb = preset_4_ctl;
                break;
            case 5:
                pb = preset_5_ctl;
                break;
            case 6:
                pb = preset_6_ctl;
                break;
            case 7:
                pb = preset_7_ctl;
                break;
            case 8:
                pb = preset_8_ctl;
                break;
            default:
        }

        if (null != pb) {
            ObservableList<String> styleclasses = pb.getStyleClass();

            if (null != name) {
                pb.setText(name);
            }

            // now add or remove css deactivate style class
            if (active) {
                styleclasses.remove(DEACTIVE_STYLE_CLASS);
            } else if (styleclasses.indexOf(DEACTIVE_STYLE_CLASS) < 0) {
                styleclasses.add(DEACTIVE_STYLE_CLASS);
            }
        }
    }

    // ===== PRIVATE METHODS ====
    /**
     * Private method to enable or disable the user interface elements based on
     * the parameter. In some cases a controller may be disabled by default
     * after initailization (ie all controls except power)
     *
     * @param enable the new state of the controls
     */
    private void setUIEnable(boolean enable) {
        preset_1_ctl.setDisable(!enable);
        preset_2_ctl.setDisable(!enable);
        preset_3_ctl.setDisable(!enable);
        preset_4_ctl.setDisable(!enable);
        preset_5_ctl.setDisable(!enable);
        preset_6_ctl.setDisable(!enable);
        preset_7_ctl.setDisable(!enable);
        preset_8_ctl.setDisable(!enable);
        uplft_ctl.setDisable(!enable);
        tiltup_ctl.setDisable(!enable);
        uprgt_ctl.setDisable(!enable);
        panlft_ctl.setDisable(!enable);
        panrgt_ctl.setDisable(!enable);
        dnlft_ctl.setDisable(!enable);
        tiltdn_ctl.setDisable(!enable);
        dnrgt_ctl.setDisable(!enable);
        zoomin_ctl.setDisable(!enable);
        zoomout_ctl.setDisable(!enable);
        origin_ctl.setDisable(!enable);
        adv_ctl.setDisable(!enable);
    }

    /**
     * Private method to handle camera pan position relative to current position
     *
     * @param adj the relative pan adjustments in degrees (negative numbers are
     * to the 'left'), either a positive or a negative int
     * @param chk when true the link status is checked
     */
    private void doPan(int adj, boolean chk) {
        doPan(adj, false, chk);
    }

    /**
     * Private method to handle camera pan position either relative to current
     * position ar from the 'center' position
     *
     * @param adj the pan adjustments in degrees (negative numbers are to the
     * 'left'), either a positive or a negative int
     * @param abs when true adjustment is from the center position, when false
     * the adjustment is relative
     * @param chk when true the link status is checked
     */
    private void doPan(int adj, boolean abs, boolean chk) {
        boolean st = false;

        if (abs) {
            st = controller.setPan(adj);
        } else if ((-10 <= adj) & (adj <= 10)) {
            st = controller.relPan(adj, chk);
        }

        controller.isReady(false);
    }

    /**
     * Private method to handle camera tilt position relative to current pos
     *
     * @param adj the relative tilt adjustments in degrees (negative numbers are
     * 'down'), either a positive or a negative int
     * @param chk when true the link status is checked
     */
    private void doTilt(int adj, boolean chk) {
        doTilt(adj, false, chk);
    }

    /**
     * Private method to handle camera tilt position either relative to current
     * position or from the 'center' position
     *
     * @param adj the tilt adjustments in degrees (negative numbers are
     * 'down'), either a positive or a negative int
     * @param abs when true adjustment is from the center position, when false
     * the adjustment is relative
     * @param chk when true the link status is checked
     */
    private void doTilt(int adj, boolean abs, boolean chk) {
        boolean st = false;

        if (abs) {
            st = controller.setTilt(adj);
        } else if ((-5 <= adj) & (adj <= 5)) {
            st = controller.relTilt(adj, chk);
        }

        controller.isReady(false);
    }

    /**
     * Private method to handle camera relative move pan and tilt
     * simultaneously.
     *
     * @param pan the relative pan adjustments in degrees (negative numbers are
     * to the 'left'), either a positive or a negative int
     * @param tilt the relative tilt adjustments in degrees (negative numbers
     * are to the 'down'), either a positive or a negative int
     * @param chk when true the link status is checked
     */
    private void doPTmove(int pan, int tilt, boolean chk) {
        controller.relPosition(pan, tilt, chk);
        controller.isReady(false);
    }

    /**
     * Private method to handle camera zoom adjustment relative to current value
     * Note it is assumed adjustments will be small, within +/-2
     *
     * @param adj the relative adjustment amount
     * @param chk when true the link status is checked
     */
    private void doZoom(int adj, boolean chk) {
        doZoom(adj, false, chk);
    }

    /**
     * Private method to handle camera zoom adjustment relative to current value
     *
     * @param adj the adjustment amount
     * @param abs if true, adjust relative to the minimal zoom boundary else
     * relative to the current position
     * @param chk when true the link status is checked
     */
    private void doZoom(int adj, boolean abs, boolean chk) {
        boolean st = false;

        if (abs) {
            st = controller.setZoom(adj);
        } else if ((-2 <= adj) & (adj <= 2)) {
            st = controller.relZoom(adj, chk);
        }

        controller.isReady(false);
    }

    /**
     * Hook for updating the UI with current pan/tilt/zoom values; currently
     * does nothing.
     */
    private void updatePTZ() {
    }

    /**
     * Control visibility of extra settings panel in main window.
     *
     * @param hide when true hide the extra pane
     */
    private void hideExtra(boolean hide) {
        boolean visible = false;
        boolean isVisible = extras_pane.isVisible();
        boolean change = false;

        if (hide && isVisible) {
            visible = false;
            curwidth -= (extra_width);
            minmax_ctl.setText("+");
            change = true;
        } else if (!hide && !isVisible) {
            visible = true;
            curwidth += (extra_width);
            minmax_ctl.setText("-");
            change = true;
        }

        // As with the extra presets, only an actual transition changes the width; preference 10
        // saves the hidden state.
        if (change) {
            appUI.primaryStage.setWidth(curwidth);
            extras_pane.setVisible(visible);
            controller.prefs.setPref(10, new Boolean(hide));
        }
    }

    /**
     * Launch CameraPlayer or ask it to restore. Paths are determined based
     * on where the jar file is found, not on the program working directory.
     * The candidate path templates come from NorbeTec; the first one that
     * exists is used.
     *
     * @param state when true launches the viewer, false sends the restore command
     * @return true if the viewer was launched, false otherwise
     */
    private boolean controlViewer(boolean state) {
        boolean st = false;
        String[] path = null;
        String rundir = null;

        if (state) {
            try {
                // The run directory is the folder that holds the jar or class directory this class
                // was loaded from, not the working directory.
                rundir = (new File(NorbeTec.class
                        .getProtectionDomain().getCodeSource().getLocation().toURI())
                ).getParentFile().getPath();
            } catch (Exception e) {
                controller.Log(Log.ERR_LEVEL, String.format("Error finding run dir: %s", e.getMessage()));
            }

            if (null != rundir) {
                String sfx = null;
                String launchCmd = null;
                String cmd = null;

                // Only macOS and Windows have viewer paths. On any other platform path stays null
                // and the launch fails with the status-line error.
                switch (PlatformID.getPlatform()) {
                    case PlatformID.PlatformMacOSX:
                        path = NorbeTec.Viewer_mac;
                        launchCmd = NorbeTec.LaunchCmd_mac;
                        break;
                    case PlatformID.PlatformWindows:
                        path = NorbeTec.Viewer_win;
                        sfx = ".exe";
                        launchCmd = NorbeTec.LaunchCmd_win;
                        break;
                }

                if (null != path) {
                    controller.Log(Log.DBG_LEVEL, String.format("RUN DIR: '%s'", rundir));
                    for (int i = 0; i < path.length; i++) {
                        cmd = getViewPath(rundir, path[i], sfx);
                        if (null != cmd) {
                            break;
                        }
                    }
                }

                if (null != cmd) {
                    ArrayList<String> cargs = new ArrayList<>();

                    if (null != launchCmd) {
                        cargs.add(launchCmd);
                        cargs.add(cmd);
                        controller.Log(Log.DBG_LEVEL, String.format("RUNCMD: '%s \"%s\"'", launchCmd, cmd));
                    } else {
                        cargs.add(cmd);
                        controller.Log(Log.DBG_LEVEL, String.format("RUNCMD: '%s'", cmd));
                    }

                    try {
                        // If a viewer was started before, it is asked to exit over UDP before a
                        // new one is launched. The new process is started even if that send fails.
                        if (null != viewProcess) {
                            if (sendViewCmd(VIEW_EXIT)) { //'X'
                                viewProcess = null;
                            }
                        }

                        ProcessBuilder pb = new ProcessBuilder(cargs);
                        viewProcess = pb.start();
                        st = true;
                    } catch (Exception e) {
                        controller.Log(Log.ERR_LEVEL, String.format("Error launching viewer: %s", e.getMessage()));
                    }
                } else {
                    controller.Log(Log.ERR_LEVEL, String.format("Error launching viewer: viewer subapp not found"));
                }
            }

            if (!st) {
                setStatusLine("Unable to launch viewer", -1);
            }
        } else if (null != viewProcess) {
            // ask the running viewer to restore its window
            sendViewCmd(VIEW_RESTORE);
        }
        return st;
    }

    /**
     * Send a viewer control command
     *
     * @param cmd the command id number
     * @return true for success, false upon some error
     */
    private boolean sendViewCmd(int cmd) {
        boolean st = false;
        // Viewer commands go as one UDP datagram to the loopback address; a send error is
        // swallowed and only reported through the false return.
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(NorbeTec.rmtCmdAddress);
            String msg = appUI.getRmtCmd(cmd);

            byte[] buf = msg.getBytes();
            int port = appUI.getRmtCmdPort();

            DatagramPacket packet
                    = new DatagramPacket(buf, buf.length, address, port);
            socket.send(packet);
            st = true;
        } catch (Exception e) {
        }
        return st;
    }

    /**
     * Reset the viewer icon to off state. This method is async triggered by the
     * vwrTimer
     */
    private void resetViewerIcon() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                viewer_ctl.setGraphic(icon_ViewerOff);
                viewerState = false;
                // Cleared on the FX thread with the icon, so handleViewerButtonAction can't replace
                // it in between.
                vwrTimer.cancel();
                vwrTimer = null;
            }
        });
    }

    /**
     * Verify the supplied path before use. If the path is okay, it is returned,
     * otherwise NULL.
     *
     * @param parentdir the 'run' dir, where we expect to find the app data
     * @param template the expected path. If it starts with "{}", this segment
     * is replaced with the parentdir value (and a separator) The resultant path
     * MUST exist.
     * @param tstsuffix optional suffix appended only when testing for existence
     * @return either the resolved path (without tstsuffix), or NULL if it does
     * not exist.
     *
     */
    private String getViewPath(String parentdir, String template, String tstsuffix) {
        String path; // return value
        String tstpath;

        // For example, the template "{}bin/viewer" with parentdir "/opt/app" becomes "/opt/app" +
        // separator + "bin/viewer". Any other template is used as given.
        if (template.startsWith("{}")) {
            path = String.format("%s%s%s", parentdir, File.separator, template.substring(2));
        } else {
            path = template;
        }

        // The suffix, such as ".exe" on Windows, is added only for the existence test. The
        // returned command path is left without it.
        tstpath = path;
        if (null != tstsuffix) {
            tstpath += tstsuffix;
        }

        File f = new File(tstpath);
        if (!f.exists()) {
            path = null;
        }
        return path;
    }

    /**
     * Sets up the auto-repeat timer for a held position or zoom button.
     *
     * @param ref the reference to pass along to the repeat task.
     * This ref will be matched in the timer task
     */
    private void setupRepeat(int ref) {
        if (btnTimer != null) {
            btnTimer.cancel();
            btnTimer = null;
        }

        btnTimer = new Timer();
        // The first repeat comes 600 ms after the press and then every 200 ms, so a quick click
        // moves the camera only once through the immediate call in the handler.
        btnTimer.scheduleAtFixedRate(new RepeatCtrl(ref), 600, RepeatCtrl.TimeMS);
    }

    /**
     * Triggers repeat of the defined button action. This is used to run the
     * repeat timer task
     */
    class RepeatCtrl extends TimerTask {

        public static final int TimeMS = 200;
        private int ref = 0;

        /**
         * Constructor for timer callback, setting the reference for the command
         * to execute
         *
         * @param id the button to execute
         */
        public RepeatCtrl(int id) {
            ref = id;
        }

        @Override
        public void run() {
            switch (ref) {
                case 1:
                    // Repeat steps are larger than the first click (pan 4, tilt 2) but stay inside
                    // the ranges that doPan and doTilt accept, which are plus or minus 10 and plus
                    // or minus 5.
                    doPan(-4, false);
                    break;
                case 2:
                    doPan(4, false);
                    break;
                case 3:
                    doTilt(-2, false);
                    break;
                case 4:
                    doTilt(2, false);
                    break;
                case 5:
                    doZoom(-1, false);
                    break;
                case 6:
                    doZoom(1, false);
                    break;
                case 49:
                    doPTmove(-4, -2, false);
                    break;
                case 50:
                    doPTmove(4, -2, false);
                    break;
                case 65:
                    doPTmove(-4, 2, false);
                    break;
                case 66:
                    doPTmove(4, 2, false);
                    break;
            }
        }
    }

    /**
     * Sets a preset edit delay timer for the user to trigger preset modes. To
     * activate the presets edit scene, a user must hold the button.
     *
     * @param ref the preset to set up for edition. This ref will be matched
     * within the private timer task.
     */
    private void setupDelay(int ref) {
        if (preTimer != null) {
            preTimer.cancel();
            preTimer = null;
        }

        preTimer = new Timer();
        preTimer.schedule(new PresetCtrl(ref), 2000);
    }

    /**
     * Launches the preset edit scene once a preset button has been held
     * long enough.
     */
    class PresetCtrl extends TimerTask {

        private int ref = 0;

        /**
         * Constructor for timer callback, setting the reference for the button
         * to edit
         *
         * @param id the button to edit
         */
        public PresetCtrl(int id) {
            ref = id;
        }

        @Override
        public void run() {
            int tgt = 0;
            final Button btn;
            Button pb = null;

            // Cancelling here stops the preset release handler from treating the synthetic release
            // below as a short click, because that handler acts only while preTimer is non-null;
            // the release then opens the editor without also invoking the preset.
            if (preTimer != null) {
                preTimer.cancel();
                preTimer = null;
            }

            switch (ref) {
                case 1:
                    tgt = ref;
                    pb = preset_1_ctl;
                    break;
                case 2:
                    tgt = ref;
                    pb = preset_2_ctl;
                    break;
                case 3:
                    tgt = ref;
                    pb = preset_3_ctl;
                    break;
                case 4:
                    tgt = ref;
                    pb = preset_4_ctl;
                    break;
                case 5:
                    tgt = ref;
                    pb = preset_5_ctl;
                    break;
                case 6:
                    tgt = ref;
                    pb = preset_6_ctl;
                    break;
                case 7:
                    tgt = ref;
                    pb = preset_7_ctl;
                    break;
                case 8:
                    tgt = ref;
                    pb = preset_8_ctl;
                    break;
                default:
            }

            // An unknown ref leaves tgt at 0, so nothing is opened.
            if (0 != tgt) {
                btn = pb;
                final int targ = tgt;
                final String name = pb.getText();
                final boolean isset = controller.hasPreset(tgt);
                final boolean active = controller.isPresetActive(tgt);

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // simulate the button release
                        MouseEvent me = new MouseEvent(
                                MouseEvent.MOUSE_RELEASED,
                                0,
                                0,
                                0,
                                0,
                                MouseButton.PRIMARY,
                                1,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                null
                        );
                        // This synthetic release reaches handlePresetButtonEvent after preTimer
                        // was cleared, so it invokes no preset. It only ends the held state of the
                        // button.
                        btn.fireEvent(me);
                        // open the preset editor for this button
                        PresetSceneController.self.activate(targ, name, active, isset);
                    }
                });
            }
        }
    }
}
