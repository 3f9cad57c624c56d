/*
 * Shows a warning text loaded from a file in a modal dialog and tells the caller whether the user
 * chose to go on. The constructor only builds and places the dialog. showWarning reads the file,
 * fills the text area, shows the dialog and blocks. The Proceed and Cancel handlers set the
 * proceed flag before disposing the dialog, and showWarning returns that flag.
 */
package legacy.bd.client.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

/**
 * Displays a warning message whose contents are taken from a file.
 */
public class PrivacyWarningDialog extends JDialog {
    /**
     * Written only by the two button handlers and read once the modal show returns; closing the
     * window with its frame button leaves it unchanged.
     */
    private boolean proceed;

    private StringBuffer message;

    private JTextArea textArea;

    /** File containing warning message. */
    private String WARNING_MESSAGE_FILE = "Nexus DB privacy warning.txt";

    public PrivacyWarningDialog(Frame frame) {
        super(frame);
        initComponents();
        setTitle("Warning");
        setSize(DialogUtil.getHeightRelativeScreenSize(.4, .25));
        setLocation(DialogUtil.getCenteredLocation(frame, this));
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        panel.add(new JScrollPane(textArea));

        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
                    new AbstractAction("Proceed") {
                        public void actionPerformed(ActionEvent evt) {
                            proceed = true;
                            exit();
                        }
                    },
                    new AbstractAction("Cancel") {
                        public void actionPerformed(ActionEvent evt) {
                            proceed = false;
                            exit();
                        }
                    }
                }, true, 5);
        Box hbox = Box.createHorizontalBox();
        hbox.add(Box.createHorizontalGlue());
        hbox.add(buttonPanel);
        hbox.add(Box.createHorizontalGlue());
        panel.add(hbox);
        getContentPane().add(panel);
    }

    public boolean showWarning() {
        try {
            // The file is re-read on every call, so edits show up without rebuilding the dialog.
            BufferedReader reader = new BufferedReader(new FileReader(
                        WARNING_MESSAGE_FILE));
            message = new StringBuffer();

            String line;
            // readLine strips line terminators and the lines are joined with no separator: lines
            // "A" and "B" become "AB". Layout relies on the text area's word wrap.
            while ((line = reader.readLine()) != null)
                message.append(line);
        } catch (IOException ioe) {
            // On a read failure the dialog is never shown and no proceed value is returned.
            throw new CompletionException(
                "Failed to read privacy warning message.");
        }

        textArea.setText(message.toString());

        // Make sure the viewport starts from the top
        textArea.setCaretPosition(0);
        // Setting modality here makes setVisible block until a button handler disposes the dialog.
        setModal(true);
        setVisible(true);
        return proceed;
    }

    private void exit() {
        dispose();
    }
}
