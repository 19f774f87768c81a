package norbetec;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class LauncherController implements Initializable {

	public static LauncherController self = null;

    @FXML private Label lnch_name;
    @FXML private Label lnch_version;
    @FXML private Label lnch_copyrt;
    @FXML private ProgressBar lnch_prog;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
    	// Other classes reach this controller only through self, so self stays null until the
    	// launcher FXML has been loaded.
    	self = this;
    }

    public void setProgress(double pct)
    {
        lnch_prog.setProgress(pct);
    }

    public void postprep(String name, String vers, String copyrt)
    {
    	lnch_name.setText(name);
        lnch_version.setText(vers);
        lnch_copyrt.setText(copyrt);
    }
}
