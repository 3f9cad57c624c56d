package legacy.bd.nexus.process;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.StandardHMM;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

/**
 * Fasst model whose states have flat plateau distributions between thresholds, with mosaic states
 * weighted down by cnMosaicStringency.
 */
abstract class AbstractFasst3Model<T extends ProbModel> extends AbstractFasstModel<T> {

    private static final double LOOKUP_CUTOFF_PADDING = 1.5;

    private final double cnMosaicStringency;

    /**
     * Constructor.
     * @param gcaller  a reference to the copy number caller
     * @param distPair the (mDist, avDist) pair
     * @param sigThres the significance threshold
     * @param cnMosaicStringency likeliness degradation factor for CNMosaic vs Mosaic
     */
    AbstractFasst3Model(GenderSpecificCaller gcaller, Pair<double[], double[]> distPair, double sigThres, double cnMosaicStringency) {
        super(gcaller, distPair, sigThres);
        this.cnMosaicStringency = cnMosaicStringency;
    }

    @Override
    public List<Distribution> createDists(CnThresholdRun cnThresholdRun, double[] weights, double dropOff, Distribution coreDist, UniformPseudoDistribution uniformDist) {
        int stateCount = cnThresholdRun.getStateCount();
        double[] thresholds = cnThresholdRun.getThresholds();
        double unchangedCenter = cnThresholdRun.getUnchangedCenter();

        Distribution[] plateauDistributions = new Distribution[stateCount];

        for (int i = 0; i < plateauDistributions.length; i++) {
            boolean isUnchanged = cnThresholdRun.getState(i) == 0;
            // The outer states are open-ended. State i covers thresholds[i-1] to thresholds[i], so
            // thresholds needs stateCount-1 entries.
            double lowThresh = i == 0 ? Double.NEGATIVE_INFINITY : thresholds[i - 1];
            double highThresh = i == plateauDistributions.length - 1 ? Double.POSITIVE_INFINITY : thresholds[i];
            // The unchanged state is centred on the run's centre, not on its midpoint. Other
            // states use the midpoint of the interval, which is infinite for the open-ended outer
            // states.
            double center = isUnchanged ? unchangedCenter : (lowThresh + highThresh) / 2;

            plateauDistributions[i] = createDist(coreDist, center, lowThresh, highThresh, 0, 0);
        }

        return Stream.of(plateauDistributions)
                .map(plateauDist -> new MixtureDistribution(weights, plateauDist, uniformDist))
                .collect(Collectors.toList());
    }

    @Override
    double computeLookupMinVal(double[] thresholds) {
        // Pads the lookup range by 1.5 beyond the outermost thresholds. For example, thresholds
        // {-0.3, 0.2} give the range -1.8 to 1.7.
        return thresholds[0] - LOOKUP_CUTOFF_PADDING;
    }

    @Override
    double computeLookupMaxVal(double[] thresholds) {
        return thresholds[thresholds.length - 1] + LOOKUP_CUTOFF_PADDING;
    }

    HMM createHMM(CnThresholdRun cnThresholdRun) {
        int stateCount = cnThresholdRun.getStateCount();
        int[] mosaicIndices = cnThresholdRun.getMosaicIndices();
        double outTrans = computeOutTrans(stateCount);

        return new StandardHMM(createTransitions(stateCount, outTrans, mosaicIndices, cnMosaicStringency),
                createPriors(stateCount, mosaicIndices, cnMosaicStringency));
    }

    /**
     * Creates the transition matrix for a given theoretic model
     *
     * @param outTrans We dont differentiate between "close" and "far" regions.
     */
    static double[][] createTransitions(int stateCount, double outTrans, int[] mosaicIndices, double cnMosaicStringency) {
        double[][] trans = new double[stateCount][stateCount];
        for (int i = 0; i < stateCount; i++) {
            boolean isMosaicRow = Array.contains(mosaicIndices, i);
            // A row's own state is excluded from the target counts. nNonMosaicStates is zero when
            // every other state is mosaic, and the division then yields infinity or NaN.
            int nMosaicStates = mosaicIndices.length - (isMosaicRow ? 1 : 0);
            int nNonMosaicStates = stateCount - 1 - nMosaicStates;
            double outTransFromNonMosaicState = outTrans / nNonMosaicStates;
            double outTransFromMosaicState = cnMosaicStringency * outTransFromNonMosaicState;
            // Self-transition is what remains, so each row sums to 1. For example, with 4 states,
            // 1 of them mosaic, outTrans 0.03 and stringency 0.5, a non-mosaic row gives 0.015,
            // 0.015 and 0.0075, leaving a self-transition of 0.9625.
            double inTransFromAnyState = 1 - (nNonMosaicStates * outTransFromNonMosaicState + nMosaicStates * outTransFromMosaicState);

            for (int j = 0; j < stateCount; j++) {
                if (i == j) {
                    // Same state to state
                    trans[i][j] = inTransFromAnyState;
                } else if (Array.contains(mosaicIndices, j)) {
                    // From somewhere to some mosaic
                    trans[i][j] = outTransFromMosaicState;
                } else {
                    // From somewhere to some non-mosaic
                    trans[i][j] = outTransFromNonMosaicState;
                }
            }
        }
        return trans;
    }

    /**
     * Returns the priors for Fasst-based HMMs.  These priors are computed such that every mosaic state prior is scaled by mosaicStringency,
     * and the priors are normalized;
     *
     * @param stateCount count of copy number states.
     * @param mosaicIndices indices of mosaic copy number states
     * @param mosaicStringency degredation of mosaic states
     * @return  array of priors for each state
     */
    static double[] createPriors(int stateCount, int[] mosaicIndices, double mosaicStringency) {
        int nMosaicStates = mosaicIndices.length;
        int nNonMosaicStates = stateCount - 1 - nMosaicStates;
        // The extra 1 counts the unchanged state, which nNonMosaicStates excludes, so the priors
        // sum to 1. For example, 4 states, 1 mosaic and stringency 0.5 give a prior of 1/3.5,
        // about 0.286, and a mosaic prior of about 0.143.
        double prior = 1.0 / (1 + nNonMosaicStates + (mosaicStringency * nMosaicStates));
        double mosaicPrior = mosaicStringency * prior;
        double[] result = new double[stateCount];
        Arrays.fill(result, prior);

        for (Integer index : mosaicIndices) {
            result[index] = mosaicPrior;
        }
        return result;
    }
}
