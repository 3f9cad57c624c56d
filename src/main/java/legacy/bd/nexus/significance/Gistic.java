/*
 * Splits each sample's segments into a gain profile (values at or above the high threshold) and a
 * loss profile (values below the low threshold, negated), and collects the rounded probe midpoints
 * of all samples for each chromosome. Gains and losses then go through computeSingle separately.
 * It builds a tail-probability histogram of per-sample sums at the probes, turns the aggregate
 * G-score at each probe into a decreasing q-value step function, and peels peaks off the aggregate
 * while their q-value is below 0.25. The constructor runs these stages in a fixed order, and it
 * checks for cancellation between them by throwing CompletionException.
 */
package legacy.bd.nexus.significance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.framework.StagedProgress;
import legacy.bd.math.Signal;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DoubleList;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;

/**
 * Computes GISTIC-style G-scores and q-values for gains and losses across a set of samples.
 */
public class Gistic {

	/**
	 * Holds one entry per sample, in sample order, so the gain and loss lists built in the
	 * constructor line up index for index with the samples.
	 */
	public List<PartitionInfo> entries;
	public final Result gainResult;
	public final Result lossResult;

	/**
	 * A peak becomes a region of interest only while its q-value is strictly below this value.
	 */
	private static double Q_THRESH = .25;

	/**
	 * Progress has three equally weighted stages, and filteredSegments reports into the first one.
	 * A segment value exactly equal to highThresh counts as a gain, and a value equal to lowThresh
	 * counts as neither.
	 */
	public Gistic(List<Sample> samples, double lowThresh, double highThresh, Progress initialProgress) {
		StagedProgress progress = new StagedProgress(initialProgress, new String[] { "Loading Segments",
				"Loading Probes", "Computing Gistic Scores" }, new double[] { 1, 1, 1 });

		entries = filteredSegments(samples, lowThresh, highThresh, progress);

		List<GenomePartition> ups = new ArrayList<GenomePartition>();
		List<GenomePartition> downs = new ArrayList<GenomePartition>();

		for (PartitionInfo pi : entries) {
			ups.add(pi.gain);
			downs.add(pi.loss);
		}

		progress.setStageWithText("Loading Probes");
		try {
			if (initialProgress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			// Gains and losses are scored at the same shared set of probe positions.
			List<IntList> probePosition = loadProbePositions(samples, progress);

			progress.setStage("Computing Gistic Scores");
			if (initialProgress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			gainResult = computeSingle(ups, probePosition, initialProgress);
			progress.setProgress(.5);
			if (initialProgress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			lossResult = computeSingle(downs, probePosition, initialProgress);
			if (initialProgress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			progress.setProgress(1);
		} catch (IOException ioe) {
			// Probe-loading I/O failures leave as an unchecked CompletionException, the same type
			// used to signal cancellation.
			throw new CompletionException(ioe);
		}
	}

	/**
	 * Chromosome indices come from probePositions, so a chromosome the aggregate does not cover is
	 * skipped. findROI does not know the chromosome index, so it is stamped onto each region
	 * afterwards.
	 */
	static Result computeSingle(List<GenomePartition> profiles, List<IntList> probePositions, Progress progress) {
		Pair<ExplicitFunction, GenomePartition> pair = createQValuesAndAggregate(profiles, probePositions, progress);
		ExplicitFunction qvalues = pair.first;
		GenomePartition aggregate = pair.second;

		// vals is indexed as [chromosome][sample][segment of the aggregate's partition].
		double[][][] vals = convert(profiles, aggregate);

		List<RegionOfInterest> rois = new ArrayList<RegionOfInterest>();

		for (int chrom = 0; chrom < probePositions.size(); chrom++) {
			if (progress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			if (chrom < vals.length) {
				List<RegionOfInterest> roi = findROI(vals[chrom], aggregate.chrom(chrom).boundaries(), qvalues);

				for (RegionOfInterest r : roi) {
					r.chrom = chrom;
				}

				rois.addAll(roi);
			}
		}

		Result result = new Result();
		result.aggregate = aggregate;
		result.rois = rois;
		result.profiles = profiles;
		result.qvalues = qvalues;
		return result;
	}

	/**
	 * Requires at least one profile, all of the same length. The boundaries list must have one
	 * more entry than there are segments, because end is exclusive and is also looked up. Each
	 * pass finds the highest aggregate value and widens it over neighbouring segments with the
	 * same value. For example, with aggregate {1,3,3,2} the peak gives start=1 and end=3.
	 */
	static List<RegionOfInterest> findROI(double[][] profiles, IntList boundaries, ExplicitFunction qvalues) {
		double[] aggregate = new double[profiles[0].length];
		if (aggregate.length == 0) {
			return new ArrayList<RegionOfInterest>(0);
		}
		for (int i = 0; i < profiles.length; i++) {
			Array.addInPlace(aggregate, profiles[i]);
		}

		List<RegionOfInterest> result = new ArrayList<RegionOfInterest>();

		// Repeatedly take the peak of the aggregate until it is no longer significant
		int ind = Array.maxInd(aggregate);
		double gscore = aggregate[ind];
		double q = qvalues.getValue(gscore);
		// removeParticipatingSegments zeroes [start,end) in every profile and subtracts it from
		// the aggregate, so the same peak is not reported twice.
		while (q < Q_THRESH) {
			int start = ind;
			while (start > 0 && aggregate[start - 1] == aggregate[ind]) {
				start--;
			}
			int end = ind;
			while (end < aggregate.length && aggregate[end] == aggregate[ind]) {
				end++;
			}
			RegionOfInterest roi = new RegionOfInterest();
			roi.gscore = gscore;
			roi.qvalue = q;
			roi.start = boundaries.get(start);
			roi.end = boundaries.get(end);

			Pair<Integer, Integer> expandedBoundaries = findExpandedBoundaries(profiles, start, end);
			roi.expandedStart = boundaries.get(expandedBoundaries.first);
			roi.expandedEnd = boundaries.get(expandedBoundaries.second);

			result.add(roi);
			removeParticipatingSegments(aggregate, profiles, start, end);
			ind = Array.maxInd(aggregate);
			gscore = aggregate[ind];
			q = qvalues.getValue(gscore);
		}
		return result;
	}

	/**
	 * Each profile that is positive at the peak's first segment is walked left while it stays
	 * positive, and the same is done to the right from end-1. The boundaries are then sorted, and
	 * the second one closest to the peak is kept. For example, a peak [8,10) with starts {2,5,7}
	 * gives 5, and ends {12,15,20} give 15. With fewer than two profiles on a side, that side
	 * stays at the peak edge.
	 */
	static Pair<Integer, Integer> findExpandedBoundaries(double[][] profiles, int start, int end) {
		IntList starts = new IntList();
		IntList ends = new IntList();

		for (int i = 0; i < profiles.length; i++) {
			double[] prof = profiles[i];

			if (prof[start] > 0) {
				int s = start;
				while (s > 0 && prof[s - 1] > 0) {
					s--;
				}
				starts.add(s);
			}
			if (prof[end - 1] > 0) {
				int e = end;
				while (e < prof.length && prof[e] > 0) {
					e++;
				}
				ends.add(e);
			}
		}
		Collections.sort(starts);
		Collections.sort(ends);

		// Use the second-most extreme boundary so a single outlier segment does not dominate
		int st;
		if (starts.size() > 1) {
			st = starts.get(starts.size() - 2);
		} else {
			st = start;
		}

		int en;
		if (ends.size() > 1) {
			en = ends.get(1);
		} else {
			en = end;
		}

		return Pair.create(st, en);
	}

	/**
	 * Changes both arrays in place, so the aggregate remains the sum of what is left of the
	 * profiles. A profile is extended left only if it is positive at start, and right only if it
	 * is positive at end-1. For example, prof {0,2,2,2,0} with peak [2,3) clears indices 1 to 3.
	 */
	static void removeParticipatingSegments(double[] aggregate, double[][] profiles, int start, int end) {
		for (int i = 0; i < profiles.length; i++) {
			double[] prof = profiles[i];

			int s = start;
			while (s > 0 && prof[start] > 0 && prof[s - 1] > 0) {
				s--;
			}
			int e = end;
			// Each edge grows only when the profile is positive just inside the peak on that
			// side.
			if (e > 0 && prof[e - 1] > 0) {
				while (e < prof.length && prof[e] > 0) {
					e++;
				}
			}
			for (int j = s; j < e; j++) {
				aggregate[j] -= prof[j];
				prof[j] = 0;
			}
		}
	}

	/**
	 * start and end are genomic positions looked up from segment boundaries, with end taken at the
	 * exclusive segment index. chrom is an index into the probe position list.
	 */
	public static class RegionOfInterest {
		public double qvalue;
		public double gscore;
		public int chrom;
		public int start;
		public int end;
		public int expandedStart;
		public int expandedEnd;
	}

	public static class Result {
		public List<RegionOfInterest> rois;
		public GenomePartition aggregate;
		public List<GenomePartition> profiles;
		public ExplicitFunction qvalues;

		/**
		 * Because qbounds only keeps decreasing q-values, the highest aggregate value maps to the
		 * lowest q any region can have.
		 */
		public double minQBound() {
			return qvalues.getValue(aggregate.maxValue());
		}
	}

	/**
	 * Every profile is repartitioned onto the aggregate's boundaries, so all samples share segment
	 * indices and findROI can add them element by element.
	 */
	static double[][][] convert(List<GenomePartition> profiles, GenomePartition aggregate) {
		double[][][] result = new double[aggregate.chromCount()][profiles.size()][];
		for (int i = 0; i < profiles.size(); i++) {
			double[][] repartitioned = aggregate.repartition(profiles.get(i));
			for (int chrom = 0; chrom < result.length; chrom++) {
				result[chrom][i] = repartitioned[chrom];
			}
		}

		return result;
	}

	/**
	 * The G-score of each probe is the aggregate value at its position. Positions arrive in
	 * ascending order because loadProbePositions sorts each chromosome.
	 */
	static Pair<ExplicitFunction, GenomePartition> createQValuesAndAggregate(List<GenomePartition> profiles,
			List<IntList> probePositions, Progress progress) {
		Histogram pvalueHist = createPValueHistogram(profiles, probePositions, progress);

		DoubleList gscores = new DoubleList(probePositions.size());
		GenomePartition aggregate = GenomePartition.aggregate(profiles);
		for (int chrom = 0; chrom < probePositions.size(); chrom++) {
			if (progress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			SequentialAccessor acc = aggregate.chrom(chrom).seqAcc();
			for (int pos : probePositions.get(chrom)) {
				double val = acc.valueAt(pos);
				gscores.add(val);
			}
		}
		gscores.trimToSize();

		return Pair.create(qbounds(pvalueHist, gscores), aggregate);
	}

	/**
	 * Sorts the G-scores ascending in place, which changes the caller's list. For the i-th score
	 * g, p is the tail probability at g, and w=m-i is the number of scores from position i upward.
	 * The candidate q is p·m/w, in the manner of Benjamini–Hochberg. For example, m=4, i=2 and
	 * p=0.05 give 0.1. Only strictly smaller candidates are kept, after the starting point (0,1).
	 */
	static ExplicitFunction qbounds(Histogram pvalueHist, DoubleList gscores) {
		DoubleList gscore = new DoubleList();
		DoubleList qvalue = new DoubleList();
		gscores.trimToSize();
		// Trimming first makes the backing array hold exactly the scores, so no spare capacity
		// slots are sorted in with them.
		Arrays.sort(gscores.unsafeUnderlyingArray());

		gscore.add(0);
		double previous = 1;
		qvalue.add(previous);
		int m = gscores.size();
		for (int i = 0; i < m; i++) {
			double g = gscores.get(i);
			double p = pvalueHist.getHeightAt(g);
			double w = m - i;
			double candidateq = p * m / w;
			if (candidateq < previous) {
				gscore.add(g);
				qvalue.add(candidateq);
				previous = candidateq;
			}
		}
		gscore.trimToSize();
		qvalue.trimToSize();

		return new ExplicitFunction(gscore, qvalue);
	}

	/**
	 * A step function over a domain sorted ascending. getValue returns the range entry of the
	 * greatest domain point at or below x, or the first entry when x is below them all. A missing
	 * key makes binarySearch return -(insertion)-1, so -ind-2 is insertion-1. For example, domain
	 * {0,1.5,3} and x=2 give index 1.
	 */
	public static class ExplicitFunction {
		DoubleList domain;
		DoubleList range;

		public ExplicitFunction(DoubleList dom, DoubleList ran) {
			if (dom.size() != ran.size()) {
				throw new IllegalArgumentException();
			}
			domain = dom;
			range = ran;
			domain.trimToSize();
			range.trimToSize();
		}

		public double getValue(double x) {
			int ind = Collections.binarySearch(domain, x);
			if (ind < 0) {
				ind = (-ind) - 2;
			}

			if (ind < 0) {
				return range.get(0);
			}
			return range.get(ind);
		}
	}

	/**
	 * Each sample's values at the probes are counted into 0.01-wide bins starting at 0, and the
	 * counts are convolved into the running distribution. Bin indices add under convolution, so
	 * bin k of the result stays at k·0.01, the sum of the samples' binned values. Negative values
	 * fall outside the bins and are dropped. current starts as {1}, the identity for convolution.
	 */
	static Histogram createPValueHistogram(List<GenomePartition> segments, List<IntList> probePosition, Progress progress) {
		double[] current = new double[] { 1 };
		double binSize = .01;
		double scale = 1;
		for (GenomePartition s : segments) {
			if (progress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			// Clamping at 0 keeps low ≤ high for the Histogram even when a profile has no positive
			// value.
			double max = Math.max(0, s.maxValue());
			Histogram h = new Histogram(0, max, binSize);
			for (int chrom = 0; chrom < probePosition.size(); chrom++) {
				SequentialAccessor acc = s.chrom(chrom).seqAcc();
				IntList pos = probePosition.get(chrom);
				for (int i = 0; i < pos.size(); i++) {
					double val = acc.valueAt(pos.get(i));
					h.add(val, 1);
				}
			}

			current = Signal.fftConvolve(current, h.heights());
			// On the first pass scale is 1, so bins of raw counts at or below 0.5, that is zeros
			// and rounding noise, are cleared. Later passes cut at half the product of the
			// normalization factors.
			filterSmall(current, scale);
			scale *= normalize(current);
		}

		Histogram dist = new Histogram(current, binSize);
		// Each bin then holds the probability that the sum falls in that bin or above it, which is
		// what qbounds reads as p.
		return dist.highTailSum();
	}

	private static void filterSmall(double[] values, double lowerBound) {
		double cut = lowerBound / 2;
		for (int i = 0; i < values.length; i++) {
			if (values[i] <= cut) {
				values[i] = 0;
			}
		}
	}

	/**
	 * Returns the factor applied, so the caller can keep a running product of the factors.
	 */
	private static double normalize(double[] values) {
		double total = 0;
		for (double d : values) {
			total += d;
		}

		double scale = 1 / total;
		for (int i = 0; i < values.length; i++) {
			values[i] *= scale;
		}
		return scale;
	}

	/**
	 * Takes the union of probe midpoints, rounded to whole positions, over all samples for each
	 * chromosome index. The HashSet removes duplicates and each list is sorted ascending. Indices
	 * that no sample reaches stay as empty lists.
	 */
	private static List<IntList> loadProbePositions(List<Sample> samples, Progress initialProgress) throws IOException {
		List<HashSet<Integer>> entries = new ArrayList<HashSet<Integer>>();

		StagedProgress progress = new StagedProgress(initialProgress, new String[] { "Loading Probes", "Building Index" },
				new double[] { 1, 1 });

		double weight = 1d / samples.size();
		int count = 0;
		for (Sample s : samples) {
			if (progress.isCancelled()) {
				throw new CompletionException("Operation has been canceled.");
			}
			ValuedGenome<Double> points = s.loadDoubleGenomeValues("probes");
			while (entries.size() <= points.highestChromosomeIndex()) {
				entries.add(new HashSet<Integer>());
			}

			for (int i = 0; i <= points.highestChromosomeIndex(); i++) {
				HashSet<Integer> locs = entries.get(i);
				ValuedRegionList<Double> chromVals = points.get(i);

				for (ValuedRegion<Double> r : chromVals) {
					locs.add((int) Math.round(r.midpoint()));
				}
			}
			count++;
			progress.setProgress(weight * count);
		}
		progress.setStage("Building Index");
		count = 0;
		weight = 1d / entries.size();
		List<IntList> result = new ArrayList<IntList>(entries.size());
		for (HashSet<Integer> e : entries) {
			int[] vals = Array.toIntArray(e);
			Arrays.sort(vals);
			result.add(new IntList(vals));
			count++;
			progress.setProgress(weight * count);
		}
		return result;
	}

	/**
	 * Reports progress within whatever stage the given progress is currently in, which is the
	 * first stage when called from the constructor.
	 */
	static List<PartitionInfo> filteredSegments(List<Sample> samples, double lowThresh, double highThresh, Progress progress) {
		List<PartitionInfo> result = new ArrayList<PartitionInfo>();
		double weight = 1d / samples.size();
		int count = 0;
		for (Sample s : samples) {
			result.add(new PartitionInfo(s, lowThresh, highThresh));
			count++;
			progress.setProgress(weight * count);
		}

		return result;
	}

	/**
	 * The loss profile stores negated values so that both profiles are positive and share the same
	 * peak logic. For example, with thresholds -0.2 and 0.2, a value of -0.5 becomes a loss of
	 * 0.5, and 0.1 goes into neither profile. segment keeps every segment unfiltered.
	 */
	public static class PartitionInfo {
		public final Sample sample;
		public final GenomePartition segment;
		public final GenomePartition gain;
		public final GenomePartition loss;

		PartitionInfo(Sample s, double lowThresh, double highThresh) {
			sample = s;
			try {
				ValuedGenome<Double> segments = sample.loadDoubleGenomeValues("segments");
				segment = new GenomePartition(segments);
				ValuedRegionListBuilder<Double> ups = ValuedRegionLists.create();
				ValuedRegionListBuilder<Double> downs = ValuedRegionLists.create();
				for (ValuedRegion<Double> vr : segments.allRegions()) {
					double val = vr.getValue();
					if (val >= highThresh) {
						ups.add(vr);
					} else if (val < lowThresh) {
						downs.add(ValuedRegions.create(vr.getRegion(), -val));
					}
				}

				gain = new GenomePartition(ups.extract());
				loss = new GenomePartition(downs.extract());

			} catch (IOException ioe) {
				throw new CompletionException(ioe);
			}

		}
	}
}
