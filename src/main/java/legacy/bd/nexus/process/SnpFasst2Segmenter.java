/*
 * Segments merged copy-number/B-allele probes with a model that combines a copy-number model and a
 * SNP model. initialize estimates the copy-number mixture from all chromosomes and a variance from
 * folded B-allele values, then builds the model through createModel, which subclasses can
 * override. basicSegment runs the model over one stretch of probes and hands the per-probe results
 * to combineNeighbors. getSegmentValue reduces a probe range to one copy-number and B-allele
 * value, using the caller's homozygous cuts and minimum probe count.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.AbstractSnpSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class SnpFasst2Segmenter extends AbstractSnpSegmenter {

    final GenderSpecificSnpCaller caller;
    /**
     * Set only in initialize; basicSegment needs it, so initialize must run first.
     */
    private AbstractSnpFasstModel model;
    
    public SnpFasst2Segmenter(GenderSpecificSnpCaller gcaller) {
        // The maximum probe spacing is scaled by 1000 before it goes to the superclass, together
        // with the minimum probes per segment and the inner-probe setting.
        super(1000 * gcaller.params.maxConsecutiveProbeSpacing, gcaller.params.minProbePerSegment, gcaller.params.innerProbes);
        caller = gcaller;
    }
    
    protected void initialize(ValuedGenome<CNSnpValue> probes) {
        int histDensity = 100;
        Pair<double[], double[]> mixtureDist = Fasst2Model.estimateActualComponents(createCNLists(probes), histDensity);
        final double snpVar = heterozygousSequentialVariance(probes, caller.params.lowHomozygousCut);
        model = createModel(mixtureDist, snpVar);
    }
    
    protected AbstractSnpFasstModel createModel(Pair<double[], double[]> mixtureDist, double snpVar) {
        final double sigThreshold = caller.params.significanceThreshold;
        Fasst2Model cnModel = new Fasst2Model(caller.cnCaller, mixtureDist, sigThreshold);
        SnpFasst2Model.StandardSnpModel snpModel = new SnpFasst2Model.StandardSnpModel(sigThreshold, caller.params.lowHomozygousCut, caller.params.getCnSnpCaller().heteroThresh, snpVar);
        return new SnpFasst2Model(cnModel, snpModel);
    }
    
    private static List<List<Double>> createCNLists(ValuedGenome<CNSnpValue> probes) {
        List<List<Double>> result = new ArrayList<List<Double>>();
        for (Integer i : probes.availableChromosomes()) {
            result.add(CNSnpValue.cnValues(probes.get(i)));
        }
        return result;
    }
    
    /**
     * An empty input returns an empty list with no organism, while an empty model result returns
     * an empty list for the input's organism.
     */
    protected ValuedRegionList<CNSnpValue> basicSegment(ValuedRegionList<CNSnpValue> values, double start, double end) {
        if (values.size() == 0) {
            return ValuedRegionLists.createEmpty();
        } else {
            List<CNSnpValue> result = model.segment(values);
            if (result.size() > 0) {
                return combineNeighbors(values, result, start, end);
            } else {
                return ValuedRegionLists.createEmpty(values.getOrganism());
            }
        }
    }

    /**
     * Summarises the probes in [start, end). Each value is kept only if at least
     * minProbePerSegment probes have a finite reading for it; otherwise it is NaN.
     */
    protected CNSnpValue getSegmentValue(ValuedRegionList<CNSnpValue> values, List<CNSnpValue> segments, int start, int end) {
        int validLogRatioCount = 0;
        int validBAFCount = 0;
        int homozCount = 0;
        for (int i = start; i < end; i++) {
            CNSnpValue v = values.get(i).getValue();
            if (Misc.isFinite(v.cn)) {
                validLogRatioCount++;
            }
            if (Misc.isFinite(v.balleleFreq)) {
                validBAFCount++;
                // A probe counts as homozygous when its B-allele frequency is at or below the low
                // cut or at or above the high cut.
                if (v.balleleFreq <= caller.params.lowHomozygousCut || caller.params.highHomozygousCut <= v.balleleFreq) {
                    homozCount++;
                }
            }
        }
        double cn, baf;
        cn = validLogRatioCount >= minProbePerSegment ? segments.get(start).cn : Double.NaN;
        if (validBAFCount >= minProbePerSegment) {
            double candidateValue = segments.get(start).balleleFreq;
            // A model value of 0.0 is kept only if the homozygous share is high enough. For
            // example, with 10 valid probes and homozFreqThreshold 0.8, at least 8 must be
            // homozygous; otherwise the median of the heterozygous probes is used.
            if (candidateValue == 0.0) {
                if (homozCount >= validBAFCount * caller.params.homozFreqThreshold) {
                    baf = candidateValue;
                } else {
                    DoubleList heteros = new DoubleList();
                    for (int i = start; i < end; i++) {
                        double v = values.get(i).getValue().balleleFreq;
                        // Values above 0.5 are folded to 1 - v, so 0.7 becomes 0.3. NaN fails both
                        // comparisons below and is never collected.
                        if (v > 0.5) {
                            v = 1 - v;
                        }
                        if (caller.params.lowHomozygousCut < v && v < caller.params.highHomozygousCut) {
                            heteros.add(v);
                        }
                    }
                    baf = Array.finiteMedian(heteros.toDoubleArray());
                }
            } else {
                baf = candidateValue;
            }
        } else {
            baf = Double.NaN;
        }
        return new CNSnpValue(cn, baf);
    }
    
    /**
     * Computes half the mean squared difference between consecutive folded B-allele values above
     * lowThresh, pairing values only within a chromosome. Example: with values 0.4, 0.1, 0.5 and
     * lowThresh 0.2, 0.1 is skipped and (0.4-0.5)^2 = 0.01 over one pair gives 0.005. If no pair
     * exists, count is 0 and 0/0 yields NaN.
     */
    private static double heterozygousSequentialVariance(ValuedGenome<CNSnpValue> vals, double lowThresh) {
        double total = 0;
        double count = 0;
        for (Integer s : vals.availableChromosomes()) {
            List<Double> v = CNSnpValue.foldedBafValues(vals.get(s));
            int ind = 0;
            while ((ind < v.size()) && !(lowThresh < v.get(ind).doubleValue())) {
                ind++;
            }
            if (ind < v.size()) {
                double previousValue = v.get(ind);
                for (ind++; ind < v.size(); ind++) {
                    double val = v.get(ind);
                    if (lowThresh < val) {
                        double diff = (previousValue - val);
                        total += diff * diff;
                        count++;
                        previousValue = val;
                    }
                }
            }
        }
        return total / (2.0 * count);
    }

}
