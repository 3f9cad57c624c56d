/*
 * Removes a linear trend from log-ratio values. It fits values against the correction terms found
 * for each probe's region plus a constant, by least squares over autosomal probes only. It then
 * subtracts the fitted value from every probe that has terms, autosomal or not. Terms come from
 * the parent's file loading, baf passes through unchanged, and equality and hashing follow the
 * file name.
 */
package legacy.bd.nexus.operations;

import java.io.File;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.math.LeastSquaresEstimator;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Misc;

public class LinearCorrection extends AbstractFileBasedCorrection {

    public LinearCorrection(File correction) {
        super(correction);
    }

    public LinearCorrection(String correctionFileName) {
        super(correctionFileName);
    }

    public boolean equals(Object obj) {
        return obj instanceof LinearCorrection && ((LinearCorrection)obj).correctionFileName.equals(correctionFileName);
    }

    public int hashCode() {
        return correctionFileName.hashCode();
    }

    public SingleChannel correct(SingleChannel ch) {
        // An empty lrr is returned as is, so the later values.get(0) always has an element.
        return ch.lrr.isEmpty() ? ch : new SingleChannel(correct(ch.lrr), ch.baf);
    }

    private ValuedRegionList<Double> correct(ValuedRegionList<Double> values) {
        ValuedRegionList<float[]> terms = readyTerms;
        // readyTerms must already be loaded.
        if (terms.isEmpty()) {
            throw new CompletionException("No correction terms");
        }
        // One coefficient per term column plus one for the constant; computeValue treats the last
        // weight as the constant.
        LeastSquaresEstimator estimator =
            new LeastSquaresEstimator(terms.get(0).getValue().length + 1);
        SequentialAccessor params = new SequentialAccessor(terms);
        boolean[] isAutosome = createIsAutosome(values.get(0).getOrganism());
        for (ValuedRegion<Double> ch : values) {
            ChromosomeRegion region = ch.getRegion();
            // Only autosomal probes with finite values and found terms shape the fit; sex
            // chromosomes are still corrected in the second pass.
            if (isAutosome[region.chromosome()]) {
                float[] vals = params.lookup(region);
                double val = ch.getValue();
                if (vals != null && Misc.isFinite(val)) {
                    estimator.addRowWithConstant(vals,val);
                }
            }
        }
        double[] weights;
        try {
            weights = estimator.estimate();
            // A NaN weight is treated like a failed estimate, and both are reported with the same
            // explanation.
            for (int i = 0;i < weights.length;i++) {
                if (Double.isNaN(weights[i])) {
                    throw new IllegalArgumentException();
                }
            }
        } catch (IllegalArgumentException ie) {
            throw new CompletionException("Couldn't perform linear correction using file " +
                correctionFileName + '.' +
                "\nThe equations could not be solved uniquely.\nThis may be caused for " +
                "example by two columns that are the same for all rows,\n or a column that " +
                "has the same value for all rows.");
        }
        // The second pass starts from the first region again, so the cursor must be rewound.
        params.reset();
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(values.size());
        for (ValuedRegion<Double> ch : values) {
            float[] vals = params.lookup(ch.getRegion());
            // Probes without matching terms are dropped, so the output may be shorter than the
            // input.
            if (vals != null) {
                double val = computeValue(weights,vals, ch.getValue());
                result.add(ValuedRegions.create(ch.getRegion(),val));
            }
        }
        return result.extract();
    }

    /**
     * Example: weights {0.5, 2.0, 0.1}, params {1.0, 0.2} and original 1.0 give offset 0.1 + 0.5 +
     * 0.4 = 1.0, so the result is 0.0.
     */
    private double computeValue(double[] weights, float[] params, double original) {
        double offset = weights[weights.length-1];
        for (int i = 0;i < params.length;i++) {
            offset += weights[i]*params[i];
        }
        return original-offset;
    }
}
