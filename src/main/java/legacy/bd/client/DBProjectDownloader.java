/*
 * Downloads every sample of the selected database projects into the open project, creating a new
 * project first if none is open. download checks that the projects share one organism build and
 * match the open project's species and build, logs in, asks the server which projects the user may
 * not download, queries each project's samples, then hands the sample list to
 * performSampleDownload, which runs the download in a BdSwingxWorker. Subclasses supply setupUI
 * and restoreUI, which run before the worker starts and when it finishes. Failed checks show a
 * message and return; remote and input errors become CompletionException.
 */
package legacy.bd.client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.framework.ProgressDone;
import legacy.bd.net.User;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

public abstract class DBProjectDownloader {

    /**
     * Runs on the calling thread just before the background download starts.
     */
    public abstract void setupUI();
    /**
     * Runs from the worker's finishUp, whether or not the download was cancelled.
     */
    public abstract void restoreUI();
    
    
    /**
     * The list needs at least one entry, since the organism build is read from the first one.
     */
    public void download(Window window, final List<DBProjectAndInfo> projectList) {
        // Checking neighbour pairs is enough because equality carries along the list: for builds
        // X, X, Y the first pair passes and the second pair stops the download.
        for(int i=0; i<projectList.size()-1; i++) {
            if(!projectList.get(i).project.organism.equals(projectList.get(i+1).project.organism)) {
                SwingxUIClient.getInstance().displayMessage(window, "Selected projects must be from the same organism and build.", "Message");
                return;
            }
        }
        // Species and build are compared separately, but either mismatch shows the same message
        // and stops.
        if(Project.currentProject() != null) {
            OrganismBuild orgBuild = projectList.get(0).project.organism;
            Organism currentOrg = Project.currentProject().getOrganism();
            if(!orgBuild.species().equals(currentOrg.species())) {
                SwingxUIClient.getInstance().displayMessage(window, "Organism of project(s) selected for download does not\n" +
                						"match the organism of the currently open project.", "Message");
                return;
            }
            if(!orgBuild.build().equals(currentOrg.build())) {
                SwingxUIClient.getInstance().displayMessage(window, "Organism of project(s) selected for download does not\n" +
						"match the organism of the currently open project.", "Message");
                return;
            }
        }
        
        // Null means the login was cancelled or failed, and the login code has already told the
        // user.
        User user = ClientUserInstance.getUser();
        if(user == null) {
            return;
        }
        NexusDBClient client = NexusDBClient.get(user);
        if(client == null) {
            return;
        }
        
        try {
            // filter out the projects that are not downloadable
            Set<String> projectIds = new HashSet<String>(projectList.size());
            for(DBProjectAndInfo project : projectList) {
                projectIds.add(project.project.id);
            }
            // Sends the project IDs as a set, so duplicate selections are asked about once; any
            // IDs returned abort the whole download.
            Set<String> undownloadableProjects = client.undownloadableProjects(projectIds);
            if(!undownloadableProjects.isEmpty()) {
                String msg = "You do not have the permission to download the following projects." +
                                    "<br>Please unselect these projects and try again.<br>" +
                                    StringUtil.separate(undownloadableProjects, "<br>");
                // The message needs a Frame or Dialog owner; a window that is neither reaches the
                // else branch with a null dialog.
                Frame frame = (window instanceof Frame ? (Frame)window : null);
                Dialog dialog = (window instanceof Dialog ? (Dialog)window : null);
                if (frame != null) {
                    SwingxUIClient.getInstance().displayHtmlMessageDialog(frame, msg, "Message", false);
                } else {
                    SwingxUIClient.getInstance().displayHtmlMessageDialog(dialog, msg, "Message", false);
                }
                return;
            }
            
            // list all the samples for the specified projects
            List<String> sampleIds = new ArrayList<String>();
            // owners runs parallel to sampleIds: entry i is the owner of the project holding
            // sample i, so both lists must grow together, e.g. three samples from a project owned
            // by O add three IDs and three copies of O.
            List<String> owners = new ArrayList<String>();
            for(DBProjectAndInfo project : projectList) {
                // Each project's samples are fetched with a query on its ID, using the project's
                // organism and public flag.
                String query = "projectid=" + project.project.id;
                SampleAndProjectListResponse response = client.query(project.project.organism, query, null, project.info.isPublic());
                for(DBSample sample : response.samples()) {
                    sampleIds.add(sample.id);
                    owners.add(project.info.owner);
                }
            }
            // The new project is created only after every sample query has succeeded, so a remote
            // failure leaves no empty project behind.
            if(Project.currentProject() == null) {
                OrganismBuild orgBuild = projectList.get(0).project.organism;
                File file = getProjectDirectory(window);
                // Null means the project dialog was cancelled or closed, so nothing is created or
                // downloaded.
                if(file == null) {
                    return;
                }
                NexusCore.current().newProject(file, orgBuild.species(), orgBuild.build());
            }
            performSampleDownload(window, sampleIds, owners);
        } catch(RemoteException ex) {
            throw new CompletionException(ex);
        } catch (UserInputException ex) {
            throw new CompletionException(ex);
        }
    }

    private void performSampleDownload(Window window, final List<String> sampleIds, final List<String> owners) {
        setupUI();
        // compute performs the download with the worker's progress object; finishUp hands control
        // back to the subclass to restore its UI.
        new BdSwingxWorker(SwingxUIClient.getFrame(), true) {
            protected Object compute(ProgressDone progress) {
                NexusCore.current().downloadSamples(sampleIds, owners, progress, false, null);
                return null;
            }
            protected void finishUp(boolean cancelled) {
                DBProjectDownloader.this.restoreUI();
            }
        }.start(true);
    }
    
    /**
     * Shows a modal dialog for a project name and parent directory and returns the directory
     * joined with the name, or null when the user does not confirm.
     */
    private File getProjectDirectory(Window window) {
        final JDialog dialog = new JDialog(window);
        // A one-element array lets the anonymous Ok action set a flag that the enclosing method
        // reads after the dialog closes, because captured locals must be final.
        final boolean[] accepted = { false };
        dialog.setTitle("Create New Project");
        
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "[]5[grow]5[]", "[]10[]"));
        
        panel.add(new JLabel("Project Name"));
        final JTextField nameField = new JTextField();
        panel.add(nameField, "growx,span,wrap");
        
        panel.add(new JLabel("Location"));
        final JTextField directoryField = new JTextField();
        // The location can only be filled through the Browse directory chooser.
        directoryField.setEditable(false);
        panel.add(directoryField, "growx");
        panel.add(new JButton(new AbstractAction("Browse") {
            public void actionPerformed(ActionEvent evt) {
                File dir = FileUtil.specifyDirectory(dialog, "Select project location", null);
                if (dir != null) {
                    directoryField.setText(dir.getPath());
                }
            }
        }), "wrap");
        dialog.getContentPane().add(panel);
        
        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
            new AbstractAction("Ok") {
                public void actionPerformed(ActionEvent evt) {
                    String directory = directoryField.getText();
                    String name = nameField.getText();
                    
                    // Both fields must be non-blank; the existence check below joins the text as
                    // typed, while the returned File uses the trimmed text.
                    if (directory == null || "".equals(directory.trim()) ||
                        name == null || "".equals(name.trim())) {
                        
                        SwingxUIClient.getInstance().displayMessage(dialog, "Invalid input.", "Error");
                        
                    } else if (new File(directory, name).exists()) {
                        SwingxUIClient.getInstance().displayMessage(dialog, "Project '" + name + "' already exists at the specified location.", "Error");
                    
                    } else {
                        // This is the only place the flag becomes true; closing the dialog from
                        // its title bar leaves it false.
                        accepted[0] = true;
                        dialog.dispose();
                    }
                }
            },
            new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent evt) {
                    directoryField.setText("");
                    nameField.setText("");
                    dialog.dispose();
                }
            }
        }, true, 5);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        // Being modal, setVisible blocks until an action disposes the dialog, so the fields are
        // read only after the user has finished.
        dialog.setModal(true);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.15));
        dialog.setLocation(DialogUtil.getCenteredLocation(window, dialog));
        dialog.setVisible(true);
        
        // the dialog was cancelled or closed unless Ok accepted a name and location
        return (!accepted[0] || "".equals(directoryField.getText()) || "".equals(nameField.getText())
                    ? null
                    : new File(directoryField.getText().trim(), nameField.getText().trim()));
    }
}
