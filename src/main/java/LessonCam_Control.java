import javafx.application.Application;
import javafx.stage.Stage;

import viscount.Main;

import norbetec.NorbeTec;

/**
 * Wrapper for standalone built JAR. This inherits from javafx.application.Application
 *    to access extra JAR parameters.
 */
public class LessonCam_Control extends Application {

   @Override
   public void start(Stage primaryStage) {

      // Get raw list of array args
      //    Expects '--arg=<data>' or '--arg' form for args from OS command line
      String[] args = getParameters().getRaw().toArray(new String[0]);

      // Go to common app main
      Main.mainfx(primaryStage, args);

      return;
   }

   /**
    * Thread cleanup. {@link stop} is an override for propagation of UI AppExit
    *    when viewer manually closed.
    */
   @Override
   public void stop(){
      System.out.println("app exiting...");

      // Save last location of main UI
      if (null != NorbeTec.appUI)
      {
         NorbeTec.appUI.ctlr_ui.saveLocation();
      }

      // Only Main.app is read here, so it must be non-null at stop time even when appUI is null;
      // the flag comes from the ADV_STOP_ON_EXIT pref.
      if (Main.app.stopCamOnExit)
      {
         // attempt to gracefully stop video w/o Main.AppExit()
         //    NOTE: no logging possible...
         for (int loop=0; loop < 4; loop++)
         {
            if (Main.app.stopVideo())
               break;
            try { Thread.sleep(500); } catch(Exception ex) {}
         }
      }

      return;
   }

   /**
    * launch blocks until the JavaFX runtime exits, so the viewer cleanup and forced exit below run
    * only after stop() has returned.
    */
   public static void main(String[] args) {
      // Launch app
      launch(args);
      // Clean up viewer
      if (null != NorbeTec.appUI)
         NorbeTec.appUI.stopViewer();
      // force exit from window
      System.exit(0);
      return;
   }

}
