package selvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SELVINIAViewTest {

   static <T> T find(Component c, Class<T> type) {
      if (type.isInstance(c)) return type.cast(c);
      if (c instanceof Container) {
         for (Component child : ((Container) c).getComponents()) {
            T found = find(child, type);
            if (found != null) return found;
         }
      }
      return null;
   }

   // Starts saveModel as the connection-lost popup does, off the event thread, and answers its dialog.
   static boolean save(SELVINIAView view, Path file) throws Exception {
      FutureTask<Boolean> save = new FutureTask<>(view::saveModel);
      new Thread(save).start();
      JFileChooser chooser = null;
      for (int i = 0; i < 100 && chooser == null; i++) {
         Thread.sleep(100);
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != view.getFrame()) chooser = find(w, JFileChooser.class);
         }
      }
      JFileChooser dialog = chooser;
      SwingUtilities.invokeAndWait(() -> {
         if (file == null) {
            dialog.cancelSelection();
         } else {
            dialog.setSelectedFile(file.toFile());
            dialog.approveSelection();
         }
      });
      return save.get(10, TimeUnit.SECONDS);
   }

   @Test
   void startOpensWindowAndSavesTypedModel(@TempDir Path dir) throws Exception {
      SELVINIAApp.main(new String[0]);
      SELVINIAView view = SELVINIAApp.getSELVINIAView();
      assertTrue(view.getFrame().isShowing());
      assertEquals("SELVINIA", view.getFrame().getTitle());
      JTextArea model = find(view.getFrame(), JTextArea.class);
      SwingUtilities.invokeAndWait(() -> model.replaceSelection("model text\nsecond line"));

      Path file = dir.resolve("model.txt");
      assertTrue(save(view, file));
      assertEquals("model text\nsecond line", Files.readString(file));

      assertFalse(save(view, null));
      assertFalse(save(view, dir.resolve("missing").resolve("model.txt")));
      view.getFrame().dispose();
   }
}
