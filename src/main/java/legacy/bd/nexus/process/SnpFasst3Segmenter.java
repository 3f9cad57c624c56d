/*
 * Swaps in the mosaic-aware model for SnpFasst2Segmenter while keeping its segmentation and
 * segment-value logic. createModel builds a HybridFasst3Model for copy number and a MosaicSnpModel
 * for B-allele data from the stored thresholds and stringencies.
 */
package legacy.bd.nexus.process;

import legacy.bd.util.Pair;

public class SnpFasst3Segmenter extends SnpFasst2Segmenter {

    /**
     * Only the SNP model uses this threshold; the copy-number model keeps
     * params.significanceThreshold.
     */
    private final double snpSigThresh;
    private final double mosaicImbalanceThresh;
    private final double cnMosaicStringency;
    private final double snpMosaicStringency;
    
    public SnpFasst3Segmenter(GenderSpecificSnpCaller gcaller, double snpSigThresh, final double mosaicImbalanceThreshold, double cnMosaicStringency, double snpMosaicStringency) {
        super(gcaller);
        this.snpSigThresh = snpSigThresh;
        this.mosaicImbalanceThresh = mosaicImbalanceThreshold;
        this.cnMosaicStringency = cnMosaicStringency;
        this.snpMosaicStringency = snpMosaicStringency;
    }

    @Override
    protected AbstractSnpFasstModel createModel(Pair<double[], double[]> mixtureDist, final double snpVar) {
        final double sigThreshold = caller.params.significanceThreshold;
        // Both models get the same low homozygous cut, heterozygous threshold, mosaic imbalance
        // cutoff and SNP variance, so their state boundaries agree.
        HybridFasst3Model cnModel = new HybridFasst3Model(caller.cnCaller, mixtureDist, sigThreshold, cnMosaicStringency, caller.params.lowHomozygousCut, caller.params.getCnSnpCaller().heteroThresh, mosaicImbalanceThresh, snpVar);
        SnpFasst3Model.MosaicSnpModel snpModel = new SnpFasst3Model.MosaicSnpModel(snpSigThresh, snpMosaicStringency, caller.params.lowHomozygousCut, caller.params.getCnSnpCaller().heteroThresh, mosaicImbalanceThresh, snpVar);

        return new SnpFasst3Model(cnModel, snpModel);
    }
    
}
