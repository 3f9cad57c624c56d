/*
 * Segments copy-number and SNP data together. Copy-number segmentation is handed to a Fasst2Model,
 * and SNP allele values are handled by an AbstractSnpModel passed to the base class.
 * StandardSnpModel builds that SNP model as a three-state InOutHMM. Each state's emission is a
 * mixture of uniform noise, a homozygous shape and the state's own shape, with log-likelihoods
 * precomputed into a lookup table over 0 to 0.5.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.InOutHMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.math.NormalDistribution;
import legacy.bd.math.UniformDistribution;

class SnpFasst2Model
    extends AbstractSnpFasstModel
{
    private final Fasst2Model cnModel;

    SnpFasst2Model(Fasst2Model cnModel,
                   AbstractSnpModel snpModel)
    {
        super(snpModel);
        this.cnModel = cnModel;
    }

    @Override
    double[] segmentCn(ValuedRegionList<CNSnpValue> vals,
                       int chrom, double start, double end)
    {
        // Only the copy-number values are passed on; SNP values are left to the base class.
        return this.cnModel.segment(vals.getOrganism(), chrom, CNSnpValue.cnValues(vals), start, end);
    }

    static class StandardSnpModel
        extends AbstractSnpModel
    {
        StandardSnpModel(double signalSignificanceThreshold,
                         double snp_likely_homo_plus,
                         double snp_likely_het_plus,
                         double variance) 
        {
            this.homoThresh = snp_likely_homo_plus;
            this.stateCount = 3;
            // The state-change probability grows with the threshold: a threshold of 0.5 gives c =
            // 1 and pdiff = 0.5, and a threshold of 2 gives c = 4 and pdiff = 0.8.
            double c = signalSignificanceThreshold * (this.stateCount - 1);
            double pdiff = c / (c + 1);
            this.seg = new InOutHMM(this.stateCount, pdiff);
            List<Distribution> dists = createDists(snp_likely_homo_plus, 
                                                   snp_likely_het_plus, variance);
            this.logLikLookup = new LogLikLookupTable(0.0, 0.5, 100.0, dists);
        }   

        private static List<Distribution> createDists(double observedHomoPlus,
                                                      double observedHetPlus, 
                                                      double minNormalDataVariance) 
        {
            // Standard deviation of the normal noise, used to pull each shape's bounds inward.
            double dropOff = Math.sqrt(minNormalDataVariance);
            double crazyProb = 0.001;
            // Weights sum to 1: 0.001 for the uniform noise, then 0.4995 each for the homozygous
            // shape and the state's own shape.
            double regularProb = 1.0 - crazyProb;
            double homoProb = 0.5 * regularProb;
            double normalProb = 0.5 * regularProb;
            double[] weights = new double[] { crazyProb, homoProb, normalProb };
            Distribution crazy = new UniformDistribution(0.0, 0.5);
            NormalDistribution norm = new NormalDistribution(0.0, minNormalDataVariance);
            // With observedHomoPlus 0.1, observedHetPlus 0.4 and variance 0.0025 (so dropOff
            // 0.05), the homozygous bounds are 0 to 0.05.
            Distribution homo = new PlateauPseudoDistribution(norm, 0.0, Math.max(0.0, observedHomoPlus - dropOff));
            double center = (observedHomoPlus + observedHetPlus) / 2.0;
            // Min and max keep the bounds ordered when the inputs are close; in the example, 0.15
            // to 0.35 around a center of 0.25.
            Distribution imbalance = 
                new PlateauPseudoDistribution(norm, 
                                              Math.min(center, observedHomoPlus + dropOff), 
                                              Math.max(center, observedHetPlus - dropOff));
            // Capped at 0.5; in the example the bounds are 0.45 to 0.5.
            Distribution hetero = new PlateauPseudoDistribution(norm, Math.min(0.5, observedHetPlus + dropOff), 0.5);
            Distribution[] originals = new Distribution[] {
                homo, imbalance, hetero
            };
            List<Distribution> result = new ArrayList<Distribution>();
            // The homozygous shape appears in every state's mixture, so the homozygous state's
            // mixture holds it twice.
            for ( Distribution d : originals ) result.add(new MixtureDistribution(weights, crazy, homo, d));
            return result;
        }
    }
}
