/*
 * Builds and swaps the tabs of the expression analysis window for one open project at a time.
 * Creating, opening or loading a project stores it in currentProject and rebuilds the tabs through
 * setCurrentProject and populateGui. The Samples, Probes and Comparisons tabs are added only when
 * the sample data model reports every sample processed. Probe filtering, target DB loading,
 * project opening and heat map building run in BdSwingxWorker tasks, and their finishUp methods
 * put the real panel back in place of a placeholder. Tabs are found by title, and the probes panel
 * is registered as a change listener on the sample data model.
 */
package legacy.bd.nexpr;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.ProjectView;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexcommon.ui.CommonOptionsDialog;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexcommon.ui.ProjectInitiator;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.nexpr.ui.ArrayDataSetPanel;
import legacy.bd.nexpr.ui.ExpComparisonPanel;
import legacy.bd.nexpr.ui.NewProjectDialog;
import legacy.bd.nexpr.ui.SampleDataPanel;
import legacy.bd.nexpr.ui.options.MIRnaAnalysisSettingsPanel;
import legacy.bd.nexpr.ui.results.HeatMapChangeProcessor;
import legacy.bd.nexpr.ui.results.ProbesPanel;
import legacy.bd.nexpr.ui.results.ResultsTableColumnSelection;
import legacy.bd.nexpr.ui.results.SamplesHeatMap;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.WindowManager;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;

/**
 * Nexus Expression main panel.
 *
 */
public class NexusExpPane extends JTabbedPane implements ProjectInitiator, HeatMapChangeProcessor<String, Sample> {
	
	/**
	 * Tab titles also serve as the keys for indexOfTab lookups, so renaming one changes which tab
	 * every lookup finds.
	 */
	private static final String ARRAYS = "Arrays";
	private static final String COMPARISONS = "Comparisons";
	private static final String SAMPLES = "Samples";
	public static final String HEATMAP = "Heat Map";
	public static final String ORGANISMS_DIR = "Organisms";
	private static final String PROBES = "Probes";
	
	private static final String NEXPR_TITLE = "Nexus Expression";
	
	/**
	 * Null until a project is set, and again after closeCurrentProject.
	 */
	private NexprProject currentProject;
	private ArrayDataSetPanel datasetPanel;
	private SampleDataPanel sampleDataPanel;
	private ProbesPanel probePanel;
	private ExpComparisonPanel comparisonPanel;
	
	/**
	 * Holds the most recently constructed pane, which currentInstance() returns.
	 */
	private static NexusExpPane currentInstance;
	private NexusMainPanel mainPane;
	private WindowManager miRnaWindManager;
	/**
	 * One shared animated label that temporarily takes the Probes tab's place while a worker runs;
	 * it is opaque so it paints its own background over the tab area.
	 */
	private JLabel animeLabel;
	
	public NexusExpPane(NexusMainPanel parent) {
		mainPane = parent;
		currentInstance = this;
		miRnaWindManager = new WindowManager();
		
		// Update the probe tab when it is selected.
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Without a Probes tab there is nothing to refresh, and returning here also avoids
				// reading currentProject.
				int ind = indexOfTab(PROBES);
				if(ind == -1) {
					return;
				}
				// The model is refired only when the Probes tab is the selected one and the sample
				// selection has changed, so switching tabs without a selection change does no
				// reload.
				if(ind == getSelectedIndex() && 
						currentProject.getSampleDataModel().sampleSelectionChanged()) {
					currentProject.getSampleDataModel().fireModelChanged();
				}
			}
		});
		
		animeLabel = new JLabel(UIUtil.loadAnimation());
		animeLabel.setOpaque(true);
	}
	
	public static NexusExpPane currentInstance() {
	    return currentInstance;
	}
	
	/**
	 * Drops the heat map tab first, then, only when a probes panel exists, runs filterAndReload on
	 * a worker and restores the panel with all probes selected.
	 */
	public void performProbeFiltering() {
	    removeTab(HEATMAP);
	    if(probePanel != null) {
            // Replacing a tab with removeTabAt and add can move the selection, so the index is
            // saved and reapplied to keep the user on the same tab.
            final int selTabInd = getSelectedIndex();
	        replaceTab(PROBES, animeLabel);
            setSelectedIndex(selTabInd);
	        BdSwingxWorker worker = new BdSwingxWorker(false) {
	            
	            @Override
	            protected Object compute(ProgressDone progress) {
	                SampleDataModel.currentInstance().filterAndReload();
	                return null;
	            }
	            
	            @Override
	            protected void finishUp(boolean cancelled) {
	                SampleDataModel.currentInstance().fireModelChanged();
                    probePanel.setAllProbeSelected();
                    replaceTab(PROBES, probePanel);
                    setSelectedIndex(selTabInd);
	            }
	        };
	        worker.start(false);
	    }
	}
	
	/**
	 * Notifies the probes table that its data has changed.
	 */
	public void fireProbesTableDataChanged() {
		if (probePanel != null) {
			SampleDataModel.currentInstance().fireModelChanged();
		}
	}
	
	/**
	 * Register a window as target DB dependent.
	 * It is closed when the miRNA target DB selection is changed.
	 * 
	 * @param w
	 */
	public void registerTargetDBDependentWindow(Window w) {
	    miRnaWindManager.register(w);
	}
	
	/**
	 * Closes all registered miRNA dependent windows.
	 */
	public void closeMiRnaDependentWindows() {
	    miRnaWindManager.closeAllWindws();
	}
	
	/**
	 * Load miRNA targets from selected target DBs.
	 */
	public void loadmiRNATargetDB() {
	    // Same placeholder pattern as performProbeFiltering: the Probes tab shows the animation
	    // while the selected target DBs load, and the panel comes back afterwards.
	    if(probePanel != null) {
            final int selTabInd = getSelectedIndex();
            replaceTab(PROBES, animeLabel);
            setSelectedIndex(selTabInd);

	        BdSwingxWorker worker = new BdSwingxWorker(false) {
	            
	            @Override
	            protected Object compute(ProgressDone progress) {
	                currentProject.miRNAMappingManager().loadSelected();
	                return null;
	            }
	            
	            @Override
	            protected void finishUp(boolean cancelled) {
	                // Run later on the event queue
	                SwingUtilities.invokeLater(new Runnable() {
	                    @Override
	                    public void run() {
	                        miRnaWindManager.closeAllWindws();
	                        SampleDataModel.currentInstance().fireModelChanged();
	                        replaceTab(PROBES, probePanel);
	                        setSelectedIndex(selTabInd);
	                    }
	                });
	            }
	        };
	        worker.start(false);
	    }
	}
	
	private void setCurrentProject(NexprProject project) {
		// A null project is ignored, which leaves the current tabs and title unchanged.
		if(project != null) {
			// Windows tied to the previous project's target DBs are closed before the project is
			// switched.
			miRnaWindManager.closeAllWindws();
			currentProject = project;
			String loc = currentProject.getLocation();
			if(loc != null) {
				// This key is read by createNewProject and openProject as the starting folder for
				// their choosers.
				BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "project.browse.dir", loc);
			}
			ArrayDataSetPanel dsPanel = new ArrayDataSetPanel(currentProject);
            populateGui(dsPanel);
            // The pane is installed in the main panel only after its tabs are built.
            mainPane.setComponent(this);
		}
	}
	
	@Override
	public void createNewProject() {
	    String workLocStr = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, "project.browse.dir");
	    File workLoc;
	    // With no stored browse folder, the new project dialog starts in the user's home
	    // directory.
	    if(workLocStr == null) {
	        workLoc = new File(System.getProperty("user.home"));
	    }
	    else {
	        workLoc = new File(workLocStr);
	    }
		JDialog d = new JDialog(SwingxUIClient.getFrame(), "Create new project", true);
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.getContentPane().setLayout(new BorderLayout());
		NewProjectDialog dialog = new NewProjectDialog(SwingxUIClient.getFrame(), workLoc);
		dialog.setVisible(true);
		if(dialog.isCanceled()) {
			return;
		}
		String projectName = dialog.getProjectName();
		File projectLocation = dialog.getProjectLocation();
		// The project folder is the chosen location plus the name; for example, location /data and
		// name run1 give /data/run1, and if that already exists a CompletionException carrying the
		// message is thrown.
		File projectDir = new File(projectLocation, projectName);
		if(projectDir.exists()) {
		    throw new CompletionException("Project with name " + 
		                projectName + "\nalready exists in directory " + projectLocation);
		}
        // The current project is closed only once the user has confirmed and the name is free, so
        // cancelling or a refused name leaves it open.
        closeCurrentProject();
		// The second argument is true here and in loadData, and false when opening an existing
		// project.
		NexprProject project = new NexprProject(projectLocation.getPath() + 
		        File.separator + projectName, true, processingTypesMap());
		project.setProjectType(dialog.getProjecType());

		setCurrentProject(project);
	}
	
	/**
	 * Get the corrected processing type mapping.
	 * 
	 * @return
	 */
	private Map<String, String> processingTypesMap() {
        // A fresh ExpProcessingTypes is built on each call, so each project gets its own mapping.
        ExpProcessingTypes expProcTypes = new ExpProcessingTypes();
	    return expProcTypes.getCorrectedTypeMapping();
	}

	/**
	 * Checks if specified directory is root dir.
	 * @param dir
	 * @return
	 */
	private boolean isRootDir(File dir) {
	    File parent = dir.getParentFile();
	    // A file with no parent, such as a filesystem root, counts as a root directory.
	    if(parent == null) {
	        return true;
	    }
	    try {
	        // Equal canonical paths for a folder and its parent also mark it as root; for example,
	        // "/." resolves to "/", the same as its parent.
	        return dir.getCanonicalPath().equals(parent.getCanonicalPath());
	    }
	    catch(IOException ioe) {
	        // If the paths cannot be resolved, the folder is treated as root, so openProject
	        // refuses it.
	        return true;
	    }
	}
	
	@Override
    public void openProject() {
	    final String title = "Unable to Open Project";
		File file = new ProjectView().specifyProjectDirectory(SwingxUIClient.getFrame(), "Select Project Folder",
		        BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, "project.browse.dir"));
		// A null result means the folder chooser was dismissed.
		if(file == null) {
		    return;
		}
		if(isRootDir(file)) {
		    UIClient.getInstance().displayMessage("Root directory cannot be a Nexus project directory", title);
		    return;
		}
		// The parent folder is stored, so the next chooser opens one level above this project;
		// isRootDir has already ruled out a null parent.
		BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "project.browse.dir", file.getParentFile().getPath());

		// The previous project is closed only after the chosen folder is confirmed to be a
		// project.
		if(NexprProject.isProject(file)) {
		    // The clip stays up until either finishUp or failed restores the initial image.
		    mainPane.showClip();
		    BdSwingxWorker<NexprProject, Object> worker = new BdSwingxWorker<NexprProject, Object>(this, false) {
                
                @Override
                protected NexprProject compute(ProgressDone progress) {
                    closeCurrentProject();
                    progress.setText("Opening project " + file.getName());
                    NexprProject proj = new NexprProject(file.getPath(), false, processingTypesMap());
                    // Unknown array types only produce a warning, and the project is still
                    // returned and opened.
                    validateArrayTypes(proj);
                    return proj;
                }
                
                @Override
                protected void finishUp(boolean cancelled) {
                    mainPane.showInitImage();
                    setCurrentProject(bdGet());
                    String retval = currentProject.probeAnnotationManager().checkForAnnotationFiles();
                    // A null or blank result means every array type has its annotation file;
                    // otherwise the returned HTML list is shown as a warning.
                    if(retval == null || "".equals(retval.trim())) {
                        return;
                    }
                    SwingxUIClient.getInstance().displayHtmlMessageDialog(retval, "Warning", true);
                }
                
                @Override
                protected void failed() {
                    mainPane.showInitImage();
                }
            };
            worker.start(false);
		}
		else {
			UIClient.getInstance().displayMessage(
					file.getPath() + " is not a Nexus project directory",
					title);
		}
	}
	
	private void validateArrayTypes(NexprProject proj) {
        List<ExpArray> arrays = proj.getArrays();
        Set<String> atNames = new HashSet<String>();
	    // Types that are actual or equal to emptyType are skipped; collecting names in a set lists
	    // each missing type once, even when many arrays share it.
	    for(ExpArray array: arrays) {
	        ExpArrayType arrayType = array.getArrayType();
	        if(arrayType.isActual() || ExpArrayType.emptyType.equals(arrayType)) {
	            continue;
	        }
	        atNames.add(arrayType.name());
	    }
	    if(!atNames.isEmpty()) {
	        StringBuffer sb = new StringBuffer();
	        for(String name: atNames) {
	            sb.append(name);
	            sb.append("\n");
	        }
	        DialogUtil.displayMessageDialog(SwingxUIClient.getFrame(),
	                "Following array types used in the project could not be found in the ArrayTypes folder.",
	                sb.toString(),
	                "Warning");
	    }
    }

		private void populateGui(ArrayDataSetPanel dsPanel) {
				// removeAll clears every tab left from the previous project, so Arrays is always
				// the first tab.
				removeAll();
				datasetPanel = dsPanel;
				addTab(ARRAYS, dsPanel);
				// The sample tabs appear only when every sample is already processed.
				if(currentProject.getSampleDataModel().allProcessed()) {
				    showSamples();
				}
					
				// For a project named run1 of type T, the frame title becomes "Nexus Expression -
				// run1 (T)".
				StringBuffer title = new StringBuffer(NEXPR_TITLE);
				title.append(" - " );
				title.append(currentProject.getName());
				title.append(" (");
				title.append(currentProject.getProjectType());
				title.append(")");
				SwingxUIClient.getFrame().setTitle(title.toString());
		}
		
		/**
		 * Shows the samples, probes and comparisons tabs when
		 * they are initially displayed.
		 */
		public void showSamples() {
		    // Order matters here: showProbesTab reads the samples panel's checked samples, and
		    // addComparisonsPanel reads its table model, so addSamplesPanel must run first.
		    addSamplesPanel();
		    showProbesTab();
		    addComparisonsPanel();
		    setSelectedIndex(indexOfTab(SAMPLES));
		}
		
		/**
		 * Removes the samples, probes and comparisons tabs when
		 * the samples need to be reprocessed.
		 */
        public void removeSampleTabs() {
            // Each tab is removed only if present; the Arrays tab is kept.
            int ind = indexOfTab(HEATMAP);
            if(ind >= 0) {
                removeTabAt(ind);
            }
            ind = indexOfTab(COMPARISONS);
            if(ind >= 0) {
                removeTabAt(ind);
            }
            ind = indexOfTab(PROBES);
            if(ind >= 0) {
                removeTabAt(ind);
            }
            ind = indexOfTab(SAMPLES);
            if(ind >= 0) {
                removeTabAt(ind);
            }
        }
		
		private void closeCurrentProject() {
			// With no open project only the column selection is cleared, and the title is left as
			// it is.
			if(currentProject != null) {
				currentProject.closeProject();
				currentProject = null;
				SwingxUIClient.getFrame().setTitle(NEXPR_TITLE);
			}
			ResultsTableColumnSelection.clear();
		}
		
    	private void addSamplesPanel() {
    		sampleDataPanel = new SampleDataPanel(currentProject);
    		replaceTab(SAMPLES, sampleDataPanel);
    	}

    	private void addComparisonsPanel() {
    		// Needs datasetPanel from populateGui and sampleDataPanel from addSamplesPanel.
    		comparisonPanel = new ExpComparisonPanel(currentProject, 
    				datasetPanel.getExpArrayTableModel(),
    				sampleDataPanel.getSampleTableModel(), this);
    		replaceTab(COMPARISONS, comparisonPanel);
    		// The tab stays disabled below two processed samples; for example, one processed
    		// sample gives false.
    		enableComparisonTab(currentProject.getSampleDataModel().getProcessedSampleCount() >= 2);
    	}
    	
    	private void replaceTab(String name, JComponent comp) {
    		// An existing tab is replaced at the same index with the same title, keeping the tab
    		// order; a missing tab is appended at the end.
    		int ind = indexOfTab(name);
    		if(ind >= 0) {
    			removeTabAt(ind);
    			add(comp, name, ind);
    		}
    		else {
    			addTab(name, comp);
    		}
    	}
    	
    	public void showHeatMap(List<Sample> samples) {
    		DataMatrix<String, Sample> srd = 
    		    SampleDataModel.currentInstance().createSampleResultsData(samples);
    		
            // Every sample column is kept; for example, three samples give {0, 1, 2}, while the
            // rows come from the probes currently selected in the probes panel.
            int sampleCnt = srd.colHeaders().size(); 
            int[] selCol = new int[sampleCnt];
            for(int i=0; i<sampleCnt; ++i) {
                selCol[i] = i;
            }
            
    		updateHeatMap(new DataSubMatrix<String, Sample>(srd, getSelecteProbeIndexes(), selCol));
    	}
    	
    	@Override
    	public void updateHeatMap(final DataMatrix<String, Sample> dm) {
    		int hmIndex = indexOfTab(HEATMAP);
    		// The old heat map is removed at once, so it is gone while the worker builds the new
    		// one.
    		if(hmIndex != -1) { // Remove existing heatmap
    			removeTabAt(hmIndex);
    		}
    		BdSwingxWorker<SamplesHeatMap, Object> worker = 
    			new BdSwingxWorker<SamplesHeatMap, Object>(false) {

					@Override
					protected SamplesHeatMap compute(ProgressDone progress) {
						progress.setText("Updating heat map");
						return new SamplesHeatMap(dm, progress);
					}

					@Override
					protected void finishUp(boolean cancelled) {
						// The new heat map is appended as the last tab and then selected.
						addTab(HEATMAP, bdGet());
			    		setSelectedIndex(indexOfTab(HEATMAP));
					}
    			
    		};
            worker.start(false);
    	}

    	private void showProbesTab() {
    		DataMatrix<String, Sample> srd = SampleDataModel.currentInstance()
    		        .createSampleResultsData(sampleDataPanel.getCheckedSamples());
    		// The previous panel is unregistered before the new one is added, so it no longer
    		// receives model change events.
    		if(probePanel != null) {
    			SampleDataModel.currentInstance().removeChangeListener(probePanel);
    		}
    		// Uses only the samples currently checked in the samples panel.
    		probePanel = new ProbesPanel(SwingxUIClient.getFrame(), srd, this, true);
    		SampleDataModel.currentInstance().addChangeListener(probePanel);
    		replaceTab(PROBES, probePanel);
    	}
    	
    	public void enableComparisonTab(boolean value) {
    		// Requires the Comparisons tab to exist, because indexOfTab returns -1 when it is
    		// missing.
    		setEnabledAt(indexOfTab(COMPARISONS), value);
    	}
    	
    	public int[] getSelecteProbeIndexes() {
    		// Requires a probes panel, which exists only after showProbesTab.
    		return probePanel.getSelectedModelRows();
    	}

		public void removeTab(String name) {
			int ind = indexOfTab(name);
			if(ind >= 0) {
				removeTabAt(ind);
			}
		}
		
		public void loadData(String projectPath, String arraysPath) {
			// A null projectPath does nothing; the arrays file is imported only if it exists, and
			// only into the dataset panel that setCurrentProject has just built.
			if(projectPath != null) {
				NexprProject p = new NexprProject(projectPath, true, processingTypesMap());
				setCurrentProject(p);
				if(arraysPath != null) {
					File f = new File(arraysPath);
					if(f.exists()) {
						datasetPanel.importDataDescriptors(f);
					}
				}
			}
		}

		@Override
		public void customOperation() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	
		void displaymiRNATargetDBs() {
		    // Display miRNA Target DB panel
		    List<String> targetDBNames = NexprProject.currentProject().getTargetDBNames();
            List<String> selected = NexprSettings.currentSettings().miRNAAnalysisOptions().getSelected();
            final MIRnaAnalysisSettingsPanel panel = 
                    new MIRnaAnalysisSettingsPanel(
                            targetDBNames.toArray(new String[0]), selected,
                            NexprSettings.currentSettings().miRNAAnalysisOptions().getTargetDBCount()) {
                @Override
                public String getTitle() {
                    return "Please select miRNA Analysis Target DB";
                }
            };
            CommonOptionsDialog dialog = 
                    new CommonOptionsDialog(SwingxUIClient.getFrame(), panel, NexprSettings.currentSettings());
            dialog.setVisible(true);
            // An updated selection reloads the targets, which also closes dependent windows;
            // otherwise the probes table is only told to refresh.
            boolean modelUpdated = dialog.modelUpdated();
            if(modelUpdated) {
                loadmiRNATargetDB();
            }
            else {
                fireProbesTableDataChanged();
            }
        }
}
