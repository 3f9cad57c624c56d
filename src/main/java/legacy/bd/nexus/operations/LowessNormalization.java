/*
 * Normalizes experiment against control with a lowess regression, smoothing factor 0.2 by default,
 * optionally leaving chrX and chrY out of the fit. regressions receives the pairs that are finite
 * and pass the filter, plus all pairs finite in both arrays. Half of each resulting correction is
 * subtracted from experiment and added to control. Positions not finite in both arrays come out
 * NaN.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.operations.AbstractLowessNorm;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

public class LowessNormalization extends AbstractLowessNorm implements CghNormalization {

    public static final String LOWESS_NORMALIZATION = "LowessNormalization";
    public static final String SMOOTING_PARAM = "Smoothing";
    private boolean excludeSexChrom;

    public LowessNormalization() {
        this(.2);
    }

    public LowessNormalization(double smtFactor) {
        super(smtFactor);
    }

    public boolean equals(Object obj) {
        if (obj instanceof LowessNormalization) {
            LowessNormalization n2 = (LowessNormalization)obj;
            return getSmoothingFactor() == n2.getSmoothingFactor() &&
                   excludeSexChrom == n2.excludeSexChrom;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Hashes only the smoothing factor, which equal objects share since equals compares it
        // too.
        return new Double(getSmoothingFactor()).hashCode();
    }


    public Pair<double[],double[]> execute(ChromosomeRegion[] regions,
                                           double[] experiment,
                                           double[] control)
    {
        // A position counts as finite only when both its experiment and control values are finite.
        boolean[] finite          = Array.and(Array.isFinite(experiment), Array.isFinite(control));
        boolean[] finiteAndFiltered = Array.and(finite,  filterControlSpotsAndXYChrom(regions));
        // Caution: finiteAndFiltered is subset of "finite"
        double[]  filteredRegressions =
            regressions(Array.filter(experiment, finiteAndFiltered),
                        Array.filter(control, finiteAndFiltered),
                        Array.filter(experiment, finite),
                        Array.filter(control, finite),
                        getSmoothingFactor());
        // Values are mapped back to full length, with NaN at positions not finite in both arrays.
        // Example: experiment 1.0, control 0.2 and regression 0.6 give 0.7 and 0.5, and a NaN
        // regression makes both outputs NaN.
        double[] fullRegressions = Array.expand(filteredRegressions, finite, Double.NaN);
        double[] lexp = new double[experiment.length];
        double[] lcont= new double[experiment.length];
        for (int i = 0; i < lexp.length ; i++) {
            lexp[i] = experiment[i]-fullRegressions[i]/2;
            lcont[i]= control[i]+fullRegressions[i]/2;
        }
        return new Pair<double[],double[]>(lexp,lcont);
    }

    /**
     * True for non-null regions, except chrX and chrY (any case) when excludeSexChrom is set; null
     * regions are always false.
     */
    private boolean[] filterControlSpotsAndXYChrom(ChromosomeRegion[] regions) {
        boolean[] result = new boolean[regions.length];
        for (int i = 0;i < regions.length;i++) {
            if (regions[i] != null) {
                if (excludeSexChrom) {
                    String chromosome = regions[i].chromName();
                    if (chromosome.equalsIgnoreCase("chrX") || chromosome.equalsIgnoreCase("chrY")) {
                        continue;
                    }
                }
                result[i] = true;
            }
        }
        return result;
    }

    public void setExcludeSexChrom(boolean exclude) {
        this.excludeSexChrom = exclude;
    }
}
