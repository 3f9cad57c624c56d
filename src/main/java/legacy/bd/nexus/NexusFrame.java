/*
 * Builds and runs the main application window. main splits the arguments, then either runs a batch
 * job and exits, or moves to the event thread to start the framework, install the program
 * behaviors, load options and create the frame. The constructor publishes itself in currentFrame,
 * installs the global UI client, records the command-line paths and builds the menus and
 * shortcuts, whose actions delegate to project, database and help operations. Once shown, the
 * frame either checks for annotation updates or opens or creates the project named on the command
 * line. Closing the window and choosing Exit both go through exit, which lets the workspace
 * prepare in a background worker before the process ends.
 */
package legacy.bd.nexus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.ProjectView;
import legacy.bd.framework.UISettings;
import legacy.bd.framework.autoupdate.CheckUpdateAction;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.framework.license.LicenseManager;
import legacy.bd.nexcommon.settings.ui.ProcessingTypeDialog;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexcommon.ui.ProjectInitiator;
import legacy.bd.nexus.action.LoginLogoutAction;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.ui.NewProjectPanel;
import legacy.bd.nexus.ui.action.ConvertIVGToTextAction;
import legacy.bd.nexus.ui.action.NewProjectAction;
import legacy.bd.nexus.ui.action.OpenProjectAction;
import legacy.bd.nexus.ui.action.OpenRecentProjectAction;
import legacy.bd.nexus.ui.action.SearchRepositoryAction;
import legacy.bd.nexus.ui.action.ShowProjectInfoAction;
import legacy.bd.nexus.ui.action.SubmitProjectAction;
import legacy.bd.nexus.ui.loader.WorkspacePane;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.OptionsDialog;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.WaterMark;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXFrame;

public class NexusFrame extends JXFrame {
	/**
	 * Set by the constructor, so it refers to the most recently created frame; the Options dialog
	 * uses it as its owner.
	 */
	public static NexusFrame currentFrame;
	public static final boolean ENABLE_NX_4_FEATURE = true;

	/**
	 * Created from mainPanel in initComponents; exit asks it to prepare for closing.
	 */
	private WorkspacePane wsPane;
	private NexusMainPanel mainPanel;
	/**
	 * Command-line values copied in the constructor and read only by processInputParams;
	 * openProjectPath takes precedence over the new-project values.
	 */
	private String newProjectPath;
	private String openProjectPath;
	private String organism;
	private String build;
	private String sampleConfigPath;
	/**
	 * Assigned inside addMenubar and then bound to F1 in initComponents, so addMenubar has to run
	 * before that binding or the key would map to null.
	 */
	private Action showUserManualAction;

	/**
	 * Order matters here: the global SwingxUIClient is created before NexusCore is handed it, and
	 * the command-line fields are copied before initComponents builds the UI.
	 */
	public NexusFrame(CommandLineOptions opts) {
		currentFrame = this;
		setTitle(AppInfo.baseTitle());
		getRootPaneExt().setStatusBar(new BdStatusBar());
		SwingxUIClient.createGlobalInstance(this);
		NexusCore.current().setInteractive(SwingxUIClient.getInstance());
		openProjectPath = opts.openProjectPath();
		newProjectPath = opts.newProjectPath();
		organism = opts.organism();
		build = opts.build();
		sampleConfigPath = opts.samplesPath();
		initComponents();
		setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
		// mainEdt sets DO_NOTHING_ON_CLOSE, so this listener's exit(0) is what actually ends the
		// program, and exit may decline.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exit(0);
			}
		});
		// In demo mode a DEMO watermark is installed globally and chromosome regions are masked
		// when displayed; otherwise the global watermark is cleared.
		boolean isDemo = CapabilityManager.isDemo();
		WaterMark.defaultWaterMark = isDemo ? new WaterMark("DEMO") : null;
		ChromosomeRegion.maskWhenDisplaying = isDemo;
		// The BlockingPane glass pane is shown at once and is told whether this is a demo run.
		setGlassPane(new BlockingPane(isDemo));
		getGlassPane().setVisible(true);
	}

	private void initComponents() {
		// The panel receives the inverse of writer capability and enables its third link only with
		// database capability.
		mainPanel = new NexusMainPanel(!CapabilityManager.isWriter());
		mainPanel.setEnableThridLink(CapabilityManager.isDB()); 
		wsPane = new WorkspacePane(mainPanel);
		mainPanel.setProjectInitiator(projectInitiator());
		addMenubar();
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		JPanel contentPane = (JPanel) getContentPane();
		// WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire whichever child component has focus.
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control O"), "Open Project");
		contentPane.getActionMap().put("Open Project",
			new AbstractAction("") {
				@Override public void actionPerformed(ActionEvent evt) {
					NewProjectPanel.openProject();
				}
			}
		);
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control R"), "Open Recent");
		contentPane.getActionMap().put("Open Recent",
			new AbstractAction("") {
				@Override public void actionPerformed(ActionEvent evt) {
					// Ctrl+R reopens the first entry of the recent-project list; with an empty
					// list, or a path that no longer exists, it does nothing.
					if (!UISettings.getRecentProjects().isEmpty()) {
						String project = UISettings.getRecentProjects().get(0);
						File file = new File(project);
						if (file.exists()) 
							NewProjectPanel.openProject(file);
					}
				}
			}
		);
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "User Manual");
		contentPane.getActionMap().put("User Manual",
			showUserManualAction
		);
	}

	/**
	 * Routes the main panel's create and open requests to NewProjectPanel; customOperation calls
	 * ClientUserInstance.getUser and ignores the result.
	 */
	private ProjectInitiator projectInitiator() {
		return new ProjectInitiator() {
			public void createNewProject() {
				NewProjectPanel.createNewProject();
			}

			public void openProject() {
				NewProjectPanel.openProject();
			}

			@Override public void customOperation() {
				ClientUserInstance.getUser();
			}
		};
	}

	/**
	 * Menus depend on capabilities: writers get New Project, Settings, Utilities and Submit, and
	 * the Nexus DB menu exists only with database capability.
	 */
	private void addMenubar() {
		JMenuBar menubar = new JMenuBar();
		// File menu
		JMenu fileMenu = new JMenu("File");
		menubar.add(fileMenu);
		if (CapabilityManager.isWriter()) 
			fileMenu.add(new NewProjectAction());
		fileMenu.add(new OpenProjectAction());
		final JMenu openRecentMenu = new JMenu("Open Recent Project");
		// The recent-projects submenu is rebuilt each time the mouse enters it, so it reflects the
		// current list without listening to the settings.
		openRecentMenu.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				populateRecentProjectMenu(openRecentMenu);
			}
		});
		fileMenu.add(openRecentMenu);
		fileMenu.addSeparator();
		if (CapabilityManager.isWriter()) {
			fileMenu.add(new AbstractAction("Settings") {
				public void actionPerformed(ActionEvent evt) {
					// Settings asks the installed behaviors for processing types when clicked, so
					// ProgramSpecificBehaviors must already be set, which mainEdt does before
					// creating the frame.
					ProcessingTypeDialog ptd = new ProcessingTypeDialog(NexusFrame.this, ProgramSpecificBehaviors.current().createProcessingTypes(), false);
					ptd.loadUserSettings();
					ptd.setVisible(true);
				}
			});
		}
		fileMenu.add(new AbstractAction("Options") {
			@Override public void actionPerformed(ActionEvent evt) {
				OptionsDialog dialog = new OptionsDialog(currentFrame);
				dialog.setModal(true);
				dialog.setVisible(true);
			}
		});
		if (CapabilityManager.isWriter()) {
			JMenu utilMenu = new JMenu("Utilities");
			utilMenu.add(new ConvertIVGToTextAction());
			fileMenu.add(utilMenu);
		}
		fileMenu.addSeparator();
		fileMenu.add(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent evt) {
				exit(0);
			}
		});
		// DB menu
		if (CapabilityManager.isDB()) {
			JMenu dbMenu = new JMenu("Nexus DB");
			dbMenu.add(new LoginLogoutAction());
			if (CapabilityManager.isWriter()) 
				dbMenu.add(new SubmitProjectAction());
			dbMenu.add(new ShowProjectInfoAction());
			dbMenu.add(new SearchRepositoryAction());
			menubar.add(dbMenu);
		}
		// Help menu
		JMenu helpMenu = new JMenu("Help");
		menubar.add(helpMenu);
		JMenuItem quickStartMenuItem = new JMenuItem(new AbstractAction("Quick Start Guide") {
			public void actionPerformed(ActionEvent evt) {
				BrowserControl.displayURL(AppInfo.appQuickStartGuide());
			} 
		});
		helpMenu.add(quickStartMenuItem);
		showUserManualAction =  new AbstractAction("User Manual") {
				public void actionPerformed(ActionEvent evt) {
					BrowserControl.displayURL(AppInfo.getInstance().getUserManual());
				} 
		};
		JMenuItem userManualMenuItem = new JMenuItem(showUserManualAction);
		helpMenu.add(userManualMenuItem);
		JMenuItem boilerPlateMethodsMenuItem = new JMenuItem(new AbstractAction("Boilerplate Methods") {
			public void actionPerformed(ActionEvent evt) {
				// The boilerplate document is given as a path relative to the working directory,
				// joined with the platform separator.
				BrowserControl.displayURL("docs" + File.separator + "NexusCopyNumberBoilerplateMethods.pdf");
			} 
		});
		helpMenu.add(boilerPlateMethodsMenuItem);
		helpMenu.addSeparator();
		JMenuItem updateMenuItem = new JMenuItem(new CheckUpdateAction());
		helpMenu.add(updateMenuItem);
		helpMenu.addSeparator();
		JMenuItem aboutMenuItem = new JMenuItem(new AbstractAction("About") {
			public void actionPerformed(ActionEvent evt) {
				CapabilityManager.showAbout(NexusFrame.this);
			} 
		});
		helpMenu.add(aboutMenuItem);
		menubar.add(Box.createHorizontalGlue());
		setJMenuBar(menubar);
	}

	/**
	 * Clears and refills the menu with one item per recent project, labelled by file name only.
	 * The full path is stored in the item's "project" client property, and one
	 * OpenRecentProjectAction instance serves every item.
	 */
	private void populateRecentProjectMenu(JMenu menu) {
		menu.removeAll();
		OpenRecentProjectAction action = new OpenRecentProjectAction();
		for(String proj : UISettings.getRecentProjects()) {
			JMenuItem menuItem = new JMenuItem(new File(proj).getName(), ProjectView.PROJECT_ICON);
			menuItem.putClientProperty("project", proj);
			menuItem.addActionListener(action);
			menu.add(menuItem);
		}
	}

	/**
	 * Arguments beginning with -NX are split off for the licensing framework and the rest go to
	 * the application options, so "-NXkey a" yields licence args ["-NXkey"] and app args ["a"].
	 */
	public static void main(String[] args) {
		// Forces the US locale for the whole run before anything is parsed or formatted.
		Locale.setDefault(Locale.US);
		final ArrayList<String> licArgs = new ArrayList<String>();
		final ArrayList<String> appArgs = new ArrayList<String>();
		for (String arg : args) {
			if (arg.startsWith("-NX")) licArgs.add(arg);
			else appArgs.add(arg);
		}
		final CommandLineOptions opts = new CommandLineOptions(
			appArgs.toArray(new String[0]),
			licArgs.toArray(new String[0])
		);
		if (opts.batch()) {
			// Batch mode never creates a window; the process exits with whatever code Batch.run
			// returns.
			System.exit(Batch.run(opts));
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mainEdt(opts, new NexusAppInfo(), new CNBehaviors());
					// The hook is registered after the frame is built; it saves all property
					// stores and closes the database client on JVM exit, including the System.exit
					// in exit.
					Runtime.getRuntime().addShutdownHook(new Thread() {
						@Override public void run() {
							BdPropertyManager.storeAll();
							NexusDBClient.close();
						}
					});
				}
			});
		}
	}

	// run from the EDT
	protected static void mainEdt(CommandLineOptions opts, AppInfo appInfo, Behaviors behavior) {
		// Startup order: framework and licensing come first, then behaviors, because
		// initializeOptionsData comes from them. Options are loaded before the frame so the UI
		// sees them, and processing-type settings are verified once the frame exists.
		FrameworkUtil.startUp(appInfo, opts.divertIO(), !opts.batch(), opts.getLicenseArgs()); // we need split out -NX arguments to
																					// pass to licensing framework
		ProgramSpecificBehaviors.setBehavior(behavior);
		OptionsData options = ProgramSpecificBehaviors.current().initializeOptionsData();
		options.addOptionsNode(new DisplayOptions());
		options.load();
		final NexusFrame nexusFrame = new NexusFrame(opts);
		CGHProcessingTypes.verifySettings();
		// Closing is left to the window listener so that exit can refuse or wait.
		nexusFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The frame takes 75% of the screen in each dimension and is centred.
		Dimension d = DialogUtil.getProportionalScreenDimension(0.75f, 0.75f);
		nexusFrame.setSize(d);
		nexusFrame.setLocation(DialogUtil.getCenteredDialogLocation(nexusFrame));
		// Annotation updates are checked only when settings call for them and not in development
		// mode; in that branch the command-line project parameters are not processed.
		boolean updateNeeded = UISettings.autoUpdateNeeded() && !AppInfo.devMode();
		if (updateNeeded) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AnnotationsUpdater updater = new AnnotationsUpdater(nexusFrame, false, true);
					updater.checkAnnotationUpdates();
				}
			});
		}
		else { // process params that were passed from command line
			nexusFrame.processInputParams();
		}
		nexusFrame.setVisible(true);
	}
	
	private void processInputParams() {
		// Deferred with invokeLater so it runs after mainEdt has made the frame visible.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// An open path wins; otherwise the new-project values are tried, which does
				// nothing when they are absent.
				if(openProjectPath != null) { //open project
					NexusLongRunningOperations.loadProject(new File(openProjectPath));
				} else { //create new project and load data
					createAndLoadSamples(newProjectPath, organism, build, sampleConfigPath);
				}
			}
			
		});
	}
	
	private void createAndLoadSamples(String projectPath, String species, String build, String samplesPath) {
		// A project is created only when path, species and build are all given; the samples file
		// is optional and is silently skipped when it does not exist.
		if(projectPath != null && species != null && build != null) {
			try {
				NexusCore.current().newProject(new File(projectPath), species, build);
				if(samplesPath != null) {
					File f = new File(samplesPath);
					if(f.exists()) {
						NexusLongRunningOperations.loadData(f);
					}
				}
			} catch (UserInputException uie) {
				// Invalid project input is shown to the user instead of propagating.
				UIClient.getInstance().displayMessage(uie.getMessage());
			}
		}
	}

	public void exit(final int code) {
		// Nothing happens if the UI client refuses to close.
		if (UIClient.getInstance().okToClose()) {
			// Licensing disconnect complaints are suppressed during shutdown and are restored in
			// failed if the worker fails.
			LicenseManager.setIgnoreServerDisconnected(true); // don't complain if licensing server is gone
			BdSwingxWorker<Boolean, Object> worker =
				new BdSwingxWorker<Boolean, Object>() {
					protected Boolean compute(ProgressDone progress) {
						try {
							// A RuntimeException here is reported and turns the result into false,
							// which keeps the process alive.
							wsPane.prepareClose(progress); // give the workspace a chance to prepare for closing
						}
						catch (RuntimeException rte) {
							UIClient.getInstance().reportUncaughtException(Thread.currentThread(), rte);
							return false;
						}
						return true;
					}

					protected void failed() {
						LicenseManager.setIgnoreServerDisconnected(false);
					}

					protected void finishUp(boolean cancelled) {
						// The process exits with the requested code only when bdGet() is true; the
						// exit time goes to standard error first.
						if (bdGet()) {
							Date date = new Date();
							System.err.println("Exited at " + date);
							System.exit(code);
						}
					}
				};
			worker.start(false);
		}
	}
}
