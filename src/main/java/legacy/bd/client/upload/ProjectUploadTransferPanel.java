/*
 * Shows one upload as a row in the shared upload frame: the project name, a size line, elapsed and
 * remaining time, a progress bar and a Cancel button. startUpload adds the row to the frame and
 * runs ProjectUploadTransfer on a SwingWorker background thread. The inner Progress object updates
 * the labels and passes the Cancel flag back to the transfer. When the upload succeeds, the old
 * project is deleted if it is being replaced, and the new project and sample ids are written into
 * the project. done() then removes the row, deletes the temporary directory and reports the
 * outcome.
 */
package legacy.bd.client.upload;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.Progress;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusDataCore;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.UIClient;
import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingworker.SwingWorker;

public class ProjectUploadTransferPanel extends JPanel {

    private JLabel sizeStatusTxtLabel;
    private JLabel timeStatusTxtLabel;
    private JProgressBar progrBar;
    private NexusDataCore dataCore;
    private ProjectUploadTransfer uploader;
    /**
     * Set by the Cancel button and reported to the transfer through progress.isCancelled().
     */
    private boolean cancelled;
    private long startTime;
    /**
     * Holds the last whole second shown, so the labels change at most once per second.
     */
    private int elapsedSecs;
    /**
     * Filled on the background thread and read in done() to choose the message.
     */
    private String excptMsg;
    private RuntimeException runtimeException;
    
    public ProjectUploadTransferPanel(NexusDataCore data, ProjectUploadTransfer uploader) {
	dataCore = data;
	this.uploader = uploader;
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(createLeftAllignedLabelBox(new JLabel("Project: " + data.project().getName())));
	sizeStatusTxtLabel = new JLabel("Waiting");
	add(createLeftAllignedLabelBox(sizeStatusTxtLabel));
	timeStatusTxtLabel = new JLabel("Waiting");
	add(createLeftAllignedLabelBox(timeStatusTxtLabel));
	Box hbox = Box.createHorizontalBox();
	hbox.add(progrBar = new JProgressBar(0, 100));
	hbox.add(Box.createHorizontalStrut(3));
	Action cancelAction = new AbstractAction("Cancel") {

	    public void actionPerformed(ActionEvent e) {
		cancelled = true;
	    }
	};
	hbox.add(new JButton(cancelAction));
	add(hbox);

	setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public void startUpload(User user, final ProjectUploadData uploadData, final boolean replace) {
	ProjectUploadTransferFrame.addUploadPanel(this);
	upload(user, uploadData, replace);
    }

    private Box createLeftAllignedLabelBox(JLabel label) {
	label.setAlignmentX(0.0f);
	Box hbox = Box.createHorizontalBox();
	hbox.add(label);
	hbox.add(Box.createHorizontalGlue());
	return hbox;
    }

    private void upload(final User user, final ProjectUploadData uploadData, final boolean replace) {
	final SwingWorker worker = new SwingWorker() {

	    // True when the transfer ended with CancelledException.
	    private boolean canc;

	    @Override
	    protected List<String> doInBackground() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		NexusDBClient client = NexusDBClient.get(user);
		startTime = System.currentTimeMillis();
		try {
		    Pair<String, Map<String, String>> retval = uploader.upload(uploadData, progress);
		    String newProjectID = retval.first;

		    String projId = dataCore.project().getProperties().getProperty("Project_Id");
		    // The old project is deleted only after the new upload has succeeded, so a failed
		    // upload leaves it in place.
		    if (replace && projId != null) {
			client.deleteProjects(Collections.singletonList(projId));
		    }

		    Map<String, String> sampleIdMap = retval.second;
		    dataCore.project().setSampleOwnerAndId(user.getUserName(), sampleIdMap);
		    dataCore.project().getProperties().setProperty("Project_Id", newProjectID);
		} catch (RemoteException re) {
		    re.printStackTrace();
		    excptMsg = "Connection to server broken.";
		} catch (UserInputException uie) {
		    excptMsg = uie.getMessage();
		} catch (ServiceException se) {
		    se.printStackTrace();
		    excptMsg = ServiceException.simpleCauseString() + " Try later.";
		} catch (RuntimeException rte) {
		    runtimeException = rte;
                } catch (CancelledException ce) {
		    canc = true;
                }

		return null;
	    }

	    // Runs on the event thread; cleanup and removing the row happen first, whatever the
	    // outcome. A runtime error wins over a failure message, which wins over cancellation.
	    protected void done() {
		uploadData.deleteTmpDir();
		System.err.println("deleted");
		ProjectUploadTransferFrame.removeUploadPanel(ProjectUploadTransferPanel.this);
		if (runtimeException != null) {
		    throw runtimeException;
		}else if (excptMsg != null) {
		    UIClient.getInstance().displayMessage("Failed to upload project\n"
	    		    + excptMsg);
		} else if (canc) {
		    UIClient.getInstance().displayMessage("Upload of project "
			    + dataCore.project().getName() + " cancelled");
		} else {
		    NexusCore.current().projectTableModel().updateState(true);
		    UIClient.getInstance().displayMessage("Upload of project "
			    + dataCore.project().getName() + " complete.");
		}
	    }
	};

	// With a null user no worker runs.
	if (user != null) {
	    worker.execute();
	}
    }

    private Progress progress = new Progress() {

        private double oldValue;
	public void setProgress(double value) {
	    // A value of 0 is skipped, which also avoids dividing by zero in the estimate below.
	    if (value != 0) {
		if (value < oldValue) {
		    System.err.println("old=" + oldValue + " new=" + value);
		}
		oldValue = value;
		long elapsedMills = System.currentTimeMillis() - startTime;
		int newElapsedSec = (int) (elapsedMills / 1000);
		if (newElapsedSec > elapsedSecs) {
		    elapsedSecs = newElapsedSec;
		    String elapsedTxt = secsToString("Elapsed: ", elapsedSecs);
		    // The remaining time is scaled linearly from the elapsed time. Example: 30,000 ms at
		    // 0.25 gives 30000 / 0.25 * 0.75 = 90,000 ms, or 90 s.
		    long expectedRemainedSecs = (long) (elapsedMills / value * (1 - value)) / 1000;
		    String remainedText = secsToString("Estimated remaining: ", expectedRemainedSecs);
		    timeStatusTxtLabel.setText(elapsedTxt + " " + remainedText);
		    // The bar is updated only together with the labels, at most once per second.
		    progrBar.setValue((int) (100 * value));
		}
	    }
	}

	public void setIndeterminate(boolean indet) {
	    throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setText(String text) {
	    sizeStatusTxtLabel.setText(text);
	}

	public boolean isCancelled() {
	    return cancelled;
	}

	public String getText() {
	    throw new UnsupportedOperationException("Not supported yet.");
	}
    };

    /**
     * Returns "Finishing", without the prefix, for zero. Example: 3725 s gives 1 hour, 2 minutes
     * and 5 seconds, so the text is "1 hours 2 min. 5sec. ".
     */
    private String secsToString(String prefix, long secs) {
	if (secs == 0) {
	    return "Finishing";
	}

	long minutes = secs / 60;
	long seconds = secs % 60;
	long hours = minutes / 60;
	minutes = minutes % 60;
	StringBuilder sb = new StringBuilder(prefix);
	if (hours > 0) {
	    sb.append(hours);
	    sb.append(" hours ");
	}
	if (minutes > 0 || hours > 0) {
	    sb.append(minutes);
	    sb.append(" min. ");
	}
	if (seconds > 0 || minutes > 0 || hours > 0) {
	    sb.append(seconds);
	    sb.append("sec. ");
	}

	return sb.toString();
    }
}
