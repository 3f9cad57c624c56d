/*
 * Segments paired copy-number and B-allele-frequency values through the recursive segmenter it
 * extends, supplying the per-run scoring data and the summary value of each finished segment. The
 * static segment method estimates both noise variances from the input genomes, merges them into
 * one genome of CNSnpValue, and runs a segmenter configured from the parameter object.
 */
package legacy.bd.cgh.segment;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.process.CNLOHSegParameters;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.Misc;

public class CNSnpSegmenter extends RecursiveSegmenter<CNSnpValue,CNSnpValue> {

	public static final double HOMOZYGOUS_VALUE = 0.02; // value indicating that we found a homozygous region.	
	
	private final double significanceThreshold;
	
	private final double lowHomozygousCut;
	private final double highHomozygousCut;
	private final double homozFreq;
	private final double cnSequentialVariance;
	private final double heterozygousBAlleleFreqSequentialVariance;
	
	private boolean innerProbesBound;
	
	
	public CNSnpSegmenter(OrganismInfo org, double maxAllowedGap, int minProbesPerSegment, boolean innerProbesBound, 
			double significanceThresh, double lowCut, double highCut, double homozygousFrequencyThreshold,
			double cnVar, double heteroBAlleleVar) {
		super(org,maxAllowedGap,minProbesPerSegment, innerProbesBound);
		this.innerProbesBound=innerProbesBound;
		// Kept squared, e.g. 3 becomes 9.
		significanceThreshold = significanceThresh*significanceThresh;		
		
		lowHomozygousCut = lowCut;
		highHomozygousCut = highCut;
		homozFreq = homozygousFrequencyThreshold;
		cnSequentialVariance = cnVar ;
		heterozygousBAlleleFreqSequentialVariance = heteroBAlleleVar;
	}

	@Override
	protected RegionData createRegionData(
			ValuedRegionList<CNSnpValue> values) {
		// Row 0 holds CN and row 1 holds BAF, index-aligned with the region list.
		double[][] vals = extractValues(values);
		return new AlternateCNAndSnpData(vals[0], vals[1],lowHomozygousCut, highHomozygousCut,
				significanceThreshold, minProbesPerSegment,cnSequentialVariance, 
				heterozygousBAlleleFreqSequentialVariance);
	}
	private double[][] extractValues(ValuedRegionList<CNSnpValue> values) {
		double[][] result = new double[2][values.size()];
		for (int i = 0 ; i <  values.size() ; i++) {
			CNSnpValue p = values.get(i).getValue();
			result[0][i] = p.cn;
			result[1][i] = p.balleleFreq;
		}
		return result;
	}
	
	/**
	 * For entries [start, end), CN is the median of the finite values, or NaN if fewer than
	 * minProbesPerSegment are finite. BAF strictly between the cuts counts as heterozygous and is
	 * stored as its distance from the midpoint of the cuts; e.g. cuts 0.1 and 0.9 with BAFs 0.3,
	 * 0.7 and 0.6 give distances 0.2, 0.2 and 0.1 and a value of 0.5 - 0.2 = 0.3.
	 */
	@Override
	protected CNSnpValue extractSegmentValue(ValuedRegionList<CNSnpValue> allEntries, 
			int start, int end)
	{
		double[] cnValues = new double [end - start];
		double[] snpValues = new double [end - start];
		double midPoint = (lowHomozygousCut+highHomozygousCut)/2.0;
		int homozygousCount = 0;
		int totalBAFCount = 0;
		int totalCNCount = 0;
		for (int i = 0; i < cnValues.length; i++) {
			CNSnpValue p = allEntries.get(start+i).getValue();
			cnValues[i] = p.cn;
			if (Misc.isFinite(p.cn)) totalCNCount++;

			double s = p.balleleFreq;
			if (Misc.isFinite(s)) {
				totalBAFCount++;
				if (lowHomozygousCut < s && s < highHomozygousCut) {
						snpValues[i] = Math.abs(midPoint-s);
				} else {					
					// also, if it is homozygous, we shouldn't count it in median calculation						
					homozygousCount++;
					snpValues[i] = Double.NaN; 
				}
			} else {
				snpValues[i] = Double.NaN;
			}
		}
		double cnVal = totalCNCount >= minProbesPerSegment   ? Array.finiteMedian(cnValues) : Double.NaN;
		double snpVal;
		// The zero check matters when minProbesPerSegment is 0 or less; without it 0 >=
		// homozFreq*0 would mark an empty segment homozygous.
		if (totalBAFCount < minProbesPerSegment || totalBAFCount == 0) {
			snpVal = Double.NaN;
		} else if (homozygousCount >= homozFreq*totalBAFCount){ 
				snpVal = HOMOZYGOUS_VALUE;
		} else {
			snpVal = midPoint - Array.finiteMedian(snpValues);
		}
		return new CNSnpValue(cnVal, snpVal);
	}
	
	
	public static ValuedRegionList<CNSnpValue> segment(ValuedGenome<Double> cns, 
			ValuedGenome<Double> snps, OrganismInfo organism, CNLOHSegParameters params, Progress progress) throws CancelledException 
	{
		// CN variance is the squared scaled median absolute deviation of the CN genome.
		double cnStd = ValuedGenome.scaledMedianAbsoluteDeviation(cns);
		double cnVar = cnStd*cnStd;
		// Passed the same cuts the segmenter uses to separate heterozygous BAF values.
		double hzVar = ValuedGenome.heterozygousSequentialVariance(snps, params.lowHomozygousCut, params.highHomozygousCut);
		ValuedGenome<CNSnpValue> merged = ValuedGenome.merge(cns, snps);
		
		
		return (new CNSnpSegmenter(organism, params.maxConsecutiveProbeSpacing,params.minProbePerSegment,
						params.innerProbes, params.significanceThreshold, 
						params.lowHomozygousCut, params.highHomozygousCut, 
						params.homozFreqThreshold, cnVar, hzVar)).segment(merged, progress);
	}
}
