/*
 * Segments a merged copy-number and B-allele track chromosome by chromosome with a hidden Markov
 * model whose states combine a copy-number level with a SNP level. initialize must run first. It
 * builds the shared SNP log-likelihood table, the copy-number extent and a copy-number mixture
 * fitted to consecutive differences. basicSegment then gets a Model for the chromosome, built from
 * the caller's copy-number thresholds and cached in models. It runs the most likely state path and
 * turns runs of equal states into segment values.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.AbstractSnpSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.InOutSwitchHMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.math.NormalDistribution;
import legacy.bd.math.UniformDistribution;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class SnpFasstSegmenter extends AbstractSnpSegmenter
		 {
	final GenderSpecificSnpCaller caller;
	/**
	 * Their count fixes the SNP block size, 2 × (centers + 1), in every Model's state space.
	 */
	final double[] heterozygousBAlleleCenters;
	final Map<List<Double>, Model> models;
	/**
	 * This field and the two below are set in initialize and read by lookupModel, so models built
	 * earlier would see null and zero.
	 */
	LogLikLookupTable snpLookup;
	Distribution cnDist;
	double mostExtreme;
	
	public SnpFasstSegmenter(GenderSpecificSnpCaller gcaller) {
		super(1000 * gcaller.params.maxConsecutiveProbeSpacing, gcaller.params.minProbePerSegment, false);
		caller = gcaller;
		heterozygousBAlleleCenters = createHeteroBAlleleCenters(caller.params.lowHomozygousCut);
		models = new HashMap<List<Double>, Model>();
	}
	/**
	 * Places five centers at the midpoints of equal slices between the homozygous cut and 0.5.
	 * With a cut of 0.1 the span is 0.08, giving 0.14, 0.22, 0.30, 0.38 and 0.46.
	 */
	private static double[] createHeteroBAlleleCenters(double lowHomozygousCut) {
		int normalCenterCount = 5;
		double span = (0.5d - lowHomozygousCut)/normalCenterCount;
		double[] normalCenters = new double[normalCenterCount];
		for (int i=0;i<normalCenterCount;i++) {
			normalCenters[i] = lowHomozygousCut + span*(i+0.5);
		}
		return normalCenters;
	}
	
	/**
	 * Half the mean squared difference between consecutive heterozygous values, with no pair
	 * crossing chromosomes. Values fold to 0.5 - |0.5 - b|, so 0.7 and 0.3 both count as 0.3. A
	 * skipped probe keeps the previous value. With no pair the result is 0/0, NaN.
	 */
	private static double heterozygousSequentialVariance(ValuedGenome<CNSnpValue> vals, double lowThresh) {
		double total = 0.0d;
		double count = 0.0d;
		double highThresh = 1.0-lowThresh;
		for (Integer s : vals.availableChromosomes()) {
			ValuedRegionList<CNSnpValue> v = vals.get(s);
			int ind = 0;
			while (ind < v.size() && 
					!(lowThresh < + v.get(ind).getValue().balleleFreq && v.get(ind).getValue().balleleFreq < highThresh)) {
				ind += 1;
			}
			if (ind<v.size()) {
				double previousValue = 0.5 - Math.abs(0.5 - v.get(ind).getValue().balleleFreq);
				ind += 1;
				while (ind<v.size()) {
					double val = 0.5 - Math.abs(0.5 - v.get(ind).getValue().balleleFreq);
					if (lowThresh < val && val < highThresh) {
						double diff = previousValue - val;
						total += diff*diff;
						count += 1.0d;
						previousValue = val;
					}
					ind += 1;
				}
			}
		}
		return total/(2*count);
	}
	
	/**
	 * Fraction of finite B-allele values that fold to at most the threshold; with 0.1, both 0.95
	 * and 0.08 count and 0.4 does not. With no finite value the result is NaN.
	 */
	private static double homoProb(ValuedGenome<CNSnpValue> probes, double threshold) {
		int homoCount = 0;
		int total = 0;
		for (ValuedRegion<CNSnpValue> v : probes.allRegions()) {
			double val = v.getValue().balleleFreq;
			if (Misc.isFinite(val)) {
				total += 1;
				if (val>0.5d) {
					val = 1-val;
				}
				if (val<=threshold) {
					homoCount += 1;
				}
			}
		}
		return (double)homoCount/(double)total;
	}
	
	protected void initialize(ValuedGenome<CNSnpValue> probes) {
		double homoThresh = caller.params.lowHomozygousCut;
		List<Distribution> dists = createSNPDists(probes, heterozygousBAlleleCenters, homoThresh);
		snpLookup = new LogLikLookupTable(0.0, 1.0, 200.0, dists);
		// Largest absolute finite copy number, capped at 10; when that is 0 the value becomes 0.1,
		// so the copy-number range in lookupModel is never empty.
		mostExtreme = Math.min(10, mostExtreme(probes));
		if (mostExtreme==0) {
			mostExtreme = 0.1;
		}
		cnDist = createCNDist(probes);
		
		
	}
	private static Distribution createCNDist(ValuedGenome<CNSnpValue> probes) {
		int histDensity = 100;
		double[] seqHist = sequentialHist(probes, 10, histDensity);
		Pair<double[],double[]> actualComponents = 
			FasstSegmenter.estimateActualComponents(seqHist, histDensity);
		return FasstSegmenter.createGaussianMixture(actualComponents);
	}
	private static double mostExtreme(ValuedGenome<CNSnpValue> probes) {
		double result = 0;
		for (ValuedRegion<CNSnpValue> v : probes.allRegions()) {
			double val = v.getValue().cn;
			if (Misc.isFinite(val)) {
				result = Math.max(Math.abs(val), result);
			}
		}
		return result;
	}
	
	/**
	 * For heterozygous level i, index 2i holds its mixture and 2i+1 the shared homozygous one. The
	 * final pair is the no-data level. Five centers give twelve entries, the block decoded in
	 * createCNSnpValues.
	 */
	private static List<Distribution> createSNPDists(
			ValuedGenome<CNSnpValue> probes,
			double[] hzBAlleleCenters,
			double homoThresh
	) {
		double hzVar = heterozygousSequentialVariance(probes, homoThresh);
		double phomo = homoProb(probes, homoThresh);
		double errorProb = 0.005;
		List<Distribution> dists = new ArrayList<Distribution>(2*(hzBAlleleCenters.length+1));
		Distribution homozygousDistribution = createHomozygousDistribution(homoThresh, errorProb);
		for (int i=0;i<hzBAlleleCenters.length;i++) {
			dists.add(createHeterozygousDistribution(hzBAlleleCenters[i], hzVar, phomo, homoThresh, errorProb));
			dists.add(homozygousDistribution);
		}
		//add a low weight distribution for regions where no snp data is available;
		Distribution nothingDistribution = nothingDistribution(errorProb);
		dists.add(nothingDistribution);
		dists.add(nothingDistribution);
		return dists;
		
	}
	
	/**
	 * The weights are 0.99(1 - e) and 0.01(1 - e) + e; with e = 0.005 they are 0.98505 and
	 * 0.01495, which sum to 1.
	 */
	private static Distribution nothingDistribution(double errorProb) {
		Distribution d1 = new UniformDistribution(0.1, 0.5);
		Distribution d2 = new UniformDistribution(0, 0.5);
		double d1w = 0.99;
		double d2w = 0.01;
		return new MixtureDistribution(new double[]{d1w*(1-errorProb), d2w*(1-errorProb)+errorProb}, d1, d2);
		
	}
	
	/**
	 * The threshold is capped at 0.5. With 36 states and 0.01, the ratio is 50, outProb = 0.01 /
	 * (34 + 50 + 100) ≈ 5.4e-5 and switchProb ≈ 2.7e-3. Below 0.005 the ratio stays at 100.
	 */
	private static InOutSwitchHMM createSeg(int stateCount, double changeThresh) {
		if (changeThresh >= 0.5) {
			changeThresh = 0.5;
		}
		double switchToOutRatio = Math.min(0.5/changeThresh, 100);
		double outProb = changeThresh/(stateCount - 2  + switchToOutRatio + 1/changeThresh);
		double switchProb = switchToOutRatio*outProb;
		return new InOutSwitchHMM(stateCount, switchProb, outProb);
	}
	
	
	
	/**
	 * The weights are (1 - e)(1 - phomo), (1 - e)phomo and e; with phomo 0.7 and e 0.005 they are
	 * 0.2985, 0.6965 and 0.005.
	 */
	private static Distribution createHeterozygousDistribution(double center, 
			double var, double phomo, double threshold, double errorProb) {
		Distribution hetero = new NormalDistribution(center, var);
		Distribution homo = new UniformDistribution(0, threshold);
		Distribution error = new UniformDistribution(0d, 0.5d);
		double pnormal = 1-errorProb;
		double pheteroNotError = pnormal*(1-phomo);
		double phomoNotError = pnormal*phomo;
		return new MixtureDistribution(new double[]{pheteroNotError, phomoNotError, errorProb}, hetero,homo, error);
		
	}
	private static Distribution createHomozygousDistribution(double threshold, double errorProb) {
		Distribution primary = new UniformDistribution(0, threshold);
		Distribution error = new UniformDistribution(0d, 0.5d);
		return new MixtureDistribution(new double[]{1-errorProb, errorProb}, primary, error);
	}
	
	/**
	 * The first value's chromosome picks the model, so values must be non-empty and all on one
	 * chromosome. Empty thresholds or an empty state path give an empty list.
	 */
	protected ValuedRegionList<CNSnpValue> basicSegment(ValuedRegionList<CNSnpValue> values, double start, double end) {
		Model model = lookupModel(values.get(0).getRegion().chromName());
		if (model==null) {
			return ValuedRegionLists.createEmpty();
		}
		List<CNSnpValue> result = model.segment(values);
		if (result.size()>0) {
			return this.combineNeighbors(values, result, start, end);
		} else {
			return ValuedRegionLists.createEmpty();
		}
	}
	
	/**
	 * Returns null for empty thresholds. Otherwise it builds states and copy-number distributions
	 * clamped to ±mostExtreme and caches the Model under the threshold values.
	 */
	private Model lookupModel(String chrom) {
		CnThresholdRun cnThresholdRun = caller.cnCaller.thresholds(chrom, -1, -1, null);
		double[] thresholds = cnThresholdRun.getThresholds();
		if (cnThresholdRun.hasEmptyThresholds()) {
			return null;
		}
		DoubleList d = new DoubleList(thresholds);
		Model m = models.get(d);
		if (m==null) {
			double[] cnStates = FasstSegmenter.createStates(thresholds);
			
			double edgeUniformWeight = 0.3;
			List<Distribution> cnDists = FasstSegmenter.createAllDistributions(cnDist, 
					cnStates, -mostExtreme, mostExtreme, 1.0d/(double)10000, edgeUniformWeight);
			m = new Model(cnStates, 
				caller.params.significanceThreshold, 
				cnDists, 
				(int)Math.ceil(mostExtreme), 
				heterozygousBAlleleCenters, 
				snpLookup);
			models.put(d, m);
		}
		return m;
	}

	/**
	 * Normalized histogram of previous minus current for consecutive finite copy numbers. With
	 * (10, 100) there are 2000 bins, and bin 1000 holds [0, 0.01). So 0.237 lands in bin 1023,
	 * -0.005 in bin 999, and anything beyond ±10 in an end bin. With no pair every bin is NaN.
	 */
	private static double[] sequentialHist(ValuedGenome<CNSnpValue> probes, int oneWaySpan, int density) { 
	    double[] result = new double[2*oneWaySpan*density];
		int count = 0;
		for (Integer s : probes.availableChromosomes()) {
			ValuedRegionList<CNSnpValue> v = probes.get(s);
			int ind = 0;
			while (ind < v.size() && !Misc.isFinite(v.get(ind).getValue().cn)) {
				ind += 1;
			}
			if (ind<v.size()) {
				double previousValue = v.get(ind).getValue().cn;
				ind += 1;
				while (ind<v.size()) {
					double val = v.get(ind).getValue().cn;
					if (Misc.isFinite(val)) {
						double diff = previousValue - val;
						int bin = result.length/2+(int)Math.floor(diff*density);
						if (bin<0) {
							result[0] = result[0]+1d;
						} else if (bin>=result.length) {
							result[result.length-1] = result[result.length-1]+1d;
						} else {
							result[bin] = result[bin]+1d;
						}
						count += 1;
						previousValue = val;
					}
					ind += 1;
				}
			}
		}

		for (int i=0;i<result.length;i++) {
			result[i] = result[i]/(double)count;
		}
		return result;
	}
	
	private static class Model {
		final double[] cnStates;
		final double[] heterozygousBAlleleCenters;
		final InOutSwitchHMM seg;
		final LogLikLookupTable cnLookup;
		final LogLikLookupTable snpLookup;
		Model(double[] cnStateCenters, 
				double significanceThreshold, 
				List<Distribution> cnDists, 
				int mostExtreme, double[] hzBAlleleCenters,
				LogLikLookupTable snpLookupTable) {
			cnStates = cnStateCenters;
			heterozygousBAlleleCenters = hzBAlleleCenters;
			seg = createSeg(cnStates.length*2*(heterozygousBAlleleCenters.length+1), significanceThreshold);
			cnLookup = new LogLikLookupTable(-mostExtreme, mostExtreme, 200.0, cnDists);
			snpLookup = snpLookupTable;
		}

		public List<CNSnpValue> segment(ValuedRegionList<CNSnpValue> values) {
			// The second element of logmax's pair is the most likely state for each probe.
			int[] states = seg.logmax(new InOutSwitchHMM.LookupObservations(cnLookup, snpLookup, values)).second;
			if (states.length==0) {
				return Collections.emptyList();
			} else {
				return createCNSnpValues(states, values);
			}
		}
		
		/**
		 * Each run of equal states gives every probe in it the run's finite median copy number and
		 * the SNP value of its level. With block 12, state 27 gives index 3, level 1, homozygous,
		 * 0.0. State 10 gives the no-data level, 0.9, and state 4 gives center 2.
		 */
		private List<CNSnpValue> createCNSnpValues(int[] states, ValuedRegionList<CNSnpValue> values) {
			int blockSize = 2*(heterozygousBAlleleCenters.length+1);
			ArrayList<CNSnpValue> result = new ArrayList<CNSnpValue>(states.length);
			for (int i=0;i<states.length;) {
				int end = i+1;
				while (end<states.length && states[i]==states[end]) {
					end++;
				}
				double[] vs = new double[end-i];
				for (int j=0;j<vs.length;j++) {
					vs[j] = values.get(i+j).getValue().cn;
				}
				int snpBlockInd = states[i] % blockSize;
				int snpLevel = snpBlockInd/2;
				boolean isHomo = (snpBlockInd%2)==1;
				double snpValue;
				if (snpLevel==heterozygousBAlleleCenters.length) {
					snpValue = 0.9;  //no snp data
				} else if (isHomo) {
					snpValue = 0.0;
				} else {
					snpValue = heterozygousBAlleleCenters[snpLevel];
				}
				double m = Array.finiteMedian(vs);
				for (int j=0;j<vs.length;j++) {
					result.add(new CNSnpValue(m, snpValue));
				}
				i = end;
			}
			return result;
		}
	}
}
