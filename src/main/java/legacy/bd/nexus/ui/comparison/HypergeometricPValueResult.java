/*
 * Computes a two-tailed Fisher exact p-value for every region of every chromosome of each kind in
 * a comparison result, all at construction. For each region the counts from the first and second
 * group are summed, and the test table for that sum is built once and reused through a cache
 * shared by all kinds and chromosomes. Only p-values are offered; asking for q-values throws.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.math.BigFraction;
import legacy.bd.math.ExactFisherExact;
import legacy.bd.util.Pair;

public class HypergeometricPValueResult implements SignificanceTestResult {

    private Map<String, Map<String, double[]>> entries;
    private ComparisonResult compRes;

    public HypergeometricPValueResult(ComparisonResult cr) {
        compRes=cr;
        entries=new HashMap<String, Map<String, double[]>>();
        // One cache can serve every call because the group sizes, and so the test tables, are the
        // same for all regions.
        Map<Integer, double[]> values=new HashMap<Integer, double[]>();
        for(String kind : compRes.entries.keySet()) {
            ComparisonResult.Result vals=compRes.entries.get(kind);
            Map<String, double[]> val=new HashMap<String, double[]>();
            for(String chrom : vals.vals.keySet()) {
                val.put(chrom, pvalues(values, vals.get(chrom), compRes.firstCount, compRes.secondCount));
            }
            entries.put(kind, val);
        }
    }
    
    private double[] pvalues(Map<Integer, double[]> cache, Pair.Of<ValuedRegionList<Integer>> intervals, int n1, int n2) {
        int N=n1+n2;
        ValuedRegionList<Integer> w1=intervals.first;
        ValuedRegionList<Integer> w2=intervals.second;
        // Both lists are read by the same index, so region i of the second group must line up with
        // region i of the first.
        double[] result=new double[w1.size()];
        ExactFisherExact ep=new ExactFisherExact(N, n1);
        for(int i=0; i<result.length; i++) {
            ValuedRegion<Integer> i1=w1.get(i);
            ValuedRegion<Integer> i2=w2.get(i);
            int count=i1.getValue()+i2.getValue();
            double[] cachedValue=cache.get(count);
            if(cachedValue==null) {
                cachedValue=ep.twoTailedFisherExactTest(count);
                cache.put(count, cachedValue);
            }
            // The table for a total count is indexed by how many of those events fall in the first
            // group: with 3 in the first group and 4 in the second, the table for 7 is fetched or
            // built and its element 3 is taken.
            result[i]=cachedValue[Math.round(i1.getValue())];
        }
        return result;
    }

    private static double[] toDouble(BigFraction[] vals) {
        double[] result=new double[vals.length];
        for(int i=0; i<result.length; i++)result[i]=vals[i].doubleValue();
        return result;
    }

    @Override
    public String resultType() {return "P-Value";}

    @Override
    public String resultMethod() {return "Hypergeometric";}

    @Override
    public ComparisonResult compRes() {return compRes;}

    @Override
    public boolean hasQBound() {return false;}

    @Override
    public Map<String, Map<String, double[]>> pvalues() {return entries;}

    @Override
    public Map<String, Map<String, double[]>> qvalues() {throw new UnsupportedOperationException("Not supported.");}
}
