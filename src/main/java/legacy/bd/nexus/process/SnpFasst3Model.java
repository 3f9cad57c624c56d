/*
 * Combines a copy-number model with a four-state hidden Markov model on folded B-allele frequency
 * that includes a mosaic-imbalance state. segmentCn passes the values of one chromosome stretch to
 * HybridFasst3Model. MosaicSnpModel sets the state count, transitions, priors and per-state
 * likelihood table that the superclass uses.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.cgh.segment.StandardHMM;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.math.NormalDistribution;
import legacy.bd.math.UniformDistribution;

class SnpFasst3Model extends AbstractSnpFasstModel {
    
    private final HybridFasst3Model cnModel;

    SnpFasst3Model(HybridFasst3Model cnModel, MosaicSnpModel snpModel) {
        super(snpModel);
        this.cnModel = cnModel;
    }

    @Override
    double[] segmentCn(ValuedRegionList<CNSnpValue> vals, int chrom, double start, double end) {
        return cnModel.segmentCn(vals.getOrganism(), chrom, vals.extractValuesAsList(), start, end);
    }
    
    static class MosaicSnpModel extends AbstractSnpModel {
        
        MosaicSnpModel(double significanceThreshold, double mosaicStringency, double homoCut, double heteroCut, double mosaicCutoff, double var) {
            homoThresh = homoCut;
            stateCount = 4;
            // The switching probability grows with the significance threshold. For example, 0.01
            // gives c = 0.03 and pdiff = 0.03/1.03, about 0.029.
            double c = significanceThreshold * (stateCount - 1);
            double pdiff = c / (c + 1);
            // Index 2 is the mosaic-imbalance state, matching the order of the distributions built
            // by createDists.
            int[] mosaicIndices = new int[]{2};
            seg = new StandardHMM(AbstractFasst3Model.createTransitions(stateCount, pdiff, mosaicIndices, mosaicStringency), AbstractFasst3Model.createPriors(stateCount, mosaicIndices, mosaicStringency));
            List<Distribution> dists = createDists(homoCut, heteroCut, mosaicCutoff, var);
            logLikLookup = new LogLikLookupTable(0, 0.5, 100, dists);
        }
        
        /**
         * Each state's distribution mixes a uniform term on [0, 0.5] (weight 0.001), the
         * homozygous plateau (0.4995) and the state's own plateau (0.4995). The homozygous state
         * therefore uses its plateau twice.
         */
        static List<Distribution> createDists(double homoCut, double heteroCut, double mosaicCut, double var) {
            double dropOff = Math.sqrt(var);
            double crazyProb = 0.001;
            double regularProb = 1 - crazyProb; 
            double homoProb = 0.5 * regularProb;
            double normalProb = 0.5 * regularProb;
            double[] weights = new double[]{crazyProb, homoProb, normalProb};
            Distribution crazy = new UniformDistribution(0.0, 0.5);
            NormalDistribution norm = new NormalDistribution(0, var);
            // Plateau bounds are spread by one standard deviation. Example: homoCut 0.1, heteroCut
            // 0.3, mosaicCut 0.4, var 0.0004 give a dropOff of 0.02 and plateaus 0–0.08,
            // 0.12–0.28, 0.28–0.4 and 0.42–0.5.
            Distribution homo = new PlateauPseudoDistribution(norm, 0, Math.max(0, homoCut - dropOff));
            double center = (homoCut + heteroCut) / 2.0;
            Distribution imbalance = new PlateauPseudoDistribution(norm, Math.min(center, homoCut + dropOff), Math.max(center, heteroCut - dropOff));
            Distribution mosaicImbalance = new PlateauPseudoDistribution(norm, Math.max(center, heteroCut - dropOff), mosaicCut);
            Distribution hetero = new PlateauPseudoDistribution(norm, Math.min(0.5, mosaicCut + dropOff), 0.5);
            Distribution[] originals = {homo, imbalance, mosaicImbalance, hetero};
            List<Distribution> result = new ArrayList<Distribution>();
            for (Distribution d : originals) {
                result.add(new MixtureDistribution(weights, crazy, homo, d));
            }
            return result;
        }
    }
}
