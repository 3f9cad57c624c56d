/*
 * Scores gene-set enrichment for one comparison over chosen probes. perform loads results data for
 * the chosen samples that sit on a side of the comparison and maps each chosen probe to its gene
 * symbol. It keeps ontology terms and user gene sets that have at least four of those symbols and
 * picks one probe row per symbol. GSEA_P then gets the sub-matrix, the sets as symbol indices and
 * each sample's side value. Cancellation returns null. kinds, terms and symbolSets in Result are
 * parallel lists with one entry per kept set.
 */
package legacy.bd.nexpr.ui.results;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.SwallowException;
import legacy.bd.math.GSEA_P;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class ComparisonSymbolEnrichment {

	private Comparison comparison;
	private List<Sample> selSamples;
	private int[] selProbeInds;

	/**
	 * userFilteredSets maps each user set collection to its kept terms and their filtered symbols.
	 */
	public static class Result {

		public final List<String> kinds;
		public final List<String> terms;

		public final double[][] values;
		public final List<Set<String>> symbolSets;

		public final Comparison comparison;

		public final int[] selectedProbes;

		public final Map<String, Map<String, Set<String>>> userFilteredSets;

		public Result(List<String> kinds, List<String> terms, double[][] values, List<Set<String>> symbolSets,
				Comparison comparison, int[] probes, Map<String, Map<String, Set<String>>> ext) {
			super();
			this.kinds = kinds;
			this.terms = terms;
			this.values = values;
			this.symbolSets = symbolSets;
			this.comparison = comparison;
			this.selectedProbes = probes;
			this.userFilteredSets = ext;
		}

	}

	public ComparisonSymbolEnrichment(Comparison comp, List<Sample> selectedSamples, int[] selProbes) {
		this.comparison = comp;
		// Only samples with a non-zero side in the comparison are kept.
		this.selSamples = comparisonSamples(selectedSamples);
		this.selProbeInds = selProbes;
	}

	public Result perform(final Progress progress) {

		DataMatrix<String, Sample> srd = NexprProject.currentProject().getSampleDataModel()
				.createSampleResultsData(selSamples);

		if (progress.isCancelled())
			return null;

		AnnotationMap annotationMap = NexprProject.currentProject().annotations();

		if (progress.isCancelled())
			return null;

		List<Sample> resultSamples = srd.colHeaders();

		Map<Sample, Integer> sampleIndexMap = new HashMap<Sample, Integer>();

		// Every kept sample must be a column of the results data; otherwise the run stops with
		// CompletionException.
		for (Sample sample : selSamples) {
			int ind = resultSamples.indexOf(sample);
			if (ind < 0)
				throw new CompletionException(sample.name() + "has not been processed.");
			sampleIndexMap.put(sample, ind);
			if (progress.isCancelled())
				return null;
		}

		// One side value per sample, in selSamples order.
		double[] assignments = new double[selSamples.size()];
		int j = 0;
		for (Sample sample : selSamples) {
			assignments[j++] = comparison.getSampleSide(sample);
		}

		OntologyValueMaps ontVals = null;

		// Cancelling while the ontology maps load becomes a SwallowException. Progress is reset to
		// 0 on either path.
		try {

			progress.setText("Gentting external ontology maps");
			ontVals = annotationMap.getOntologyValueMaps(progress);
			progress.setText("Done");

		} catch (CancelledException ce) {
			progress.setText("Cancelled");
			throw new SwallowException();
		} finally {
			progress.setProgress(0.);
		}

		// symbolRowMap maps a symbol to its results rows. symbolIndex numbers symbols from 0 in
		// first-seen order. Example: probes p1→A, p2→B, p3→A give A:0 and B:1, with A's rows [p1,
		// p3].
		HashMap<String, List<Integer>> symbolRowMap = new HashMap<String, List<Integer>>();

		Map<String, Integer> symbolIndex = new HashMap<String, Integer>();

		List<String> allProbes = srd.rowHeaders();

		// Rows stored here are indices into allProbes. Probes with no symbol are skipped.
		for (int i = 0; i < selProbeInds.length; ++i) {
			String probe = allProbes.get(selProbeInds[i]);
			String symbol = ontVals.allGSAnnot().get(probe);
			if (symbol == null || symbol.length() <= 0)
				continue;
			Maps.createOrGetList(symbolRowMap, symbol).add(selProbeInds[i]);
			if (!symbolIndex.containsKey(symbol))
				symbolIndex.put(symbol, symbolIndex.size());
		}

		if (progress.isCancelled())
			return null;

		List<String> kinds = new ArrayList<String>(20);
		List<String> terms = new ArrayList<String>(1000);
		List<Set<String>> symbolSets = new ArrayList<Set<String>>(1000);

		String[] ontologyNames = ontVals.standardOntologyNames();

		// First-phase share = (coef·N / (coef·N + S²))², with N all probes and S selected probes.
		// Example: N = 10000 and S = 1000 give 40,960,000 / 41,960,000 ≈ 0.976, squared ≈ 0.953.
		double coef = 64 * 64;
		double compl = coef * allProbes.size() + (double) selProbeInds.length * selProbeInds.length;
		double firstProgressSize = coef * allProbes.size() / compl;
		firstProgressSize *= firstProgressSize;

		MapProgress mprogress = new MapProgress(progress, 0., firstProgressSize);

		// Each ontology gets an equal share of progress, split evenly again across its terms.
		final double tick = 1. / ontologyNames.length;

		int tickCount = 0;

		progress.setText("Processing annotations ontology sets");

		for (String oname : ontologyNames) {

			if (mprogress.isCancelled())
				return null;

			Map<String, Set<String>> termToSymbols = ontVals.getTermToSetMap(oname);

			double tpTick = tick / termToSymbols.size();
			int tpTickCount = 0;

			for (String term : termToSymbols.keySet()) {

				Set<String> termSymbols = termToSymbols.get(term);
				Set<String> relevantSymbols = new HashSet<String>();

				for (String symb : termSymbols) {
					if (symbolRowMap.containsKey(symb))
						relevantSymbols.add(symb);
				}

				// Terms with fewer than four of the selected symbols are dropped.
				if (relevantSymbols.size() >= 4) {
					kinds.add(oname);
					terms.add(term);
					symbolSets.add(relevantSymbols);
				}

				double prog = tpTick * (tpTickCount) + tick * tickCount;
				progress.setProgress(prog);
				++tpTickCount;

			}

			++tickCount;
		}

		progress.setText("Processing selected user sets");
		progress.setIndeterminate(true);

		Map<String, Map<String, Set<String>>> userGSets = ontVals.getUserGeneSets();

		HashMap<String, Map<String, Set<String>>> used = new HashMap<String, Map<String, Set<String>>>();

		// User gene sets get the same four-symbol filter, and the kept sets are also recorded in
		// used for the Result.
		for (String extOnt : userGSets.keySet()) {
			Map<String, Set<String>> forExtOnt = ontVals.getTermToSetMap(extOnt);
			Map<String, Set<String>> usedOnlySets = new HashMap<String, Set<String>>();
			for (String value : forExtOnt.keySet()) {
				Set<String> symbols = forExtOnt.get(value);
				HashSet<String> filtered = new HashSet<String>(symbols.size());
				for (String symb : symbols) {
					if (symbolRowMap.containsKey(symb))
						filtered.add(symb);
				}
				if (filtered.size() >= 4) {
					kinds.add(extOnt);
					terms.add(value);
					symbolSets.add(filtered);
					usedOnlySets.put(value, filtered);
				}
			}
			used.put(extOnt, usedOnlySets);
		}

		progress.setText("Computing enrichment scores");
		progress.setIndeterminate(false);

		try {

			// Every symbol in these sets is a key of symbolRowMap, and so of symbolIndex; that is
			// why the lookup in getSymbolSetIndices finds a value.
			List<int[]> intSymbolSets = getSymbolSetIndices(symbolSets, symbolIndex);

			int[] selectedProbeInds = selectRepresentativeProbes(symbolIndex, symbolRowMap);

			// selectRepresentativeProbes returns rows of srd, one per symbol, from symbolRowMap.
			DataMatrix<String, Sample> dm = new DataSubMatrix<String, Sample>(srd, selectedProbeInds, null);

			GSEA_P gsea_dm = new GSEA_P(dm, intSymbolSets);

			// Scoring reports into the progress share that the annotation phase leaves.
			double[][] values = gsea_dm.compute(assignments, new MapProgress(progress, firstProgressSize,
					1. - firstProgressSize));

			return new Result(kinds, terms, values, symbolSets, comparison, selProbeInds, used);

		} catch (CancelledException cex) {
			return null;
		}
	}

	private List<Sample> comparisonSamples(List<Sample> samples) {
		List<Sample> result = new ArrayList<Sample>();
		for (Sample s : samples) {
			if (comparison.getSampleSide(s) != 0)
				result.add(s);
		}
		return result;
	}

	/**
	 * Converts each symbol set to symbolIndex positions, in the set's iteration order.
	 */
	private List<int[]> getSymbolSetIndices(List<Set<String>> symbolSets, Map<String, Integer> index) {
		ArrayList<int[]> result = new ArrayList<int[]>(symbolSets.size());
		for (Set<String> gs : symbolSets) {
			int[] inds = new int[gs.size()];
			int i = 0;
			for (String s : gs)
				inds[i++] = index.get(s);
			result.add(inds);
		}
		return result;
	}

	/**
	 * @param index
	 * @param symbolRowMap
	 * @return index -> row
	 */
	private int[] selectRepresentativeProbes(Map<String, Integer> index, Map<String, List<Integer>> symbolRowMap) {
		// The first row in each symbol's list, which is the earliest in selProbeInds order, stands
		// for that symbol. In the p1/p3 example, A uses p1's row.
		int[] result = new int[index.size()];
		for (Map.Entry<String, List<Integer>> e : symbolRowMap.entrySet()) {
			String g = e.getKey();
			result[index.get(g)] = e.getValue().get(0);
		}
		return result;
	}

}
