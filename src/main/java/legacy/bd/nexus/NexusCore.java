/*
 * Holds a project session reachable through the shared instance returned by current(). That
 * session owns the data core, the project table model, the persisted UI state and the latest
 * display model, and sends change events to listeners registered per event type. Loading or
 * creating a project first fires PREPARE_PROJECT_CHANGED and saves and closes any open data core.
 * It then builds a new data core, rebuilds the UI state and table model in initialize, and fires
 * PROJECT_CHANGED even if a step threw. Analysis processes the selected samples through the data
 * core, loads probe summaries, builds the display model and fires RESULTS_CREATED. The class also
 * receives data-model callbacks and forwards them to the table model.
 */
package legacy.bd.nexus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeListener;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.UISettings;
import legacy.bd.net.User;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMappingManager;
import legacy.bd.nexus.io.indexed.ProbeSummarizer;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.nexus.ui.ProjectUIState;
import legacy.bd.nexus.ui.loader.ProjectListener;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.Interactive;
import legacy.bd.util.UserInputException;

public class NexusCore implements NexusSampleDataModelListener {
    /**
     * Event type codes handed to ChangeManagerGroup; the int given to addChangeListener selects
     * which of these events a listener receives.
     */
    public static final int PREPARE_PROJECT_CHANGED = 0;
    public static final int PROJECT_CHANGED = 1;
    public static final int RESULTS_CREATED = 2;
	public static final int RESULTS_INVALIDATED = 3;
	public static final int RESULTS_NOT_AFFECTED = -1;

    /**
     * Created eagerly when the class loads, and current() returns only this instance, although the
     * public constructor can make others.
     */
    private static NexusCore current = new NexusCore();
    /**
     * Static, so setInteractive on any instance changes the value every instance returns;
     * NexusDataCore reads it through current() when building its data model.
     */
    private static Interactive interactive;

    private ProjectTableModel projectTableModel;
    private ProjectUIState uiState;
    private CGHDisplayModel results;
    private ChangeManagerGroup eventHandler;
    /**
     * Starts true only when AppInfo.isProduct accepts the given code; setStoreUIState can override
     * it at any time.
     */
    private boolean storeUIState = AppInfo.isProduct("NX");
    private NexusDataCore dataCore;

    public static NexusCore current() {
        return current;
    }
    public NexusCore() {
        eventHandler = new ChangeManagerGroup(PREPARE_PROJECT_CHANGED,
												PROJECT_CHANGED,
												RESULTS_CREATED,
												RESULTS_INVALIDATED,
												RESULTS_NOT_AFFECTED);
    }

    /**
     * Must run after dataCore is assigned, otherwise project() and dataCore.project() would be
     * null or refer to the old project. The listener turns each table change into an immediate
     * RESULTS_INVALIDATED or RESULTS_NOT_AFFECTED event. The base stored under "default" is pushed
     * into SymbolDrillDown, the reverse of what storeUIState writes.
     */
    private void initialize() {
        uiState = new ProjectUIState();
        uiState.load(project());
        projectTableModel = new ProjectTableModel(dataCore.project());
        projectTableModel.addProjectListener(new ProjectListener() {
            @Override
            public void projectChanged(boolean resultsInvalidated) {
                eventHandler.fireNow(resultsInvalidated ? RESULTS_INVALIDATED : RESULTS_NOT_AFFECTED);
            }
        });
        String defBase = uiState.getProperties().getProperty("default");
        SymbolDrillDown.setDefaultBase(defBase);
    }

    public void setStoreUIState(boolean value) {
        storeUIState = value;
    }

    public ProjectUIState getUIState() { return uiState; }

    private void storeUIState() {
        if (storeUIState) {
            String defBase = SymbolDrillDown.getDefaultBase();
            // Only a non-null base is written, so when none is set the value loaded from the
            // project stays in place.
            if (defBase != null) {
                uiState.getProperties().put("default", defBase);
            }
            // All of this is skipped when storeUIState is false, so neither the default base nor
            // the sample selection reaches storage.
            uiState.store(project());
        }
    }

    public void addChangeListener(ChangeListener listener, int eventType) {
        eventHandler.addChangeListener(listener, eventType);
    }

    public void removeChangeListener(ChangeListener listener, int eventType) {
        eventHandler.removeChangeListener(listener, eventType);
    }

	/**
	 * The overload runs initialize once, before PROJECT_CHANGED goes out, so listeners get the
	 * table model that stays in use.
	 */
	public void loadProject(File f) throws UserInputException {
		loadProject(f, new AbsorbingProgressDone());
	}


    public void loadProject(File f, ProgressDone progress) throws UserInputException {
        // getAbsoluteFile comes first so that a relative path still has a parent; only a
        // filesystem root gives null here.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent == null)
            throw new UserInputException("Root directory cannot be a Nexus project directory");

        if (!Project.isProject(f))
            throw new UserInputException("Not a Nexus project directory");

        try {
            // Sent before the old data core is closed.
            eventHandler.fireNow(PREPARE_PROJECT_CHANGED);

            // Closing saves the old project's selection and UI state. If the constructor below
            // throws, dataCore stays null while uiState and projectTableModel keep their previous
            // objects.
            closeDataCore(progress);
            dataCore = new NexusDataCore(f, this, progress);

            initialize();
        } finally {
            // In finally, so PROJECT_CHANGED goes out even when loading failed and the exception
            // propagates; in that case project() returns null.
            eventHandler.fire(PROJECT_CHANGED);
        }
    }

    /**
     * Follows the same sequence as loadProject, but uses the creating NexusDataCore constructor,
     * which rejects an existing path. The path is added to the recent list here and also inside
     * that constructor.
     */
    public void newProject(File f, String species, String build) throws UserInputException {
        try {
            eventHandler.fireNow(PREPARE_PROJECT_CHANGED);

            closeDataCore(new AbsorbingProgressDone());
            dataCore = new NexusDataCore(f, species, this, build);

            initialize();
            UISettings.addRecentProject(f.getPath());
        } finally {
            eventHandler.fire(PROJECT_CHANGED);
        }
    }

    /**
     * Does nothing when no project is open. The selection is copied into uiState before
     * storeUIState so it is saved with the rest. Clearing dataCore makes project() return null
     * afterwards.
     */
    private void closeDataCore(Progress progr) {
        if (dataCore != null) {
            progr.setText("Saving project data");

            uiState.getSampleTableState().setSampleSelection(projectTableModel.getSelectedSamples());

            storeUIState();

            dataCore.close(progr);
            dataCore = null;
        }
    }

    public NexusDataCore data() {return dataCore; }
    public CGHDisplayModel results() {
        return results;
    }

    public Interactive interactive() {
        return interactive;
    }

    public void setInteractive(Interactive inter) {
        interactive = inter;
    }

    public Project project() {
        if (dataCore == null)
            return null;
        return dataCore.project();
    }

    public ProjectTableModel projectTableModel() {
        return projectTableModel;
    }

    /**
     * Returns false when processing fails or the user cancels. Otherwise probe mappings are loaded
     * if the manager reports that loading is needed, and a summarizer is fetched for each selected
     * sample. Progress advances by the fraction done: 2 of 4 samples gives 0.5.
     */
    public boolean performAnalysis(Progress progr) {
        List<Sample> samples = projectTableModel.getSelectedSamples();
        boolean succeeded = dataCore.processAll(samples, progr);
        if (succeeded) {

            ProbeMappingManager pmManager = project().getOrganism().probeMappingManager();
            if(pmManager.loadingNeeded(new ArrayList<>())){
                pmManager.loadProbeMappings(progr);
            }

            progr.setText("Loading probe indices");
            progr.setProgress(0.0);
            Map<Sample, ProbeSummarizer> summarizers = new HashMap<>();
            int done = 0;
            for (Sample s : samples) {
                summarizers.put(s, s.getSummarizer("probes"));
                // The cancel check comes after put, so the sample being handled still has its
                // summarizer stored, but progress does not advance and the loop stops.
                if (progr.isCancelled()) break;
                done++;
                progr.setProgress((double)done/(double)samples.size());
            }


            if (!progr.isCancelled()) {
                progr.setIndeterminate(true);

                progr.setText("Loading checked probe tracks");
                List<ProbeTypeValuedGenomePair<String>> orderedRegionToProbe = project().getOrganism().probeMappingManager().getOrderedProbeRegions();
                progr.setText("Setting up display ...");
                //display by sample
                if (!DisplayOptions.getInstance().showSampleDrillWindow() || samples.size() > 1) {
                    progr.setText("Loading CGH results");
                    progr.setProgress(0.0);
                    // CGHResults receives both the selected samples and every sample in the table.
                    results = new CGHDisplayModel(new CGHResults(samples, projectTableModel.allSamples(), progr), summarizers, orderedRegionToProbe);
                    eventHandler.fire(RESULTS_CREATED);
                }

                return true;
            }  else {
                return false;
            }
        } else {
            return false;
        }
    }


    public void processSelectedSamples(Runnable onSuccessfulCompletion) {
        processSamples(projectTableModel.getSelectedSamples(), onSuccessfulCompletion);
    }
    /**
     * Runs processAll on a background worker. The callback runs from finishUp only when processAll
     * returned true and the worker was not cancelled. data() is read when compute runs, not when
     * this method is called.
     */
    public void processSamples(final List<Sample> samples, final Runnable onSuccessfulCompletion) {
        BdSwingxWorker worker = new BdSwingxWorker() {
            boolean succeeded = false;

            @Override
            protected void finishUp(boolean cancelled) {
                if (succeeded && !cancelled) {
                    onSuccessfulCompletion.run();
                }
            }

            @Override
            protected Object compute(ProgressDone progress) {
                succeeded = data().processAll(samples, progress);
                return null;
            }
        };
        worker.start(true);
    }

    public void close(Progress progr) {
        closeDataCore(progr);
    }

    /**
     * Does nothing without a current project or a logged-in user. A null result leaves the table
     * untouched. An empty list means the download went through and the table is refreshed. A
     * non-empty list names clashing samples, which are shown as an HTML list in a failure dialog.
     */
    public void downloadSamples(List<String> samples, List<String> owners, Progress progress, boolean invalidateResults, String nexusDBTag) {
        NexusDBClient client = getClient();
        if (client != null) {
            List<String> existing = dataCore.downloadSamples(samples, client, owners, progress, invalidateResults, nexusDBTag);
            if (existing != null) {
                if (existing.isEmpty()) {
                    projectTableModel.updateState(invalidateResults);
                } else {
                    String htmlList = HtmlUtil.getHtmlList(existing.toArray());
                    SwingxUIClient.getInstance().displayHtmlMessageDialog("Current project already contains samples with following names:" + htmlList + "<BR> Download failed"  , "Download Failed", false);
                }
            }
        }
    }

    private NexusDBClient getClient() {
        if (Project.currentProject() != null) {
            User user = ClientUserInstance.getUser();
            if (user != null) {
                return NexusDBClient.get(user);
            }
        }
        return null;
    }

    public void setSelectedSamples(List<String> selectedSamples) {
        projectTableModel.setSelected(selectedSamples);
    }

    /**
     * Only the names are passed on, because the data core removes samples by name.
     */
    public void removeSelectedSamples() {
        List<Sample> samples = projectTableModel.getSelectedSamples();
        List<String> samplNames = new ArrayList<String>();
        for (Sample s : samples) {
            samplNames.add(s.name());
        }
        dataCore.removeSamples(samplNames);
    }

    /**
     * true sends a structure event for column changes; false only refreshes cell data.
     */
    public void updateProjectTableModel(boolean struct) {
        if (struct) {
            projectTableModel.fireTableStructureChanged();
        } else {
            projectTableModel.fireTableDataChanged();
        }
    }

	/**
	 * These NexusSampleDataModelListener callbacks are how the data model reports changes; each
	 * one is forwarded to the table model.
	 */
	@Override
	public void factorAdded(String factor) {
		projectTableModel.makeNewColumnVisible(factor);
	}

	@Override
	public void dataChanged() {
		projectTableModel.fireTableDataChanged();
	}
	@Override
	public void structureChanged() {
		projectTableModel.fireTableStructureChanged();
	}

	@Override
	public void updateStructure(boolean invalidate) {
		projectTableModel.updateState(invalidate);
	}
}
