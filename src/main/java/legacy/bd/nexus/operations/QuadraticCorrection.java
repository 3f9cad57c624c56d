/*
 * Removes a quadratic trend from a channel's log-ratio values, using per-region correction terms
 * held by the parent class. A least-squares fit of the value against each term and its square is
 * built from autosomal regions that have terms and finite values. The fitted offset is then
 * subtracted from every region that has terms, on any chromosome. B-allele values pass through
 * unchanged, and equality and hashing rest only on the correction file name.
 */
package legacy.bd.nexus.operations;

import java.io.File;
import java.io.InputStream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.math.QuadraticLeastSquaresEstimator;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Misc;

public class QuadraticCorrection extends AbstractFileBasedCorrection {
    public QuadraticCorrection(File correction) {
        super(correction);
    }

    public QuadraticCorrection(String fileName) {
        super(fileName);
    }

    public QuadraticCorrection(String filename, InputStream fileInputStream) {
        super(filename, fileInputStream);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QuadraticCorrection && ((QuadraticCorrection) obj).correctionFileName.equals(correctionFileName);
    }

    @Override
    public int hashCode() {
        return correctionFileName.hashCode();
    }

    @Override
    public SingleChannel correct(SingleChannel ch) {
        // An empty log-ratio list is returned as is, which also keeps the private correct from
        // reading values.get(0).
        return ch.lrr.isEmpty() ? ch : new SingleChannel(correct(ch.lrr), ch.baf);
    }

    private ValuedRegionList<Double> correct(ValuedRegionList<Double> values) {
        ValuedRegionList<float[]> terms = readyTerms;
        // With no terms there is nothing to fit, so the correction fails instead of returning the
        // input.
        if (terms.size() == 0) {
            throw new CompletionException("No correction terms");
        }
        // The estimator's width comes from the first term vector; every row is expected to have
        // that many terms.
        QuadraticLeastSquaresEstimator estimator = new QuadraticLeastSquaresEstimator(terms.get(0).getValue().length);
        AbstractFileBasedCorrection.SequentialAccessor params = new AbstractFileBasedCorrection.SequentialAccessor(terms);

        // Flags indexed by chromosome number, built from the first value's organism.
        boolean[] isAutosome = createIsAutosome(values.get(0).getOrganism());

        // Fitting pass: only autosomal regions that have terms and a finite value become estimator
        // rows.
        for (ValuedRegion<Double> ch : values) {
            ChromosomeRegion region = ch.getRegion();
            if (!isAutosome[region.chromosome()]) {
                continue;
            }

            float[] vals = params.lookup(region);
            double val = ch.getValue();
            if (vals == null || !Misc.isFinite(val)) {
                continue;
            }
            estimator.addRow(vals, val);
        }

        double[][] weights;
        try {
            weights = estimator.estimate();
        } catch (IllegalArgumentException ie) {
            throw new CompletionException("Couldn't perform quadratic correction using file " + correctionFileName + ".\n" +
                    "The equations could not be solved uniquely.\n" +
                    "This may be caused for example by two columns that are the same for all rows,\n or a column that has the same value for all rows.");
        }

        // Rewind the accessor so the second pass can look up regions from the start again.
        params.reset();
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(values.getOrganism(), values.size());
        // Correction pass: regions without terms are dropped, and non-finite values are kept and
        // stay non-finite.
        for (ValuedRegion<Double> ch : values) {
            float[] vals = params.lookup(ch.getRegion());
            if (vals == null) {
                continue;
            }
            double val = computeValue(weights, vals, ch.getValue());
            result.add(ValuedRegions.create(ch.getRegion(), val));
        }
        return result.extract();
    }

    /**
     * The offset is weights[0][0] plus, for each term p, weights[1][i]*p + weights[2][i]*p*p; for
     * example weights {{1},{2},{0.5}} and p = 2 give 1 + 4 + 2 = 7, so an original 10 becomes 3.
     */
    private double computeValue(double[][] weights, float[] params, double original) {
        double offset = 0;
        offset += weights[0][0];
        double[] a_1 = weights[1];
        double[] a_2 = weights[2];
        for (int i = 0; i < params.length; ++i) {
            // The square is computed in float before being widened to double.
            double p2 = params[i] * params[i];
            offset += a_1[i] * params[i];
            offset += a_2[i] * p2;
        }
        return original - offset;
    }

}
