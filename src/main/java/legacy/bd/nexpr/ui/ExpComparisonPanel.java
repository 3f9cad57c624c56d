/*
 * Swing panel for the comparison table of an expression project. It keeps a set of marked
 * comparisons in the comparison table model and checks them against the selected samples and the
 * loaded arrays. It then runs either a multi-comparison differential analysis or a
 * single-comparison symbol-set enrichment on a background worker. The Select button copies the
 * table's row selection into the marked set, and every model change re-enables the buttons through
 * tableChanged. Both analyses first call validateComparisons, which may show dialogs and drop
 * comparisons, and both read the probe indexes selected in the parent pane.
 */
package legacy.bd.nexpr.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.ui.AbstractComparisonPanel;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.NexusExpPane;
import legacy.bd.nexpr.analysis.comparison.ExpCompProcessingWorker;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.nexpr.model.ExpArrayTableModel;
import legacy.bd.nexpr.model.ExpComparisonTableModel;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleTableModel;
import legacy.bd.nexpr.ui.results.ComparisonSymbolEnrichment;
import legacy.bd.nexpr.ui.results.ResultsTabs;
import legacy.bd.nexpr.ui.results.SingleComparisonGSEAFrame;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.table.TableColumnExt;

@SuppressWarnings("serial")
public class ExpComparisonPanel extends AbstractComparisonPanel<Sample> implements TableModelListener {
	
	/**
	 * Gives the comparison manager, the project arrays used in validation and the list that result
	 * frames are added to.
	 */
	private NexprProject		currentProject;

	/**
	 * Arrays loaded in the DataSet tab; validation needs at least one, and the differential worker
	 * refreshes this table while it runs.
	 */
	private ExpArrayTableModel 		expArrayTableModel;
	private SampleTableModel		sampleTableModel;
	private JButton					selectButton;
	/**
	 * Parent pane that supplies the selected probe indexes and receives the enrichment windows.
	 */
	private NexusExpPane			nexusExpPane;
	/**
	 * Enabled only while exactly one comparison is marked, because enrichment works on a single
	 * comparison.
	 */
	private JButton gseaButton;

	
	public ExpComparisonPanel(NexprProject currentProject, ExpArrayTableModel tableModel, SampleTableModel sampleTableModel, NexusExpPane parent) {
		super(currentProject.getComparisonManager().getTableModel());
		this.currentProject = currentProject;
		this.nexusExpPane = parent;
		this.expArrayTableModel = tableModel;
		this.sampleTableModel = sampleTableModel;
		
		// The panel listens to its own model so that the button states follow every change to the
		// marked set.
		table.getModel().addTableModelListener(this);
		
		// The first column is held between 50 and 100 pixels wide, with 80 preferred.
		TableColumnExt col = table.getColumnExt(0);
		col.setMinWidth(50);
		col.setMaxWidth(100);
		col.setPreferredWidth(80);
		// The select button is enabled only while a row is selected
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {				
				// Skips the events sent while a drag selection is still in progress and acts only
				// on the final one.
				if (e.getValueIsAdjusting())
					return;
			
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();				
				// getMinSelectionIndex returns -1 when no row is selected, so sel is false exactly
				// when the selection is empty.
				boolean sel = lsm.getMinSelectionIndex() >= 0;
				selectButton.setEnabled(sel);
			}
		});
		
		// Starts disabled because no row is selected yet; selectButton and gseaButton are assigned
		// in createTools.
		selectButton.setEnabled(false);
		// A null event just reapplies the enablement rules for comparisons that are already
		// marked.
		tableChanged(null);
	}

	@SuppressWarnings("serial")
	@Override
	 
	protected ArrayList<JButton> createTools(String vt) {
		// The vt argument is not passed on; the base tools always get the label "Differential
		// Probes".
		ArrayList<JButton> core = super.createTools("Differential Probes");
		
		core.add(selectButton = new JButton(new AbstractAction("Select") {
			public void actionPerformed(ActionEvent evt) {
				selectComparisons();
			}}));
		core.add(gseaButton = new JButton(new AbstractAction("View Symbol Sets") {
			public void actionPerformed(ActionEvent evt) {
				// compute runs performGSEA off the event thread and keeps its result in data so
				// that finishUp can read it.
				BdSwingxWorker<ComparisonSymbolEnrichment.Result, Boolean> worker = new BdSwingxWorker<ComparisonSymbolEnrichment.Result, Boolean>() {
					ComparisonSymbolEnrichment.Result data;
					@Override
					protected ComparisonSymbolEnrichment.Result compute(ProgressDone progress) {
						data = performGSEA(progress);
						return data;
					}

					@Override
					protected void finishUp(boolean cancelled) {
						// data is null when validation stopped the run, and then no window opens.
						if (cancelled || data == null) return; // return if cancelled or if no data

						// The frame is built on the event dispatch thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								List<String> kinds = data.kinds;
								List<String> terms = data.terms;
								double[][] result = data.values;
								List<Set<String>> geneSets = data.symbolSets;
								Comparison comparison = data.comparison;
								
								// Rows 0, 1 and 2 hold the scores, p-values and q-values, each
								// parallel to kinds and terms.
								double[] values = result[0];
								double[] pvalues = result[1];
								double[] qvalues = result[2];
								
								if (kinds.size() == 0) {
									throw new CompletionException("The results are not enough significant");
								}
								
								// The title uses the first marked comparison, the same one
								// performGSEA analysed, since the button requires exactly one.
								SingleComparisonGSEAFrame frame = new SingleComparisonGSEAFrame("Enrichment against " +
										getSelectedComparisons().get(0).getName(),
										kinds, terms, values, pvalues, qvalues, geneSets, comparison);
								frame.setProbesOfInterest(data.selectedProbes);
								JFrame wnd = frame.showFrame(DialogUtil.getHeightRelativeScreenSize(0.8, 0.7));
								nexusExpPane.registerTargetDBDependentWindow(wnd);
								
							}
						});
					}};
				worker.start(true);
			}}));
		return core;
	}
	
	/**
	 * Replaces the model's marked set with the model indexes of the rows selected in the table.
	 */
	private void selectComparisons() {
		((ExpComparisonTableModel) comparisonTableModel).setSelected(getSelectedModelIndexes());
	}


	//------------------------------------------------------------------------------
	// AbstractComparisonPanel methods
	//------------------------------------------------------------------------------

	@Override
	protected List<Sample> getSelectedSamples() {
		return sampleTableModel.getSelectedSamples();
	}

	@Override
	protected void saveComparisons(List<Comparison> comparisonList) {
		currentProject.getComparisonManager().addComparisons(comparisonList);
	}
	
	@Override
	protected void deleteComparisons(List<Comparison> selectedComparisons) {
		currentProject.getComparisonManager().deleteComparisons(selectedComparisons);
	}
	
	/**
	 * Returns false to stop quietly, after a dialog where one is shown. It throws
	 * CompletionException when no samples are selected or no arrays are loaded, and it removes
	 * comparisons from the given list in place.
	 */
	private boolean validateComparisons(List<Comparison> selectedComparisons) {
		List<Sample> samples = getSelectedSamples();
		
		if(samples == null || samples.isEmpty()) {
			throw new CompletionException("Samples need to be specified in the Samples tab.");
		} 
		List<ExpArray> selArrays = Arrays.asList(expArrayTableModel.getExpArrays());
		if(selArrays == null || selArrays.size() <= 0) {
			throw new CompletionException("Please load arrays in the DataSet tab." );
		}
		
		List<ExpArray> arrays = currentProject.getArrays();
		Set<String> notFoundSampleNames = new HashSet<String>();
		List<ExpArray> arraysAssociatedWithSamples = new ArrayList<ExpArray>();
		// Each selected sample needs at least one project array that uses its name; the first
		// match is enough.
		for(Factored sample: samples) {
			boolean found = false;
			for(ExpArray array: arrays) {
				if(array.usesSample(sample.name())) {
					found = true;
					arraysAssociatedWithSamples.add(array);
					break;
				}
			}
			if(!found) {
				notFoundSampleNames.add(sample.name());
			}
		}

		// Any sample without an array ends validation after an information dialog.
		if(!notFoundSampleNames.isEmpty()) {
			DialogUtil.getOptionDialog("Arrays for the following samples are missing,", 
					notFoundSampleNames.toString(), "Information", new String[] { "Ok" });
			return false;
		}
		
		Set<String> arraysWithoutSamples = new HashSet<String>();

		// An array is flagged when its channel-1 sample is missing, or when it has a second
		// channel whose sample is missing.
		for(ExpArray array: selArrays) {
			if(array.getCh1Sample() == null || (array.hasChannel2() && array.getCh2Sample() == null)) {
				arraysWithoutSamples.add(array.name());
			}
		}
		
		String[] options = new String[] { "Continue", "Cancel" };

		arrays = new ArrayList<ExpArray>();

		if(!arraysWithoutSamples.isEmpty()) {
			int retval = DialogUtil.getOptionDialog("Samples for the following arrays could not be found,", 
					arraysWithoutSamples.toString(), "Warning", options);
			// Only "Continue" (index 0) goes on; Cancel or closing the dialog stops validation.
			if(retval != 0) {
				return false;
			}
		}

		/*
		 * Check for samples in comparisons
		 */
		String msg = null;
		options = new String[] { "Ignore", "Ignore all", "Cancel" };
		// -1 means the user has not been asked yet; 1 ("Ignore all") stops any further prompts.
		int retval = -1;
		Iterator<Comparison> compIter = selectedComparisons.iterator();
		while (compIter.hasNext()) {
			Comparison comparison = compIter.next();
			// Splits the selected samples into those matching the left and the right side of the
			// comparison.
			Pair<List<Sample>, List<Sample>> siftedSamples = comparison.createSamplesPair(samples);
			if(siftedSamples.first.isEmpty()) {//No samples available for LHS
				msg = "No samples match the left side of the comparison " + comparison.getName();
			} else if(siftedSamples.second.isEmpty()) {//No samples available for RHS
				msg = "No samples match the right side of the comparison " + comparison.getName();
			}			

			// For example, if the first comparison has no left-side samples and the user picks
			// "Ignore all", it is removed, and every later invalid comparison is removed without a
			// prompt.
			if(msg != null && retval != 1) {//ask unless "Ignore all" was chosen
				retval = UIClient.getInstance().displayChoice(msg, "Error", options);
			}
			if(msg != null && (retval == 0 || retval == 1)) {//ignore or ignore all
				compIter.remove();//remove invalid comparison
			} else if(retval == 2) {//Cancel processing 
				return false;
			}
			// Cleared so that a valid comparison later in the list is not treated as failing.
			msg = null;
		}
		
		// If every comparison was ignored, nothing is left to run.
		if(selectedComparisons.isEmpty()) {//No comparisons left to process
			return false;
		}
		
		return true;
 	}
	
	@Override
	protected void viewComparisons() {
		List<Comparison> selectedComparisons = getSelectedComparisons();
		if(!validateComparisons(selectedComparisons)) return;
		processComparisons(selectedComparisons);
	}

	private void processComparisons(List<Comparison> selectedComparisons) {
		// The worker gets its own copy, so later edits to the marked list do not change a running
		// analysis.
		List<Comparison> toProcess = new ArrayList<Comparison>(selectedComparisons);
		int selectedRows[] = nexusExpPane.getSelecteProbeIndexes();
		// At least one probe row must be selected in the parent pane.
		if(selectedRows.length == 0) {
			throw new CompletionException("No probes are selected");
		}
		ExpCompProcessingWorker worker = new ExpCompProcessingWorker(
			currentProject, toProcess, selectedRows) {
			
			@Override
			protected ComparisonResultSet compute(ProgressDone progress) {
				return super.compute(progress);
			}
			
		    // Each batch of processed comparisons refreshes the array table.
		    public void process(List<Comparison> comparisons) {
				expArrayTableModel.fireTableDataChanged();
			}

			@Override
			protected void finishUp(boolean cancelled) {
				// No results window opens when the run was cancelled or produced no result set.
				ComparisonResultSet result = bdGet();
				if(result != null && !cancelled) {
					showResultsWindow(result);				
				}
			}
		};
		worker.start(true);
	}

	private void showResultsWindow(ComparisonResultSet compRes) {
		ResultsTabs tabs = new ResultsTabs(compRes);
		JFrame frame = tabs.getInFrame();
		// The frame is handed to the project before it becomes visible.
		currentProject.addResultsFrame(frame);
		frame.setVisible(true);	
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// For example, with two comparisons marked the view button is enabled and the enrichment
		// button is disabled.
		int selCompCount = getSelectedComparisons().size();
		viewButton.setEnabled(selCompCount > 0);
		gseaButton.setEnabled(selCompCount == 1);
	}
	
	private List<Comparison> getSelectedComparisons()
	{
		return ((ExpComparisonTableModel) comparisonTableModel).getSelectedComparisons();
	}
	
	/**
	 * Runs on the worker thread and returns null when validation fails. Otherwise it enriches the
	 * single marked comparison using the selected samples and the probe indexes from the parent
	 * pane.
	 */
	private ComparisonSymbolEnrichment.Result performGSEA(Progress progress) {
		List<Comparison> selectedComparisons = getSelectedComparisons();
		if(!validateComparisons(selectedComparisons)) return null;
		Comparison comparison = selectedComparisons.get(0);
		ComparisonSymbolEnrichment enrichment = new ComparisonSymbolEnrichment(comparison, getSelectedSamples(), nexusExpPane.getSelecteProbeIndexes());
		return enrichment.perform(progress);
	}
}
