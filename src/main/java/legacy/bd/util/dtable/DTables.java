/*
 * Computes the mean and population variance of a column read as doubles, counting only values that
 * Misc.isFinite accepts. The one-argument variance first computes the mean with the same filter,
 * and the ranged mean works on an IntervalCol view.
 */
package legacy.bd.util.dtable;

import legacy.bd.util.Misc;

public class DTables {
    public static double variance(DCol vals) {
        return variance(vals, mean(vals));
    }
    
    public static double variance(DCol vals, double mean) {
        int count = 0;
        double total = 0;
        for (int i = 0; i < vals.rows(); i++) {
            double v = vals.doubleValue(i);
            if (Misc.isFinite(v)) {
                double d = v - mean;
                total += d*d;
                count++;
            }
        }
        // Divides by the number of kept values, not one less: values 1 and 3 give mean 2 and
        // variance (1+1)/2 = 1. With nothing kept this is 0.0/0, which is NaN.
        return total / count;
    }
    
    public static double mean(DCol vals) {
        int count = 0;
        double total = 0;
        for (int i = 0; i < vals.rows(); i++) {
            double v = vals.doubleValue(i);
            if (Misc.isFinite(v)) {
                total += v;
                count++;
            }
        }
        return total / count;
    }
    
    public static double mean(DCol vals, int start, int end) {
        // Covers rows start to end-1; IntervalCol throws for a range outside the column.
        return mean(new IntervalCol(start, end, vals));
    }
}
