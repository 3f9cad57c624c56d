/*
 * Background worker that builds a ComparisonResultSet. It uses the project's sample results
 * restricted to the selected probe rows, and its parameters are read from the current settings.
 * Differences and p-values are computed inside the ComparisonResultSet constructor, so all the
 * numeric work runs during compute. When there are no comparisons, or when a CancelledException is
 * raised, compute returns null instead of a result.
 */
package legacy.bd.nexpr.analysis.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;

public class ExpCompProcessingWorker extends BdSwingxWorker<ComparisonResultSet,Comparison> {
	private List<Comparison> comparisons;
	private NexprProject currentProject;
	private int[] selectedProbeIndexes;
	public ExpCompProcessingWorker(NexprProject currentProject,
			List<Comparison> comps, int[] selectedProbeInds) {
		this.currentProject = currentProject;
		// The list is copied, so later changes to the caller's list do not reach the worker.
		this.comparisons = new ArrayList<Comparison>(comps);
		this.selectedProbeIndexes = selectedProbeInds;
	}
	private ComparisonResultSet processAll(Progress progress) throws CancelledException {
		SampleDataModel samplesModel = currentProject.getSampleDataModel();
		DataMatrix<String,Sample> srd = samplesModel.createSampleResultsData();
		// Constructing the result set runs the pooled or plain algorithm right away, based on the
		// settings snapshot.
		return new ComparisonResultSet(new DataSubMatrix<String,Sample>(srd,selectedProbeIndexes,null),comparisons,new ComparisonParameters());
	}
	@Override
	protected ComparisonResultSet compute(ProgressDone progress) {
		if (comparisons.size() > 0) {
			progress.setText("Analyzing Data");
			try {
				return processAll(progress);
			} catch (CancelledException ce) {
			}
		}
		return null;
	}

	@Override
	protected void finishUp(boolean cancelled) {
	}
	
}
