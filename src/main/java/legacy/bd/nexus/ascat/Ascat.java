/*
 * Estimates tumor fraction (rho) and ploidy (psi) for a sample from its probe log ratios and
 * B-allele frequencies, then turns them into per-segment allele-specific copy-number calls.
 * process runs every step in order: probes are kept only where the matched normal is heterozygous,
 * the kept probes are segmented, and autosomal segments form a Profile. A grid of Candidate (rho,
 * psi) pairs is then scored against that profile, and the best local minimum sets each segment's
 * two allele counts. Calls, zygosity, logR thresholds and the fitted values are stored on the
 * sample. The two traversal classes walk sorted region lists with cursors that only move forward.
 */
package legacy.bd.nexus.ascat;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.NormalProcessFailureException;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DoubleList;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;

public class Ascat {
	
	public static void process(Sample sample,
							   AscatParameters params,
							   AbstractSegmenter<CNSnpValue, CNSnpValue> segmenter,
							   ValuedGenome<CNSnpValue> probes,
							   ValuedGenome<Double> matchedBAF,
							   Progress progress) throws CancelledException
	{
		// BEGIN FILTER PROBES
		ValuedGenome<CNSnpValue> filtered = filter(probes, matchedBAF, params.lowHomozygousCut);
		Pair.Of<ValuedRegionList<Double>> fvs = CNSnpValue.unzip(filtered.allRegions());
		ValuedGenome<Double> lrr = new ValuedGenome<Double>(fvs.first);
		ValuedGenome<Double> baf = new ValuedGenome<Double>(fvs.second);
		

		// BEGIN SEGMENTATION
		ValuedRegionList<CNSnpValue> segments =
			segmenter.segment(sample.organism(), filtered.allRegions(), progress);
		// Segments are saved as soon as they exist, so they are stored even when no candidate fits
		// and the run fails below.
		saveSegments(sample, segments);
		// Only autosomal segments enter the profile, and each is weighted by how many filtered
		// probe midpoints it holds.
		Profile profile = createProfile(segments, filtered, params.gamma);
		List<Candidate> candidates = createCandidates(profile);
		// An empty list means no interior grid point scored strictly below all eight of its
		// neighbours.
		if (candidates.isEmpty())
			throw new NormalProcessFailureException("Could not find a good solution that can explain sample");
		// Candidates are sorted by ascending score, so this is the best-fitting local minimum.
		Candidate bestCandidate = candidates.get(0);
		int[][] calls = makeCalls(segments, bestCandidate);
		Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> result =
			generateNexusCalls(segments, calls, params.highCopyMinIncrease);
		
		// BEGIN SAVE RESULTS
		try {
		// The stored probe and SNP tracks are the filtered ones, so probes dropped by the
		// heterozygosity test do not appear in them.
		Pair.Of<ValuedRegionList<Double>> original = CNSnpValue.unzip(filtered.allRegions());
		sample.saveDoubleGenomeValues(new ValuedGenome<Double>(original.first), "probes");
		sample.saveDoubleGenomeValues(new ValuedGenome<Double>(original.second), "snps");
		} catch(IOException ioe) {
			throw new CompletionException(ioe);
		}
		
		// calls holds only segments with a non-zero copy-number call; zygosity holds only segments
		// that are not balanced heterozygous.
		sample.save("calls", result.first, ValuedRegionIO.intColumnizer);
		ValuedRegionList<Integer> zygosity = result.second;
		sample.save("zygosity", zygosity, ValuedRegionIO.intColumnizer);
		sample.save("callthresholds", callThresholds(bestCandidate), SegmentCallAlgorithm.columnOrder);
		System.out.println("tumor fraction = " + bestCandidate.rho);
		System.out.println("ploidy = " + bestCandidate.psi);
		sample.extraInfo().setAscatPloidy((float)bestCandidate.psi);
		// Contamination is the non-tumor share as a percentage; a rho of 0.7 gives 30.
		sample.extraInfo().setPctAscatContamination((float)(1.0 - bestCandidate.rho) * 100.0f);
		sample.updateGenderInfo();
		sample.updateDiploidRegionInfo();
	}
	
	/**
	 * Mirrors each BAF above 0.5 about 0.5, so 0.7 becomes 0.3 and 0.5 stays; a NaN or infinite
	 * value throws IllegalStateException.
	 */
	private static ValuedGenome<Double> fold(ValuedGenome<Double> vals) {
		ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(vals.size());
		for(ValuedRegion<Double> v: vals.allRegions()) {
			double baf = v.getValue();
			if (Double.isNaN(baf) || Double.isInfinite(baf))
				throw new IllegalStateException();
			if (baf > 0.5)
				baf = 1.0 - baf;
			result.add(ValuedRegions.create(v.getRegion(), baf));
		}
		return new ValuedGenome<Double>(result.extract());
	}
	
	/**
	 * Builds one map of logR cut-offs for each chromosome index of Organism.current(). Each
	 * cut-off is the logR the candidate predicts halfway between integer copy numbers; 1.5, for
	 * example, separates one copy from two. Autosomes and other chromosomes get separate maps
	 * holding the same four entries, and each map instance is shared by every chromosome of its
	 * kind.
	 */
	private static List<Map<String,String>> callThresholds(Candidate cand) {
		Map<String,String> autosomeCalls = new HashMap<String,String>();
		autosomeCalls.put("Big Loss", Double.toString(cand.logRValue(2.0, 0.5)));
		autosomeCalls.put(SimpleSegmentCaller.LOSS_LBL, Double.toString(cand.logRValue(2.0, 1.5)));
		autosomeCalls.put(SimpleSegmentCaller.GAIN_LBL, Double.toString(cand.logRValue(2.0, 2.5)));
		autosomeCalls.put("High Gain", Double.toString(cand.logRValue(2.0, 3.5)));
		Map<String,String> noCalls = new HashMap<String,String>();
		noCalls.put("Big Loss", Double.toString(cand.logRValue(2.0, 0.5)));
		noCalls.put(SimpleSegmentCaller.LOSS_LBL, Double.toString(cand.logRValue(2.0, 1.5)));
		noCalls.put(SimpleSegmentCaller.GAIN_LBL, Double.toString(cand.logRValue(2.0, 2.5)));
		noCalls.put("High Gain", Double.toString(cand.logRValue(2.0, 3.5)));
		Organism org = Organism.current();
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for(int i=0; i<org.chromosomeCount(); i++) {
			if (isAutosomal(i))
				result.add(autosomeCalls);
			else
				result.add(noCalls);
		}
		return result;
	}
	
	/**
	 * segments and calls must line up by index, as makeCalls produces them.
	 */
	private static Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> generateNexusCalls(
			ValuedRegionList segments,
			int[][] calls,
			int highCopyExtraThreshold)
	{
		ValuedRegionListBuilder<Integer> cnCalls = ValuedRegionLists.create();
		ValuedRegionListBuilder<Integer> snpCalls = ValuedRegionLists.create();
		for(int i=0; i<calls[0].length; i++) {
			ChromosomeRegion r = segments.get(i).getRegion();
			int a1 = calls[0][i];
			int a2 = calls[1][i];
			int copies = a1 + a2;
			// With a threshold of 3, alleles 3 and 2 give five copies, three over two, so the call
			// is 2; with a threshold of 4 the same segment gets the clamped gain of 1. A threshold
			// below 2 turns high-copy calls off.
			boolean isHighCopy = (highCopyExtraThreshold >= 2 && (a1 + a2 - 2) >=  highCopyExtraThreshold);
			// Otherwise copies minus two is clamped to -2..1: zero copies gives -2, one gives -1,
			// two gives 0, and three or more gives 1.
			final int cnVal = isHighCopy ? 2 : Math.max(-2, Math.min(1, copies - 2));
			int snpVal = 0;
			// snpVal codes: 0 for no alleles, 1 when one allele is absent, 3 for two unequal
			// non-zero alleles, 2 for balanced.
			if (a1 == 0 && a2 == 0)
				snpVal = 0;
			else if (a1 == 0 || a2 == 0)
				snpVal = 1;
			else if (a1 != a2)
				snpVal = 3;
			else
				snpVal = 2;
			// Normal copy number and balanced heterozygosity are left out of the stored lists.
			if (cnVal != 0)
				cnCalls.add(ValuedRegions.create(r, cnVal));
			if (snpVal != 2)
				snpCalls.add(ValuedRegions.create(r, snpVal));
		}
		return Pair.create(cnCalls.extract(), snpCalls.extract());
	}
	
	/**
	 * Keeps only probes that have an exactly equal region in matched, whose matched BAF lies
	 * strictly between lowHomozygousCut and 1 minus it, and whose cn and balleleFreq are both
	 * non-NaN. Both lists must be sorted in the same region order, because MatchTraversal only
	 * moves forward.
	 */
	private static ValuedGenome<CNSnpValue> filter(ValuedGenome<CNSnpValue> probes,
			ValuedGenome<Double> matched,
			double lowHomozygousCut)
	{
		ValuedRegionListBuilder<CNSnpValue> entries = ValuedRegionLists.create();
		MatchTraversal<Double> mt = new MatchTraversal<Double>(matched.allRegions());
		for(ValuedRegion<CNSnpValue> probe: probes.allRegions()) {
			Double mvInst = mt.match(probe.getRegion());
			if (mvInst != null) {
				double mv = mvInst;
				if (isHeterozygous(mv, lowHomozygousCut)) {
					CNSnpValue val = probe.getValue();
					if (!Double.isNaN(val.cn) && !Double.isNaN(val.balleleFreq))
						entries.add(probe);
				}
			}
		}
		return new ValuedGenome<CNSnpValue>(entries.extract());
	}
	
	private static boolean isHeterozygous(double baf, double lowHomozygousCut) {
		// With a cut of 0.1, a BAF of 0.5 passes, while 0.05, 0.1 and 0.95 do not; both bounds are
		// exclusive.
		return (lowHomozygousCut < baf) && (baf < 1.0 - lowHomozygousCut);
	}
	
	/**
	 * Row 0 holds nA and row 1 holds nB for each segment, rounded to the nearest integer;
	 * Math.round keeps negative estimates negative.
	 */
	private static int[][] makeCalls(ValuedRegionList<CNSnpValue> segments, Candidate cand) {
		int[][] result = new int[2][segments.size()];
		for(int i=0; i<segments.size(); i++) {
			CNSnpValue v = segments.get(i).getValue();
			result[0][i] = (int)Math.round(cand.nA(v.cn, v.balleleFreq));
			result[1][i] = (int)Math.round(cand.nB(v.cn, v.balleleFreq));
		}
		return result;
	}
	
	private static void saveSegments(Sample sample, ValuedRegionList<CNSnpValue> segments) {
		Pair.Of<ValuedRegionList<Double>> splitSegs = CNSnpValue.unzip(segments);
		try {
		sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.first), "segments");
		sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.second), "snpsegments");
		} catch(IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
	
	private static Profile createProfile(ValuedRegionList<CNSnpValue> segments,
			ValuedGenome<CNSnpValue> probes,
			double gamma)
	{
		// The traversal only moves forward, so segments must come in the same sorted order as the
		// probes.
		ContainmentTraversal mpContainment = new ContainmentTraversal(probes.allRegions());
		Set<Integer> normalChromosomes = normalChromosomes();
		Profile result = new Profile(gamma);
		for(int i=0; i<segments.size(); i++) {
			ValuedRegion<CNSnpValue> segment = segments.get(i);
			if (normalChromosomes.contains(segment.chromosome())) {
				// An IllegalStateException is thrown if an autosomal segment contains no probe
				// midpoint.
				Pair<Integer,Integer> span = mpContainment.midpointsInside(segment.getRegion());
				// The span is half-open, so its length is the probe count; (10, 25) means 15
				// probes.
				int size = span.second - span.first;
				result.add(segment.getValue().cn, segment.getValue().balleleFreq, size);
			}
		}
		return result;
	}
	
	private static Set<Integer> normalChromosomes() {
		HashSet<Integer> result = new HashSet<Integer>();
		String[] names = ChromosomeRegion.chromosomeNames();
		for(int i=0; i<names.length; i++) {
			if (isAutosomal(i)) 
				result.add(i);
		}
		return result;
	}
	
	private static boolean isAutosomal(int chrom) {
		// autosomal when the name after its three-character prefix is a number
		try {
			Integer.parseInt(ChromosomeRegion.chromName(chrom).substring(3));
			return true;
		}
		catch(Throwable t) {
			// Any exception, including a name shorter than three characters or a non-numeric
			// suffix, makes the chromosome non-autosomal.
			return false;
		}
	}
	
	/**
	 * Finds, for successive regions, the run of points whose midpoints fall inside each one.
	 * current persists across calls, so regions must be queried in ascending order, and points
	 * already consumed are never revisited.
	 */
	private static class ContainmentTraversal {
		ValuedRegionList points;
		private int current = 0;
		
		public ContainmentTraversal(ValuedRegionList ps) {
			points = ps;
		}
		
		public Pair<Integer,Integer> midpointsInside(ChromosomeRegion region) {
			// Skips points that sort before the region and have their midpoint outside it; the
			// midpoint test stops the skip at a point that starts before the region but is centred
			// within it.
			while(current < points.size()
					&& points.get(current).getRegion().compareTo(region) < 0
					&& !midpointInside(region, current))
				current++;
			int start = current;
			while(current < points.size() && midpointInside(region, current))
				current++;
			if (start == current)
				throw new IllegalStateException();
			// Returns [start, current) as indices into points.
			return Pair.create(start, current);
		}
		
		private boolean midpointInside(ChromosomeRegion region,int ind) {
			ChromosomeRegion point = points.get(ind).getRegion();
			double mp = point.midpoint();
			return region.chromosome() == point.chromosome()
					&& region.start() <= mp && mp <= region.end();
		}
	}
	
	/**
	 * Looks up the value of the region equal to each query by walking a sorted list with a
	 * forward-only cursor; queries must come in ascending order.
	 */
	private static class MatchTraversal<T> {
		ValuedRegionList<T> points;
		private int current;
		
		public MatchTraversal(ValuedRegionList<T> entries) {
			this.points = entries;
			this.current = 0;
		}
		
		public T match(ChromosomeRegion region) {
			while(current < points.size() && points.get(current).getRegion().compareTo(region) < 0)
				current++;
			if (current < points.size()) {
				ValuedRegion<T> candidate = points.get(current);
				// The cursor stays on a match, so repeating the same query returns the same value;
				// a region that is not equal returns null and is not consumed.
				if (candidate.getRegion().compareTo(region) == 0)
					return candidate.getValue();
			}
			return null;
		}
	}
	
	/**
	 * Scores every grid pair, with rho stepping by 0.01 from 0.1 up to 1.0 and psi by 0.05 from
	 * 1.55 to below 4.85.
	 */
	private static List<Candidate> createCandidates(Profile profile) {
		DoubleList rhos = new DoubleList();
		for(double rho = 0.1; rho <= 1.0; rho += 0.01)
			rhos.add(rho);
		DoubleList psis = new DoubleList();
		for(double psi = 1.55; psi < 4.85; psi += 0.05)
			psis.add(psi);
		Candidate[][] candidates = new Candidate[rhos.size()][psis.size()];
		for(int i=0; i<rhos.size(); i++)
			for(int j=0; j<psis.size(); j++)
				candidates[i][j] = new Candidate(profile, rhos.get(i), psis.get(j));
		List<Candidate> result = localMinima(candidates);
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Keeps interior grid points whose score is strictly below all eight neighbours; a tie with
	 * any neighbour disqualifies, and edge rows and columns are never returned.
	 */
	private static List<Candidate> localMinima(Candidate[][] candidates) {
		List<Candidate> result = new ArrayList<Candidate>();
		for(int i=1; i<candidates.length-1; i++)
			for(int j=1; j<candidates[0].length-1; j++) {
				boolean min = true;
				for(int ii=i-1; min && ii<=i+1; ii++)
					for(int jj=j-1; min && jj<=j+1; jj++) 
						if (!(ii == i && jj == j) && candidates[i][j].score >= candidates[ii][jj].score)
							min = false;
				if (min)
					result.add(candidates[i][j]);
			}
		return result;
	}
	
	/**
	 * One (rho, psi) hypothesis with its fit score, computed at construction; a lower score is a
	 * better fit.
	 */
	private static class Candidate implements Comparable<Candidate> {
		private double rho; // tumor fraction
		private double psi; // ploidy
		private double gamma;
		private double score;
		
		public Candidate(Profile profile, double rhoVal, double psiVal) {
			rho = rhoVal;
			psi = psiVal;
			gamma = profile.gamma;
			score = this.score(profile);
			if (Double.isNaN(score))
				throw new IllegalStateException();
		}
		
		@Override
		public String toString() {
			DecimalFormat df = new DecimalFormat("#.##");
			return "Candidate[ tumor % = " + df.format(rho)
					+ ", ploidy = " + df.format(psi)
					+ ", score=" + df.format(score) + "]";
		}
		
		/**
		 * Allele copy estimate from logR r and BAF b; x = 2^(r/gamma) undoes the gamma-scaled log
		 * ratio. With rho 1, psi 2, r 0 and b 0.5, x is 1 and nA = 0.5 * 2 = 1.
		 */
		public double nA(double r, double b) {
			double x = Math.pow(2., r / gamma);
			return (rho - 1. + x * (1. - b) * (2. * (1. - rho) + rho * psi)) / rho;
		}
		
		/**
		 * Same as nA with b in place of 1 - b, so the two together give the segment's total copy
		 * number.
		 */
		public double nB(double r, double b) {
			double x = Math.pow(2., r / gamma);
			return (rho - 1. + x * b  * (2. * (1. - rho) + rho * psi)) / rho;
		}
		
		/**
		 * Converts a copy number into the expected logR relative to the candidate's average
		 * ploidy; with rho 1, psi 2 and gamma 1, a tumor copy number of 1.5 gives log2(0.75),
		 * about -0.415.
		 */
		public double logRValue(double normalCopyNumber, double tumorCopyNumber) {
			double result = gamma * Math.log((normalCopyNumber * (1. - rho) + (rho * tumorCopyNumber)) / (2. * (1. - rho) + rho * psi)) / Math.log(2.0);
			return result;
		}
		
		/**
		 * Sums the per-segment fit over every entry of the profile.
		 */
		private double score(Profile profile) {
			double total = 0.0;
			for(int i=0; i<profile.probeCounts.size(); i++) {
				total += score(profile.lrr.get(i), profile.baf.get(i), profile.probeCounts.get(i));
				if (Double.isNaN(total))
					score(profile.lrr.get(i), profile.baf.get(i), profile.probeCounts.get(i));
			}
			return total;
		}
		
		private double score(double r, double b, double probeCount) {
			if (Double.isNaN(r) || Double.isNaN(b))
				return 0.0;
			// The segmenter folds segment allele frequencies, so a value above 0.5 does not come
			// here; one would end the run with this exception.
			if (b > 0.5)
				throw new IllegalStateException();
			// The nB term is scaled by the segment's probe count, or by only 0.05 of it when b is
			// exactly 0.5; the nA term is unweighted.
			double freqWeight = (b == 0.5) ? 0.05 : 1.0;
			double w = freqWeight * probeCount;
			double na = nA(r, b);
			double nb = nB(r, b);
			return intDistSquared(na) + w * intDistSquared(nb);
		}
		
		private double intDistSquared(double val) {
			// Squared distance to the nearest non-negative integer: 2.4 gives 0.16, and -0.3 gives
			// 0.09.
			double d = val - Math.max(0, Math.round(val));
			return d * d;
		}
		
		@Override
		public int compareTo(Candidate t) {
			// Orders by ascending score; signum keeps a small difference such as 0.3 from
			// truncating to 0 in the int cast.
			double diff = score - t.score;
			return (int)Math.signum(diff);
		}
	}
	
	/**
	 * Parallel lists with one entry per autosomal segment: its logR, its BAF and its probe count;
	 * gamma is passed to every Candidate.
	 */
	private static class Profile {
		double gamma;
		DoubleList lrr;
		DoubleList baf;
		IntList probeCounts;
		
		Profile(double gammaVal) {
			gamma = gammaVal;
			lrr = new DoubleList();
			baf = new DoubleList();
			probeCounts = new IntList();
		}
		
		void add(double l, double b, int count) {
			lrr.add(l);
			baf.add(b);
			probeCounts.add(count);
		}
	}
}
