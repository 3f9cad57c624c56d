/*
 * Builds and launches a tabbed drill-down view for one sample in its own frame. The static launch
 * methods get a frame from SampleDrillDownManager and may ask whether to download probe data. They
 * then load the model inside a BdSwingxWorker and build and show the panel in finishUp. The
 * constructor settles the filter options and whether the sample has probes or segments, and
 * initComponents adds either the chromosome-level tabs or a report tab. Applying filters, or a
 * reload request from a child tab, goes through reload: it clears every tab, reloads the model
 * with the panel's filter options, rebuilds the tabs and reselects the previous tab by title.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SingleSelectionModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.io.PropertiesUtil;
import legacy.bd.io.ZipUtils;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.solo.SoloPanel;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.FilterOptionsDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.UserInputException;

/**
 * The actual GUI for the drill down tool.
 */
public class SingleSampleDrillDownPanel extends JPanel {

    /**
     * Various tab labels
     */
    public static final String SAMPLE_INFO = "Sample Info";
    /**
     * Tab titles also serve as lookup keys: reload, saveNotes, hasTab and selectChromosomeTab find
     * tabs by passing these strings to indexOfTab.
     */
    private static final String OVERVIEW = "Overview";
    private static final String WHOLE_GENOME = "Whole Genome";
    public static final String CHROMOSOME = "Chromosome";
    private static final String SUMMARY = "Summary";
    public static final String REPORT = "Report";
    /**
     * The filter action's icon switches between these two, depending on whether any filter in
     * filterOptions is selected.
     */
    private static final Icon FILTER_OFF_ICON = ResourceLoader.loadIcon("filter.png");
    private static final Icon FILTER_ON_ICON = ResourceLoader.loadIcon("filterOn.png");
    
    private JTabbedPane tabbedPane;
    /**
     * Created only when hasExtras is true and null otherwise. Its uses check hasExtras, check it
     * for null, or run only when a chromosome name is given.
     */
    private ChromosomeAndResultsPanel chrResultsPanel;
    /**
     * Replaced on each reload by a freshly loaded model. The views built in initComponents read
     * whichever model is current when they are built.
     */
    private SingleSampleDrillDownModel model;
    private FilterOptions filterOptions;
    /**
     * True when the model has any probes or segments, and it decides which set of tabs
     * initComponents builds. It is computed once in the constructor and is not recomputed by
     * reload.
     */
    private boolean hasExtras;
    private MarkModel markModel;
    /**
     * Both listeners are created once and handed again to the rebuilt views on every reload, so
     * they outlive tab rebuilding.
     */
    private final ActionListener action;
    private final Action filterAction;
    private Frame frame;

    /**
     * Convenience constructor that gives the panel its own new MarkModel.
     */
    public SingleSampleDrillDownPanel(Frame f, SingleSampleDrillDownModel m,
            boolean gotoLoc, String chr, double l, double h) {
        this(f, m, gotoLoc, chr, l, h, new MarkModel());
    }
    
    public SingleSampleDrillDownPanel(Frame f, SingleSampleDrillDownModel m,
            boolean gotoLoc, String chr, double l, double h, MarkModel mm) {
        
        frame = f;
    	tabbedPane = new JTabbedPane();
        model = m;
        markModel = mm;
        
        SingleSelectionModel chromosomeSelection = new DefaultSingleSelectionModel();
        chromosomeSelection.setSelectedIndex(0);
        
        // Outside the "NS" product the panel works on its own FilterOptions, filled from the
        // global options, and the filter dialog edits that instance. In "NS" the shared global
        // instance is edited directly, which is why the filter action saves OptionsData only
        // there.
        if (!AppInfo.isProduct("NS")) {
            filterOptions = new FilterOptions();
            filterOptions.update(OptionsData.getInstance().getFilterOptions());
        } else
            filterOptions = OptionsData.getInstance().getFilterOptions();

        // && binds tighter than ||, so this reads as "non-empty probes or non-empty segments". For
        // example, null probes with three segments gives true.
        hasExtras = model.probes != null && model.probes.size() != 0 ||
                model.segments != null && model.segments.size() != 0;
        
        // Views fire this with a chromosome index carried in the event ID. It selects that
        // chromosome in the chromosome panel and switches to its tab, and does nothing when there
        // is no chromosome panel.
        action = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (hasExtras) {
                    chrResultsPanel.setSelectedChrIndex(e.getID());
                    selectChromosomeTab();
                }
            }
        };
        
        // The icon is chosen from the filter state at construction and refreshed after each
        // accepted dialog. When the dialog reports that analysis should run, the whole panel is
        // reloaded with the new filters, using the gotoLoc value captured from the constructor.
        filterAction = new AbstractAction("Filter", filterOptions.isAnyFilterSelected() ?
                FILTER_ON_ICON : FILTER_OFF_ICON) {
            public void actionPerformed(ActionEvent e) {
               FilterOptionsDialog dialog = new FilterOptionsDialog(frame, false, "Remove regions entirely covered by known CNVs", filterOptions);
               if (dialog.performAnalysis()){
            	   if (NexusAppInfo.isProduct("NS"))
            		   OptionsData.getInstance().save();
                   reload(gotoLoc);
                   putValue(SMALL_ICON, (filterOptions.isAnyFilterSelected() ?
                       FILTER_ON_ICON : FILTER_OFF_ICON));               	            	   
               }

            }
        };
        initComponents(action, filterAction, gotoLoc, chr, l, h);

        setLayout(new BorderLayout());
    	add(tabbedPane, BorderLayout.CENTER);
    }
    
    /**
     * Wraps the public reload for the filter action and shows a wait cursor while it runs. It
     * captures the region shown in the chromosome panel so the region can be restored after the
     * rebuild, and turns checked exceptions into CompletionException. Without a chromosome panel,
     * chr stays null and the bounds stay 0, so no region is reselected. The finally block restores
     * the cursor even when loading fails.
     */
    private void reload(boolean gotoLoc) {
        try {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String chr = null;
            double low = 0, high = 0;
            if (chrResultsPanel != null) {
                ChromosomeRegion chrRegion = chrResultsPanel.getChromosomeRegion();
                chr = chrRegion.chromName();
                low = chrRegion.start();
                high = chrRegion.end();
            }
            reload(gotoLoc, chr, low, high);
        } catch (DataCheckException ex) {
            throw new CompletionException(ex);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        } finally {
            frame.setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Adds the tabs in this order: Sample Info outside "NS", then Overview, then either Whole
     * Genome, Chromosome and Summary when the sample has extras, or Report when it has none. The
     * whole-genome plot and the summary share the same y-range DoubleModels from DisplayOptions.
     * Runs from the constructor and again after every reload, each time on an emptied tabbed pane.
     */
    private void initComponents(ActionListener action, Action filterAction,
            boolean gotoLoc, String chr, double l, double h) {
        DoubleModel minModel = DisplayOptions.getInstance().getScatterMinYModel();
        DoubleModel maxModel = DisplayOptions.getInstance().getScatterMaxYModel();
        DoubleModel bAllHeight = DisplayOptions.getInstance().getBallPlotPercentModel();

        if (!NexusAppInfo.isProduct("NS")) {
            SingleSampleInfoPanel infoPanel = new SingleSampleInfoPanel(frame, model.sample, false, filterOptions);
            tabbedPane.add(SAMPLE_INFO, infoPanel);
        }
            
        // Final so that the anonymous panels below can forward selections to it.
        final AllChromosomesPanel overview = new AllChromosomesPanel(model, action, filterAction);
        tabbedPane.add(OVERVIEW, overview);
        if (hasExtras) {
            final WholeGenomeScatterPlot wgp = new WholeGenomeScatterPlot(frame, model, minModel, maxModel, bAllHeight, markModel);
            tabbedPane.add(WHOLE_GENOME, wgp);
            final AllCGHScatters summary_view = new AllCGHScatters(model, minModel, maxModel, action);
        	// The overrides route a selection change in the chromosome panel to the overview and
        	// summary views. They also route reload requests back into this panel with gotoLoc set
        	// and a wait cursor shown.
        	chrResultsPanel = new ChromosomeAndResultsPanel(frame, model, filterAction, markModel) {
                @Override
                public void applySelection(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls) {
                    overview.applySelection(cnCalls, zCalls);
                    summary_view.applySelection(cnCalls, zCalls);
                }

                public void reload(String chr, double low, double high) {
                    try {
                        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        SingleSampleDrillDownPanel.this.reload(true, chr, low, high);
                    } catch (DataCheckException ex) {
                        throw new CompletionException(ex);
                    } catch (IOException ioe) {
                        throw new CompletionException(ioe);
                    } finally {
                        frame.setCursor(Cursor.getDefaultCursor());
                    }
                }
            };
        	
            tabbedPane.add(CHROMOSOME, chrResultsPanel);
            tabbedPane.add(SUMMARY, summary_view);

            // With a location but no chromosome, the view opens on the whole-genome plot limited
            // to l..h. When a chromosome is named, launch shows the region in the Chromosome tab
            // after the panel is built.
            if (gotoLoc && chr == null) {
                tabbedPane.setSelectedComponent(wgp);
                wgp.setXBounds(l, h);
            } 
        } else {
            // Without probes or segments, the calls report replaces the chromosome-level tabs, and
            // its selections go to the overview only.
            SingleSampleCallsPanel singleSampleCallsPanel = new SingleSampleCallsPanel(frame, model) {
                @Override
                public void applySelection(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls) {
                    overview.applySelection(cnCalls, zCalls);
                }

                public void reload() {
                    try {
                        // Reloads the whole genome, 0 to genomeSize, with no chromosome, so the
                        // public reload skips restoring a chromosome region.
                        SingleSampleDrillDownPanel.this.reload(false, null, 0, Organism.current().genomeSize());
                    } catch (IOException ioe) {
                        throw new CompletionException(ioe);
                    } catch (DataCheckException dch) {
                        throw new CompletionException(dch);
                    }
                }
            };
            tabbedPane.add(REPORT, singleSampleCallsPanel);
        } 
        // Notes are saved when the user starts closing the frame.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveNotes();
            }
        });
    }

    /**
     * Save notes from the open panel.
     */
    private void saveNotes() {
    	// check if the sample is still in the project.
    	// The user can remove this sample while this drill down panel is up!
    	if (Project.currentProject().getSample(model.sampleName) != null) {
            // With extras the notes live in the chromosome panel. Otherwise they live in the
            // Report tab, found by title, and nothing is saved if that tab is absent.
            if (hasExtras)
                chrResultsPanel.saveNotes();
            else {
                int ind = tabbedPane.indexOfTab(REPORT);
                if (ind != -1)
                    ((SingleSampleCallsPanel)tabbedPane.getComponentAt(ind)).saveNotes();
            }
    	}
    }
    

    /**
     * Rebuilds the panel from freshly loaded data. The model is reloaded with the panel's
     * filterOptions and gets its calls table model before the tabs are rebuilt.
     */
    public void reload(boolean gotoLoc, String chr, double low, double high)  
        throws IOException, DataCheckException {
        
        // The selection is remembered by title because removeAll discards the old tabs. If that
        // title is absent after the rebuild, indexOfTab returns -1 and the selection is cleared.
        int selIndex = tabbedPane.getSelectedIndex();
        String selCompName = null;
        if (selIndex != -1)
            selCompName = tabbedPane.getTitleAt(selIndex);

        tabbedPane.removeAll();
        model = new SampleDrillDownLoader().load(model.organism, model.sample, filterOptions);
        if (model.calls != null)
            buildCallsTableModel(model);
        initComponents(action, filterAction, gotoLoc, chr, low, high);

        // reselect tab
        if (selCompName != null)
            tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(selCompName));
        
        // reselect chromosome if one selected
        if (chr != null)
            chrResultsPanel.setChromosomeRegion(ChromosomeRegion.create(chr, low, high));
    }
    
    /**
     * Meaningful only when the Chromosome tab exists; otherwise indexOfTab gives -1 and the
     * selection is cleared.
     */
    protected void selectChromosomeTab() {
        tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(CHROMOSOME));
    }
    
	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}
	
	/**
	 * Lets callers test which tabs were built, since the set depends on the product and on the
	 * sample's data.
	 */
	public boolean hasTab(String tab) {
		return (tabbedPane.indexOfTab(tab) >= 0);
	}
    
    /**
     * Does nothing when the sample has no probes or segments, because there is no Chromosome tab
     * then.
     */
    public void showChrRegionInChrTab(ChromosomeRegion chrRegion) {
        if (hasExtras) {
            selectChromosomeTab();
            chrResultsPanel.setChromosomeRegion(chrRegion);
        }
    }
    
    /**
     * NaN bounds with gotoLoc false mean no starting location is applied.
     */
    public static void launch(Window parent, Organism org, Sample sample) {
        launch(parent, org, sample, false, null, Double.NaN, Double.NaN, new MarkModel());
    }

    /**
     * Launches drill down using the application frame.
     * Construction done in worker thread so GUI will still be active
     * during construction.
     */
    public static void launch(Organism org, Sample sample, MarkModel mm) {
        launch(SwingxUIClient.getFrame(), org, sample, false, null, Double.NaN, Double.NaN, mm);
    }

    /**
     * Launches drill down using the application frame.
     * Construction done in worker thread so GUI will still be active
     * during construction.
     */
    public static void launch(Organism org, Sample sample, String chr, double l, double h, MarkModel mm) {
        launch(SwingxUIClient.getFrame(), org, sample, true, chr, l, h, mm);
    }
    
    /**
     * Returns a download ID only when all of these hold: the processing type is "Database
     * Processing Type", there is no "probes" result yet, the "dbInfo" file exists and sets
     * hasProbeData to true, the user picks "Yes" (choice 0), and a user is logged in. Otherwise it
     * returns null. It runs before the worker starts, so the question is asked before loading
     * begins, and parseBoolean treats a missing property as false.
     */
    private static String getProbeDataDownloadId(Sample sample) {
        if (sample.descriptor().processingType.equals("Database Processing Type")) {
            if (!sample.resultExists("probes")) {
                File f = sample.getResultsFile("dbInfo");
                if (f.exists()) {
                    try {
                        // The ID for the sample probes comes from the dbInfo
                        // properties file in the sample directory.
                        Properties p = PropertiesUtil.load(f);
                        if (Boolean.parseBoolean(p.getProperty("hasProbeData"))) {
                            int retval = UIClient.getInstance().displayChoice("Download probe level data?", "Download probes?", new String[] {"Yes", "No"});
                            if (retval == 0 && ClientUserInstance.getUser() != null)
                                return p.getProperty("ID");
                        }
                    } catch (IOException ioe) {
                        throw new CompletionException(ioe);
                    }
                }
            }
        }
        return null;
    }
    
    private static void launch(Window window, final Organism org,
            final Sample sample, final boolean gotoLoc, final String chr,
            final double low, final double high, final MarkModel markModel) {
        // A null frame from SampleDrillDownManager means nothing is launched.
        final JFrame jf = SampleDrillDownManager.instance().createFrameForSample(sample);
        if (jf != null) {
            final String downloadID = getProbeDataDownloadId(sample);
            // compute runs the optional probe download and the model load; failed removes the
            // frame from the manager; finishUp builds and shows the panel.
            BdSwingxWorker worker = new BdSwingxWorker(window, true) {
                SingleSampleDrillDownModel ddModel;
                protected Object compute(ProgressDone progress) {
                    try {
                        if (downloadID != null)
                            downloadProbeData(sample, downloadID, progress);
                        progress.setText("Loading...");
                        ddModel = new SampleDrillDownLoader().load(org, sample);
                        if (ddModel.calls != null)
                            buildCallsTableModel(ddModel);
                    } catch (IOException ioe) {
                        throw new CompletionException(ioe);
                    }
                    return null;
                }

                @Override
                protected void failed() {
                    SampleDrillDownManager.instance().removeFrame(jf);
                }

                protected void finishUp(boolean cancelled) {
                    // The frame is shown only when the loaded model has calls. The region for the
                    // Chromosome tab is built from the chromosome's index in the organism.
                    if (ddModel.calls != null) {
                        SingleSampleDrillDownPanel panel = new SingleSampleDrillDownPanel(jf, 
                                ddModel, gotoLoc, chr, low, high, markModel);
                        jf.getContentPane().add(panel);
                        jf.setVisible(true);
                        if (gotoLoc && chr != null)
                            panel.showChrRegionInChrTab(new ChromosomeRegion(
                                    org.getChromosomeIndex(chr), low, high));
                        jf.toFront();
                    }
                }
            };
    
            worker.assure("Drill down of sample " + sample, 20);
            worker.start(true);
        }
    }

    /**
     * Shared by launch and reload to attach a calls table model to a freshly loaded model. Column
     * visibility is backed by the application's UI-state properties under keys prefixed "show-".
     */
    private static void buildCallsTableModel(SingleSampleDrillDownModel ddModel) {
        SampleCallModel callsTableModel = new SampleCallModel(ddModel);
        ColumnVisibilityModel visModel = new ColumnVisibilityModel(
                "show-",
                NexusCore.current().getUIState().getProperties());
        callsTableModel.setVisibilityModel(visModel);
        callsTableModel.fillOptionalColumns();
        callsTableModel.switchState();
        ddModel.setCallsTableModel(callsTableModel);
    }

    /**
     * Mark the sample as modified by drill down functionality.
     */
    public static void markCallsModified(Sample sample) {
        // Both the given sample and, outside "NS", the project's own copy (if still present) are flagged and saved,
        // because the drill-down may hold a separate Sample instance.
        sample.extraInfo().setCallsModified(true);

        // In "NS" the given sample's descriptor is saved and the solo panel refreshed. Otherwise
        // the project's own copy, found by name, is flagged and saved, that step is skipped if the
        // sample has left the project, and the project table is refreshed.
        if (AppInfo.isProduct("NS")) {
            sample.saveSampleDescriptor("Add Calls");
            SoloPanel.currentInstance().update();
        } else {
            Sample projSample = Project.currentProject().getSample(sample.name());
            if (projSample != null) {
                projSample.extraInfo().setCallsModified(true);
                projSample.saveSampleDescriptor("Manually Altered");
            }
            NexusCore.current().updateProjectTableModel(false);
        }
    }

    /**
     * Used both when the server returns no item or URL and when the download yields no file.
     */
    private final static String DOWNLOAD_PERMISSIONS_ERROR =
            "Unable to download file.  The file has been deleted, "
            + "or you don't have permission to view it";

    /**
     * Called from the worker's compute and does nothing when no user is logged in. Remote, service
     * and input errors become CompletionException with a message for the user, so the worker sees
     * one exception type. The single downloaded file is unzipped into the sample's directory, and
     * the sample is then brought up to date.
     */
    private static void downloadProbeData(Sample sample, 
            String sampleID, ProgressDone progress) {
        User user = ClientUserInstance.getUser();
        if (user != null) {
            File f = null;
            try {
                NexusDBClient client = NexusDBClient.get(user);
                DownloadableItem item = client.getSampleProbes(sampleID);
                if (item == null || item.url() == null)
                    throw new CompletionException(DOWNLOAD_PERMISSIONS_ERROR);
                progress.setText("Downloading...");
                List<File> result = client.download(Collections.singletonList(item), progress);
                f = result.get(0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
                throw new CompletionException("Download failed." +
                        "Server connection error");
            } catch (ServiceException se) {
                se.printStackTrace();
                throw new CompletionException("Download failed." +
                        ServiceException.simpleCauseString());
            } catch (UserInputException ex) {
                Logger.getLogger(SingleSampleDrillDownPanel.class.getName()).log(Level.SEVERE, null, ex);
                throw new CompletionException(ex.getMessage());
            }

            if (f == null)
                throw new CompletionException(DOWNLOAD_PERMISSIONS_ERROR);

            if (f != null && f.exists()) {
                try {
                    progress.setText("Unzipping...");
                    // Progress is reset to 0 so the unzip reports its own progress from the start.
                    progress.setProgress(0);
                    ZipUtils.unzip(f, new File(sample.path()), progress);
                    progress.setText("Bringing up to date");
                    sample.bringUpToDate();
                } catch (IOException ex) {
                    throw new CompletionException(ex, "Download failed.");
                }
            }
        }
    }
}
