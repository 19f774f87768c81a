/*
 * Builds and holds the application's windows: the constructor shows the launcher, and init, called
 * later with the Main controller, loads the control, preset editor and advanced settings scenes,
 * hides the launcher and shows the main stage. The stages and the instance itself are kept in
 * static fields so the scene controllers can reach them. Setters that may be called from other
 * threads pass UI changes to the scene controllers through Platform.runLater, and a counter keeps
 * the working indicator up while any task runs. Static helpers show styled alerts and open web
 * pages, and the remote command text and port come from a fixed camera ID.
 */
package norbetec;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import viscount.Main;

public class NorbeTec {

    public static final String helpURI = "https://www.vendor.example/cam_help/";
    public static final String updateURI = "https://www.vendor.example/cam_help/";

    public static final String LaunchCmd_mac = "open";
    public static final String[] Viewer_mac =
    {
        "/Library/Application Support/Vendor/LessonCam/LessonCam Viewer.app",
        "{}../Helpers/LessonCam Viewer.app",
        "{}viewer/LessonCam Viewer.app",
		"/Library/Application Support/Vendor-tst/LessonCam/LessonCam Viewer.app",
    };
    public static final String LaunchCmd_win = null;
    public static final String[] Viewer_win =
    {
        "{}..\\viewer\\LessonCam_Viewer",
        "{}viewer\\LessonCam_Viewer",
    };

    public static final String LBL_STAT_ERROR = "Error: ";

    public static final String rmtCmdAddress = "127.0.0.1";
    public static final String rmtCmdPrefix = "FRC";
    /**
     * Remote commands go to the local host, and init adds cameraID to this base port, so camera 1
     * uses 62721.
     */
    public static final int rmtCmdBasePort = 62720;

    /**
     * Shared with the scene controllers, which position and show these stages directly; they stay
     * null until the constructor and init have run.
     */
    public static Stage launcher = null;
    public static Stage primaryStage = null;
    public static Stage presetEditor = null;
    public static Stage advancedSettings = null;

	public static NorbeTec appUI = null;

	public Main controller = null;
	public ControlSceneController ctlr_ui = null;
	AdvancedSceneController adv_ui = null;

    /**
     * Counts showWorking starts not yet matched by a stop; only the step from 0 to 1 and the drop
     * below 1 touch the status line.
     */
    private int work_wait_cnt = 0;
    private String work_restore_msg = null;
    private int rmtCmdPort = 0;
    /**
     * Fixed at 1, so commands carry the prefix FRC1 and the port is 62721.
     */
    private int cameraID = 1;

    public static void messageDialog(int lvl, String title, String hdr, String msg)
    {
        // Level 0 gives an error alert, 1 a warning, and any other value an information alert.
        Alert.AlertType at =
              0 == lvl ? Alert.AlertType.ERROR
              : 	1 == lvl ? Alert.AlertType.WARNING :
                		Alert.AlertType.INFORMATION;
        Alert alert = new Alert(at);
        DialogPane dialogPane = alert.getDialogPane();
		// Each dialog gets base.css and the base style class so it is drawn with the application's
		// stylesheet.
		dialogPane.getStylesheets().add(
				NorbeTec.class.getResource("base.css").toExternalForm());
		dialogPane.getStyleClass().add("base");
        alert.setTitle(title);
        alert.setHeaderText(hdr);
        alert.setContentText(msg);

        alert.showAndWait();
    }

    public static void urlDialog(String title, String hdr, String msg,
        String btnMsg, String url, String errTitle, String errMsg)
    {
        Alert.AlertType at = Alert.AlertType.INFORMATION;
        Alert alert = new Alert(at);
        // The extra NEXT_FORWARD button sits beside the alert's default OK button. Only its button
        // data is tested below, so pressing OK or closing the dialog opens nothing.
        ButtonType urlbtn = new ButtonType(btnMsg, ButtonBar.ButtonData.NEXT_FORWARD);

        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getButtonTypes().add(urlbtn);
		dialogPane.getStylesheets().add(
				NorbeTec.class.getResource("base.css").toExternalForm());
		dialogPane.getStyleClass().add("base");
        alert.setTitle(title);
        alert.setHeaderText(hdr);
        alert.setContentText(msg);

        Optional<ButtonType> result = alert.showAndWait();

        if(result.isPresent())
        {
            if(result.get().getButtonData() == ButtonBar.ButtonData.NEXT_FORWARD)
                launchURI(url, errTitle, errMsg);
        }
    }

    public static void launchURI(String uri, String errTitle, String errMsg)
    {
		// When the desktop cannot browse, the method returns without opening anything and without
		// showing a dialog.
		if(Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                Desktop.getDesktop().browse(new URI(uri));
            }
            catch(Exception ex)
            {
				// A malformed URI and a failed browse both land here. The logger name comes from
				// appUI, so the constructor must already have set appUI.
				String name = appUI.getClass().getName();
                Logger.getLogger(name).log(Level.SEVERE, null, ex);
                messageDialog(0, errTitle, "Error:", errMsg);
            }
        }
    }

	/**
	 * Shows the non-resizable launcher window and stores the JavaFX primary stage, which stays
	 * hidden until init runs.
	 */
	public NorbeTec(Stage stage) throws Exception
	{
	    Parent root = FXMLLoader.load(getClass().getResource("Launcher.fxml"));

		Scene scene = new Scene(root);

        launcher = new Stage();
        launcher.setScene(scene);
        launcher.setResizable(false);
	    launcher.show();

		primaryStage = stage;
        appUI = this;
	}

	/**
	 * Must follow the constructor, because it hides launcher and uses primaryStage as owner; every
	 * scene is built before the primary stage is shown.
	 */
	public void init(Main ctlr) throws Exception
	{
	    boolean st = false;
	    Parent alt;
	    Scene altscene;

	    Parent root = FXMLLoader.load(getClass().getResource("ControlScene.fxml"));
       Image appicon = new Image(getClass().getResourceAsStream("/norbetec/images/appicon.png"));

	    controller = ctlr;

        rmtCmdPort = rmtCmdBasePort + cameraID;

        presetEditor = new Stage();
        alt = FXMLLoader.load(getClass().getResource("PresetScene.fxml"));
        altscene = new Scene(alt);
        presetEditor.setTitle("Preset Editor");
        presetEditor.setResizable(false);
        // Window-modal with primaryStage as owner, so the main window is blocked while a preset is
        // edited; the advanced settings stage below is owned but not modal.
        presetEditor.initModality(Modality.WINDOW_MODAL);
        presetEditor.initStyle(StageStyle.UNDECORATED);
        presetEditor.initOwner(primaryStage);
        presetEditor.setScene(altscene);
        // Each controller's self is read right after its FXML load and null-checked, because it is
        // set only when that controller's initialize runs.
        if(null != PresetSceneController.self)
            PresetSceneController.self.postprep(controller);

        advancedSettings = new Stage();
        alt = FXMLLoader.load(getClass().getResource("AdvancedScene.fxml"));
        altscene = new Scene(alt);
        advancedSettings.setTitle("Advanced Settings");
        advancedSettings.setResizable(false);
        advancedSettings.initStyle(StageStyle.UNDECORATED);
        advancedSettings.initOwner(primaryStage);
        advancedSettings.setScene(altscene);
        advancedSettings.getIcons().add(appicon);
        adv_ui = AdvancedSceneController.self;
        if(null != adv_ui)
            adv_ui.postprep(controller);

		Scene scene = new Scene(root);

		primaryStage.setTitle("LessonCam Control");
		primaryStage.setScene(scene);
		primaryStage.setResizable(false);
		primaryStage.getIcons().add(appicon);

		ctlr_ui = ControlSceneController.self;
		// Without a control scene controller, the error is logged and printed and the launcher is
		// still hidden, but the main stage is never shown.
		if(null == ctlr_ui)
		{
		    String msg = "NULL ControlSceneController!!";
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, msg);
            System.err.println(msg);
		}
		else
            st = true;

		if(null != launcher)
            launcher.hide();
		if(st)
		{
			primaryStage.show();
	    	// postprep runs after show and hands the control scene the Main controller.
	    	ctlr_ui.postprep(controller);
		}
	}

	public void setPowerIcon(int state)
	{
        if(null != ctlr_ui)
        {
            // Queued on the JavaFX application thread so callers on other threads can use it;
            // before init has found the control scene controller, the update is dropped.
            Platform.runLater(new Runnable() {
                @Override public void run()
                {
                    ctlr_ui.setPowerIcon(state);
                }
            });
        }
	}

	public void setAdvancedEnable(boolean enable)
	{
        if(null != ctlr_ui)
        {
            Platform.runLater(new Runnable() {
                @Override public void run()
                {
                    ctlr_ui.setAdvancedEnable(enable);
                }
            });
        }
	}

	public void setTriggerUI(boolean state)
	{
        // Targets the advanced settings scene, so the call is dropped when init found no
        // controller for it.
        if(null != adv_ui)
        {
            Platform.runLater(new Runnable() {
                @Override public void run()
                {
                    adv_ui.setTriggerUI(state, null);
                }
            });
        }
	}

	public void showStatusLine(String msg, int msgtype)
	{
        // Null or empty messages are ignored.
        if(null != ctlr_ui && null != msg && msg.length() > 0)
        {
			Platform.runLater(new Runnable() {
                @Override public void run()
                {
                    ctlr_ui.setStatusLine(msg, msgtype);
                }
            });
        }
	}

	public void showWorking(Stage stage, boolean running)
	{
		// Read before the count changes, so only the first of overlapping starts shows the status
		// line. Example: two starts raise the count to 2, the first stop leaves 1 and keeps the
		// line shown, and the second drops it to 0 and hides it.
		boolean chng_it = 0 == work_wait_cnt;
		if(running)
        {
            work_wait_cnt++;
            if(chng_it)
            {
                Platform.runLater(new Runnable() {
                    @Override public void run()
                    {
                        ctlr_ui.toggleStatusLine(true);
                    }
                });
                // Queued after the toggle, so the line is made visible before its text is set.
                showStatusLine("Working...", 2);
            }
        }
        else if(--work_wait_cnt < 1)
        {
            Platform.runLater(new Runnable() {
                @Override public void run()
                {
                    ctlr_ui.toggleStatusLine(false);
                }
            });
        }
	}

	public void stopViewer()
	{
        // Runs on the caller's thread rather than through runLater.
        if(null != ctlr_ui)
            ctlr_ui.stopViewer();
	}

	public String getRmtCmd(int cmd)
	{
		// e.g. FRC1:Z
	    char cc = (char)cmd;
	    // The int is cast to a char, so the command letter is its character value; for example, 90
	    // becomes Z.
	    return rmtCmdPrefix + cameraID + ":" + cc;
	}
    
	public int getRmtCmdPort()
	{
	    // Returns 0 until init has computed the port.
	    return rmtCmdPort;
	}
}
