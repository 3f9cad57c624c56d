/*
 * Lists the project's comparisons, enabling View only while exactly one row is selected, and saves
 * or deletes them through the comparison table model. Viewing runs a background worker. It splits
 * the selected samples into the comparison's two sides and processes them, loads CGH results,
 * builds a ComparisonResult, loads probe mappings when the selected tracks need them, and computes
 * p-values. The worker's finishUp then opens a result frame and adds it to the shared
 * openFrameList, so that list must be able to accept additions.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.ui.AbstractComparisonPanel;
import legacy.bd.nexcommon.ui.ComparisonTableModel;
import legacy.bd.nexcommon.ui.comparison.CDWizardResult;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public class ComparisonPanel extends AbstractComparisonPanel<Sample> {
	private ProjectTableModel projectTableModel;
	private Project project;
	private List<Frame> openFrameList;

	public ComparisonPanel(Project proj, ProjectTableModel projectTableModel, List<Frame> openFrameList) {
		super(new ComparisonTableModel(projectTableModel.getProject().getComparisons()));
		this.projectTableModel = projectTableModel;
		this.project = proj;
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while a selection drag is still adjusting.
				if (e.getValueIsAdjusting()) {
					return;
				}
				
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// Example: selecting only row 2 gives min = max = 2 and enables View. Rows 2 to 4
				// disable it. An empty selection gives min −1 and also disables it.
				viewButton.setEnabled((lsm.getMinSelectionIndex() >= 0 && lsm.getMinSelectionIndex() == lsm.getMaxSelectionIndex()));
			}			
		});
		this.openFrameList = openFrameList;
	}

	@Override
	protected List<Sample> getSelectedSamples() {
		return projectTableModel.getSelectedSamples();
	}

	@Override
	protected void saveComparisons(List<Comparison> comparisonList) {
		((ComparisonTableModel)comparisonTableModel).addComparisons(comparisonList);

	}

	@Override
	protected void deleteComparisons(List<Comparison> selectedComparisons) {
		((ComparisonTableModel)comparisonTableModel).removeAll(selectedComparisons);
	}

	@Override
	protected void viewComparisons() {
		out("Process comparison.");

		// first check if comparisons are valid
		int modelRowIndex = getSelectedModelIndexes()[0];
		// Only the first selected row is viewed. A null comparison shows a message and starts no
		// work.
		final Comparison comparison = comparisonTableModel.getComparisonAt(modelRowIndex);
		if (comparison == null){
			UIClient.getInstance().displayMessage("Please select a comparison to view.");
			return;
		}
		out("comparison name: "+comparison.getName());

		BdSwingxWorker<ComparisonResult, Object> worker = new BdSwingxWorker<ComparisonResult, Object>() {

			@Override
			protected ComparisonResult compute(ProgressDone progress) {
				// get 2 lists of samples
				// based on selection and get aggregate for each
				// then cal result
				List<Sample> selSamples = projectTableModel.getSelectedSamples();
				progress.setText("Computing comparsion results");

				// check if comparison is valid
				Pair<List<Sample>, List<Sample>> lrSamples = comparison.createSamplesPair(selSamples);
				// When either side has no matching sample, the worker stops with this message
				// instead of building a result.
				if (lrSamples.first.size() == 0 || lrSamples.second.size() == 0) {
					throw new CompletionException("This comparison is not valid any more and must be deleted.");
				}

				List<Sample> samples = new ArrayList<Sample>();
				samples.addAll(lrSamples.first);
				samples.addAll(lrSamples.second);
				// If processing fails the worker returns null, and finishUp then opens no frame.
				boolean succeeded = NexusCore.current().data().processAll(samples, progress);
				if (!succeeded) {
					return null;
				}

				progress.setText("Computing analysis results");
				progress.setProgress(0);
				progress.setText("Loading CGH results");
				
				// CGH loading covers progress 0 to 0.7 and aggregation covers the next 0.29, up to
				// 0.99.
				MapProgress mProg = new MapProgress(progress, 0.0, 0.7);
				CGHResults cghResults = new CGHResults(samples, null, mProg);
				progress.setText("Aggregating comparisons");
				mProg = new MapProgress(progress, 0.7, 0.29);
				ComparisonResult result = new ComparisonResult(comparison, cghResults, lrSamples.first, lrSamples.second, mProg);
				
				progress.setProgress(0);
		    	progress.setText("Loading tracks");
		    	
		    	List<String> selTracks = new ArrayList<String>();
		    	selTracks.addAll(Arrays.asList(OptionsData.getInstance().getSelectedProbeTypes()));
				selTracks.addAll(Arrays.asList(OptionsData.getInstance().getSelectedCustomTracks()));
		    	
		    	// Probe mappings are loaded only when the chosen probe types and custom tracks
		    	// require it.
		    	if(Organism.current().probeMappingManager().loadingNeeded(selTracks))
		    		Organism.current().probeMappingManager().loadProbeMappings(progress);	
		    		
		    	progress.setText("Calculating p-values");
		    	// P-value calculation reports no steps, so the bar is switched to indeterminate.
		    	progress.setIndeterminate(true);
		    	result.calculatePValues();
		    	progress.setText("Preparing UI");
				
				return result;
			}

			@Override
			protected void finishUp(boolean cancelled) {
				// A null result, for example from failed processing, opens no frame.
				ComparisonResult r = bdGet();
				if (r != null) {
					Frame frame = ComparisonResultUI.create(r);
					frame.setVisible(true);
					openFrameList.add(frame);
				}
			}
		};
		worker.start(true);
	}

	private class CustomResultProducer implements WizardPage.WizardResultProducer {
		/**
		 * Wraps the wizard's "Selected Factors" and "Comparisons" entries in a CDWizardResult;
		 * cancel always returns true.
		 */
		public Object finish(Map wizardData) throws WizardException {
			return new CDWizardResult((List) wizardData.get("Selected Factors"), (List) wizardData.get("Comparisons"));
		}

		public boolean cancel(Map settings) {
			return true;
		}
	}



	public void out(String s) {
		// Prefixes console messages with the runtime class name.
		System.out.println(getClass().getName() + ": " + s);
	}
}
