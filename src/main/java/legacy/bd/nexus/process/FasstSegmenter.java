/*
 * Segments log-ratio probe values per chromosome with a hidden Markov model whose states are
 * placed around copy-number call thresholds. initialize must run before segment, because segment
 * reads the fields it sets. initialize fits a zero-mean noise mixture to the histogram of
 * differences between neighbouring probes, and it sets a symmetric uniform range from the largest
 * absolute probe value. segment then looks up a Model, or builds and caches one per threshold set,
 * decodes a state path and replaces each run of equal states with the median of its raw values.
 * The static helpers turn thresholds into state centres and fit the noise model.
 */
package legacy.bd.nexus.process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.AbstractLogRatioSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.InOutHMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.math.NormalDistribution;
import legacy.bd.math.OffsetDistribution;
import legacy.bd.math.UniformDistribution;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class FasstSegmenter extends AbstractLogRatioSegmenter {
    private final GenderSpecificCaller caller;
    private final double significanceThreshold;
    /**
     * The zero-mean noise mixture fitted by initialize. It is not built when the value range
     * collapses to zero.
     */
    private Distribution dist;
    /**
     * uniformLow and uniformHigh bound the uniform component as -max|value| and +max|value|.
     * segment treats uniformLow >= uniformHigh as having no usable data.
     */
    private double uniformLow;
    private double uniformHigh;
    private double minSpacing;
    /**
     * Models are cached by threshold list, so chromosomes with the same thresholds share one HMM
     * and one lookup table.
     */
    private Map<List<Double>, Model> models;


    public FasstSegmenter(double maxConsecutiveProbeSpacingp,
                          double significanceThresholdp,
                          int minProbesPerSeg, boolean innerProbeBound, GenderSpecificCaller gcaller) {
        super(maxConsecutiveProbeSpacingp, minProbesPerSeg, innerProbeBound);
        caller = gcaller;
        significanceThreshold = significanceThresholdp;
        models = new HashMap<List<Double>, Model>();
    }


    protected void initialize(ValuedGenome<Double> probes) {
        // Bins per unit of log-ratio difference: 100 gives bins 0.01 wide.
        int histDensity = 100;
        Pair<double[], double[]> actualComponents = estimateActualComponents(probes, histDensity);

        Pair<Double, Double> minMax = minMax(probes);
        uniformHigh = Math.max(Math.abs(minMax.first), Math.abs(minMax.second));
        uniformLow = -uniformHigh;
        // False when the largest absolute value is 0, for example when every probe is 0. dist is
        // then not built, and segment returns zeros.
        if (uniformLow < uniformHigh) {
            dist = createGaussianMixture(actualComponents);
        }

    }

    /**
     * Writes each inner array as one tab-separated column, one row per index. The row count comes
     * from values[0], so every column must be at least that long.
     */
    private static void writeFile(File f, double[][] values) throws IOException {
        PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(f)));
        for (int j = 0; j < values[0].length; j++) {
            w.print(values[0][j]);
            for (int i = 1; i < values.length; i++) {
                w.print('\t');
                w.print(values[i][j]);
            }
            w.println();
        }
        w.close();
    }

    private static Pair<double[], double[]> estimateActualComponents(ValuedGenome<Double> probes,
                                                                     int histDensity) {
        // A span of 10 with density 100 gives 2000 bins, covering differences from -10 to +10.
        double[] seqHist = sequentialHist(probes, 10, histDensity);


        return estimateActualComponents(seqHist, histDensity);
    }


    public static Pair<double[], double[]> estimateActualComponents(double[] seqHist, int histDensity) {

        Pair<double[], double[]> seqComponents = em(seqHist, histDensity);


        double alpha;
        double s1;
        double otherVar;
        // The fit describes differences of neighbouring probes. If each probe is N(0,s1) noise
        // with weight alpha and N(0,s2) otherwise, a difference has variance 2*s1 with weight
        // alpha^2. So the heavier fitted component gives alpha = sqrt(weight) and s1 = variance/2;
        // a tie picks component 0.
        if (seqComponents.first[0] >= seqComponents.first[1]) {
            alpha = Math.sqrt(seqComponents.first[0]);
            s1 = seqComponents.second[0] / 2;
            otherVar = seqComponents.second[1];
        } else {
            alpha = Math.sqrt(seqComponents.first[1]);
            s1 = seqComponents.second[1] / 2;
            otherVar = seqComponents.second[0];
        }
        // The lighter component mixes the s1+s2 and 2*s2 cases, giving variance (2*alpha*s1 +
        // 2*s2)/(1+alpha); this line solves that for s2. Example: weights 0.81/0.19 with variances
        // 0.02/0.1 give alpha 0.9, s1 0.01 and s2 = 0.095 - 0.009 = 0.086.
        double s2 = (otherVar * (1 + alpha) / 2) - alpha * s1;


        // Two components are kept only if the second is wider than the first. Otherwise a single
        // component is returned, with weight 1 and the fitted overall second moment p0*v0 + p1*v1.
        if (s2 > s1) {
            return Pair.create(new double[]{alpha, 1 - alpha}, new double[]{s1, s2});
        } else {
            double mixedVariance = seqComponents.first[0] * seqComponents.second[0] + seqComponents.first[1] * seqComponents.second[1];

            return Pair.create(new double[]{1.0}, new double[]{mixedVariance});
        }


    }


    private static Pair<double[], double[]> em(double[] hist, int histDensity) {
        double scale = 1.0 / histDensity;
        double variance = 0;
        for (int i = 0; i < hist.length; i++) {
            // Bin i is centred at (i - length/2 + 0.5)/density. With 2000 bins and density 100,
            // bin 1000 is centred at 0.005 and bin 999 at -0.005, matching the floor binning in
            // sequentialHist.
            double val = (i - hist.length / 2 + 0.5) * (scale);

            // The histogram sums to 1, so this is the second moment about zero, which seeds the
            // component variances.
            variance += hist[i] * (val * val);
        }


        double[] threeVars = new double[]{.9 * variance, 3 * variance, 10 * variance};
        double[] threePs = new double[]{.9, .09, .01};
        em(hist, scale, threePs, threeVars);


        // The returned two-component fit starts from a narrow component of weight 0.9 and one
        // three times wider.
        double[] vars = new double[]{.9 * variance, 3 * variance};
        double[] p = new double[]{.9, 0.1};
        return em(hist, scale, p, vars);
    }

    private static Pair<double[], double[]> em(double[] hist, double scale, double[] initialps,
                                               double[] initialvs) {
        double[] p = initialps.clone();
        double[] vars = initialvs.clone();
        double[][] probs = new double[p.length][hist.length];

        // Runs exactly 300 rounds of responsibilities followed by re-estimation, with no
        // convergence test. p and vars are the clones, updated in place.
        for (int i = 0; i < 300; i++) {

            updateProbs(p, vars, scale, hist, probs);
            estimateDist(probs, scale, hist, p, vars);

        }
        return Pair.create(p, vars);


    }

    private static void estimateDist(double[][] probs, double scale, double[] hist,
                                     double[] p,
                                     double[] vars) {
        for (int j = 0; j < p.length; j++) {
            double numTotal = 0;
            double denomTotal = 0;
            for (int i = 0; i < hist.length; i++) {
                double val = (i - hist.length / 2 + 0.5) * (scale);


                double w = hist[i] * probs[j][i];
                numTotal += w * val * val;
                denomTotal += w;

            }
            // A component's weight is the histogram mass assigned to it. Responsibilities sum to 1
            // per bin, so the weights add up to the histogram's total mass.
            p[j] = denomTotal;

            // Means stay fixed at zero, so only the weighted second moment is re-estimated. A
            // component with no mass gets 0/0, which is NaN.
            vars[j] = numTotal / denomTotal;
        }
    }

    private static void updateProbs(double[] p, double[] vars, double scale,
                                    double[] hist,
                                    double[][] probs) {
        for (int i = 0; i < hist.length; i++) {
            double val = (i - hist.length / 2 + 0.5) * (scale);
            double total = 0;
            for (int j = 0; j < p.length; j++) {
                probs[j][i] = score(val, vars[j]) * p[j];
                total += probs[j][i];

            }
            // Far in the tails every density can underflow to 0. The bin is then given wholly to
            // the widest component instead of dividing by zero.
            if (total == 0) {
                int maxVarInd = Array.maxInd(vars);
                for (int j = 0; j < p.length; j++) {
                    probs[j][i] = 0;
                }
                probs[maxVarInd][i] = 1.0;
            } else {
                for (int j = 0; j < p.length; j++) {
                    probs[j][i] /= total;
                }
            }
        }
    }

    private static double score(double x, double var) {

        // Normal density with mean zero and variance var.
        return Math.exp(-x * x / (2 * var)) / (Math.sqrt(2 * Math.PI * var));
    }

    private static Pair<Double, Double> minMax(ValuedGenome<Double> probes) {
        // An empty genome leaves min at +infinity and max at -infinity. NaN values never win
        // either comparison.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (ValuedRegion<Double> r : probes.allRegions()) {
            double v = r.getValue();
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
        return Pair.create(min, max);
    }


    /**
     * Builds a normalized histogram of probe-to-probe log-ratio differences.
     */
    private static double[] sequentialHist(ValuedGenome<Double> probes, int oneWaySpan, int density) {
        final double[] result = new double[2 * oneWaySpan * density];
        int count = 0;
        // Each chromosome starts a fresh chain, so no difference spans two chromosomes.
        for (Integer s : probes.availableChromosomes()) {
            ValuedRegionList<Double> v = probes.get(s);
            int ind = 0;
            // Leading non-finite values are skipped to find the first reference value. Later
            // non-finite values are skipped without resetting previousValue, so the difference
            // bridges over them.
            while (ind < v.size() && !Misc.isFinite(v.get(ind).getValue())) {
                ind++;
            }
            if (ind < v.size()) {
                double previousValue = v.get(ind).getValue();
                ind++;

                for (; ind < v.size(); ind++) {
                    double val = v.get(ind).getValue();
                    if (Misc.isFinite(val)) {
                        double diff = previousValue - val;
                        // Example with density 100: a diff of 0.005 lands in bin 1000, and a diff
                        // of -0.005 gives floor(-0.5) = -1, so bin 999. Differences beyond ±10 are
                        // piled into the end bins below.
                        final int bin = result.length / 2 + (int) Math.floor(diff * density);

                        if (bin < 0) {
                            result[0]++;
                        } else if (bin >= result.length) {
                            result[result.length - 1]++;
                        } else {
                            result[bin]++;
                        }

                        count++;
                        previousValue = val;
                    }
                }
            }
        }

        for (int i = 0; i < result.length; i++) {
            // Turns counts into fractions. With no differences at all, count is 0 and every bin
            // becomes NaN.
            result[i] /= count;
        }


        return result;
    }


    /**
     * @param actualComponents Pair of the (weight, variance) of each component.
     * @return The MixtureDistribution
     */
    public static Distribution createGaussianMixture(Pair<double[], double[]> actualComponents) {
        double[] weights = actualComponents.first;
        double[] vars = actualComponents.second;
        Distribution[] components = new Distribution[weights.length];
        for (int i = 0; i < weights.length; i++) {
            components[i] = new NormalDistribution(0, vars[i]);
        }
        return new MixtureDistribution(weights, components);
    }


    public static List<Distribution> createAllDistributions(Distribution core,
                                                            double[] centers,
                                                            double uniformLow, double uniformHigh,
                                                            double uniformWeight,
                                                            double edgeUniformWeight) {
        Distribution[] result = new Distribution[centers.length];
        // Each state's emission is the core noise shifted to the state centre, weighted 1 -
        // uniformWeight, plus a shared uniform over [uniformLow, uniformHigh]. The uniform term
        // keeps the likelihood non-zero for any observed value, even one far from every centre.
        double[] weights = new double[]{1 - uniformWeight, uniformWeight};
        UniformDistribution u = new UniformDistribution(uniformLow, uniformHigh);
        for (int i = 0; i < centers.length; i++) {
            result[i] = new MixtureDistribution(weights,
                new OffsetDistribution(core, centers[i]),
                u
            );

        }
        return Arrays.asList(result);

    }

    // size of probe regions is not taken into account!!!
    protected double[] segment(ValuedRegionList<Double> values) {


        if (values.size() > 0) {
            // No dist was built in initialize, so every probe gets 0.
            if (uniformLow >= uniformHigh) {
                return new double[values.size()];
            } else {
                // One model serves the whole list, chosen by the chromosome of its first entry.
                Model m = lookupModel(values.get(0).getRegion().chromName());
                if (m != null) {

                    return m.segment(values);
                } else {
                    // A chromosome with no thresholds yields an empty result rather than one value
                    // per probe.
                    return new double[]{};
                }
            }


        } else {
            return new double[]{};
        }

    }


    private Model lookupModel(String chrom) {
        CnThresholdRun cnThresholdRun = caller.thresholds(chrom, -1, -1, null);
        double[] thresholds = cnThresholdRun.getThresholds();
        if (cnThresholdRun.hasEmptyThresholds()) {
            return null;
        }

        // The thresholds, wrapped in a DoubleList, serve as the cache key, so a repeated threshold
        // set reuses the built Model.
        DoubleList d = new DoubleList(thresholds);
        Model m = models.get(d);
        if (m == null) {
            final double[] states = alternateCreateStates(thresholds, minSpacing);

            double edgeUniformWeight = .3;
            List<Distribution> dists = createAllDistributions(dist, states, uniformLow, uniformHigh,
                .0001, edgeUniformWeight);

            m = new Model(states, significanceThreshold, dists);
            models.put(d, m);
        }
        return m;
    }


    /**
     * Provides implementation of Observations using a 1-D lookup table.
     */
    protected static class LookupObservations implements HMM.Observations {
        private final ValuedRegionList<Double> entries;
        private final LogLikLookupTable logLikLookup;


        LookupObservations(LogLikLookupTable lookup, ValuedRegionList<Double> es) {
            entries = es;
            logLikLookup = lookup;
        }


        /**
         * Adds rather than assigns this probe's table row, so logProb must already hold the other
         * terms or zeros. The row needs at least logProb.length entries.
         */
        public void incorporateLogLikelihood(final double[] logProb, final int obsInd) {
            double[] vals = logLikLookup.lookup(entries.get(obsInd).getValue());
            for (int i = 0; i < logProb.length; i++) {
                logProb[i] += vals[i];
            }
        }

        public int size() {
            return entries.size();
        }

    }


    private static class Model {
        public final double[] states;
        public final InOutHMM seg;
        public final LogLikLookupTable logLikLookup;

        Model(double[] stateCenters, double significanceThreshold,
              List<Distribution> dists) {
            states = stateCenters;

            // Example: a significance threshold of 0.01 with 11 states gives c = 0.1 and pdiff =
            // 0.1/1.1 ≈ 0.091. pdiff rises towards 1 as c grows.
            double c = significanceThreshold * (states.length - 1);

            double pdiff = c / (c + 1);
            seg = new InOutHMM(states.length, pdiff);

            // The states come sorted from unique, so the table spans the lowest to the highest
            // state centre.
            logLikLookup = new LogLikLookupTable(states[0], states[states.length - 1], 100,  dists);
        }


        public double[] segment(final ValuedRegionList<Double> values) {
            // The second element of logmaxsmall's result holds one state index per probe.
            int[] stateEstimates = seg.logmaxsmall(new LookupObservations(logLikLookup, values)).second;

            double[] result = new double[stateEstimates.length];
            int end;
            // Each run of equal consecutive states becomes one segment, and its probes all get
            // Array.finiteMedian of their raw values, not the state centre. Example: states 2,2,5
            // with values 0.1,0.3,0.9 give 0.2,0.2,0.9.
            for (int i = 0; i < stateEstimates.length; i = end) {
                end = i + 1;
                while (end < stateEstimates.length &&
                    stateEstimates[i] == stateEstimates[end]) {
                    end++;
                }

                double[] vs = new double[end - i];
                for (int j = 0; j < vs.length; j++) {
                    vs[j] = values.get(i + j).getValue();
                }

                double m = Array.finiteMedian(vs);
                for (int j = 0; j < vs.length; j++) {
                    result[i + j] = m;
                }
            }
            return result;
        }
    }

    /**
     * Create the series of states for the HMM segmenter: zero, points around each threshold,
     * midpoints between thresholds and one state beyond each end. Gaps wider than maxSpacing
     * are filled with evenly spaced extra states.
     *
     * @return an array of states used by the segmenter
     */
    public static double[] alternateCreateStates(double[] originalThresholds, double maxSpacing) {
        // Thresholds are first sorted, deduplicated and stripped of non-finite values.
        double[] thresholds = unique(originalThresholds);
        if (thresholds.length == 0) {
            return new double[]{};
        } else if (thresholds.length == 1) {
            return new double[]{thresholds[0] - .1, thresholds[0] + .1};
        }


        DoubleList result = new DoubleList();
        result.add(0.0);

        for (int i = 0; i < thresholds.length; i++) {
            // For i > 0 the gap is overwritten by the distance to the lower neighbour, so
            // 2*maxSpacing caps only the first threshold's gap.
            double gap = 2 * maxSpacing;
            if (i > 0) {
                gap = thresholds[i] - thresholds[i - 1];
            }
            if (i < thresholds.length - 1) {
                gap = Math.min(gap, thresholds[i + 1] - thresholds[i]);
            }

            // Example: thresholds -0.2 and 0.2 with maxSpacing 0.5 give about -0.3, -0.1, 0.1 and
            // 0.3 here. Adding the outer states -0.4 and 0.4 and the midpoint 0 makes seven
            // states, with no gap over 0.5.
            result.add(thresholds[i] - gap / 4);
            result.add(thresholds[i] + gap / 4);
        }
        // Each outer state sits half the nearest threshold gap beyond the first or last threshold.
        result.add(thresholds[0] - (thresholds[1] - thresholds[0]) / 2);
        for (int i = 1; i < thresholds.length; i++) {

            result.add((thresholds[i] + thresholds[i - 1]) / 2);
        }
        result.add(thresholds[thresholds.length - 1] + (thresholds[thresholds.length - 1] - thresholds[thresholds.length - 2]) / 2);
        double[] uniqueStates = unique(result.toDoubleArray());
        DoubleList finalResult = new DoubleList();
        finalResult.add(uniqueStates[0]);
        for (int i = 1; i < uniqueStates.length; i++) {
            double delta = uniqueStates[i] - uniqueStates[i - 1];
            if (maxSpacing > 0 && delta > maxSpacing) {
                // Fills wide gaps evenly. Example: gap 0.5 with maxSpacing 0.2 gives ceil(1.5) = 2
                // extra states, 0.1667 apart. A maxSpacing of 0 or less adds no extra states.
                int statesToAdd = (int) Math.ceil(((uniqueStates[i] - uniqueStates[i - 1]) / maxSpacing) - 1);

                double spacing = delta / statesToAdd;
                for (int j = 1; j <= statesToAdd; j++) {
                    finalResult.add(uniqueStates[i - 1] + j * spacing);
                }
            }
            finalResult.add(uniqueStates[i]);
        }


        // Prints the state count to standard error on every call.
        System.err.println("stateCount = " + finalResult.size());
        return finalResult.toDoubleArray();
    }

    public static double[] createStates(double[] originalThresholds) {
        double[] thresholds = unique(originalThresholds);
        if (thresholds.length == 0) {
            return new double[]{};
        } else if (thresholds.length == 1) {
            return new double[]{thresholds[0] - .1, thresholds[0] + .1};
        }

        // The slots are one zero, two points per threshold, n - 1 midpoints and one outer state at
        // each end, which totals 3n + 2. unique then sorts them and merges duplicates such as zero
        // and a midpoint.
        int size = 2 + 3 * thresholds.length;
        double[] result = new double[size];
        int currentInd = 0;

        result[currentInd++] = 0.0;

        for (int i = 0; i < thresholds.length; i++) {

            // Starting at infinity means an end threshold uses only the gap to its one neighbour.
            double gap = Double.POSITIVE_INFINITY;
            if (i > 0) {
                gap = thresholds[i] - thresholds[i - 1];
            }
            if (i < thresholds.length - 1) {
                gap = Math.min(gap, thresholds[i + 1] - thresholds[i]);
            }

            result[currentInd++] = thresholds[i] - gap / 4;
            result[currentInd++] = thresholds[i] + gap / 4;
        }
        result[currentInd++] = thresholds[0] - (thresholds[1] - thresholds[0]) / 2;
        for (int i = 1; i < thresholds.length; i++) {

            result[currentInd++] = (thresholds[i] + thresholds[i - 1]) / 2;
        }
        result[currentInd++] = thresholds[thresholds.length - 1] + (thresholds[thresholds.length - 1] - thresholds[thresholds.length - 2]) / 2;
        return unique(result);
    }


    private static double[] unique(double[] values) {
        double[] initial = values.clone();
        Arrays.sort(initial);
        double[] scratch = new double[initial.length];
        int currentInd = 0;
        double previousVal = Double.NaN;
        for (int i = 0; i < initial.length; i++) {
            // The NaN start value equals nothing, so the first finite value is always kept. After
            // sorting, equal values are adjacent, and only the first of each is kept.
            if (Misc.isFinite(initial[i]) && initial[i] != previousVal) {
                scratch[currentInd] = initial[i];
                currentInd++;
                previousVal = initial[i];
            }
        }

        double[] result = new double[currentInd];
        System.arraycopy(scratch, 0, result, 0, currentInd);
        return result;
    }


}
