/*
 * A read-only, word-wrapping text window that callers fill with progress messages. The
 * two-argument constructor can preload text. appendLine adds a newline after each message and
 * appendTxt does not. getAllText returns the whole log and clearText empties it.
 */
package legacy.bd.activationutil;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.bd.ui.DialogUtil;

public class StatusDialog extends JDialog {

  private JTextArea textArea;

  StatusDialog(String progressTitle) {
    this(progressTitle, null);
  }

  StatusDialog(String progressTitle, String progressBegins) {
    setTitle(progressTitle);
    initComponents();
    if (progressBegins != null) {
      textArea.setText(progressBegins);
    }
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setSize(DialogUtil.getHeightRelativeScreenSize(0.35, 0.35));
    // The size is set before centering, so the location is computed from the final size rather
    // than an empty one.
    setLocation(DialogUtil.getCenter(this));
  }

  private void initComponents() {
    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setColumns(50);
    textArea.setRows(15);
    getContentPane().add(new JScrollPane(textArea));
  }

  synchronized void appendLine(String newLine) {
    textArea.append(newLine);
    textArea.append("\n");
  }

  synchronized void appendTxt(String newLine) {
    textArea.append(newLine);
  }

  String getAllText() {
    return textArea.getText();
  }
  
  void clearText() {
    textArea.setText(null);
  }
}
