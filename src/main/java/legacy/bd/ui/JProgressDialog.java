/*
 * Shows a progress dialog. The caller advances its bar with setValue and polls its cancel flag
 * with getNoCancel. The Cancel button and the close box only clear that flag; they never close or
 * hide the dialog.
 */
package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small dialog with a message and a progress bar, and optionally a Cancel button; closing the
 * window counts as cancelling.
 */
public class JProgressDialog extends JDialog {
    private JProgressBar progressBar;
    /**
     * Volatile, so a clear made on the event thread is seen by whichever thread polls getNoCancel.
     * Once false, it is never set back to true.
     */
    private volatile boolean noCancel = true;

    public JProgressDialog(Frame owner, int min, int max, String message, boolean cancellable) {
        super(owner);
        progressBar = new JProgressBar(min, max);
        progressBar.setStringPainted(true);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        if (cancellable) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    noCancel = false;
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(cancel);
            panel.add(buttons, BorderLayout.SOUTH);
        }
        // The close box does nothing by itself, so the window stays up until the caller disposes
        // of it. The listener below turns closing into a cancel, even when no Cancel button was
        // made.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                noCancel = false;
            }
        });
        getContentPane().add(panel);
        pack();
        // The packed width is widened to at least 350 pixels. The location is computed afterwards,
        // so centring uses the final size.
        setSize(Math.max(getWidth(), 350), getHeight());
        setLocation(DialogUtil.getCenteredDialogLocation(this));
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }

    /**
     * False once the user has cancelled.
     */
    public boolean getNoCancel() {
        return noCancel;
    }
}
