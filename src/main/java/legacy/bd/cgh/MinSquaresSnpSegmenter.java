/*
 * Segments per-probe copy-number and B-allele-frequency values with least-squares breakpoints.
 * initialize runs once over the whole genome: it estimates the noise of both signals from
 * differences between consecutive probes and turns the significance threshold into a breakpoint
 * penalty. basicSegment then scales each chromosome's values by those estimates and gets segment
 * boundaries from BreakPoints. It replaces every probe by its segment means and hands the result
 * to the inherited neighbor merging. BAF is folded about 0.5 throughout.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.BreakPoints;
import legacy.bd.cgh.segment.CNSnpValue;

public class MinSquaresSnpSegmenter extends AbstractSnpSegmenter{


    double significanceThreshold;
    double cnWeight;
    double penalty;
    
    // the following are computed in initialize, and used for rest of segmentation.
    double cnStdev; // noise estimate from differences in copy number between consecutive probes
    double bafStdev; 
    

	public MinSquaresSnpSegmenter(double maxConsecutiveProbeSpacing, int minProbesPerSegment, double significanceThreshold,
	        double cnWeight) {
	    
		// The spacing argument is multiplied by 1000 before it reaches the superclass.
		super( 1000 * maxConsecutiveProbeSpacing, minProbesPerSegment,false);
		this.significanceThreshold = significanceThreshold;
        this.cnWeight = cnWeight;
	}
	
	protected ValuedRegionList<CNSnpValue> basicSegment(ValuedRegionList<CNSnpValue> values,  
	        double adjustedMinContigLength, double adjustedMaxContigSpacing ) {
	    double[][] vals = extractValues(values);
	    // Consecutive entries bound one segment as the half-open probe range [breakpoints[i-1],
	    // breakpoints[i]).
	    int[] breakpoints = BreakPoints.breakPoints(vals[0],  vals[1], cnWeight, penalty);
	    
	    List<CNSnpValue> tos = new ArrayList<CNSnpValue>(values.size());
	    for ( int i = 1; i < breakpoints.length; i++) {
	        double cnAve = 0.0;
	        double bafAve = 0.0;
	        for ( int j = breakpoints[i-1]; j < breakpoints[i]; j++) {
	            CNSnpValue v = values.get(j).getValue();
	            cnAve += v.cn;
	            bafAve += adjust(v.balleleFreq);
	        }
	        int count = breakpoints[i] - breakpoints[i-1];
	        cnAve /= count;
	        bafAve /= count;
	        // One shared instance is added once per probe, so tos stays aligned index by index
	        // with values; e.g. breakpoints [0,3,5] give three copies of the first mean followed
	        // by two of the second.
	        CNSnpValue v = new CNSnpValue(cnAve, bafAve);
	        for ( int j = 0; j < count; j++) {
	            tos.add(v);
	        }
	    }
	    return combineNeighbors(values, tos, adjustedMinContigLength, adjustedMaxContigSpacing);
	}

    protected void initialize(ValuedGenome<CNSnpValue> allValues) {
        double cnTotal=0.0;
        double bafTotal=0.0;
        double count = 0;
        
        for (int chrom: allValues.availableChromosomes()) {
            ValuedRegionList<CNSnpValue> entries = allValues.get(chrom);
            for (int i = 1; i < entries.size(); i++) {
                CNSnpValue ci = entries.get(i).getValue();
                CNSnpValue cim1 = entries.get(i-1).getValue();
                double cdiff = ci.cn - cim1.cn;
                cnTotal += cdiff * cdiff;

                double bdiff = adjust(ci.balleleFreq) - adjust(cim1.balleleFreq);
                bafTotal += bdiff * bdiff;
            }
            if (entries.size() > 0)
                count += (entries.size() - 1);    
        }
        // If the noise has variance s² and is independent, the difference of two neighbors has
        // variance 2s², hence the division by 2·count. count adds size-1 for each non-empty
        // chromosome.
        double cnVar = cnTotal / (2*count);
        // The 1e-5 floor keeps the divisions in extractValues finite when a signal is constant.
        cnStdev = Math.max(1e-5, Math.sqrt(cnVar));
        double bafVar = bafTotal / (2*count);
        bafStdev = Math.max(1e-5, Math.sqrt(bafVar));
        
        // E.g. a threshold of 0.01 gives -2·ln 0.01 ≈ 9.21; smaller thresholds give larger
        // penalties.
        penalty = -2.0 * Math.log(significanceThreshold);
        
        System.out.println("bafstdev = " + bafStdev);
        System.out.println("penalty = " + penalty);
    }
    
    private static double adjust(double val) {
        return val > 0.5 ? (1.0 - val) : val;
    }
    
    /**
     * Row 0 holds copy number and row 1 folded BAF, each divided by its own noise estimate so the
     * two share a scale; cnWeight is passed to BreakPoints separately.
     */
    private double[][] extractValues(ValuedRegionList<CNSnpValue> values) {
        double[][] result = new double[2][values.size()];
        for (int i = 0; i < values.size(); i++) {
            CNSnpValue v = values.get(i).getValue();
            result[0][i] = v.cn / cnStdev;
            result[1][i] = adjust(v.balleleFreq) / bafStdev;            
        }
        return result;
    }

}
