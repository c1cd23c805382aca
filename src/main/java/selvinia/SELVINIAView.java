package selvinia;

import java.awt.event.KeyEvent;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import Base.NAVAIDUtil;

/**
 * The main window. The model is the text of its one text area.
 */
public class SELVINIAView {

   private JFrame frame = new JFrame("SELVINIA");
   private JTextArea model = new JTextArea(25, 80);

   public SELVINIAView() {
      JMenuItem save = new JMenuItem("Save");
      save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
      save.addActionListener(e -> saveModel());
      JMenu file = new JMenu("File");
      file.add(save);
      JMenuBar bar = new JMenuBar();
      bar.add(file);
      frame.setJMenuBar(bar);
      frame.add(new JScrollPane(model));
      // Disposed rather than exited, so the licence client can still answer the server.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.pack();
   }

   public JFrame getFrame() {
      return frame;
   }

   /**
    * Asks for a file and writes the model there.
    * @return true iff the model was written; false when cancelled or the write fails
    */
   public boolean saveModel() {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return false;
      return NAVAIDUtil.writeASCIITextFile(chooser.getSelectedFile().getPath(), model.getText());
   }
}
