/*
 * Subtracts from each array its own mean, so experiment and control are centered independently.
 * The mean covers only positions with a non-null region and a finite value, and it skips chrX and
 * chrY (any case) when excludeSexChrom is set. The regions array must be at least as long as each
 * value array.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

public class DivideByMeanNormalization implements CghNormalization {

    public static final String DIVIDE_BY_MEAN = "DivideByMean";
    private boolean excludeSexChrom;

    public void setExcludeSexChrom(boolean exclude) {
        this.excludeSexChrom = exclude;
    }

    public boolean equals(Object obj) {
        return obj instanceof DivideByMeanNormalization &&
               excludeSexChrom == ((DivideByMeanNormalization)obj).excludeSexChrom;
    }

    public int hashCode() {
        return excludeSexChrom ? 1 : 0;
    }

    public Pair<double[],double[]> execute(ChromosomeRegion[] regions,
                                           double[] experiment,
                                           double[] control)
    {
        double[] normalizedExpValues = subtractMean(regions,experiment);
        double[] normalizedControlValues = subtractMean(regions,control);
        return new Pair<double[],double[]>(normalizedExpValues,normalizedControlValues);
    }

    private double[] subtractMean(ChromosomeRegion[] regions,double[] vals) {
        double mean = getMean(regions, vals);
        return Array.subtract(vals, mean);
    }

    /**
     * Example: values 1.0, NaN and 3.0, all with regions, give a mean of 2.0.
     */
    private double getMean(ChromosomeRegion[] regions,double[] vals) {
        int count = 0;
        double mean = 0;
        for (int i = 0;i < vals.length;i++) {
            if (regions[i] != null) {
                if (excludeSexChrom) {
                    String chromosome = regions[i].chromName();
                    if (chromosome.equalsIgnoreCase("chrX") || chromosome.equalsIgnoreCase("chrY")) {
                        continue;
                    }
                }
                double d = vals[i];
                if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                    mean += d;
                    count++;
                }
            }
        }
        // If no value qualifies, count is 0 and 0/0 yields NaN, which makes every output NaN.
        return mean/count;
    }
}
