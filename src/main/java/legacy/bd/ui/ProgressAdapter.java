/*
 * Shows a running task in a BdStatusBar. The constructor adds a progress bar and, if cancellable,
 * a Cancel button; setProgress and setText update them, and setDone removes both. Cancel only sets
 * a flag, which the task has to poll through isCancelled. In measure mode, each setText prints the
 * previous text and the whole seconds since it was set to standard error.
 */
package legacy.bd.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;

import org.jdesktop.swingx.JXStatusBar;

public class ProgressAdapter implements ProgressDone {
    private BdStatusBar jxStatus;
    private int currProgr;
    private boolean cancelled;

    private JButton cancelButton;
    JProgressBar progressBar;
    private boolean measuring; 
    private String currTxt;
    private long start;
    
    public ProgressAdapter(BdStatusBar jxStatus, boolean showProgr, boolean cancellable) {
        this.jxStatus = jxStatus;
        progressBar = new JProgressBar(0,100);
        progressBar.setIndeterminate(!showProgr);
        progressBar.setMaximumSize(new Dimension(10000,3));
        setText("Running...");
        JXStatusBar.Constraint fill = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL);
        jxStatus.add(progressBar,fill);
        if(cancellable) {
            cancelButton = new JButton(cancelAction);
            cancelButton.setPreferredSize(new Dimension(80,8));
            cancelButton.setMaximumSize(new Dimension(100,8));
            jxStatus.add(cancelButton);
        }
    }
    public void setProgress(double progress) {
        // Progress is a fraction scaled to the bar's 0..100 range, so 0.5 becomes 50. A value
        // whose scaled int exceeds 100, such as 1.2 (120), throws.
        int newProgr = (int)(100*progress);
        if(newProgr>100) {
            throw new IllegalStateException("Progress");
        }
        if(currProgr!=progress) {
            currProgr = newProgr;
            progressBar.setValue(currProgr);
        }
    }
    /**
     * Deferred to the event thread; the null check covers setDone having already dropped the bar.
     */
    public void setIndeterminate(final boolean val) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(progressBar!=null) {
                    progressBar.setIndeterminate(val);
                }
            }
        });
    }
    /**
     * The previous text's timing is printed before currTxt and start are replaced. setMeasureMode
     * resets currTxt to null, and it is only set again while measuring, so nothing prints outside
     * measure mode.
     */
    public void setText(String text) {
        if(currTxt!=null) {
            System.err.println(currTxt+" - sec: "+(System.currentTimeMillis()-start)/1000);
        }
        if(measuring) {
            currTxt = text;
            start = System.currentTimeMillis();
        }
        jxStatus.setText(text);
    }
    public boolean isCancelled() {
        return cancelled;
    }
    /**
     * The fields are nulled after removal, so a repeated call only resets the text and repaints.
     * With done false, the last status text stays.
     */
    public void setDone(boolean done) {
        if(progressBar!=null) {
            jxStatus.remove(progressBar);
            progressBar = null;
        }
        if(cancelButton!=null) {
            jxStatus.remove(cancelButton);
            cancelButton = null;
        }
        if(done) {
            jxStatus.setText("Ready");
        }
        jxStatus.repaint();
    }
    public void setCancelled(boolean b) {
        cancelled = b;
    }
    public JButton getCancelButton() {
        return cancelButton;
    }
    public String getText() {
        return jxStatus.getText();
    }
    public void setMeasureMode(boolean mode) {
        if(measuring!=mode) {
            measuring = mode;
        }
        start = 0;
        currTxt = null;
    }
    private Action cancelAction =  new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            cancelled = true;
            setText("Cancel requested");
        }};
}
