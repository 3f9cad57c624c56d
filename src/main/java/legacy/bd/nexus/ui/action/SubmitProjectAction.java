/*
 * Uploads the selected samples of the current project to the repository through
 * ProjectUploadController. actionPerformed runs a fixed chain of checks and prompts and returns at
 * the first that fails: demo license, upload already running, platform and keyword properties,
 * non-empty selection, active filters, partial selection, logged-in user and privacy consent. When
 * the project carries a Project_Id the user owns, the user chooses whether to replace it, and
 * go(user, replace) starts the upload.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;
import java.io.IOException;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.PrivacyWarningDialog;
import legacy.bd.client.upload.ProjectUploadController;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.net.User;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.action.ProjectAbstractAction;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class SubmitProjectAction extends ProjectAbstractAction {
    
    public SubmitProjectAction() {
        super("Submit Project");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        NexusCore core = NexusCore.current();
        Project project = core.data().project();
        
        if (CapabilityManager.isDemo()) {
            UIClient.getInstance().displayMessage("You cannot submit data to the repository with a demo license.", "Message");
            return;
        }
        
        ProjectUploadController uploadController = new ProjectUploadController(core.data());
        
        if (uploadController.inProgress()) {
            // A running upload is reported by throwing a CompletionException rather than by a
            // message box.
            throw new CompletionException("The upload of this project in progress");
        }
        
        String arrayPlatform = project.getProperties().getProperty("platforms");
        String keywords = project.getProperties().getProperty("keywords");
        // A property counts as absent when it is missing or only whitespace; when both are absent,
        // one combined message is shown.
        boolean arrayPlatformAbsent = (arrayPlatform == null || "".equals(arrayPlatform.trim()));
        boolean keywordAbsent = (keywords == null || "".equals(keywords.trim()));
        
        if (arrayPlatformAbsent && keywordAbsent) {
            UIClient.getInstance().displayMessage("You must specify the array platform and at least one keyword in Project Info\nto proceed with submission.", "Message");
            return;
        } else if (arrayPlatformAbsent) {
            UIClient.getInstance().displayMessage("You must specify the array platform in Project Info\nto proceed with submission.", "Message");
            return;
        } else if (keywordAbsent) {
            UIClient.getInstance().displayMessage("You must specify at least one keyword in Project Info\nto proceed with submission.", "Message");
            return;
        }
        
        int selSampleCount = core.projectTableModel().getSelectedSamples().size();
        
        if (selSampleCount == 0) {
            UIClient.getInstance().displayMessage("Samples must be selected for submission to Nexus DB.");
            return;
        }
        
        // notify user if data has been filtered
        if (OptionsData.getInstance().isAnyFilterSelected()) {
            // Any return value other than 0 (Yes) aborts.
            int retval = UIClient.getInstance().displayChoice("The project you are uploading has certain filters activated,\n" +
                    "only the filtered results will be uploaded.\n" +
                    "Do you want to continue.", "Warning", new String[] {"Yes", "No"});
            
            if (retval != 0) return;
        }
        
        // warn user if not all samples have been selected
        if (selSampleCount != core.projectTableModel().getRowCount()) {
            // Example: 3 of 10 rows selected gives "3 out of 10 samples have been selected...",
            // and a single sample uses "has".
            String message = selSampleCount + " out of " + core.projectTableModel().getRowCount() + 
            " samples " + (selSampleCount == 1 ? "has" : "have") + " been selected for submission to Nexus DB.\n" +
            "Do you want to continue?";
            int retval = UIClient.getInstance().displayChoice(message, "Warning", new String[] {"Yes", "No"});
            if (retval != 0) return;
        }
        
        User user = ClientUserInstance.getUser();
        // Without a logged-in user, the submission stops silently after all prompts above have
        // already been answered.
        if (user == null) return;
        
        PrivacyWarningDialog pwd = new PrivacyWarningDialog(SwingxUIClient.getFrame());
        boolean proceed = pwd.showWarning();
        
        /* Proceed only if user agrees */
        if (!proceed) return;
        
        // Stays false for a project without Project_Id or one the user does not own, so go
        // receives false.
        boolean replace = false; // default - not replace
        String projectId = project.getProperties().getProperty("Project_Id");
        
        // check whether project exists
        if (projectId != null) {
            NexusDBClient client = NexusDBClient.get(user);
            
            try {
                // Index 1 (No) stops the upload; every other return value from the choice sets
                // replace.
                if (client.isProjectOwned(projectId)) {
                    int retval = UIClient.getInstance().displayChoice(
                            "Project has already been submitted.\nDo you want to replace it?" , "Question", new String[] {"Yes", "No"});
                    
                    // don't upload
                    if (retval == 1) return;
                    // upload
                    replace = true;
                }
            } catch (UserInputException uie) {
                throw new CompletionException(uie);
            } catch (IOException ioe) {
                // Both lookup failures abort the submission as CompletionException; the
                // IOException case gets a message of its own.
                throw new CompletionException(ioe, "Error occured while checking projects existence in the database.");
            }
        }
        
        uploadController.go(user, replace);
    }

    @Override
    protected boolean enabledCondition() {
        // Enabled only when the table model reports the selected samples as processed.
        return NexusCore.current().projectTableModel().selectedSamplesProcessed();
    }
}
