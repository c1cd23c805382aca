/*
 * Drives the real window, opened once by SELVINIAApp.main before all tests, which starts the
 * licence client too, so every test shares one view. Dialogs are found by polling every showing
 * window except the main frame for a matching component, and they are answered on the event thread
 * with invokeAndWait. Saves run on a plain thread, because saveModel waits in a modal file chooser
 * until it is answered.
 */
package selvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selvinia.SELVINIAConst.OUNPPMIPAuthentication;

class SELVINIAViewTest {

   /**
    * Depth-first search that returns the first matching component, the root included, or null.
    */
   static Component find(Component c, Predicate<Component> p) {
      if (p.test(c)) return c;
      if (c instanceof Container) {
         for (Component child : ((Container) c).getComponents()) {
            Component found = find(child, p);
            if (found != null) return found;
         }
      }
      return null;
   }

   // Waits for a dialog in front of the main window that holds such a component.
   static Component waitFor(Predicate<Component> p) throws Exception {
      // Polls for about ten seconds (100 rounds of 100 ms) and returns null on timeout, so a later
      // cast, click or assertion fails.
      for (int i = 0; i < 100; i++) {
         Thread.sleep(100);
         for (Window w : Window.getWindows()) {
            Component found = w.isShowing() && w != SELVINIAApp.getSELVINIAView().getFrame() ? find(w, p) : null;
            if (found != null) return found;
         }
      }
      return null;
   }

   static AbstractButton button(String text) throws Exception {
      return (AbstractButton) waitFor(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
   }

   static void click(String text) throws Exception {
      AbstractButton b = button(text);
      // doClick must run on the event thread; invokeAndWait also waits until the click's listeners
      // have run.
      SwingUtilities.invokeAndWait(b::doClick);
   }

   // Starts saveModel as the connection-lost popup does, off the event thread, and answers its dialog.
   static boolean save(Path file) throws Exception {
      // The FutureTask lets the result of saveModel be read back from the other thread with a
      // timeout.
      FutureTask<Boolean> save = new FutureTask<>(SELVINIAApp.getSELVINIAView()::saveModel);
      new Thread(save).start();
      JFileChooser chooser = (JFileChooser) waitFor(c -> c instanceof JFileChooser);
      SwingUtilities.invokeAndWait(() -> {
         if (file == null) {
            chooser.cancelSelection();
         } else {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
         }
      });
      // A save that never returns ends in a TimeoutException instead of hanging the test run.
      return save.get(10, TimeUnit.SECONDS);
   }

   @BeforeAll
   static void start() throws Exception {
      SELVINIAApp.main(new String[0]);
   }

   @AfterAll
   static void close() {
      SELVINIAApp.getSELVINIAView().getFrame().dispose();
   }

   @Test
   void startOpensWindowAndSavesTypedModel(@TempDir Path dir) throws Exception {
      SELVINIAView view = SELVINIAApp.getSELVINIAView();
      assertTrue(view.getFrame().isShowing());
      assertEquals("SELVINIA", view.getFrame().getTitle());
      JTextArea model = (JTextArea) find(view.getFrame(), c -> c instanceof JTextArea);
      // replaceSelection inserts at the caret of the empty area, so the model becomes exactly this
      // text.
      SwingUtilities.invokeAndWait(() -> model.replaceSelection("model text\nsecond line"));

      Path file = dir.resolve("model.txt");
      assertTrue(save(file));
      assertEquals("model text\nsecond line", Files.readString(file));

      // Cancelling gives false, and so does a path whose parent folder does not exist, because the
      // write fails.
      assertFalse(save(null));
      assertFalse(save(dir.resolve("missing").resolve("model.txt")));
   }

   @Test
   void connectionLostPopupSavesOrConfirmsExit() throws Exception {
      // With FirstConnection set and the socket marked as exited, the popup offers to save before
      // exiting.
      OUNPPMIPAuthentication.FirstConnection = true;
      OUNPPMIPAuthentication.clientSocketExited = true;
      Thread popup = OUNPPMIPAuthentication.makeNewPopup();
      popup.start();
      click("Save and Exit");
      JFileChooser chooser = (JFileChooser) waitFor(c -> c instanceof JFileChooser);
      SwingUtilities.invokeAndWait(chooser::cancelSelection);
      // A cancelled save prompts again.
      assertNotNull(button("Exit Without Saving"));
      // Cleared before the exit is chosen; the popup thread is then expected to end within ten
      // seconds.
      OUNPPMIPAuthentication.clientSocketExited = false;
      click("Exit Without Saving");
      // Exiting asks for confirmation; answering with the look and feel's No text ends the popup
      // thread while the test JVM keeps running.
      click(UIManager.getString("OptionPane.noButtonText"));
      popup.join(10000);
      assertFalse(popup.isAlive());

      // Before a first connection it asks for the dongle instead.
      OUNPPMIPAuthentication.FirstConnection = false;
      // Without a first connection the popup instead offers Ok and Exit.
      OUNPPMIPAuthentication.clientSocketExited = true;
      popup = OUNPPMIPAuthentication.makeNewPopup();
      popup.start();
      assertNotNull(button("Exit"));
      OUNPPMIPAuthentication.clientSocketExited = false;
      // Ok dismisses the dongle prompt; with clientSocketExited already cleared, the thread then
      // ends.
      click("Ok");
      popup.join(10000);
      assertFalse(popup.isAlive());
   }
}
