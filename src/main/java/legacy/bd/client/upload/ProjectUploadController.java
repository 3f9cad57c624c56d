/*
 * Drives a project upload from start to hand-off. go shows a modal options dialog, builds a
 * ProjectUploadData through the user's NexusDBClient, and has it create the project's "upload"
 * folder before any background work starts. A BdSwingxWorker then writes the upload files off the
 * UI thread. Its finishUp either removes that folder, on cancel or when samples exceed the call
 * limit, or passes the prepared data to a ProjectUploadTransferPanel. inProgress reports whether
 * that same folder exists on disk.
 */
package legacy.bd.client.upload;

import java.io.File;
import java.util.List;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.User;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusDataCore;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.UserInputException;

/**
 * Controls inner details of Project file upload algorithm.
 */
public class ProjectUploadController {
    /**
     * Replaced on each go call; the worker's callbacks read this field rather than a local copy.
     */
    private ProjectUploadData dataCreator;
    NexusDataCore data;


    public ProjectUploadController(NexusDataCore data) {
        this.data = data;
    }

    public boolean inProgress(){
        // The folder is created by ProjectUploadData.markStart and removed by its deleteTmpDir, so
        // it exists from the start of preparation until that deletion.
        return new File(data.project().getFile(), "upload").exists();
    }

    /**
     * Activates whole upload process beggining with asking user to select upload options,
     * followed by creating upload data files and upload launch.
     * These steps performed asynchronously, while current thread of execution returns to the caller.
     */
    public void go(final User user, final boolean replace) {
        ProjectUploadSelectionPanel up = new ProjectUploadSelectionPanel(data.project().getFactorNames());
        up.showUp(SwingxUIClient.getFrame());
        // showUp blocks on a modal dialog, so the choices read below are final once it returns;
        // closing the window counts as cancel.
        if (up.wasCancelled())
            return;

        final boolean uploadProbes = up.getProbes();
        final boolean uploadSnps = up.getSnps();
        final boolean hideSampleNames = up.hideSampleNames();
        final List<String> factorsToUpload = up.selectedFactors();
        // Turned off for the length of preparation; finishUp turns it back on in every path,
        // including cancel and rejection.
        ClientUserInstance.enableActivityListener(false);
        NexusDBClient client = NexusDBClient.get(user);
        dataCreator = client.createProjectUploadData(hideSampleNames, uploadProbes, uploadSnps);
        // Creates the upload folder now, on the calling thread, so inProgress already sees it
        // while the worker prepares files.
        dataCreator.markStart(data.project());
        BdSwingxWorker<Boolean, Object> prepWorker = new BdSwingxWorker<Boolean, Object>() {
            @Override
            protected Boolean compute(ProgressDone progress) {
                try {
                    dataCreator.setFactors(factorsToUpload);
                    // Samples come from the table selection at the moment the worker runs, not at
                    // the moment the dialog closed.
                    List<Sample> selectedSamples = NexusCore.current().projectTableModel().getSelectedSamples();
                    return dataCreator.prepareFiles(selectedSamples, progress);
                } catch (UserInputException uie) {
                    // Rethrown as CompletionException with the same message, because compute
                    // declares no checked exceptions.
                    throw new CompletionException(uie.getMessage());
                }
            }

            @Override
            protected void finishUp(boolean cancelled) {
                ClientUserInstance.enableActivityListener(true);
                if (cancelled) {
                    dataCreator.deleteTmpDir();
                    return;
                }
                // Filled by prepareFiles when any sample exceeds the call limit; one entry is
                // enough to reject the whole upload and discard the prepared files.
                List<String> hugeSamples = dataCreator.hugeSamples();
                if(hugeSamples != null && !hugeSamples.isEmpty()) {
                    dataCreator.deleteTmpDir();
                    String message = "The following sample(s) have more than 10,000" +
                            " calls\nand cannot be submitted to Nexus DB<br>"
                            + HtmlUtil.toBreakedLines(hugeSamples) +
                            "\nPlease remove them from the project before proceeding.";
                    SwingxUIClient.getInstance().displayHtmlMessageDialog(message,
                            "Upload Rejected", false);
                    return;
                }
                ProjectUploadTransferPanel transmissionUI = new ProjectUploadTransferPanel(data,
                        NexusDBClient.get(user).createUploadTransfer());
                // The transfer reuses the same ProjectUploadData, so its upload folder must still
                // exist at this point.
                transmissionUI.startUpload(user, dataCreator, replace);
            }
        };
        prepWorker.start(true);
    }
}
