/*
 * A tabbed pane that holds the UI for the current project and rebuilds its tabs in response to
 * NexusCore and login events. The constructor registers listeners: before a project change the
 * tabs are cleared and secondary frames disposed, after it the Data Set, Comparisons, External
 * Data and DB tabs are rebuilt, and when results are created the tabs are rebuilt again with the
 * results inserted before the DB tab. The loader field links these steps, since results are only
 * shown while it is set. The static instance refers to the most recently constructed pane.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.net.User;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalDataPanel;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHTabbedView;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.comparison.ComparisonPanel;
import legacy.bd.nexus.ui.db.DBPanel;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownManager;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.FailureAccumulator;

/**
 * Contains all GUI elements (including analysis results) associated with current project.
 * 
 */

public class WorkspacePane extends JTabbedPane {
    private static final String DATA_SET = "Data Set";
    private static final String COMPARISONS = "Comparisons";
    private static final String PROFILES = "Profiles";
    private static final String EXTERNAL_DATA = "External Data";
    private static final String DB = "Nexus DB";
    private static final String RESULTS = "Results";
    /**
     * Null until a pane is constructed; each constructor call overwrites it with the newest pane.
     */
    private static WorkspacePane instance;
    private SampleDataLoaderPanel loader;
    private List<Frame> openFrameList;
    private NexusMainPanel mainPanel;
    private CGHTabbedView resultTabs;
    /**
     * Guards the registration of the event-3 and RESULTS_CREATED listeners, so repeated project
     * changes do not add duplicate listeners.
     */
    private boolean projectListenersAdded;
    
    public WorkspacePane(NexusMainPanel parentPanel) {
    	super();
    	this.mainPanel = parentPanel;
    	
    	// Each frame added here gets a closing listener that disposes it and removes it from this
    	// list, so the list tracks only frames that are still open.
    	openFrameList = new ArrayList<Frame>() {
    		public boolean add(final Frame frame) {
    			frame.addWindowListener(new WindowAdapter() {
    				public void windowClosing(WindowEvent e) {
    					frame.dispose();
    					openFrameList.remove(frame);
    				}
    			});
    			return super.add(frame);
    		}
    	};
    	registerEvents();
    	
    	instance = this;
    }
    
	public static WorkspacePane instance() { return instance; }
    
    public CGHTabbedView resultsTabs() {
    	return resultTabs;
    }
    
	private void registerEvents() {
        ChangeListener prepareProjectChangedListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	// Runs before the project switches, so the old project's tabs and frames are gone
            	// before projectChanged repopulates.
            	mainPanel.showClip();
            	cleanCurrentProjectsUI();
            }
        };
    	NexusCore.current().addChangeListener(prepareProjectChangedListener, NexusCore.PREPARE_PROJECT_CHANGED);
    	
    	ChangeListener projectChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				projectChanged();
			}
		};
		NexusCore.current().addChangeListener(projectChangeListener, NexusCore.PROJECT_CHANGED);
		
        ChangeListener loginListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	User u = ClientUserInstance.getUserNoLogin();
            	// Only acts when a user is logged in; a logout leaves the tabs as they are.
            	if (u != null)
            		handleLoginChange();
            }
        };
    	ClientUserInstance.addStaticChangeListener(loginListener);
    }
	
	private void projectChanged() {
		// A non-null project has its location stored as the browse directory and its filter
		// options reset before the tabs are rebuilt; a null project shows the initial image
		// instead.
		Project proj = getCurrentProject();
		if (proj != null) {
			BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "project.browse.dir", proj.getLocation());
			OptionsData.getInstance().resetFilterOptions();
			populateGui();
		} else {
			this.mainPanel.showInitImage();
		}
	}
	
	private void handleLoginChange() {
		User user = ClientUserInstance.getUserNoLogin();
		if (user == null) return;
		// Applies only when no project is open and no DB tab exists yet. In that case the pane is
		// reduced to the DB tab, or left empty if the DB capability is off.
		if (Project.currentProject() == null && indexOfTab(DB) == -1) {
			removeAll();
			addDBPanel();
			mainPanel.setComponent(this);
		}
	}
	
	/**
	 * Expects a current project; currentProject is dereferenced for the frame title without a null
	 * check. Listeners on NexusCore are registered on the first call only and are never removed.
	 */
	private void populateGui() {
        loader = new SampleDataLoaderPanel(openFrameList);
		addTab(DATA_SET, loader);
		
		// Registered for event id 3 only on the first population. It drops the Results tab
		// whenever that event fires.
		if (!projectListenersAdded) NexusCore.current().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				closeResultsPane();
			}
		}, 3);
		Project currentProject = NexusCore.current().project();
		SwingxUIClient.getFrame().setTitle(AppInfo.baseTitle() + " - " + currentProject.getStringForTitle());
		
        addComparisonPanel(loader);
        addExternalDataPanel();
        // Data Set is selected before the DB tab is appended, so the DB tab stays last.
        setSelectedIndex(indexOfTab(DATA_SET));
        
        addDBPanel();
        
		mainPanel.setComponent(this);
		
		registerProjectEvents();
	}
	
	private void registerProjectEvents() {
        ChangeListener resultsCreated = new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
        		handleResultsCreated();
        	}
        };
        // The flag is set only after both one-time registrations have been attempted.
        if (!projectListenersAdded)
        	NexusCore.current().addChangeListener(resultsCreated, NexusCore.RESULTS_CREATED);
        projectListenersAdded = true;
	}
	
	private void handleResultsCreated() {
    	// A null loader means the project UI has been cleared and not yet rebuilt, so any results
    	// that arrive are ignored.
    	if (loader == null) return;
    	FailureAccumulator.getInstance().setShowFailures(true);
    	NexusCore core = NexusCore.current();
    	CGHTabbedView view = new CGHTabbedView(core.results(), core.projectTableModel(), loader.getVisibleFactors());
		showResultsPanel(view);
	}
	
	private void cleanCurrentProjectsUI() {
		SampleDrillDownManager.instance().closeAllFrames();

		removeAll();
		
		// The main frame title is reset before the frame sweep below, so the main frame passes the
		// base-title check and is kept.
		SwingxUIClient.getFrame().setTitle(AppInfo.baseTitle());
		
		if (openFrameList != null && !openFrameList.isEmpty()) {
			for (Frame frame: openFrameList) {
				if (frame != null)
					frame.dispose();
			}
			openFrameList.clear();
		}
		
		// Second sweep over all application frames: every titled frame whose title does not start
		// with the base title is disposed, and untitled frames are skipped.
		Frame[] frames = Frame.getFrames();
		for (Frame f: frames) {
			if (f.getTitle() == null || "".equals(f.getTitle())) continue;
			if (!f.getTitle().startsWith(AppInfo.baseTitle())) {
				f.dispose();
			}
		}
		
		// Clearing the loader makes handleResultsCreated a no-op until populateGui runs again.
		loader = null;
	}
	
	private Project getCurrentProject() {
		return NexusCore.current().project();
	}
    
    private void showResultsPanel(JComponent results) {
    	// Requires a Data Set tab; the existing tab components are captured before removeAll and
    	// then re-added in the fixed order Data Set, Comparisons, Profiles, External Data,
    	// results, DB.
    	Component dataSetComp = getComponentAt(indexOfTab(DATA_SET));
    	Component compPanel = null;
    	int tabIndex = indexOfTab(WorkspacePane.COMPARISONS);
    	if (tabIndex != -1)
    		compPanel = getComponentAt(tabIndex);
    	Component profPanel = null;
    	tabIndex = indexOfTab(WorkspacePane.PROFILES);
    	if (tabIndex != -1)
    		profPanel = getComponentAt(tabIndex);
    	tabIndex = indexOfTab(WorkspacePane.EXTERNAL_DATA);
    	Component extDataPanel = null;
    	if (tabIndex != -1)
    		extDataPanel = getComponentAt(tabIndex);
    	tabIndex = indexOfTab(DB);
    	Component dbPanel = null;
    	if (tabIndex != -1)
    		dbPanel = getComponentAt(tabIndex);
    	removeAll();
    	addTab(DATA_SET, dataSetComp);
    	if (compPanel != null) {
    		addTab(WorkspacePane.COMPARISONS, compPanel);
    	}
    	if (profPanel != null) {
    		addTab(WorkspacePane.PROFILES, profPanel);
    	}
    	if (extDataPanel != null) {
    		addTab(WorkspacePane.EXTERNAL_DATA, extDataPanel);
    	}
    	// A JTabbedPane result contributes each of its tabs under its own title, and resultTabs is
    	// left unchanged. Any other result gets a single Results tab and is stored as resultTabs,
    	// which requires it to be a CGHTabbedView.
    	if (results instanceof JTabbedPane) {
    		JTabbedPane tabs = (JTabbedPane)results;
    		int restabs = tabs.getTabCount();
    		for (int i = 0; i < restabs; i++) {
    			String tit = tabs.getTitleAt(i);
    			addTab(tit, tabs.getComponentAt(i));
    		}
    	} else {
	    	addTab(RESULTS, results);
	    	this.resultTabs = (CGHTabbedView)results;
    	}
    	if (dbPanel != null) {
    		addTab(WorkspacePane.DB, dbPanel);
    	}
    	
        // Selects the last results tab, which sits just before DB when DB exists. For example,
        // with Data Set, Comparisons, Results and DB there are 4 tabs, so index 2 is selected.
        setSelectedIndex(getComponentCount() - (dbPanel != null ? 2 : 1));
    }
    
    private void closeResultsPane() {
    	// Only a tab titled Results is removed; tabs copied from a tabbed result keep their own
    	// titles and remain. Data Set is always first, so index 0 selects it.
    	int index = indexOfTab(RESULTS);
    	if (index >= 0)
    		remove(index);
    	index = indexOfTab(DATA_SET);
    	if (index >= 0)
    		setSelectedIndex(0);
    }
    
    private void addComparisonPanel(final SampleDataLoaderPanel loader) {
    	if (!CapabilityManager.enableComparisonComp()) return;
    	ComparisonPanel comparisonPanel = new ComparisonPanel(
    			getCurrentProject(), loader.getProjectTableModel(), openFrameList);
        addTab(COMPARISONS, comparisonPanel);
    }
    
	private void addExternalDataPanel() {
    	if (!CapabilityManager.enableExternalDataComp()) return;
    	ExternalDataPanel externalDataPanel = new ExternalDataPanel(getCurrentProject().externalDataManager());
        addTab(EXTERNAL_DATA, externalDataPanel);
    }
	
	private void addDBPanel() {
		if (CapabilityManager.isDB())
			addTab(DB, DBPanel.create());
	}
    
    public void prepareClose(Progress progr) {
		// Tabs and frames are cleared before the core closes the project.
		cleanCurrentProjectsUI();
    	NexusCore.current().close(progr);
		
    }

}
