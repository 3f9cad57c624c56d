/*
 * Corrects a channel's log-ratio values by removing, one correction term at a time, a
 * lowess-smoothed trend of value against that term. Terms come per region from the parent class.
 * Only regions with terms, all-finite terms and a finite value take part, and only those appear in
 * the output. Each term's offsets are subtracted before the next term is fitted, so the order of
 * terms affects the result. The static partitioned variant fits on one set of points and corrects
 * another.
 */
package legacy.bd.nexus.operations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexcommon.operations.AbstractLowessNorm;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.IntList;
import legacy.bd.util.Misc;

public class SequentialLowessCorrection extends AbstractFileBasedCorrection {

    /**
     * Smoothing passed to each lowess fit; it takes part in equality and hashing along with the
     * file name.
     */
    private double smoothing;

    public SequentialLowessCorrection(File f, double smoothingFactor) {
        super(f);
        smoothing = smoothingFactor;
    }

    public SequentialLowessCorrection(String correctionFileName, double smoothingFactor) {
        super(correctionFileName);
        this.smoothing = smoothingFactor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SequentialLowessCorrection) {
            SequentialLowessCorrection s = (SequentialLowessCorrection) obj;
            return Misc.fullEquals(correctionFileName, s.correctionFileName) && smoothing == s.smoothing;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The raw bits of smoothing are cast to int, which keeps only their low 32 bits.
        return correctionFileName.hashCode() ^ (int) Double.doubleToRawLongBits(smoothing);
    }

    @Override
    public SingleChannel correct(SingleChannel values) {
        ValuedRegionList<float[]> terms = readyTerms;

        // One accessor serves the whole loop, since regions are looked up in list order.
        SequentialAccessor acc = new SequentialAccessor(terms);
        List<Integer> inds = new IntList();
        List<float[]> params = new ArrayList<float[]>();
        // inds records each kept position in lrr so corrected values can be paired with their
        // regions again.
        for (int i = 0; i < values.lrr.size(); ++i) {
            ValuedRegion<Double> r = values.lrr.get(i);
            float[] f = acc.lookup(r.getRegion());
            if (f != null && allParametersFinite(f) && Misc.isFinite(r.getValue())) {
                inds.add(i);
                params.add(f);
            }
        }

        // currentValues is updated in place by every term pass, so each pass fits what earlier
        // passes left.
        double[] currentValues = new double[inds.size()];
        for (int i = 0; i < currentValues.length; ++i) {
            currentValues[i] = values.lrr.get(inds.get(i)).getValue();
        }

        // Buffer reused for each term's column of values.
        double[] paramValues = new double[inds.size()];
        // For each param
        for (int i = 0; i < (params.isEmpty() ? 0 : params.get(0).length); ++i) {
            // The term count comes from the first kept region; with no kept regions the loop never
            // runs and the output is empty.
            fillParamValues(params, i, paramValues);
            correctForSingleParam(currentValues, paramValues, smoothing);
        }

        // The output holds only the kept regions, in their original order.
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create();
        for (int i = 0; i < inds.size(); ++i) {
            result.add(ValuedRegions.create(values.lrr.get(inds.get(i)).getRegion(), currentValues[i]));
        }

        return new SingleChannel(result.extract(), values.baf);
    }

    /**
     * Sorts points by the term, fits a lowess curve evaluated at each point's own term, subtracts
     * it, and writes results back to their original positions.
     */
    private static void correctForSingleParam(double[] currentValues, double[] params, double smoothing) {
        int[] sortedInds = Algorithms.sort(params);
        double[] sortedParams = Array.apply(params, sortedInds);
        double[] sortedValues = Array.apply(currentValues, sortedInds);

        // Evaluation points are the sorted terms themselves, so the offsets line up one-to-one
        // with sortedValues.
        double[] offsets = AbstractLowessNorm.computeRegressions2(sortedParams, sortedValues, sortedParams, smoothing);

        Array.subtractInPlace(sortedValues, offsets);

        unpermute(sortedValues, sortedInds, currentValues);
    }

    /**
     * Corrects positions in {@code valuesAll}, based on {@code values} and parameters {@code params}.
     * <p/>
     * This makes it possible to calculate correction parameters for a set of
     * probe values and then correct another set of probe values.
     *
     * @param values     input values to construct correction functions
     * @param valuesAll  values to correct, corrected in place
     * @param params     parameters belonging to {@code values}
     * @param paramsAll  parameters belonging to {@code valuesAll}, to be used for prediction
     * @param smoothing the smoothing parameter used to generate corrections
     */
    public static void correctForSingleParamPartitioned(double[] values, double[] valuesAll, double[] params, double[] paramsAll, double smoothing) {
        // Each set is sorted by its own terms; the curve fitted on values is evaluated at the
        // sorted paramsAll, so offsets align with sortedValuesAll.
        int[] sortedInds = Algorithms.sort(params);
        int[] sortedIndsAll = Algorithms.sort(paramsAll);
        double[] sortedParams = Array.apply(params, sortedInds);
        double[] sortedValues = Array.apply(values, sortedInds);

        double[] sortedParamsAll = Array.apply(paramsAll, sortedIndsAll);
        double[] sortedValuesAll = Array.apply(valuesAll, sortedIndsAll);

        double[] offsets = AbstractLowessNorm.computeRegressions2(sortedParams, sortedValues, sortedParamsAll, smoothing);
        Array.subtractInPlace(sortedValuesAll, offsets);

        // Results go back to valuesAll in its original order.
        unpermute(sortedValuesAll, sortedIndsAll, valuesAll);
    }

    /**
     * Scatters back: the value at sorted position i goes to index inds[i]; for example inds
     * {1,2,0} sends slot 0 to index 1, slot 1 to index 2 and slot 2 to index 0.
     */
    private static void unpermute(double[] permutedVals, int[] inds, double[] vals) {
        for (int i = 0; i < inds.length; ++i) {
            vals[inds[i]] = permutedVals[i];
        }
    }

    /**
     * Copies column ind of the term vectors, one entry per kept region, widening float to double.
     */
    private void fillParamValues(List<float[]> params, int ind, double[] vals) {
        for (int i = 0; i < vals.length; ++i) {
            vals[i] = params.get(i)[ind];
        }
    }

    /**
     * Rejects a term vector that holds any NaN or infinite entry; an empty vector passes.
     */
    private static boolean allParametersFinite(float[] params) {
        for (float f : params) {
            if (!Misc.isFinite(f)) {
                return false;
            }
        }
        return true;
    }

}
