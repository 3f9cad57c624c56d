/*
 * Builds and caches segmentation models keyed by a region's copy-number thresholds, and estimates
 * the noise mixture those models use. segment asks the gender-specific caller for the threshold
 * run of a region. lookupModel then reuses a model already built for equal threshold values, or
 * builds one from the cutoffs, the emission distributions and createModel. Each emission
 * distribution is a plateau pseudo-distribution around a zero-mean Gaussian mixture, weighted with
 * a small uniform component. The static estimateActualComponents fits that mixture with a fixed
 * 300-step EM over a histogram of differences between consecutive finite probe values. The models
 * map is filled lazily and shared by every later lookup.
 */
package legacy.bd.nexus.process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.math.NormalDistribution;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

/**
 * Generic over the model type T; computeLookupMinVal and computeLookupMaxVal must be supplied by
 * subclasses and set the lookup range.
 */
abstract class AbstractFasstModel<T extends ProbModel> implements FasstModelCreator<T> {
    private final GenderSpecificCaller caller;

    private final Pair<double[],double[]> mixture;

    /**
     * Built models keyed by a run's threshold values, so regions with identical thresholds share
     * one model instance.
     */
    private final Map<List<Double>,T> models;

    /**
     * Scales the probability of leaving a state in computeOutTrans.
     */
    private final double significanceThreshold;

    AbstractFasstModel(GenderSpecificCaller gcaller, Pair<double[],double[]> mixtureDist, double sigThreshold) {
        caller = gcaller;
        mixture = mixtureDist;
        significanceThreshold = sigThreshold;
        models = new HashMap<List<Double>, T>();
    }

    /**
     * Returns an empty array both for empty input and for a region whose threshold run is empty;
     * otherwise the cached model segments the values.
     */
    public double[] segment(OrganismInfo organism, int chromosome, List<Double> values, double start, double end) {
        if(values.size() > 0) {
            T m = lookupModel(ChromosomeRegion.chromName(organism,chromosome),start,end,organism);
            if(m == null)
                return new double[0];
            return m.segment(values);
        }
        return new double[0];
    }

    T lookupModel(String chrom, double low, double high, OrganismInfo org) {
        CnThresholdRun cnThresholdRun = caller.thresholds(chrom, low, high, org);
        double[] thresholds = cnThresholdRun.getThresholds();
        // A null here makes segment return an empty array rather than segmenting with no states.
        if(cnThresholdRun.hasEmptyThresholds())
            return null;

        // The raw double[] cannot be the key because Java arrays hash and compare by identity; the
        // list wrapper lets equal threshold contents hit the same entry.
        DoubleList d = new DoubleList(thresholds);
        T m = models.get(d);
        if(m == null) {
            Pair<Double,Double> cutoffs = getCutoffs(thresholds);
            // The variance of the first mixture component serves as the main variance, whose
            // square root becomes the drop-off width.
            List<Distribution> dists = createAllDistributions(mixture,cnThresholdRun,mixture.second[0]);

            m = createModel(cnThresholdRun, cutoffs.first,cutoffs.second,dists);
            models.put(d,m);
        }
        return m;
    }

    private Pair<Double,Double> getCutoffs(double[] thresholds) {
        // With a single threshold the cutoffs are one unit either side of it, e.g. 0.3 gives -0.7
        // and 1.3, and the subclass hooks are not consulted.
        if(thresholds.length == 1)
            return new Pair<Double,Double>(thresholds[0] - 1, thresholds[0] + 1);
        double minVal = computeLookupMinVal(thresholds);
        double maxVal = computeLookupMaxVal(thresholds);
        return new Pair<Double,Double>(minVal,maxVal);
    }

    abstract double computeLookupMinVal(double[] thresholds);

    abstract double computeLookupMaxVal(double[] thresholds);


    /**
     * Every component is a zero-mean normal, so the mixture models noise around a level, not the
     * level itself; the first array holds the weights and the second the variances.
     */
    private static Distribution createGaussianMixture(Pair<double[],double[]> actualComponents) {
        double[] weights = actualComponents.first, vars = actualComponents.second;
        Distribution[] components = new Distribution[weights.length];
        for(int i=0;i<weights.length;i++) {
            components[i] = new NormalDistribution(0,vars[i]);
        }
        return new MixtureDistribution(weights,components);
    }

    private List<Distribution> createAllDistributions(final Pair<double[],double[]> mixture,
                                                      CnThresholdRun cnThresholdRun, double mainVar) {
        // The core mixture gets weight 0.9999 and the uniform floor 0.0001, so an outlier never
        // has zero likelihood in any state.
        double uniformWeight = 1e-4;
        Distribution core = createGaussianMixture(mixture);
        double[] weights = {1.0 - uniformWeight, uniformWeight};
        double dropOff = Math.sqrt(mainVar);
        double[] thresholds = cnThresholdRun.getThresholds();
        // Example: thresholds from -0.5 to 0.4 with main variance 0.04 give dropOff 0.2, span 0.9
        // + 0.4 = 1.3 and uniform density about 0.769.
        double validSpan = thresholds[thresholds.length - 1] - thresholds[0] + 2.0 * dropOff;
        UniformPseudoDistribution u = new UniformPseudoDistribution(1.0 / validSpan);
        return createDists(cnThresholdRun,weights,dropOff,core,u);
    }

    static Distribution createDist(Distribution core, double from, double to, double fromDropOff, double toDropOff) {
        double center = (from + to) / 2.0;
        return createDist(core, center, from, to, fromDropOff, toDropOff);
    }

    static Distribution createDist(Distribution core, double center, double from, double to, double fromDropOff, double toDropOff) {
        // The plateau edges move inward by the drop-offs but never past the center: from 0 to 1
        // with drop-offs 0.2 gives 0.2 to 0.8, while drop-offs 0.7 collapse both edges to 0.5.
        return new PlateauPseudoDistribution(core,Math.min(from + fromDropOff,center),Math.max(to-toDropOff,center));
    }

    /**
     * Returns the same density for any value; it is normalized only over the span chosen in
     * createAllDistributions.
     */
    static class UniformPseudoDistribution implements Distribution {
        double value;

        UniformPseudoDistribution(double v) {
            value = v;
        }

        @Override
        public double pdf(double val) {
            return value;
        }
    }

    /**
     * Adds precomputed per-state log-likelihoods for one observation; the table's lookup must
     * return at least logProb.length values.
     */
    static class LookupObservations implements HMM.Observations {
        private final List<Double> entries;
        private final LogLikLookupTable logLikLookup;

        LookupObservations(LogLikLookupTable lookup, List<Double> es) {
            entries = es;
            logLikLookup = lookup;
        }

        @Override
        public void incorporateLogLikelihood(double[] logProb, int obsInd) {
            double[] vals = logLikLookup.lookup(entries.get(obsInd));
            for(int i=0;i<logProb.length;i++) {
                logProb[i] += vals[i];
            }
        }

        @Override
        public int size() {
            return entries.size();
        }
    }

    static Pair<double[], double[]> estimateActualComponents(List<List<Double>> probes, int histDensity) {
        double[] seqHist = sequentialHist(probes,histDensity);
        return estimateActualComponents(seqHist, histDensity);
    }

    private static Pair<double[], double[]> estimateActualComponents(double[] seqHist, int histDensity) {
        Pair<double[], double[]> seqComponents = em(seqHist, histDensity);
        double alpha,s1,var2;
        // The heavier EM component is taken as the dominant one; halving its variance turns a
        // variance of differences into a per-value variance when both values share it.
        if(seqComponents.first[0] >= seqComponents.first[1]) {
            alpha = Math.sqrt(seqComponents.first[0]);
            s1 = seqComponents.second[0] / 2.0;
            var2 = seqComponents.second[1];
        }else {
            alpha = Math.sqrt(seqComponents.first[1]);
            s1 = seqComponents.second[1] / 2.0;
            var2 = seqComponents.second[0];
        }
        // Example: weights 0.81 and 0.19 with variances 0.02 and 0.1 give alpha 0.9, s1 0.01 and
        // s2 = 0.095 - 0.009 = 0.086, so two components are returned.
        double s2 = (var2 * (1.0 + alpha) / 2.0 - alpha * s1);
        if(s2 > s1)
            return Pair.create(new double[] {alpha,1.0-alpha},new double[] {s1,s2});
        else {
            // When the second variance would not exceed the first, one component with the weighted
            // average variance is returned instead.
            double var = seqComponents.first[0] * seqComponents.second[0] + seqComponents.first[1] * seqComponents.second[1];
            return Pair.create(new double[]{1.0},new double[]{var});
        }
    }

    private static Pair<double[], double[]> em(double[] hist, int histDensity) {
        // Bin i has center (i - length/2 + 0.5) / density, e.g. bin 100 of 200 at density 10 is
        // 0.05; the initial variance is the histogram's second moment about zero.
        double scale = 1.0 / (double)histDensity;
        double var = 0;
        for(int i=0;i<hist.length;i++) {
            int centerIndex = hist.length / 2;
            double val = (i - centerIndex + 0.5) * scale;
            var += hist[i] * (val * val);
        }
        double[] vars = {0.9 * var,3.0 * var};
        double[] p = {0.9,0.1};
        return em(hist, scale,p,vars);
    }

    private static Pair<double[], double[]> em(double[] hist, double scale, double[] initialps, double[] initialvs) {
        double[] p = initialps.clone();
        double[] vars = initialvs.clone();
        double[][] probs = new double[p.length][hist.length];
        // Runs exactly 300 E and M steps with no convergence test; probs is reused across
        // iterations.
        for(int i=0;i<300;i++) {
            updateProbs(p,vars,scale,hist,probs);
            estimateDist(probs,scale,hist,p,vars);
        }
        return Pair.create(p,vars);
    }

    private static void estimateDist(double[][] probs, double scale, double[] hist, double[] p, double[] vars) {
        for(int j=0;j<p.length;j++) {
            double numTotal = 0;
            double denomTotal = 0;
            for(int i=0;i<hist.length;i++) {
                int centerIndex = hist.length / 2;
                double val = (i - centerIndex + 0.5) * scale;
                double w = hist[i] * probs[j][i];
                numTotal += w * val*val;
                denomTotal += w;
            }
            // Since each bin's responsibilities sum to 1 and the histogram sums to 1, the new
            // weights also sum to 1.
            p[j] = denomTotal;
            vars[j] = numTotal / denomTotal;
        }
    }

    private static void updateProbs(double[] p, double[] vars, double scale, double[] hist, double[][] probs) {
        for(int i=0;i<hist.length;i++) {
            int centerIndex = hist.length / 2;
            double val = (i - centerIndex + 0.5) * scale;
            double total = 0;
            for(int j=0;j<p.length;j++) {
                // score is the zero-mean normal density with variance vars[j], times the component
                // weight.
                probs[j][i] = score(val,vars[j]) * p[j];
                total += probs[j][i];
            }
            // if no component gives this bin any probability, assign it
            // entirely to the component with the largest variance
            if(total == 0) {
                int maxVarInd = Array.maxInd(vars);
                for(int j=0;j<p.length;j++) {
                    probs[j][i] = 0;
                }
                probs[maxVarInd][i] = 1;
            }else {
                for(int j=0;j<p.length;j++) {
                    probs[j][i] /= total;
                }
            }
        }
    }

    private static double score(double x, double elem) {
        return Math.exp(-x*x / (2.0*elem)) / Math.sqrt(Math.PI * 2.0 * elem);
    }

    /**
     * Histograms differences of consecutive finite values over plus or minus 10 units at density
     * bins per unit. At density 10 there are 200 bins: a difference of 0.23 goes to bin 102 and
     * -0.23 to bin 97, and anything outside the range goes to an end bin.
     */
    private static double[] sequentialHist(List<List<Double>> probes, int density) {
        int oneWaySpan = 10;
        double[] result = new double[2*oneWaySpan*density];
        int count = 0;
        for(List<Double> v : probes) {
            int ind = 0;
            while(ind < v.size() && !Misc.isFinite(v.get(ind)))
                ind++;
            if(ind < v.size()) {
                // Leading non-finite values are skipped; a list with no finite value adds nothing.
                double previousValue = v.get(ind);
                ind++;
                while(ind < v.size()) {
                    double val = v.get(ind);
                    if(Misc.isFinite(val)) {
                        double diff = previousValue - val;
                        int bin = result.length / 2 + (int)Math.floor(diff * density);
                        if(bin < 0)
                            result[0]++;
                        else if(bin >= result.length)
                            result[result.length-1]++;
                        else
                            result[bin]++;
                        count++;
                        // previousValue moves only on finite values, so a difference spans any
                        // non-finite gap between two finite values.
                        previousValue = val;
                    }
                    ind++;
                }
            }
        }
        // Normalizes the counts to fractions; with no difference counted every bin becomes NaN
        // from 0/0.
        for(int i=0;i<result.length;i++) {
            result[i] /= (double)count;
        }
        return result;
    }

    /**
     * Example: threshold 0.01 with 3 states gives c = 0.02 and an out-transition probability of
     * 0.02 / 1.02, about 0.0196.
     */
    double computeOutTrans(int stateCount) {
        double c = significanceThreshold * (stateCount-1);
        return c / (c + 1.0);
    }

}
