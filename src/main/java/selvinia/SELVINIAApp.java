/*
 * Builds and shows the main window on the Swing event thread, blocking until that is done, and
 * only then starts licence authentication with a new instance of this class as its callback.
 */
package selvinia;

import javax.swing.SwingUtilities;

import selvinia.SELVINIAConst.IFaceOUNPPMAuthenticationClientCallback;
import selvinia.SELVINIAConst.OUNPPMAuthenticationClient;

public class SELVINIAApp implements IFaceOUNPPMAuthenticationClientCallback {

   /**
    * Written on the event thread inside main; getSELVINIAView returns null until main has run.
    */
   private static SELVINIAView view;

   public static SELVINIAView getSELVINIAView() {
      return view;
   }

   /**
    * Opens the main window, then starts the licence client on its own thread.
    */
   public static void main(String[] args) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         view = new SELVINIAView();
         view.getFrame().setVisible(true);
      });
      OUNPPMAuthenticationClient.startAsyncAuthentication(new SELVINIAApp());
   }
}
