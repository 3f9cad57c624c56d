/*
 * Computes, for one region, the mean value of the in samples and of the remaining samples, plus a
 * standard deviation pooled around each sample's own group mean. It also gets a p-value for that
 * grouping from a shared PValueManager.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.util.Map;
import java.util.Set;

import legacy.bd.nexus.data.Sample;

public class MeanInfo implements ContinuousComparisonValue {
    double inValue, outValue;
    double std;
    private double pvalue;
    private double qbound;
    int inCnt, outCnt;

    MeanInfo(Set<Sample> ins, Map<Sample,Double> values, PValueManager pvm) {
        inCnt = ins.size();
        // Every valued sample not in ins counts as out, so ins is expected to be a subset of the
        // map's keys.
        outCnt = values.size()-inCnt;
        double inTotal = 0.0, outTotal = 0.0;
        for(Sample s : values.keySet()) {
            if(ins.contains(s)) {
                inTotal += values.get(s);
            } else {
                outTotal += values.get(s);
            }
        }
        inValue = inTotal/ins.size();
        // With no out samples this divides 0 by 0 and gives NaN, which visualLow and visualHigh
        // check for.
        outValue = outTotal/(values.size()-ins.size());
        double ss = 0.0;
        for(Sample s : values.keySet()) {
            double m = ins.contains(s) ? inValue : outValue;
            double v = values.get(s);
            // Example: ins {a} with values a=2, b=4 and c=6 gives an in mean of 2, an out mean of
            // 5, ss of 0+1+1=2 and a std of sqrt(2/3), about 0.82.
            ss += (m-v)*(m-v);
        }
        std = Math.sqrt(ss/values.size());
        // The within-group sum of squares, not std, is the score passed on for the p-value.
        pvalue = pvm.pvalue(ins.size(), ss);
    }

    @Override
    public double visualLow() {
        // Spans both means widened by one std, or the in mean alone when the out mean is NaN.
        return Double.isNaN(outValue) ? inValue-std : Math.min(inValue, outValue)-std;
    }

    @Override
    public double visualHigh() {
        return Double.isNaN(outValue) ? inValue+std : Math.max(inValue, outValue)+std;
    }

    @Override
    public double getPvalue() {
        return pvalue;
    }

    @Override
    public void setQBound(double value) {
        qbound = value;
    }

    @Override
    public double getQBound() {
        return qbound;
    }

    @Override
    public double inValue() {
        return inValue;
    }

    @Override
    public double outValue() {
        return outValue;
    }

    @Override
    public int inCount() {
        return inCnt;
    }

    @Override
    public int outCount() {
        return outCnt;
    }

    @Override
    public double getStd() {
        return std;
    }



}
