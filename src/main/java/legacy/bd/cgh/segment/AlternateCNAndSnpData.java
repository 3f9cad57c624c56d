/*
 * Finds segment boundaries along a probe series by combining copy-number values with SNP allele
 * values. The constructor builds three per-probe statistics: copy-number values turned into normal
 * scores, the distance of heterozygous SNP values from the midpoint (also turned into normal
 * scores), and homozygous/heterozygous flags. Each score compares an inner interval with the rest
 * of a region: the copy-number statistic plus the larger of the two SNP statistics. That score is
 * turned into a log significance and compared with logThresh. setRegion must cover a range before
 * any score inside it, because the normalized holders rebuild their prefix sums only across that
 * range.
 */
package legacy.bd.cgh.segment;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.math.Signal;
import legacy.bd.util.Array;
import legacy.bd.util.Misc;

public class AlternateCNAndSnpData implements RegionData{
	/**
	 * Normal quantiles at the evenly spaced probabilities (i+1)/1001, which stay clear of 0 and 1;
	 * normValue interpolates between them.
	 */
	private static final double[] cdf = createCDF(1000); //used for CDF to be used in computing normalizedValue
	StatHolder cns;
	StatHolder heteros;
	StatHolder homos;
	/**
	 * Negative log of the significance level, e.g. 0.01 gives about 4.605.
	 */
	final double logThresh;
	final int minProbesPerSegment;
	final double cnVar;
	private final static boolean DEBUG=false;
	public AlternateCNAndSnpData(
							   double[] cn,
							   double[] snps,
							   double lowHomozygous,
							   double highHomozygous,
							   double significanceThreshold,
							   int minProbesPerSeg,
							   double cnSeqVar,
							   double hzBVar){
		minProbesPerSegment=minProbesPerSeg;
		cnVar=cnSeqVar;
		// Copy-number values are binned over [-4, 4) in 400 bins of width 0.02; values outside
		// that range fall into the end bins.
		cns=new AlternateCNAndSnpData.NormalizedStatHolder(cn,cnSeqVar,-4,4,400){
			@Override
			boolean present(double v) {
				return Misc.isFinite(v);
			}
		};
		double[] heterVals=new double[snps.length];
		// With lowHomozygous 0.2 and highHomozygous 0.8, mid is 0.5 and span 0.3, so a SNP value
		// of 0.6 becomes 0.1. Values at or beyond either bound become NaN and are not counted.
		double mid=(lowHomozygous + highHomozygous) / 2;
		double span=mid - lowHomozygous;
		for (int i=0; i<snps.length; i++){
			final double v = snps[i];
			if (lowHomozygous < v && v < highHomozygous){
				heterVals[i] = Math.abs(mid - v);
			}else{
				heterVals[i] = Double.NaN;
			}
		}
		heteros=new AlternateCNAndSnpData.NormalizedStatHolder(heterVals,hzBVar,0,span,100){
			@Override
			boolean present(double v) {
				return Misc.isFinite(v);
			}
		};
		homos=new BooleanStatHolder(snps){
			@Override
			boolean present(double v) {
				return Misc.isFinite(v);
			}
			@Override
			protected boolean value(double v){
				
				// NaN fails both comparisons, so it is never flagged homozygous; it is already
				// excluded by present.
				return v <= lowHomozygous || highHomozygous <= v;
			}
		};
		// For 2 degrees of freedom the chi-square upper tail is exp(-x/2), so significance is
		// score/2. A score therefore passes only above 2*logThresh, e.g. 9.21 for a level of 0.01.
		logThresh=-Math.log(significanceThreshold);
	}
	@Override
	public int size(){
		return cns.size();
	}
	private double score(int start, int s, int e, int end){
		return score(start, s, e, end, false);
	}
	private double score(int start, int s, int e, int end, boolean print){
		double czs=cns.chiSquareScore(start,s,e,end);
		double heterozs=heteros.chiSquareScore(start,s,e,end);
		double homozs=homos.chiSquareScore(start,s,e,end);
		// Copy number always counts, but only the stronger of the two SNP views is added.
		return czs+Math.max(heterozs,homozs);
	}
	private double score(int start, int split, int end){
		return score(start, start, split, end);
	}
	private double significance(int start, int s, int e, int end, boolean print){
		double score=score(start,s,e,end, print);
		return -Math.log(Probability.chiSquareComplemented(2,score));
	}
	public void setRegion(int start, int end){
		
		cns.setRegion(start,end);
		if (start == 2523 && end == 4389){
			int debugStop = 1;
		}
		heteros.setRegion(start,end);
		homos.setRegion(start,end);
	}
	@Override
	public Interval bestInRegion(int start, int end, int maxRegionSize){
		// Must run first, so that every holder's prefix sums and normal scores reflect this
		// region.
		setRegion(start, end);
		Interval bestInterval=null;
		double bestScore=Double.NEGATIVE_INFINITY;
		// An interior interval [s, s+sz) needs at least minProbesPerSegment probes on each side,
		// which bounds s from both ends.
		for (int sz=minProbesPerSegment; sz<=maxRegionSize; sz++){
			final int sbound = end - sz - minProbesPerSegment;
			for (int s=start+minProbesPerSegment; s<=sbound; s++){
				double score=score(start,s,s+sz, end, DEBUG);
				if (score>bestScore){
					bestScore=score;
					bestInterval=new Interval(s,s+sz);
				}
			}
		}
		// Also tries intervals that start at start, compared against [sp, end).
		final int spBound = end - minProbesPerSegment;
		for (int sp=start+minProbesPerSegment; sp<=spBound; sp++){
			double score=score(start,start,sp, end, DEBUG);
			if (score>bestScore){
				bestScore=score;
				bestInterval=new Interval(start,sp);
			}
		}
		// Reached when the region is too small for any candidate; the whole region is then
		// returned as one segment.
		if (bestInterval==null){
			return new Interval(start, end);
		}
		double significance=significance(start,bestInterval.start, bestInterval.end, end, true);
		if (significance>logThresh){
			return bestInterval;
		}else{
			return new Interval(start,end);
		}
	}
	@Override
	public int bestSplitPoint(int start, int end){
		setRegion(start, end);
		double bestScore=Double.NEGATIVE_INFINITY;
		int bestSplit=end;
		// Candidate i splits the region into [start, i) and [i, end); each side keeps at least
		// minProbesPerSegment probes.
		for (int i=start+minProbesPerSegment;i<end-minProbesPerSegment;i++){
			double score=score(start,i, end);
			if (score>bestScore){
				bestScore=score;
				bestSplit=i;
			}
		}
		// Tests the same two-way split with the sides swapped; the two-group statistics give the
		// same result either way. Returning start signals that there is no significant split.
		if (significance(start,bestSplit,end, end, false)>logThresh){
			return bestSplit;
		}
		return start;
	}
	@Override
	public List<Integer> largeIntervalCandidateBreakPoints(int largeRegionSize){
		// Normal scores are computed over the whole series, not per window.
		setRegion(0,size());
		double[] scratch=new double[size()];
		Arrays.fill(scratch, Double.NEGATIVE_INFINITY);
		final double bound = size() - largeRegionSize;
		for (int i=largeRegionSize;i<=bound;i++){
			// Scores window [i-L, i) against [i, i+L); positions without a full window on both
			// sides stay at negative infinity and never pass the zero threshold below.
			scratch[i]=score(i-largeRegionSize,i,i+largeRegionSize);
		}
		List<Integer> maxes=extractMaximums(scratch,largeRegionSize,0);
		List<Integer> result = new ArrayList<Integer>(maxes.size());
		// The first entry (0) and last entry (size) bound the series and are kept regardless of
		// significance; interior maxima must pass logThresh on their own local windows.
		result.add(maxes.get(0));
		for (int i=1; i<maxes.size()-1; i++){
			int p=maxes.get(i);
			int low = Math.max(0, p - largeRegionSize);
			int high = Math.min(p + largeRegionSize, scratch.length);
			double value = significance(low, p, high, high, false);
			if (value>logThresh){
				result.add(p);
			}
		}
		result.add(maxes.get(maxes.size()-1));
		return result;
	}
	/**
	 * Returns 0, then each position that is the best value above thresh within its sliding
	 * neighbourhood, then values.length. The leading value at i+windowSize-1 replaces the best
	 * when larger. Once the best falls behind i-windowSize, [i-windowSize, i+windowSize) is
	 * rescanned. Index i is recorded when it equals the held best position.
	 */
	static List<Integer> extractMaximums(double[] values, int windowSize, double thresh){

		int bestPosition=-1;
		double bestScore=Double.NEGATIVE_INFINITY;
		List<Integer> result = new ArrayList<Integer>();
		result.add(0);
		for (int i=windowSize; i<=values.length-windowSize; i++){
			if (values[i+windowSize-1]>bestScore && values[i+windowSize-1]>thresh){
				bestPosition=i+windowSize-1;
				bestScore=values[i+windowSize-1];
			}else if (bestPosition<i-windowSize){
				bestScore=Double.NEGATIVE_INFINITY;
				for (int j=i-windowSize;j<i+windowSize;j++){
					if (values[j]>bestScore && values[j]>thresh){
						bestScore=values[j];
						bestPosition=j;
					}
				}
			}
			if (i==bestPosition){
				result.add(i);
			}
		}
		result.add(values.length);
		// Equal neighbours would produce a zero-length segment, so they raise an exception.
		for (int i=1; i<result.size(); i++){
			if (result.get(i-1).equals(result.get(i))){
				throw new IllegalArgumentException("duplicate "+result.get(i));
			}
		}
		return result;
	}

	private static double[] createCDF(int size){
		double[] result=new double[size];
		double norm = size + 1;
		for (int i=0;i<result.length;i++){
			result[i]=Probability.normalInverse((i+1)/norm);
		}
		return result;
	}
	private static double normValue(double frac){
		// Inverts the (i+1)/1001 spacing. frac 0.5 gives v 499.5, averaging cdf[499] and cdf[500],
		// whose probabilities sit symmetrically around 0.5, so the result is 0. Fractions outside
		// the table are clamped to its ends.
		double v=frac*(cdf.length+1)-1;
		int base=(int)Math.floor(v);
		double rem=v-base;
		
		if (base<0){
			return cdf[0];
		}else if (base>=cdf.length-1){
			return cdf[cdf.length-1];
		}else{
			return (1-rem)*cdf[base]+rem*cdf[base+1];
		}
	}

	/**
	 * Prefix sums over half-open ranges [s, e). countCumSum counts present values and is fixed at
	 * construction; cumSum is filled by each subclass.
	 */
	private static abstract class StatHolder{
		int[] countCumSum;
		double[] cumSum;
		double var;
		double[] originalData;
		StatHolder(double[] values){
			originalData=values;
			countCumSum=new int[values.length+1];
			cumSum=new double[values.length+1];
			for (int i=0; i<values.length; i++){
				countCumSum[i+1]=countCumSum[i]+(present(values[i])?1:0);
			}
		}

		public abstract void setRegion(int start, int end);
		abstract boolean present(double v);
		abstract double chiSquareScore(int start, int s, int e, int end);
		double sumInRange(int s, int e){
			return cumSum[e]-cumSum[s];
		}
		int countInRange(int s, int e){
			return countCumSum[e]-countCumSum[s];
		}
		int size(){
			return countCumSum.length-1;
		}
	}

	/**
	 * Replaces each present value by a normal score taken from the smoothed rank of its bin within
	 * the current region.
	 */
	private abstract static class NormalizedStatHolder extends StatHolder{
		final int[] binAssignment;
		final double[] binCounts;
		final double[] normDist;
		NormalizedStatHolder(double[] original, double pointVar, double lowBoundary, double highBoundary, int binCount){
			super(original);
			binAssignment=new int[original.length];
			double binSpan=highBoundary-lowBoundary;
			double binWidth=binSpan/binCount;
			binCounts=new double[binCount];
			for (int i=0; i<original.length; i++){
				if (present(original[i])){
					// E.g. a copy-number value of 0.013 gives floor(400*4.013/8) = floor(200.65) =
					// bin 200.
					int bin=(int) Math.floor(binCount * (originalData[i] - lowBoundary) / binSpan);
					if (bin<0){
						bin=0;
					}else if (bin>=binCount) {
						bin = binCount - 1;
					}
					binAssignment[i]=bin;
				}else{
					binAssignment[i]=-1;
				}
			}
			normDist=normDistribution(pointVar, binWidth);
		}

		/**
		 * Discretized normal probabilities per bin, spanning about ±3 standard deviations. The
		 * count is forced odd, so the central bin is centred on zero.
		 */
		private static double[] normDistribution(double var, double binWidth){
			double stdev=Math.sqrt(var);
			int bins=(int) Math.ceil(6*stdev/binWidth);
			if (bins%2==0){
				bins=bins+1;
			}
			double offset = bins / 2.;
			double[] cdfValues=new double[bins+1];
			for (int i=0; i<=bins; i++){
				cdfValues[i]= Probability.normal((i - offset) * binWidth / stdev);
			}
			double[] result=new double[bins];
			for (int i=0; i<bins; i++){
				result[i]=cdfValues[i+1]-cdfValues[i];
			}
			return result;
		}

		@Override
		public void setRegion(int start, int end){
			Arrays.fill(binCounts, 0);
			for (int i = start; i < end; i++) {
				if (binAssignment[i] >= 0) {
					binCounts[binAssignment[i]]++;
				}
			}
			//convolve with normal distribution
			final double[] cvals = Signal.fftConvolve(normDist, binCounts);
			double sum = Array.sum(cvals);
			// Shifts by half the kernel, so convolution index i lines up with bin i - offset.
			int offset = normDist.length / 2;
			double[] normValues=new double[binCounts.length];
			double total=0;
			for (int i=0; i<cvals.length; i++){
				double v=cvals[i];
				int binInd=i-offset;
				if (binInd>=0 && binInd<binCounts.length && binCounts[binInd]>0){
					// Mass below this bin plus half of its own mass, divided by the total, gives a
					// mid-rank fraction in (0, 1).
					double tt=total+cvals[i]/2;
					normValues[binInd]=normValue(tt/sum);
				}

				total+=cvals[i];
			}
			// Sums are rebuilt only inside [start, end), so queries must stay within the last
			// region set.
			cumSum[start]=0;
			for (int i=start;i<end;i++){

				if (binAssignment[i]>=0){
					cumSum[i+1]=cumSum[i]+normValues[binAssignment[i]];
				}else{
					cumSum[i+1]=cumSum[i];
				}
			}

		}

		@Override
		double chiSquareScore(int start, int s, int e, int end) {
			int t1Count=countInRange(s,e);
			int t2Count=countInRange(start,s)+countInRange(e,end);
			if (t1Count==0 || t2Count==0){
				return 1;
			}
			double t1=sumInRange(s,e);
			double m1=t1/t1Count;
			double t2=sumInRange(start,s)+sumInRange(e,end);
			double m2=t2/t2Count;
			// Two-sample statistic n1*n2*(m2-m1)^2/(n1+n2); e.g. n1=10, n2=30, m1=1, m2=0 gives
			// 300/40 = 7.5.
			double z2=(double)t1Count*t2Count*(m2-m1)*(m2-m1)/(t1Count+t2Count);
			return z2;
		}
	}


	/**
	 * cumSum counts flagged values over the whole series once, so setRegion has nothing to do.
	 */
	private abstract static class SimpleAlternateBooleanStatHolder extends StatHolder {
		private final double logpHomoGivenHetero;
		private final double logpHeteroGivenHetero;
		private final double logpHomoGivenHomo;
		private final double logpHeteroGivenHomo;

		public SimpleAlternateBooleanStatHolder(double pHomoGivenHetero, double pHomoGivenHomo, double[] vals) {
			super(vals);
			this.logpHomoGivenHetero=Math.log(pHomoGivenHetero);
			this.logpHeteroGivenHetero=Math.log(1-pHomoGivenHetero);
			this.logpHomoGivenHomo=Math.log(pHomoGivenHomo);
			this.logpHeteroGivenHomo=Math.log(1-pHomoGivenHomo);
			for (int i=0; i<vals.length; i++){
				double val = value(vals[i]) ? 1 : 0;
				cumSum[i+1]=cumSum[i]+val;
			}
		}


		@Override
		public void setRegion(int start, int end) {

		}

		protected abstract boolean value(double v);
		
		/**
		 * Posterior that a group comes from the heterozygous state under equal priors. Subtracting
		 * the larger log-likelihood keeps exp from underflowing.
		 */
		private double toProb(double countHomo,double countHetero){
			double llhetero=countHomo*logpHomoGivenHetero+countHetero*logpHeteroGivenHetero;
			double llhomo=countHomo*logpHomoGivenHomo+countHetero*logpHeteroGivenHomo;
			double norm=Math.max(llhetero,llhomo);
			double proportionalP1=Math.exp(llhetero-norm);
			double proportionalP2=Math.exp(llhomo-norm);
			return proportionalP1/(proportionalP1+proportionalP2);
		}
		
		@Override
		double chiSquareScore(int start, int s, int e, int end) {
			int t1Total=countInRange(s,e);
			int t2Total=countInRange(start,s)+countInRange(e,end);
			double t1Count=sumInRange(s,e);
			double t2Count=sumInRange(start,s)+sumInRange(e,end);
			if (t1Count+t2Count==0){
				return 1;
			}
			double pHetero1=toProb(t1Count,t1Total-t1Count);
			double pHetero2=toProb(t2Count,t2Total-t2Count);
			double psame=pHetero1*pHetero2+(1-pHetero1)*(1-pHetero2);
			// psame is the chance that both groups share a state. Half of it is floored at 1e-10
			// and mapped to an upper normal quantile, then squared; psame 1 gives 0.
			double z=Probability.normalInverse(1-Math.max(0.5*psame,1e-10));
			return z*z;
		}
	}

	private abstract static class BooleanStatHolder extends StatHolder {
		double mean;

		public BooleanStatHolder(double[] vals) {
			super(vals);
			for (int i=0; i<vals.length; i++){
				double val = value(vals[i]) ? 1 : 0;
				cumSum[i+1]=cumSum[i]+val;
			}
		}


		@Override
		public void setRegion(int start, int end) {
			// mean is the region's fraction of flagged values and var its Bernoulli variance; a
			// region with no present values gives NaN.
			int count=countInRange(start,end);
			double n=sumInRange(start, end);
			mean = n / count;
			var=mean*(1-mean);
		}

		protected abstract boolean value(double v);

		@Override
		double chiSquareScore(int start, int s, int e, int end) {
			int t1Total=countInRange(s,e);
			int t2Total=countInRange(start,s)+countInRange(e,end);
			double t1Count=sumInRange(s,e);
			double t2Count=sumInRange(start,s)+sumInRange(e,end);
			if (t1Count+t2Count==0){
				return 1;
			}
			// Builds a 2x2 table of flagged versus unflagged counts, inside versus outside the
			// interval.
			return legacy.bd.math.Probability.chiSquaredScore(t1Count,t1Total-t1Count,t2Count,t2Total-t2Count);
		}
	}
}
