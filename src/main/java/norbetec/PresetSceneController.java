/*
 * Drives the window-modal preset editor. activate loads one slot's name and flags into the form
 * and shows the window beside the main stage; Save checks the name and then passes the change to
 * the control scene and to the Main controller. The Main controller arrives through postprep, and
 * other classes reach the instance through the static self set when FXML initializes it. Checking
 * deactivate clears and locks the save-position box.
 */
package norbetec;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import utils.Log;

import viscount.Main;

public class PresetSceneController implements Initializable {

    public static PresetSceneController self = null;

    @FXML private CheckBox deactivate_pr_ctl;
    @FXML private CheckBox savepos_pr_ctl;
    @FXML private TextField name_pr_ctl;
    @FXML private Button save_pr_ctl;
    @FXML private Button cancel_pr_ctl;

	public Main controller = null;

    /**
     * The slot being edited; activate sets it and save reads it.
     */
    int presetRef = 0;
    /**
     * Matches whole names whose last character is an ASCII letter or digit. For example, "ab!"
     * fails it but is still checked for duplicates because it is 3 characters long, while "a!" is
     * not checked.
     */
    Pattern Name_pat = Pattern.compile("^.*[0-9A-Za-z]");

	@FXML
    private void handleDeactivateButtonAction(ActionEvent event)
	{
        if(deactivate_pr_ctl.isSelected())
        {
            savepos_pr_ctl.setSelected(false);
            savepos_pr_ctl.setDisable(true);
        }
        else
            savepos_pr_ctl.setDisable(false);
    }

    @FXML
    private void handleFinalButtonAction(ActionEvent event)
    {
        Object src = event.getSource();

        // Cancel closes the editor; Save closes it once the name is accepted
        if(save_pr_ctl == src)
            save();
        else
            NorbeTec.presetEditor.hide();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
    	self = this;
    }

	public void postprep(Main ctlr)
	{
	    controller = ctlr;
	}

    public void activate(int tgt, String name, boolean active, boolean isset)
    {
        name_pr_ctl.setText(name);

        // A slot that is not yet set cannot be deactivated and defaults to saving the current
        // position.
        if(!isset)
        {
            deactivate_pr_ctl.setSelected(false);
            deactivate_pr_ctl.setDisable(true);
            savepos_pr_ctl.setSelected(true);
        }
        else
        {
            // Slot 1 can never be deactivated; other slots show deactivate as the inverse of
            // active.
            if(1 == tgt)
            {
                deactivate_pr_ctl.setSelected(false);
                deactivate_pr_ctl.setDisable(true);
            }
            else
            {
                deactivate_pr_ctl.setSelected(!active);
                deactivate_pr_ctl.setDisable(false);
            }
            savepos_pr_ctl.setSelected(active);
        }
        // Applies in every branch, so the box is locked for an inactive preset even when the unset
        // branch has just checked it.
        savepos_pr_ctl.setDisable(!active);
        presetRef = tgt;
        // Places the editor 5 and 23 pixels from the main window's top-left corner.
        NorbeTec.presetEditor.setX(NorbeTec.primaryStage.getX() + 5);
        NorbeTec.presetEditor.setY(NorbeTec.primaryStage.getY() + 23);
        NorbeTec.presetEditor.show();
    }

    public void save()
    {
        boolean inuse;
        String name = name_pr_ctl.getText().trim();

        if(name.length() < 1)
        {
            NorbeTec.messageDialog(1, "Preset Warning",
                "Edit error:", "The Preset name cannot be blank");
            name_pr_ctl.requestFocus();
        }
        else
        {
			Matcher m = Name_pat.matcher(name);
			inuse = false;

            // the duplicate check only applies to names ending in a letter/digit or longer than 2 chars
            if(m.matches() || name.length() > 2)
            {
                // Slots are numbered 1 to 8, and the slot being edited may keep its own name.
                for(int i = 1; i <= 8; i++)
                {
				    if(i != presetRef)
				    {
                        if((inuse = name.equals(controller.getPresetName(i))))
                            break;
                    }
                }
            }
            if(inuse)
            {
                NorbeTec.messageDialog(1, "Preset Warning",
                    "Edit error:", "The entered name is already used");
                name_pr_ctl.requestFocus();
            }
            else
            {
                boolean deactivate = deactivate_pr_ctl.isSelected();
                boolean savepos = savepos_pr_ctl.isSelected();
                // The control scene is updated first, then Main stores the preset with the
                // save-position flag; the active flag passed to both is the inverse of deactivate.
                ControlSceneController.self.setPresetState(presetRef, name, !deactivate);
                controller.editPreset(presetRef, name, !deactivate, savepos);
                controller.Log(Log.DBG_LEVEL, String.format("Saved-%d: %s", presetRef, name));
                NorbeTec.presetEditor.hide();
            }
        }
    }
}
