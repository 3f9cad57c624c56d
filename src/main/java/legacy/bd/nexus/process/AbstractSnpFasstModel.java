/*
 * Builds per-probe copy-number and allele-frequency segment values for one stretch of SNP data.
 * segment asks a subclass for copy-number segment values and cuts the B-allele frequencies
 * wherever that value changes. Each piece goes to the shared AbstractSnpModel, whose hidden Markov
 * model decodes a state path from folded frequencies and turns each run of equal states into one
 * level. The two per-probe arrays are then zipped back into CNSnpValue objects.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.util.Array;
import legacy.bd.util.IntList;

public abstract  class AbstractSnpFasstModel
{
    
    /**
     * Used for every copy-number piece; its HMM, lookup table, threshold and state count are not
     * set here and must be filled before segment runs.
     */
    private final AbstractSnpModel snpModel;
    AbstractSnpFasstModel(AbstractSnpModel snpModel)
    {
        this.snpModel = snpModel;
    }
    
    /**
     * Must return one value per entry of vals, in the same order, because segmentBaf uses these
     * indices to cut the frequency list.
     */
    abstract double[] segmentCn(ValuedRegionList<CNSnpValue> vals, int chrom, double start, double end);
    
    public List<CNSnpValue> segment(ValuedRegionList<CNSnpValue> vals)
    {
        // The chromosome comes from the first entry only, and the span runs from the first start
        // to the last end, so vals should hold a single chromosome in position order.
        if (vals.size()>0)
        {
            int chrom=vals.get(0).chromosome();
            double start=vals.get(0).start(), end=vals.get(vals.size()-1).end();
            double[] cnSegValues=segmentCn(vals, chrom, start, end);
            double[] snpSegValues=segmentBaf(cnSegValues, CNSnpValue.bafValues(vals));
            List<CNSnpValue> result=new ArrayList<CNSnpValue>();
            for (int i=0;i<cnSegValues.length;i++)
            {
                result.add(new CNSnpValue(cnSegValues[i], snpSegValues[i]));
            }
            return result;
        }
        else return new ArrayList<CNSnpValue>();
    }

    private double[] segmentBaf(double[] cnSegValues, List<Double> bafValues)
    {
        double[] result=new double[cnSegValues.length];
        // Example: copy-number values [1, 1, 2, 2, 2] give borders [0, 2, 5], so frequencies 0..1
        // and 2..4 are segmented separately.
        int[] borders=findBorders(cnSegValues);
        for (int i=1;i<borders.length;i++)
        {
            // subList needs every border to lie within the frequency list, so that list must be at
            // least as long as cnSegValues.
            double[] vals=snpModel.segment(bafValues.subList(borders[i-1], borders[i]));
            System.arraycopy(vals, 0, result, borders[i-1], vals.length);
        }
        return result;
    }

    private int[] findBorders(double[] cnSegValues)
    {
        IntList result=new IntList();
        result.add(0);
        for (int i=1;i<cnSegValues.length;i++)
        {
            if (cnSegValues[i]!=cnSegValues[i-1])
            {
                result.add(i);
            }
        }
        // The closing border is added only for non-empty input, so an empty array yields just [0],
        // no pieces and an empty result.
        if (cnSegValues.length>0)
        {
            result.add(cnSegValues.length);
        }
        return result.toIntArray();
    }
    
    /**
     * Holds the HMM and its emission lookup for the allele-frequency pass; the fields are
     * package-visible and are not set in this class.
     */
    abstract static class AbstractSnpModel
    {
        HMM seg;
        LogLikLookupTable logLikLookup;
        /**
         * Folded frequencies below this are left out of a middle state's median.
         */
        double  homoThresh;
        /**
         * The top state index, stateCount-1, maps straight to 0.5, and state 0 maps to 0.0.
         */
        int stateCount;
        
        double[] segment(List<Double> values)
        {
            // The second element of the decoded pair is the int[] state path.
            int[] stateEstimates=seg.logmaxsmall(new FoldedObservations(logLikLookup, values)).second;
            double[] result=new double[stateEstimates.length];
            int end;
            // Walks runs of equal states, with end moved to the first index holding a different
            // state; states [0, 0, 1, 1, 2] give runs [0,2), [2,4) and [4,5).
            for (int i=0;i<stateEstimates.length;i=end)
            {
                end=i+1;
                while (end<stateEstimates.length && stateEstimates[i]==stateEstimates[end]) end++;
                double m;
                if (stateEstimates[i]==0)
                {
                    m=0.0;
                }
                else if (stateEstimates[i]==stateCount-1)
                {
                    m= 0.5;
                }
                else
                {
                    // For a middle state the level is the median of the run's folded values.
                    // Values under homoThresh become NaN so they drop out, and if none remain the
                    // run gets 0.5.
                    double[] vs=new double[end-i];
                    boolean found=false;
                    for (int j=0;j<vs.length;j++)
                    {
                        vs[j]=fold(values.get(i+j));
                        if (vs[j]<homoThresh)
                        {
                            vs[j]=Double.NaN;
                        }
                        else
                        {
                            found=true;
                        }
                    }
                    if (found)
                    {
                        m= Array.finiteMedian(vs);
                    }
                    else
                    {
                        m= 0.5;
                    }
                }
                for (int j=i;j<end;j++)
                {
                    result[j]=m;
                }
            }
            return result;
        }

    }

    /**
     * Reflects a frequency onto [0, 0.5]: 0.8 becomes about 0.2. Anything above 1 turns negative
     * after the reflection and is clamped to 0, as is any negative input.
     */
    private static double fold(double v)
    {
        if (v>0.5)
        {
            v=1.0-v;
        }
        if (v<0.0)
        {
            v=0.0;
        }
        return v;
    }

    /**
     * Feeds folded frequencies to the HMM decoder, one observation per list entry.
     */
    private static class FoldedObservations implements HMM.Observations
    {
        private final List<Double> entries;
        private final LogLikLookupTable logLikLookup;
        FoldedObservations(LogLikLookupTable lookup, List<Double> es)
        {
            this.entries=es;
            this.logLikLookup=lookup;
        }

        public void incorporateLogLikelihood(double[] logProb, int obsInd)
        {
            double v=entries.get(obsInd);
            double[] vals;
            // The lookup row must have at least as many entries as logProb has states; its values
            // are added, so emissions accumulate in log space.
            vals=logLikLookup.lookup(fold(v));
            for (int i=0;i<logProb.length;i++)
            {
                logProb[i]+=vals[i];
            }
        }

        public int size()
        {
            return entries.size();
        }
        
    }
    
}
