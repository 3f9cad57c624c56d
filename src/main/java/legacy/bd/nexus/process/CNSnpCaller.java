/*
 * Turns segments that carry a copy-number value and a B allele frequency into two call lists:
 * copy-number calls from the wrapped AbstractSegmentCaller, and zygosity calls from zygosityCall,
 * kept only where SNP density is high enough. Each list is then merged, joining neighbouring
 * equal-valued calls on one chromosome when they touch, or when the gap holds no probe midpoints,
 * is within maxContiguousProbeSpacing and does not span the centromere. The zygosity list is
 * finally filtered by LOH length and male sex-chromosome rules. setMaxContiguousProbeSpacing must
 * run before call for gap merging to happen.
 */
package legacy.bd.nexus.process;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.Pair;

public class CNSnpCaller {

    /**
     * Folded onto the lower half of the frequency range, so 0.8 and 0.2 both become 0.2, while 0.3
     * stays 0.3.
     */
    public final double       heteroThresh;
    public final AbstractSegmentCaller caller;
    /**
     * A zygosity call of 1 must be strictly wider than this to survive filterAllelicCalls; other
     * call values ignore it.
     */
    public final double       minLOHSegmentLength; // in bp
    /**
     * Held per base pair: the constructor divides the per-megabase argument by 1,000,000, so 10
     * becomes 0.00001.
     */
    public final double       minSnpDensity;

    // in bp.
    private double            maxContiguousProbeSpacing = 0;

    public CNSnpCaller(final AbstractSegmentCaller caller, double heteroThreshold, double minLOHSeg, double minSnpDens) {
        this.caller = caller;
        heteroThresh = Math.min(heteroThreshold, 1 - heteroThreshold);
        minLOHSegmentLength = minLOHSeg;
        minSnpDensity = minSnpDens / 1000000;
    }

    /**
     * With the default of 0, gap merging never fires, because any gap between non-touching regions
     * is at least 2 bp.
     */
    public void setMaxContiguousProbeSpacing(double spacing) {
        maxContiguousProbeSpacing = spacing;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CNSnpCaller) {
            CNSnpCaller c = (CNSnpCaller) obj;
            // maxContiguousProbeSpacing is not compared, so callers differing only in spacing
            // count as equal.
            return c.caller.equals(caller) && c.heteroThresh == heteroThresh && c.minLOHSegmentLength == minLOHSegmentLength
                    && c.minSnpDensity == minSnpDensity;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the caller, which equal objects share, so equal objects hash alike as long as
        // the caller's own equals and hashCode agree.
        return caller.hashCode();
    }

    /**
     * Returns the merged copy-number calls first and the merged, filtered zygosity calls second.
     */
    public Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> call(ValuedRegionList<CNSnpValue> segments, ValuedGenome<Double> probes,
            ValuedGenome<Double> snps, Gender sample, Gender control) {
        OrganismInfo org = segments.getOrganism();
        PARRegionData parRegionData = org.getPARRegionData();

        ValuedRegionListBuilder<Integer> cnCalls = ValuedRegionLists.create(org, segments.size());
        ValuedRegionListBuilder<Integer> zygosityCalls = ValuedRegionLists.create(org, segments.size());
        for (ValuedRegion<CNSnpValue> seg : segments) {
            CNSnpValue val = seg.getValue();
            ChromosomeRegion region = seg.getRegion();
            int cnCall = caller.call(val.cn, region, sample, control, org);
            // The copy-number call is passed in so that a -2 call with non-trivial BAF yields 0
            // instead of a zygosity state.
            int zygosityCall = zygosityCall(val, cnCall);

            // Zero copy-number calls are not recorded.
            if (cnCall != 0) {
                cnCalls.add(ValuedRegions.create(region, cnCall));
            }

            // Only zygosity states 1 and 3 are kept, and only when the chromosome's SNP midpoints
            // inside the region reach minSnpDensity.
            if (zygosityCall != 2 && zygosityCall != 0 && passesDensityThreshold(region, snps.get(region.chromosome()))) {
                zygosityCalls.add(ValuedRegions.create(region, zygosityCall));
            }
        }
        ValuedRegionList<Integer> mergedCalls = mergeCalls(org, cnCalls.extract(), probes);
        ValuedRegionList<Integer> mergedSnpCalls = mergeCalls(org, zygosityCalls.extract(), snps);
        // Filtering runs after merging so the LOH length test sees the merged widths.
        ValuedRegionList<Integer> filteredSnpCalls = filterAllelicCalls(mergedSnpCalls, sample, parRegionData);
        return Pair.create(mergedCalls, filteredSnpCalls);
    }

    /**
     * Expects orig ordered by chromosome and position; it keeps one growing run in current and
     * emits it when the next region cannot join it.
     */
    private ValuedRegionList<Integer> mergeCalls(OrganismInfo organism, ValuedRegionList<Integer> orig, ValuedGenome<Double> probes) {
        if (orig.size() == 0)
            return ValuedRegionLists.createEmpty(organism);
        ValuedRegionListBuilder<Integer> result = new DefaultValuedRegionListBuilder<>(organism, orig.size());
        Iterator<ValuedRegion<Integer>> iter = orig.iterator();
        // Safe because the empty case has already returned.
        ValuedRegion<Integer> current = iter.next();
        boolean merged = false;
        while (iter.hasNext()) {
            merged = false;
            int chr = current.chromosome();
            ValuedRegion<Integer> next = iter.next();
            if (current.getValue().equals(next.getValue()) && current.chromosome() == next.chromosome()) {
                // Touching or overlapping regions join directly: an end of 100 and a start of 101
                // merge.
                if (current.end() + 1 >= next.start())
                    merged = true;
                else if (probes != null) {

                    double centr = organism.chromosomes()[chr].centromereLocation();
                    // Counts probe midpoints strictly inside the gap, from one past the current
                    // end to one before the next start.
                    Pair<Integer, Integer> probeIndsBetween = ValuedRegionLists.midpointsInside(probes.get(chr), new ChromosomeRegion(organism, chr, current.end() + 1, next.start() - 1));
                    // Example: current ends at 1000, next starts at 1500, no probes between, both
                    // on one side of the centromere, spacing 600: 600 >= 500, so they merge.
                    if (probeIndsBetween.second - probeIndsBetween.first <= 0 && !(current.end() < centr && next.start() > centr)
                            && maxContiguousProbeSpacing >= next.start() - current.end()) {
                        merged = true;
                    }
                }
            }
            if (merged) {
                // The joined region keeps current's start and value and takes next's end, so a
                // chain of mergeable calls collapses into one.
                current = ValuedRegions.create(organism, chr, current.start(), next.end(), current.getValue());
            } else {
                result.add(current);
                current = next;
            }
        }
        // The last run is still pending when the loop ends.
        result.add(current);
        return result.extract();
    }

    /**
     * Counts entry midpoints inside the region and divides by the region width, giving a per-bp
     * density to compare with minSnpDensity.
     */
    private boolean passesDensityThreshold(ChromosomeRegion region, ValuedRegionList<Double> entries) {
        Pair<Integer, Integer> vals = ValuedRegionLists.midpointsInside(entries, region);
        int count = vals.second - vals.first;
        double density = count / region.width();
        return density >= minSnpDensity;
    }

    private ValuedRegionList<Integer> filterAllelicCalls(ValuedRegionList<Integer> values, Gender sampleGender, PARRegionData parRegionData) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(values.getOrganism(), values.size());
        for (ValuedRegion<Integer> v : values) {
            // Only calls of 1 are length-checked; every other value passes this test.
            boolean isCallOK = !v.getValue().equals(1) || v.getRegion().width() > minLOHSegmentLength;
            if (isCallOK && Gender.Male == sampleGender) {
                String chromName = v.getRegion().chromName();
                // For male samples, every chrY allelic call is dropped.
                if ("chrY".equalsIgnoreCase(chromName)) { // remove all allelic calls
                    isCallOK = false;
                } else if ("chrX".equalsIgnoreCase(chromName)) {
                    // For male samples, chrX calls survive only if the whole span lies in a
                    // pseudoautosomal region.
                    isCallOK = parRegionData.isPARRegion(chromName, v.start(), v.end());
                }
            }
            if (isCallOK) {
                result.add(v);
            }
        }
        return result.extract();
    }

    /**
     * Checks run in order: NaN gives 2; a -2 copy-number call with BAF above 0.02 gives 0; BAF at
     * or below 0.02 gives 1; BAF below heteroThresh gives 3; anything else gives 2. With
     * heteroThresh 0.2, a BAF of 0.1 gives 3 and 0.01 gives 1, even when cnCall is -2.
     */
    int zygosityCall(CNSnpValue val, final int cnCall) {
        if (Double.isNaN(val.balleleFreq))
            return 2;
        else if (cnCall == -2 && val.balleleFreq > 0.02)
            return 0;
        else if (val.balleleFreq <= 0.02)
            return 1;
        else if (val.balleleFreq < heteroThresh)
            return 3;
        else
            return 2;
    }

    /**
     * Delegates to the wrapped segment caller unchanged.
     */
    public List<Map<String, String>> callThresholds(OrganismInfo organism, Gender sample, Gender control) {
        return caller.callThresholds(organism, sample, control);
    }
}
