/*
 * Builds per-chromosome frequency profiles over a set of samples. Each sample's copy-number
 * regions become 0/1 indicator lists for gain, loss, single-step gain and single-step loss, and
 * each sample's zygosity regions become indicator lists for values that match a predicate. The
 * indicator lists are then summed across samples into one ValuedGenome per category. Summing is a
 * pairwise reduction built on combine, which sweeps two region lists in start order and applies a
 * combiner where they overlap. The first constructor does this work and reports progress; the
 * second takes prebuilt genomes, and both cache the largest magnitudes for the getMax queries.
 */
package legacy.bd.nexus.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;

/**
 * ProfileAggregate is both a model for storing aggregations <em> and </em> a
 * utility for calculating the necessary aggregations on an underlying data set.
 */
public class ProfileAggregate {

    public static final String BUILD_TEXT = "Building profile aggregate";

    public final OrganismInfo organism;

    // CNs
    public final ValuedGenome<Integer> up;
    /**
     * Per region, the number of samples whose copy-number value is negative; up holds the same
     * count for positive values.
     */
    public final ValuedGenome<Integer> down;
    /**
     * From the first constructor, per region, the number of samples whose value is exactly +1
     * (lowDown: exactly -1). Regions of other non-zero magnitudes contribute 0 rather than being
     * absent.
     */
    public final ValuedGenome<Integer> lowUp;
    public final ValuedGenome<Integer> lowDown;
    // AOHs
    public final ValuedGenome<Integer> homozygous;
    /**
     * Number of samples whose zygosity value is 0. The homozygous field above counts value 1,
     * anyLoss counts 0 or 1, and imbalance counts 3, as set by the predicates at the end of the
     * class.
     */
    public final ValuedGenome<Integer> missing;
    public final ValuedGenome<Integer> anyLoss;
    public final ValuedGenome<Integer> imbalance;

    /**
     * Sample count when built from data; in the second constructor it is either the given value or
     * derived from the cached maxima.
     */
    public final int count;

    // Cached values
    private final int maxUp, maxDown;
    /**
     * Largest absolute value in each genome, from getMaxMag. Missing and the low genomes have no
     * cached maximum.
     */
    private final int maxHom, maxImba, maxAnyLoss;

    /**
     * Each SampleData.cn must hold a region list for every chromosome index 0..n-1 of the
     * organism. Samples whose zygosity is null take no part in the allele genomes.
     */
    public ProfileAggregate(OrganismInfo org,
            Collection<SampleData> allprofiles, Progress prog) {
        organism = org;
        List<ValuedGenome<Integer>> profiles = new ArrayList<>(
                allprofiles.size());
        for (SampleData d : allprofiles) {
            profiles.add(d.cn);
        }
        this.count = profiles.size();

        // Keyed by chromosome index. Each list gets one entry per sample, in the collection's
        // iteration order, so index k in every list refers to the same sample.
        Map<Integer, List<ValuedRegionList<Integer>>> allUps = new HashMap<>();
        Map<Integer, List<ValuedRegionList<Integer>>> allDowns = new HashMap<>();

        Map<Integer, List<ValuedRegionList<Integer>>> singleUps = new HashMap<>();
        Map<Integer, List<ValuedRegionList<Integer>>> singleDowns = new HashMap<>();

        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            allUps.put(chrom, new ArrayList<>());
            allDowns.put(chrom, new ArrayList<>());
            singleUps.put(chrom, new ArrayList<>());
            singleDowns.put(chrom, new ArrayList<>());
            for (ValuedGenome<Integer> prof : profiles) {
                // Split all ranges for this sample into up/down
                Pair.Of<ValuedRegionList<Integer>> p = //
                        split(prof.get(chrom), organism);
                allUps.get(chrom).add(p.first);
                allDowns.get(chrom).add(p.second);

                // Select single-step values (+1 / -1) from this sample
                Pair.Of<ValuedRegionList<Integer>> lowsOnly //
                        = selectLows(prof.get(chrom), organism);
                singleUps.get(chrom).add(lowsOnly.first);
                singleDowns.get(chrom).add(lowsOnly.second);
            }
        }
        // Total work units: each copy-number pass is weighted by the number of regions it must
        // sum, and each allele pass by the sample count. Example: with 2 samples and pass sizes
        // 10, 6, 20 and 14, totalSize is 50 + 8 = 58. After up is built, progress is 10/58; after
        // all four allele passes it reaches 58/58.
        double totalSize = (deepSize(allUps) + deepSize(allDowns)
                + deepSize(singleUps) + deepSize(singleDowns))
                + (4 * allprofiles.size());
        double gone = 0.0;
        up = aggregate(allUps);
        prog.setProgress((gone += deepSize(allUps)) / totalSize);
        down = aggregate(allDowns);
        prog.setProgress((gone += deepSize(allDowns)) / totalSize);
        lowUp = aggregate(singleUps);
        prog.setProgress((gone += deepSize(singleUps)) / totalSize);
        lowDown = aggregate(singleDowns);
        prog.setProgress((gone += deepSize(singleDowns)) / totalSize);

        // aoh aggregations
        homozygous = alleleAggregate(allprofiles, homozygousPredicate());
        prog.setProgress((gone += allprofiles.size()) / totalSize);
        missing = alleleAggregate(allprofiles, missingPredicate());
        prog.setProgress((gone += allprofiles.size()) / totalSize);
        anyLoss = alleleAggregate(allprofiles, anyLossPredicate());
        prog.setProgress((gone += allprofiles.size()) / totalSize);
        imbalance = alleleAggregate(allprofiles, imbalancePredicate());
        prog.setProgress((gone += allprofiles.size()) / totalSize);

        // Computed only after every genome exists. Here maxUp is the largest number of samples
        // sharing a gain in any region.
        maxUp = getMaxMag(up);
        maxDown = getMaxMag(down);
        maxHom = getMaxMag(homozygous);
        maxAnyLoss = getMaxMag(anyLoss);
        maxImba = getMaxMag(imbalance);
    }

    /**
     * Takes already aggregated genomes. A negative count means the caller wants the count derived
     * from the data.
     */
    public ProfileAggregate(OrganismInfo organism, ValuedGenome<Integer> up,
            ValuedGenome<Integer> down, ValuedGenome<Integer> lowUp,
            ValuedGenome<Integer> lowDown, ValuedGenome<Integer> homozygous,
            ValuedGenome<Integer> missing, ValuedGenome<Integer> anyLoss,
            ValuedGenome<Integer> imbalance, int count) {
        this.organism = organism;
        this.lowUp = lowUp;
        this.lowDown = lowDown;
        this.homozygous = homozygous;
        this.missing = missing;
        this.anyLoss = anyLoss;
        this.imbalance = imbalance;

        // up and down become the per-region maximum with lowUp and lowDown, so they are never
        // below the single-step counts. The maxima cached below use these merged genomes.
        this.up = maxMerge(up, lowUp);
        this.down = maxMerge(down, lowDown);

        maxUp = getMaxMag(this.up);
        maxDown = getMaxMag(this.down);
        maxHom = getMaxMag(this.homozygous);
        maxAnyLoss = getMaxMag(this.anyLoss);
        maxImba = getMaxMag(this.imbalance);

        // If count is not negative, we assume this is an intentionally typed
        // count
        if (count < 0)
            this.count = Collections.max(Lists.create(maxUp, maxDown, maxHom,
                    maxAnyLoss, maxImba));
        else
            this.count = count;
    }

    // Map<Chromosome number,
    // List<{Intervals (for every sample)}>>
    private static int deepSize(Map<Integer, List<ValuedRegionList<Integer>>> m) {
        // Sums the region counts of every list across all chromosomes; it serves only as a
        // progress weight.
        int result = 0;
        for (List<ValuedRegionList<Integer>> list : m.values()) {
            for (ValuedRegionList vrList : list) {
                result += vrList.size();
            }
        }
        return result;
    }

    /**
     * Returns the largest absolute value, or 0 for an empty or all-zero genome. Example: values
     * {2, -5, 3} give pos 3 and neg -5, so the result is 5.
     */
    private static int getMaxMag(ValuedGenome<Integer> vg) {
        int pos = 0, neg = 0;
        for (int v : vg.getValues()) {
            if (v > 0 && v > pos)
                pos = v;
            if (v < 0 && v < neg)
                neg = v;
        }
        return Math.max(-1 * neg, pos);
    }

    private ValuedGenome<Integer> alleleAggregate(
            Collection<SampleData> data,
            Fun<Integer, Boolean> pred) {
        HashMap<Integer, List<ValuedRegionList<Integer>>> result
                = new HashMap<>();
        // A sample without zygosity data adds no list, so these counts can be out of fewer samples
        // than count.
        for (int ch = 0; ch < organism.chromosomes().length; ch++) {
            ArrayList<ValuedRegionList<Integer>> entries = new ArrayList<>();
            for (SampleData s : data) {
                if (s.zygosity != null) {
                    entries.add(matches(s.zygosity.get(ch), pred, organism));
                }
            }
            result.put(ch, entries);
        }
        return aggregate(result);
    }

    /**
     * Looks up by chromosome name rather than index, and only in the copy-number genomes.
     */
    public ValuedRegionList<Integer> getAggregateIntervals(
            String chromosome, boolean isUp) {
        ValuedGenome<Integer> cp = isUp ? up : down;
        return cp.get(chromosome);
    }

    /**
     * Value +1 puts an indicator of 1 in up and nothing in down; -1 does the reverse; any other
     * value puts 0 in both. Example: [a:+1, b:-1, c:+2] gives up = {a=1, c=0} and down = {b=1,
     * c=0}.
     */
    private static Pair.Of<ValuedRegionList<Integer>> selectLows(
            ValuedRegionList<Integer> interval, OrganismInfo org) {
        ValuedRegionListBuilder<Integer> up
                = ValuedRegionLists.create(org);
        ValuedRegionListBuilder<Integer> down
                = ValuedRegionLists.create(org);
        for (ValuedRegion<Integer> w : interval) {
            if (w.getValue() == 1)
                up.add(ValuedRegions.create(w.getRegion(), 1));
            else if (w.getValue() == -1)
                down.add(ValuedRegions.create(w.getRegion(), 1));
            else {
                up.add(ValuedRegions.create(w.getRegion(), 0));
                down.add(ValuedRegions.create(w.getRegion(), 0));
            }
        }
        return Pair.Of.make(up.extract(), down.extract());
    }

    /**
     * The magnitude is dropped: +3 and +1 both give 1 in up. Zero-valued regions appear in neither
     * list.
     */
    private static Pair.Of<ValuedRegionList<Integer>> split(
            ValuedRegionList<Integer> interval, OrganismInfo org) {
        ValuedRegionListBuilder<Integer> up
                = ValuedRegionLists.create(org);
        ValuedRegionListBuilder<Integer> down
                = ValuedRegionLists.create(org);
        for (ValuedRegion<Integer> w : interval) {
            if (w.getValue() > 0)
                up.add(ValuedRegions.create(w.getRegion(), 1));
            else if (w.getValue() < 0)
                down.add(ValuedRegions.create(w.getRegion(), 1));
        }
        return Pair.Of.make(up.extract(), down.extract());
    }

    /**
     * Regions whose value fails the predicate are left out, not added with 0.
     */
    private static <T> ValuedRegionList<Integer> matches(ValuedRegionList<T> vals,
            Fun<T, Boolean> predicate, OrganismInfo org) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(org);
        for (ValuedRegion<T> vr : vals) {
            // Every region whose value matches the predicate is added with value 1
            T v = vr.getValue();
            ChromosomeRegion r = vr.getRegion();
            if (predicate.eval(v)) {
                result.add(ValuedRegions.create(r, 1));
            }
        }
        return result.extract();
    }

    /**
     * Pairs chromosomes by index, takes the per-region maximum, and calls merge() on each result
     * before wrapping it back into a genome.
     */
    private ValuedGenome<Integer> maxMerge(ValuedGenome<Integer> g1,
            ValuedGenome<Integer> g2) {
        Map<Integer, ValuedRegionList<Integer>> merged = new HashMap<>();
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            merged.put(chrom,
                    maxMerge(g1.get(chrom), g2.get(chrom), organism).merge());
        }
        return new ValuedGenome<>(organism, merged);
    }

    /**
     * entries must hold a list for every chromosome index, because a missing key reaches the
     * list-summing overload as null.
     */
    private ValuedGenome<Integer> aggregate(Map<Integer, //
            List<ValuedRegionList<Integer>>> entries) {
        Map<Integer, ValuedRegionList<Integer>> aggregated = new HashMap<>();
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            aggregated.put(chrom, aggregate(entries.get(chrom), organism));
        }
        return new ValuedGenome<>(organism, aggregated);
    }

    /**
     * For SNP data, up maps to imbalance and down to homozygous; otherwise it returns the
     * copy-number gain or loss counts.
     */
    public ValuedGenome<Integer> aggregate(boolean isUp, boolean isSNP) {
        if (isSNP)
            return isUp ? imbalance : homozygous;
        else
            return isUp ? up : down;
    }

    /**
     * Get the maximum magnitude of CN in both directions in this aggregation,
     * e.g., both up/down, e.g., if this aggregation contains only the range +3
     * to -1, we get 3.
     */
    public int getMaxCnMag() {
        return Math.max(maxUp, maxDown);
    }

    /**
     * Get the maximum magnitude of any possible AoH there is.
     */
    public int getMaxAohMag() {
        return Math.max(Math.max(maxHom, maxImba), maxAnyLoss);
    }

    /**
     * Aggregate the given intervals over multiple samples to find frequencies of
     * events--e.g., if the input is 3 lists such as: (1) (1-3) (2) (1-2) (3)
     * (1), the result will be: (1-2) x 3 (2-3) x 1
     */
    private static ValuedRegionList<Integer> aggregate(
            Collection<ValuedRegionList<Integer>> intervals,
            OrganismInfo organism) {
        // Reduces by pairwise sums in rounds, so each round halves the number of lists. Example: 5
        // lists become 3 (two sums plus the odd list carried over), then 2, then 1. The two
        // buffers swap roles each round so they can be reused.
        ArrayList<ValuedRegionList<Integer>> currentPass = //
                new ArrayList<>(intervals);
        ArrayList<ValuedRegionList<Integer>> nextPass = //
                new ArrayList<>((intervals.size() / 2) + 1);

        while (currentPass.size() > 1) {
            nextPass.clear();
            for (int i = 0; i < currentPass.size(); i += 2) {
                if (i + 1 < currentPass.size()) {
                    nextPass.add(add(currentPass.get(i), currentPass.get(i + 1), organism));
                } else {
                    nextPass.add(currentPass.get(i));
                }
            }
            ArrayList<ValuedRegionList<Integer>> swap = currentPass;
            currentPass = nextPass;
            nextPass = swap;
        }

        // No samples gives an empty list. A single sample skips add and goes straight to merge().
        if (currentPass.size() == 0)
            return ValuedRegionLists.createEmpty(organism);
        return currentPass.get(0).merge();
    }

    private static ValuedRegionList<Integer> maxMerge(ValuedRegionList<Integer> list1,
            ValuedRegionList<Integer> list2,
            OrganismInfo org) {
        // Used to fold single-step counts into the overall gain and loss counts.
        return combine(list1, list2, org, (a, b) -> Integer.max(a, b));
    }

    public static ValuedRegionList<Integer> add(ValuedRegionList<Integer> list1,
            ValuedRegionList<Integer> list2,
            OrganismInfo org) {
        return combine(list1, list2, org, (a, b) -> Integer.sum(a, b));
    }

    /**
     * Expects each list ordered by start with non-overlapping regions. Output regions take their
     * chromosome from list1's region, so both lists must describe the same chromosome. If either
     * list is empty, the result is built from the other alone.
     */
    public static ValuedRegionList<Integer> combine(
            ValuedRegionList<Integer> list1, ValuedRegionList<Integer> list2,
            OrganismInfo org, BiFunction<Integer, Integer, Integer> combiner) {
        if (list1.size() == 0)
            return ValuedRegionLists.create(list2, org);
        if (list2.size() == 0)
            return ValuedRegionLists.create(list1, org);

        int i1 = 0;
        int i2 = 0;
        // current is the sweep position; everything before it has already been written to the
        // result.
        double current = Math.min(list1.get(0).start(), list2.get(0).start());
        ValuedRegionListBuilder<Integer> result
                = ValuedRegionLists.create(org, list1.size() + list2.size());

        while (i1 < list1.size() && i2 < list2.size()) {
            ValuedRegion<Integer> w1 = list1.get(i1);
            ValuedRegion<Integer> w2 = list2.get(i2);

            // We can be sure that we haven't already covered these:
            current = Math.max(current, Math.min(w1.start(), w2.start()));

            // Should we add w1 or w2 right now?
            boolean inside1 = (w1.start() <= current);
            // At least one of the two regions now starts at or before current, because of the
            // max/min step above.
            boolean inside2 = (w2.start() <= current);

            // next = the first place the currently-added interval won't cover
            // If we're currently added both...
            double next;
            // Example: w1 = [0,10) value 2 and w2 = [4,6) value 3. At current 0 only w1 covers, so
            // next = min(10, 4) = 4 and [0,4) = 2 is written. At current 4 both cover, so next =
            // 6, [4,6) = 5 is written, and i2 advances.
            if (inside1 && inside2) {
                next = Math.min(w1.end(), w2.end());
                result.add(ValuedRegions.create(new ChromosomeRegion(org,
                        w1.chromosome(), current, next),
                        combiner.apply(w1.getValue(), w2.getValue())));
            } else if (inside1) {
                next = Math.min(w1.end(), w2.start());
                result.add(ValuedRegions.create(new ChromosomeRegion(org,
                        w1.chromosome(), current, next),
                        w1.getValue()));
            } else if (inside2) {
                next = Math.min(w2.end(), w1.start());
                result.add(ValuedRegions.create(new ChromosomeRegion(org,
                        w1.chromosome(), current, next),
                        w2.getValue()));
            } else {
                // Not reachable given the step above, since one region always covers current.
                throw new IllegalStateException();
            }
            // Either index, or both, advances once its region is fully emitted. The remaining part
            // of a region is picked up on a later pass.
            if (w1.end() <= next)
                i1++;
            if (w2.end() <= next)
                i2++;
            current = next;
        }
        // Mop up remaining bits from the un-depleted sample:
        for (; i1 < list1.size(); i1++) {
            // Only the first leftover region can have been partly emitted. It is trimmed to start
            // at current; in the example above, w1 yields [6,10) = 2 here.
            ValuedRegion<Integer> vr = list1.get(i1);
            if (vr.start() < current)
                result.add(ValuedRegions.create(
                        new ChromosomeRegion(org, vr.chromosome(),
                                current, vr.end()),
                        vr.getValue()));
            else
                result.add(vr);
        }
        for (; i2 < list2.size(); i2++) {
            // Same trimming rule for leftovers from list2. Only one of the two mop-up loops can
            // find regions, because the main loop ends when either list runs out.
            ValuedRegion<Integer> vr = list2.get(i2);
            if (vr.start() < current)
                result.add(ValuedRegions.create(
                        new ChromosomeRegion(org, vr.chromosome(),
                                current, vr.end()),
                        vr.getValue()));
            else
                result.add(vr);
        }
        return result.extract();
    }

    /**
     * The predicates are protected, so a subclass can redefine which zygosity values are counted.
     */
    protected Fun<Integer, Boolean> homozygousPredicate() {
        return val -> val.equals(1);
    }

    protected Fun<Integer, Boolean> missingPredicate() {
        return val -> val.equals(0);
    }

    protected Fun<Integer, Boolean> anyLossPredicate() {
        // Calls the two overridable predicates, so overriding either one also changes anyLoss.
        return val -> homozygousPredicate().eval(val)
                || missingPredicate().eval(val);
    }

    protected Fun<Integer, Boolean> imbalancePredicate() {
        return val -> val.equals(3);
    }
}
