/*
 * Tabbed pane that creates, opens and loads projects, then refreshes its view once the current
 * project changes. Both the new-project path and the open-project path end in loadAndSetProject.
 * That method closes the current project through the subclass, runs the load or creation in a
 * worker, and then calls projectChanged. projectChanged stores the project location as the next
 * browse folder and hands the project to the subclass's populateGui, or shows the initial image
 * when no project is current.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.ProjectView;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.NewProjectPanel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.UserInputException;

public abstract class AbstractNexusPane extends JTabbedPane {

	private static final String PROJECT_OPEN_FAILURE_MSG = "Unable to Open Project";
	
	protected NexusMainPanel mainPane;
	
	protected AbstractNexusPane(NexusMainPanel parent) {
		super();
		mainPane = parent;
	}
	
	/**
	 * Starts the new-project dialog in the last saved browse folder, or in the user's home
	 * directory when no folder has been stored yet.
	 */
	protected void createNewProject() {
		String workLocStr = BdPropertyManager.get(
				UIConstants.UI_SETTINGS_FILE, "project.browse.dir");
		File workLoc;
		if (workLocStr == null) {
			workLoc = new File(System.getProperty("user.home"));
		} else {
			workLoc = new File(workLocStr);
		}
		createProjectDialog(workLoc);
	}
	
	private void createProjectDialog(File baseLocation) {
		final JFrame mainFrame = SwingxUIClient.getFrame();
		// The dialog is modal, so setVisible(true) below blocks until the panel's doClose hides
		// it; the window close button is set to do nothing, so doClose is the way out.
		final JDialog d = new JDialog(mainFrame, "Create new Project", true);
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);		
		d.getContentPane().setLayout(new BorderLayout());
		final NewProjectPanel panel = new NewProjectPanel(baseLocation,Organism.organismNames()) {
			protected void doClose() {
				d.setVisible(false);
			}
		};
		d.getContentPane().add(panel, BorderLayout.CENTER);
		d.pack();
		d.setLocation(DialogUtil.getCenteredLocation(mainFrame,d));
		d.setVisible(true);
		// Only a dialog that was not cancelled creates a project, at projectName inside
		// projectLocation, with the chosen organism and build; e.g. location /data and name study1
		// give /data/study1.
		if (!panel.canceled()){
			File f = new File(panel.getProjectLocation(), panel.getProjectName());
			loadAndSetProject(f,panel.getSelectedOrganism(),panel.getSelectedBuild());
		}
	}
	
	/**
	 * Reads the project now current in the core rather than taking one as a parameter, so the view
	 * follows whatever the last load left behind, including no project.
	 */
	protected void projectChanged() {
		Project proj = NexusCore.current().project();
		if (proj != null) {
			// Note that this prop is saved into the UI settings file.
			BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE,
					"project.browse.dir", proj.getLocation());
			populateGui(proj);
		} else {
			mainPane.showInitImage();
		}
	}
	
	/**
	 * Asks the user for a project folder, starting in the saved browse folder; a null choice is
	 * returned as is, and a filesystem root, which has no parent, is refused with a message and a
	 * null result.
	 */
	protected File getProjectFolder() {
		ProjectView browser = new ProjectView();
		File file = browser.specifyProjectDirectory(SwingxUIClient.getFrame(), "Select Project Folder",
					BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,	"project.browse.dir"));

		if (file != null) {
			File parent = file.getParentFile();
			if (parent == null){
			    UIClient.getInstance().displayMessage("Root directory can not be a Nexus project directory",PROJECT_OPEN_FAILURE_MSG);
			    return null;
			}
		}
		return file;
	}
	
	protected void openProject() {
		File file = getProjectFolder();
		if (file != null) {
			// Only folders recognised as projects are loaded; the null organism and build make the
			// load open the existing project instead of creating one.
			if(Project.isProject(file)) {
				loadAndSetProject(file,null,null);
			}
			else{
			    UIClient.getInstance().displayMessage("Not a Nexus project directory",PROJECT_OPEN_FAILURE_MSG);
			}
		}
	}
	
	/**
	 * The current project is closed first through the subclass; the worker then opens or creates
	 * the new one and refreshes the view afterwards.
	 */
	public void loadAndSetProject(final File file, final String org, final String build) {
		closeCurrentProject();			  
		BdSwingxWorker worker = new BdSwingxWorker(false) {
		    Project proj;
			protected Object compute(ProgressDone progressAdapter) {				
				try {
					// A UserInputException is shown to the user as a message and not rethrown, so
					// compute still returns normally.
					openToProfile(file,org,build);
				} catch (UserInputException uie) {
					UIClient.getInstance().displayMessage(uie.getMessage());
				}
				return null;
			}

			// The cancelled flag is ignored, so each call refreshes the view through
			// projectChanged.
			protected void finishUp(boolean cancelled) {
				projectChanged();
			}
		};		
		worker.start(false);
	}	
	
	/**
	 * A null organism selects loading an existing project from the folder; any organism creates a
	 * new project there with that organism and build.
	 */
	private Project openToProfile(File file, String org, String build) throws UserInputException {
		Project proj = null;
		if(org==null) NexusCore.current().loadProject(file);
		else NexusCore.current().newProject(file, org, build);
		return proj;
	}	
	
	/**
	 * Populates the GUI after a new {@code Project} has been opened or created.
	 * 
	 * @param p - Study-centric project data structure which contains linkage
	 *            to data, result data, and analysis types.
	 */
	protected abstract void populateGui(Project p);	
	
	/**
	 * Called before each load, so the subclass can release the project it currently shows.
	 */
	protected abstract void closeCurrentProject();
}
