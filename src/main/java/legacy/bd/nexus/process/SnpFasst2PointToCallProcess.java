/*
 * Runs copy-number/SNP segmentation and calling for one sample and saves the results, unless the
 * cached results for the same parameters are still valid. process builds a gender-aware caller and
 * loads the copy-number probes and stored SNP values. mergeVGs pairs them probe by probe into one
 * genome, and segment runs SnpFasst2Segmenter over it. unzip splits the segments back into
 * separate copy-number and B-allele lists for saving. The caller then turns the segments into
 * calls and zygosity, which are saved with their thresholds.
 */
package legacy.bd.nexus.process;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import legacy.bd.cgh.CNSnpRegion;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class SnpFasst2PointToCallProcess implements PointToCallProcess {

    /**
     * The only state; equals and hashCode delegate to it, so two instances count as the same
     * process exactly when their parameters are equal.
     */
    CNLOHParameters params;

    public SnpFasst2PointToCallProcess(CNLOHParameters ps) {
        params = ps;
    }

    public boolean equals(Object o) {
        if (o instanceof SnpFasst2PointToCallProcess) {
            return (params.equals(((SnpFasst2PointToCallProcess) o).params));
        } else {
            return false;
        }
    }

    public int hashCode() {
        return params.hashCode();
    }

    /**
     * Returns false when the cached "calls" result is reused and true when everything was
     * recomputed and saved.
     */
    public boolean process(ReplicateCombinedProbesSP points, Sample sample, PointToCallProcess previous, Progress progress) throws CancelledException {
        boolean isMatchedSample = sample.isMatchedSample();
        // The cache is used only if the points, parameters, gender and diploid-region info and the
        // user-edited calls are all unchanged, and the sample is not matched. A null or
        // different-class previous fails equals, which forces a rerun.
        if ((! points.hasChanged()) && equals(previous) && sample.resultExists("calls") && (!isMatchedSample) && (!(sample.hasGenderInfoChanged())) && (!(sample.hasDiploidRegionInfoChanged())) && (!(sample.extraInfo().isCallsModified()))) {
            System.err.println("" + sample + ":using cached segments and calls");
            return false;
        } else {
            GenderSpecificSnpCaller gcaller = new GenderSpecificSnpCaller(params, sample.gender(), sample.controlGender(), isMatchedSample);
            // Loading the points reports on the first tenth of the progress range; segment is then
            // given the full progress object.
            ValuedGenome<Double> cns = new ValuedGenome<Double>(points.get(sample, new MapProgress(progress, 0.0, 0.1)));
            ValuedGenome<Double> snps = null;
            ValuedRegionList<CNSnpValue> allSegments = null;
            try {
                snps = sample.loadDoubleGenomeValues("snps");
                allSegments = segment(cns, snps, gcaller, sample.organism(), progress);
                
                Pair.Of<ValuedRegionList<Double>> splitSegs = unzip(allSegments);
                sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.first), "segments");
                sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.second), "snpsegments");
            } catch (IOException ioe) {
                // A failure loading SNP values or saving segments is rethrown as
                // CompletionException, so nothing after this block runs.
                throw new CompletionException(ioe);
            }
            // The caller gets the combined segments, not the split lists. The first list becomes
            // "calls" and the second "zygosity".
            Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> result = gcaller.call(allSegments,null,snps);
            sample.save("calls", result.first, ValuedRegionIO.intColumnizer);
            ValuedRegionList<Integer> zygosity = result.second;
            sample.save("zygosity", zygosity, ValuedRegionIO.intColumnizer);
            sample.save("callthresholds", gcaller.callThresholds(sample.organism()), SegmentCallAlgorithm.columnOrder);
            sample.saveMap("zygositythresholds", params.zygosityThresholds());
            // These two updates come last, after every save, so an exception earlier leaves them
            // unrecorded.
            sample.updateGenderInfo();
            sample.updateDiploidRegionInfo();
            return true;
        }
    }
    
    private ValuedRegionList<CNSnpValue> segment(ValuedGenome<Double> cns, ValuedGenome<Double> snps, GenderSpecificSnpCaller gcaller, Organism organism, Progress progress) throws CancelledException {
        ValuedGenome<CNSnpValue> merged = mergeVGs(organism, cns, snps);
        SnpFasst2Segmenter seg = new SnpFasst2Segmenter(gcaller);
        return seg.segment(organism, merged.allRegions(), progress);
    }
    
    private static double heterozygousSequentialVariance(ValuedGenome<Double> vals, double lowThresh, double highThresh) {
        double total = 0;
        double count = 0;
        for (Integer s : vals.availableChromosomes()) {
            ValuedRegionList<Double> v = vals.get(s);
            int ind = 0;
            while ((ind < v.size()) && !((lowThresh < v.get(ind).getValue()) && (v.get(ind).getValue() < highThresh))) {
                ind++;
            }
            if (ind < v.size()) {
                double previousValue = v.get(ind).getValue();
                for (ind++; ind < v.size(); ind++) {
                    double val = v.get(ind).getValue();
                    if (lowThresh < val && val < highThresh) {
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
    
    /**
     * Copies each merged segment into two lists with identical regions and order; for example, a
     * segment with cn 0.3 and balleleFreq 0.25 adds 0.3 to the first list and 0.25 to the second.
     */
    private static Pair.Of<ValuedRegionList<Double>> unzip(ValuedRegionList<CNSnpValue> segs) {
        ValuedRegionListBuilder<Double> first = ValuedRegionLists.create(segs.size());
        ValuedRegionListBuilder<Double> second = ValuedRegionLists.create(segs.size());
        for (ValuedRegion<CNSnpValue> v : segs) {
            CNSnpValue val = v.getValue();
            ChromosomeRegion r = v.getRegion();
            first.add(ValuedRegions.create(r, val.cn));
            second.add(ValuedRegions.create(r, val.balleleFreq));
        }
        return Pair.Of.<ValuedRegionList<Double>>make(first.extract(), second.extract());
    }
    
    // Merges copy-number and B-allele probes per chromosome in region order; a probe present on one side only gets NaN for the other.
    private static ValuedGenome<CNSnpValue> mergeVGs(Organism organism, ValuedGenome<Double> cns, ValuedGenome<Double> snps) {
        Map<Integer, ValuedRegionList<CNSnpValue>> result = new HashMap<Integer, ValuedRegionList<CNSnpValue>>();
        // A TreeSet gives the union of both chromosome sets, visited in ascending order.
        TreeSet<Integer> chroms = new TreeSet<Integer>(cns.availableChromosomes());
        chroms.addAll(snps.availableChromosomes());
        for (Integer chr : chroms) {
            ValuedRegionList<Double> c = cns.get(chr);
            // Checks that the copy-number probes are sorted before merging, because the
            // two-pointer merge below relies on both lists being in order.
            for (int i = 0; i < c.size() - 1; i++) {
                if (c.get(i).compareTo(c.get(i + 1)) > 0) {
                    throw new CompletionException("Order : " + c.get(i).getRegion() + " >= " + c.get(i + 1).getRegion());
                }
            }
            ValuedRegionList<Double> s = snps.get(chr);
            // The capacity is 1.2 times the longer list. When the lists share few regions, the
            // result can hold up to the sum of both sizes.
            ValuedRegionListBuilder<CNSnpValue> res = ValuedRegionLists.create((int) Math.round(1.2 * Math.max(c.size(), s.size())));
            int ci = 0;
            int si = 0;
            while (ci < c.size() && si < s.size()) {
                ValuedRegion<Double> cv = c.get(ci);
                ValuedRegion<Double> sv = s.get(si);
                int comp = cv.getRegion().compareTo(sv.getRegion());
                // Equal regions become one probe carrying both values; otherwise the smaller
                // region is emitted alone and only its pointer advances.
                if (comp == 0) {
                    res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), sv.getValue()));
                    ci++;
                    si++;
                } else if (comp < 0) {
                    res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), Double.NaN));
                    ci++;
                } else {
                    res.add(new CNSnpRegion(sv.getRegion(), Double.NaN, sv.getValue()));
                    si++;
                }
            }
            // Once one list is exhausted, the rest of the other is appended with NaN filling the
            // missing side.
            while (ci < c.size()) {
                ValuedRegion<Double> cv = c.get(ci);
                res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), Double.NaN));
                ci++;
            }
            while (si < s.size()) {
                ValuedRegion<Double> sv = s.get(si);
                res.add(new CNSnpRegion(sv.getRegion(), Double.NaN, sv.getValue()));
                si++;
            }
            result.put(chr, res.extract());
        }
        return new ValuedGenome<CNSnpValue>(result);
    }
    
}
