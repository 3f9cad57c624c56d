/*
 * Turns experiment arrays into samples in two phases: raw arrays are processed by their processing
 * type, then sample values are generated into the sample model's results file. Callers use
 * processArrays, which records the arrays and marks which of them are unprocessed before starting
 * the worker. compute then runs processAll and generateSamples in that order, splitting progress
 * between them, and loads external annotations last. A failure in sample generation deletes the
 * results file and resets every array.
 */
package legacy.bd.nexpr.ui.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.ProbeAnnotationValidator;
import legacy.bd.nexpr.analysis.arraystosamples.ArraysToSamplesAlgorithm;
import legacy.bd.nexpr.analysis.arraystosamples.LMBasedArraysToSamplesAlgorithm;
import legacy.bd.nexpr.analysis.arraystosamples.NoOpArraysToSampleAlgorithm;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.nexpr.settings.ExpProcessingType;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public abstract class ArrayProcessingWorker extends BdSwingxWorker<Boolean, ExpArray> {

	
	/**
	 * Only its size is used: any unprocessed array makes compute reprocess all arrays, not just
	 * these.
	 */
	private List<ExpArray> unProcessedArrays;
	private List<ExpArray> allArrays;
	private SampleDataModel samplesModel;
	private NexprProject project;
	
	public ArrayProcessingWorker(NexprProject currentProject) {		
		project = currentProject;
		samplesModel = project.getSampleDataModel();
	}

	public void processArrays(Collection<ExpArray> arrays) {		
		allArrays = new ArrayList<ExpArray>(arrays);
		unProcessedArrays = new ArrayList<ExpArray>();
		for (ExpArray array : arrays) {			
			if (!array.isProcessed()) {
				unProcessedArrays.add(array);
			}
		}
		start(true);
	}
	

	/**
	 * Groups the arrays by processing type and runs each group through its type's default process.
	 * Processing info is saved only after every group has run, so a cancellation between groups
	 * leaves no array with saved info.
	 */
	private void processAll(Collection<ExpArray> arrays, Progress progress) throws CancelledException {

		ProbeAnnotationValidator.getInstance().reset();
		
		// Insertion order keeps the groups in the order their types first appear in arrays.
		Map<String, List<ExpArray>> entries = new LinkedHashMap<String,List<ExpArray>>();
		// clear processing info
		for (ExpArray a : arrays) {
			a.deleteProcessingInfo();
			Maps.createOrGetList(entries, a.getProcessingType()).add(a);
		}
		
		// Cancellation is checked before each group, not inside one.
		for (String type : entries.keySet()) {
			if (progress.isCancelled()) {
				throw new CancelledException();
			}
			List<ExpArray> tarrays = entries.get(type);
			ExpProcessingType p = ExpProcessingTypes.getDefaultProcessingType(type);
			p.getProcess().run(tarrays, progress);				
		}
		
		if (progress.isCancelled()) {
			throw new CancelledException();
		}
		
		for (String type : entries.keySet()) {
			List<ExpArray> tarrays = entries.get(type);
			ExpProcessingType p = ExpProcessingTypes.getDefaultProcessingType(type);
			for (ExpArray e : tarrays) {
				e.saveProcessingInfo(p);
			}
		}
		

	}
	
	private void generateSamples(Progress progress) throws CancelledException {

		RuntimeException thr = null;
		try {
			ArrayAnalysisSettings settings = NexprProject.currentProject().settings().arrayAnalysis();
			ArraysToSamplesAlgorithm sampleProcess;
			if (settings.performCorrection()) {
				sampleProcess = new LMBasedArraysToSamplesAlgorithm(
										NexprProject.currentProject().settings().arrayAnalysis());
			} else {
				sampleProcess = new NoOpArraysToSampleAlgorithm();
			}
			
			// Filtering and loading run only after the results file has been written.
			sampleProcess.process(new HashSet<ExpArray>(allArrays), samplesModel.resultsFile(), progress);
			
			if (NexprProject.currentProject().settings().probeFilterSettings().hasFilters()) {
				samplesModel.filterSampleValues();
			}
			
			samplesModel.loadProcessedSamples();
		} catch (CancelledException ce) {
			thr = new SwallowException();
		} catch (IOException ioe) {
			thr = new CompletionException(ioe);
		} catch (RuntimeException t) {
			thr = t;
		}
		
		// Cleanup deletes the partial results file and resets all arrays, not just the unprocessed
		// ones, before rethrowing.
		if (thr != null) {
			samplesModel.resultsFile().delete();
			for (ExpArray arr : allArrays) {
				arr.reset();
			}		
			throw thr;
		}
		
	}
	
	protected Boolean compute(ProgressDone progress)  {
		
		try {
			// Any unprocessed array clears the samples and reprocesses every array, reporting into
			// the first half of the progress range.
			if (unProcessedArrays.size() > 0) {
				progress.setText("Analyzing Data");
				samplesModel.resetSamples();			
				processAll(allArrays, new MapProgress(progress, 0.0, 0.5));															
			}
			
			
			// This phase starts from progress 0.5 and runs only when the model reports that not
			// all samples are processed.
			if (!samplesModel.allProcessed()) {
				progress.setText("Generating Samples");
				progress.setProgress(0.5);
				generateSamples(new MapProgress(progress, 0.5, 0.5));
			}			
			
			project.loadExternalAnnotations();
			
		} catch (CancelledException e) { }
		
		// Returns true unless the user cancelled. Cancellation from processAll is caught here,
		// while generateSamples rethrows it as a SwallowException.
		return (!progress.isCancelled());
	}


}
