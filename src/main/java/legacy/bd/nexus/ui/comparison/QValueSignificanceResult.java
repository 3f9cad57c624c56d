/*
 * Wraps a p-value result and adds Benjamini–Hochberg q-values, computed once in the constructor
 * and kept separately for each kind. P-values, the comparison result and the base method name are
 * passed through from the wrapped result.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.math.MultipleTestCorrection;

public class QValueSignificanceResult implements SignificanceTestResult {
    private String method;
    private Map<String, Map<String, double[]>> entries;
    private ComparisonResult compRes;
    private SignificanceTestResult pvalueResult;

    public QValueSignificanceResult(SignificanceTestResult result) {
        compRes=result.compRes();
        method=result.resultMethod();
        pvalueResult=result;
        entries=new HashMap<String, Map<String, double[]>>();
        for(String kind : pvalueResult.pvalues().keySet()) {
            entries.put(kind, adjust(pvalueResult.pvalues().get(kind)));
        }
    }

    /**
     * All chromosomes of one kind are corrected as one family of tests: their p-values are joined
     * into one array, corrected together, and cut back into per-chromosome arrays at the recorded
     * start offsets. For example, chromosomes with 3 and 2 values give a pool of 5, with starts 0
     * and 3 in whichever order the map yields them.
     */
    private static Map<String, double[]> adjust(Map<String, double[]> values) {
        int count=countTests(values);
        double[] pvalues=new double[count];
        int current=0;
        Map<String, Integer> startLocs=new HashMap<String, Integer>();
        for(String chrom : values.keySet()) {
            // Offsets are recorded so the split does not depend on the second loop visiting
            // chromosomes in the same order.
            startLocs.put(chrom, current);
            double[] vals=values.get(chrom);
            System.arraycopy(vals, 0, pvalues, current, vals.length);
            current+=vals.length;
        }
        double[] qvalues=MultipleTestCorrection.benjaminiHochberg(pvalues);
        Map<String, double[]> result=new HashMap<String, double[]>();
        for(String chrom : values.keySet()) {
            int start=startLocs.get(chrom);
            double[] qv=new double[values.get(chrom).length];
            System.arraycopy(qvalues, start, qv, 0, qv.length);
            result.put(chrom, qv);
        }
        return result;
    }

    private static int countTests(Map<String, double[]> tests) {
        int count=0;
        for(double[] v : tests.values())count+=v.length;
        return count;
    }

    @Override
    public boolean hasQBound() {return true;}

    @Override
    public String resultType() {return "Q-Bound";}

    @Override
    public String resultMethod() {return method+" with Benjamini Hochberg FDR Correction";}

    @Override
    public ComparisonResult compRes() {return compRes;}

    @Override
    public Map<String, Map<String, double[]>> pvalues() {return pvalueResult.pvalues();}

    @Override
    public Map<String, Map<String, double[]>> qvalues() {return entries;}
}
