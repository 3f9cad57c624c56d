/*
 * Builds the main window of the expression analysis application and starts it from the command
 * line. main parses the options, starts the framework, creates the frame and the global UI client,
 * verifies processing settings, and sizes and centers the window. It then queues loading of the
 * requested project and array configuration and shows the window. Most menu actions work on the
 * currently open NexprProject or the global NexprSettings, and several refuse to run when no
 * project is open. prepareClose closes any open project and then saves the settings.
 */
package legacy.bd.nexpr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.autoupdate.CheckUpdateAction;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.annotations.SelectedExternalGeneSets;
import legacy.bd.nexcommon.settings.ui.ProcessingTypeDialog;
import legacy.bd.nexcommon.ui.CommonOptionsDialog;
import legacy.bd.nexcommon.ui.NFrame;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexcommon.ui.options.EnrichmentSetsSelectionPanel;
import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.nexcommon.ui.options.ImageSavingOptionsPane;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.nexpr.settings.ProbeFilterSettings;
import legacy.bd.nexpr.ui.ComparisonDefaultsDialog;
import legacy.bd.nexpr.ui.options.ArrayAnalysisSettingsPanel;
import legacy.bd.nexpr.ui.options.ClusteringOptionsPanel;
import legacy.bd.nexpr.ui.options.FilterProbesOptionsPanel;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;

/**
 * The frame containing the NexusExpPane
 */
@SuppressWarnings("serial")
public class NexusExpFrame extends NFrame {
	/**
	 * Shared by the File menu item and the Ctrl+F10 key binding, so both trigger the same
	 * open-project behaviour.
	 */
	private Action openProjectAction;

	/**
	 * Taken from the command line at construction and used only when processInputParams queues the
	 * initial data load.
	 */
	private String projectPath;
	private String arrayConfigPath;

	// assigned in initComponents();
	NexusExpPane nexusPane;

	/**
	 * Only records the startup paths; the panes and menus are built in initComponents.
	 */
	public NexusExpFrame(NexprCommandLineOptions opts) {
		projectPath = opts.newProjectPath();

		arrayConfigPath = opts.arraysPath();
	}

	@Override
	protected void initComponents() {
		nexusRoot = new NexusMainPanel();

		// The pane is created before the actions and menu are built, and it is registered as the
		// root panel's project initiator.
		nexusPane = new NexusExpPane(nexusRoot);
		nexusRoot.setProjectInitiator(nexusPane);

		openProjectAction = new AbstractAction("Open Project") {
			public void actionPerformed(ActionEvent evt) {
				nexusPane.openProject();
			}
		};

		addMenu();

		// Casts the content pane to JPanel. WHEN_IN_FOCUSED_WINDOW makes Ctrl+F10 work whichever
		// component in the window has focus. The "Open Project" string links the input map entry
		// to the action map entry.
		JPanel contentPane = (JPanel) getContentPane();

		contentPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control F10"), "Open Project");
		contentPane.getActionMap().put("Open Project", openProjectAction);
	}

	/**
	 * A project may not be open, hence the null check. The project is closed before the
	 * application-wide settings are saved.
	 */
	protected void prepareClose() {
		if (NexprProject.currentProject() != null) {
			NexprProject.currentProject().closeProject();
		}

		NexprSettings.currentSettings().save();
	}

	private void addMenu() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");

		// ** File Menu **
		menu.add(new JMenuItem(new AbstractAction("New Project") {
			public void actionPerformed(ActionEvent evt) {
				nexusPane.createNewProject();
			}
		}));

		menu.add(new JMenuItem(openProjectAction));

		menu.addSeparator();

		menu.add(new JMenuItem(new AbstractAction("Preprocessing Settings") {
			public void actionPerformed(ActionEvent evt) {
				// Needs no open project. The stored user settings are loaded into the dialog
				// before it is shown.
				ProcessingTypeDialog ptd = new ProcessingTypeDialog(NexusExpFrame.this, new ExpProcessingTypes(), false);
				ptd.loadUserSettings();
				ptd.setVisible(true);
			}
		}));

		menu.add(new JMenuItem(new AbstractAction("Processing Settings") {
			public void actionPerformed(ActionEvent e) {
				if (NexprProject.currentProject() == null) {
					UIClient.getInstance().displayMessage("Project must be open to change settings.");
					return;
				}

				// Edits the open project's array analysis settings, with the project's array
				// factors given to the panel as choices.
				ArrayAnalysisSettings settings = NexprProject.currentProject().settings().arrayAnalysis();
				Set<String> factors = NexprProject.currentProject().arrayFactors();

				ArrayAnalysisSettingsPanel panel = new ArrayAnalysisSettingsPanel(factors, settings, false);

				// The panel is passed in both the view and the model positions.
				CommonOptionsDialog d = new CommonOptionsDialog(NexusExpFrame.this, panel, panel);

				d.setVisible(true);
			}
		}));

		menu.addSeparator();

		menu.add(new JMenuItem(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent evt) {
				exit();
			}
		}));

		menuBar.add(menu);

		// ** Options Menu **
		menu = new JMenu("Options");

		menu.add(new JMenuItem(new AbstractAction("Comparison Defaults") {
			public void actionPerformed(ActionEvent e) {
				ComparisonDefaultsDialog dialog = new ComparisonDefaultsDialog(NexusExpFrame.this);
				dialog.setVisible(true);
			}
		}));

		// Filter Probes
		menu.add(new JMenuItem(new AbstractAction("Filter Probes") {
			public void actionPerformed(ActionEvent e) {
				if (NexprProject.currentProject() == null) {
					UIClient.getInstance().displayPlainMessage("Please open a project to set its filtering options.");
					return;
				}

				// The panel is filled from the project's current probe filter values, and the
				// settings object itself is the dialog's model.
				ProbeFilterSettings options = NexprProject.currentProject().settings().probeFilterSettings();
				FilterProbesOptionsPanel panel = new FilterProbesOptionsPanel(options.filterProbes(), options.getFilterProbeVariance(),
						options.filterLowIntensityProbes(), options.getLowIntensityProbeVal(), options.getSamplePercentage());

				CommonOptionsDialog dialog = new CommonOptionsDialog(NexusExpFrame.this, panel, options);

				dialog.setVisible(true);

				// Probe filtering is rerun only when the dialog reports that the model was
				// updated.
				boolean modelUpdated = dialog.modelUpdated();

				if (modelUpdated) {
					nexusPane.performProbeFiltering();
				}
			}
		}));

		// Clustering options
		menu.add(new JMenuItem(new AbstractAction("Clustering") {
			public void actionPerformed(ActionEvent e) {
				if (NexprProject.currentProject() == null) {
					UIClient.getInstance().displayPlainMessage("Please open a project to set its clustering options.");
					return;
				}

				// The clustering panel is given the project's probe filter settings as its model.
				ClusteringOptionsPanel panel = new ClusteringOptionsPanel();

				ProbeFilterSettings settings = NexprProject.currentProject().settings().probeFilterSettings();

				CommonOptionsDialog dialog = new CommonOptionsDialog(NexusExpFrame.this, panel, settings);
				dialog.setVisible(true);
			}
		}));

		// External Gene Sets
		if (SelectedExternalGeneSets.hasData()) {
			// This item exists only if gene set data was present when the menu was built.
			menu.add(new JMenuItem(new AbstractAction("Enrichment Sets") {
				public void actionPerformed(ActionEvent e) {

					SelectedExternalGeneSets options = new SelectedExternalGeneSets();

					EnrichmentSetsSelectionPanel selPanel = new EnrichmentSetsSelectionPanel(options);

					// The dialog is shown only when the panel has context. Afterwards, any open
					// project's external gene sets are invalidated so they reflect the new
					// selection.
					if (selPanel.hasContext()) {
						CommonOptionsDialog dialog = new CommonOptionsDialog(NexusExpFrame.this, selPanel, options);

						dialog.setVisible(true);

						if (NexprProject.currentProject() != null) {
							NexprProject.currentProject().annotations().invalidateExternalGeneSets();
						}
					}
				}
			}));
		}

		// Image Saving options
		menu.add(new JMenuItem(new AbstractAction("Image Saving Options") {
			public void actionPerformed(ActionEvent e) {
				ImageSavingOptions settings = NexprSettings.currentSettings().imageSavingOptions();
				ImageSavingOptionsPane panel = new ImageSavingOptionsPane(settings);

				// Uses the global settings as the model, so this works with no project open.
				CommonOptionsDialog dialog = new CommonOptionsDialog(NexusExpFrame.this, panel, NexprSettings.currentSettings());

				dialog.setVisible(true);
			}
		}));

		// miRNA databases administration
		menu.add(new JMenuItem(new AbstractAction("miRNA Analysis") {

			public void actionPerformed(ActionEvent e) {
				if (NexprProject.currentProject() == null) {
					UIClient.getInstance().displayPlainMessage("Please open a miRNA project to set the miRNA Analysis options.");
					return;
				}

				// The literal comes first, so a null project type counts as not miRNA and does not
				// throw.
				if (!"miRNA".equals(NexprProject.currentProject().getProjectType())) {
					UIClient.getInstance().displayPlainMessage("miRNA Analysis options can be set only for miRNA project type.");

					return;
				}
				
				nexusPane.displaymiRNATargetDBs();
			}
		}));

		menuBar.add(menu);

		// ** Help Menu **
		menu = new JMenu("Help");

		JMenuItem quickStartMenuItem = new JMenuItem(new AbstractAction("Quick Start Guide") {

			public void actionPerformed(ActionEvent evt) {
				// The quick start address comes from a static accessor, and the manual address
				// from the AppInfo instance.
				BrowserControl.displayURL(AppInfo.appQuickStartGuide());
			}
		});
		menu.add(quickStartMenuItem);

		JMenuItem userManualMenuItem = new JMenuItem(new AbstractAction("User Manual") {

			public void actionPerformed(ActionEvent evt) {
				BrowserControl.displayURL(AppInfo.getInstance().getUserManual());
			}
		});
		menu.add(userManualMenuItem);

		menu.addSeparator();

		menu.add(new JMenuItem(new CheckUpdateAction()));

		menu.add(new JMenuItem(new AbstractAction("About") {
			public void actionPerformed(ActionEvent evt) {
				CapabilityManager.showAbout(NexusExpFrame.this);
			}
		}));

		menuBar.add(menu);

		setJMenuBar(menuBar);
	}

	/**
	 * Queues the load on the event dispatch thread instead of running it on the calling thread.
	 */
	private void processInputParams() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				nexusPane.loadData(projectPath, arrayConfigPath);
			}
		});
	}

	// ** Main **
	public static void main(String[] args) {

		// Sets the default locale to US before anything else runs, so later locale-dependent
		// formatting and parsing use US conventions.
		Locale.setDefault(Locale.US);

		NexprCommandLineOptions opts = new NexprCommandLineOptions(args);
		// The framework is started before any frame is created.
		FrameworkUtil.startUp(new NexprAppInfo(), opts.divertIO(), true);

		NexusExpFrame nexusExpFrame = new NexusExpFrame(opts);

		// Menu actions call UIClient.getInstance(), so the global instance is created here with
		// this frame before the window is shown.
		SwingxUIClient.createGlobalInstance(nexusExpFrame);

		// verify settings here.
		ExpProcessingTypes.verifySettings();

		// The close button no longer disposes the window by itself.
		nexusExpFrame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Makes the window 75% of the screen in each direction; for example, a 1920x1080 screen
		// gives 1440x810.
		Dimension d = DialogUtil.getProportionalScreenDimension(0.75f, 0.75f);

		nexusExpFrame.setSize(d);
		// The size is set first because the centered location is worked out from the frame's size.
		nexusExpFrame.setLocation(DialogUtil.getCenteredDialogLocation(nexusExpFrame));

		// The load is queued before the window is made visible.
		nexusExpFrame.processInputParams();

		nexusExpFrame.setVisible(true);
	}
}
