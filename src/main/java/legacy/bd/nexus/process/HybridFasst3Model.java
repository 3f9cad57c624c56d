package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.util.Pair;

/**
 * FASST3 copy-number model whose states also weigh the B allele frequencies: the unchanged state
 * expects heterozygous SNPs, mosaic states a mild (mosaic) imbalance and the other changes a full
 * imbalance. Homozygous SNPs fit every state alike, and a missing frequency adds nothing, so the
 * frequencies mainly tell mosaic changes apart from full ones.
 */
class HybridFasst3Model extends AbstractFasst3Model<HybridFasst3Model.HybridProbModel> {

    /** Indices into the SNP distributions of SnpFasst3Model.MosaicSnpModel.createDists. */
    private static final int IMBALANCE = 1;
    /**
     * SNP distribution indices, not copy-number states; each HMM state is mapped to one of them in
     * createModel.
     */
    private static final int MOSAIC_IMBALANCE = 2;
    private static final int HETEROZYGOUS = 3;

    private final LogLikLookupTable bafLookup;

    HybridFasst3Model(GenderSpecificCaller gcaller, Pair<double[], double[]> mixtureDist, double sigThreshold,
                      double cnMosaicStringency, double homoCut, double heteroCut, double mosaicCut, double snpVar) {
        super(gcaller, mixtureDist, sigThreshold, cnMosaicStringency);
        List<Distribution> snpDists = SnpFasst3Model.MosaicSnpModel.createDists(homoCut, heteroCut, mosaicCut, snpVar);
        // Folded frequencies lie in 0 to 0.5, tabulated in 100 steps like the SNP model.
        bafLookup = new LogLikLookupTable(0, 0.5, 100, snpDists);
    }

    /**
     * Builds, for each HMM state, the index of the SNP distribution its B allele frequencies are
     * scored by.
     */
    @Override
    public HybridProbModel createModel(CnThresholdRun cnThresholdRun, double minVal, double maxVal, List<Distribution> dists) {
        int stateCount = cnThresholdRun.getStateCount();
        int[] mosaicIndices = cnThresholdRun.getMosaicIndices();
        int[] bafStates = new int[stateCount];
        // Mosaic membership wins over the state value, so a mosaic state of value 0 still expects
        // a mosaic imbalance.
        for (int i = 0; i < stateCount; i++) {
            boolean mosaic = false;
            for (int m : mosaicIndices) {
                mosaic |= m == i;
            }
            if (mosaic) {
                bafStates[i] = MOSAIC_IMBALANCE;
            } else if (cnThresholdRun.getState(i) == 0) {
                bafStates[i] = HETEROZYGOUS;
            } else {
                bafStates[i] = IMBALANCE;
            }
        }
        return new HybridProbModel(createHMM(cnThresholdRun), minVal, maxVal, dists, bafStates);
    }

    /**
     * Returns one segment value per entry, the median copy number of its segment; an empty result
     * when there are no values or the region has no thresholds.
     */
    double[] segmentCn(OrganismInfo organism, int chromosome, List<CNSnpValue> values, double start, double end) {
        // No values means nothing to segment, and the model is not looked up at all.
        if (values.size() == 0) {
            return new double[0];
        }
        HybridProbModel m = lookupModel(ChromosomeRegion.chromName(organism, chromosome), start, end, organism);
        // A region without thresholds has no model.
        if (m == null) {
            return new double[0];
        }
        return m.segmentHybrid(values, bafLookup);
    }

    static class HybridProbModel extends ProbModel {
        private final int[] bafStates;

        HybridProbModel(HMM hmm, double minVal, double maxVal, List<Distribution> dists, int[] bafStates) {
            super(hmm, minVal, maxVal, dists);
            this.bafStates = bafStates;
        }

        /**
         * Scores each observation by its copy number and its folded frequency together, then takes
         * the most likely state path and reduces it to segment medians.
         */
        double[] segmentHybrid(final List<CNSnpValue> values, final LogLikLookupTable bafLookup) {
            HMM.Observations obs = new HMM.Observations() {
                @Override
                public void incorporateLogLikelihood(double[] logProb, int obsInd) {
                    CNSnpValue v = values.get(obsInd);
                    double[] cn = logLikLookup.lookup(v.cn);
                    double[] baf = bafLookup.lookup(CNSnpValue.fold(v.balleleFreq));
                    for (int i = 0; i < logProb.length; i++) {
                        // Log-likelihoods add, treating copy number and frequency as independent
                        // given the state.
                        logProb[i] += cn[i] + baf[bafStates[i]];
                    }
                }

                @Override
                public int size() {
                    return values.size();
                }
            };
            // One state estimate per value, in the order of the list.
            int[] stateEstimates = seg.logmaxsmall(obs).second;
            return valuesToSegmentMedian(CNSnpValue.cnValues(values), stateEstimates);
        }
    }
}
