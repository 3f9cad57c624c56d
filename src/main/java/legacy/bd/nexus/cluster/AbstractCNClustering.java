/*
 * Converts each sample's copy-number calls into a numeric vector and hands the vectors to a
 * clustering step that subclasses define. cluster reads the sample profiles from the display model
 * and builds a profile aggregate. It then aligns the aggregate's up and down region lists on
 * shared breakpoints per chromosome, splitting regions at centromeres. Each sample gets one entry
 * per aligned region, and the rows are stored in the inherited locations field, in the same order
 * as samples, before generateClusters runs.
 */
package legacy.bd.nexus.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Pair;

public abstract class AbstractCNClustering extends AbstractClustering {
    private static final String IGNORE_SEX_CHROMS = "Ignore Sex Chromosomes";

    /**
     * Adds the Ignore Sex Chromosomes parameter, defaulting to true, to the ParamValues built by
     * the superclass constructor; a set installed later through setParamValues without this name
     * is read by cluster as false.
     */
    public AbstractCNClustering(String name) {
        super(name);
        paramValues.addParamValue(IGNORE_SEX_CHROMS, Boolean.TRUE);
    }

    /**
     * Numbers clusters from 1 in the collection's iteration order and maps each index back through
     * samples. For clusters [{0,2},{1}], samples 0 and 2 get 1 and sample 1 gets 2. An index
     * listed in two clusters keeps the later number, and indices in no cluster are absent.
     */
    public Map<Sample,Integer> createResult(Collection<Set<Integer>> clusters, List<Sample> samples) {
        int i = 1;
        Map<Sample,Integer> result = new HashMap<Sample,Integer>();
        for (Set<Integer> cluster : clusters) {
            for (Integer ind : cluster) {
                result.put(samples.get(ind), i);
            }

            i += 1;
        }

        return result;
    }

    public  void cluster(CGHDisplayModel model, Progress progress)
            throws CancelledException

    {
        Map<Sample,SampleData> data = model.sampleProfiles();
        // samples must be filled before createProfileMap, which iterates it; its order fixes the
        // row order of locations and the indices createResult resolves.
        samples = new ArrayList<Sample>(data.keySet());
        List<ValuedGenome<Integer>> profiles = createProfileMap(data);


        progress.setText("Building profile aggregate");
        ProfileAggregate agg = new ProfileAggregate(Organism.current(), data.values(), progress);

        // The two returned lists hold the same regions in the same order, the first valued by the
        // aggregate's up values and the second by its down values.
        Pair.Of<ValuedRegionList<Integer>> intervals = matchup(agg.organism, agg.up, agg.down);
        double cutoff = Double.POSITIVE_INFINITY;
        // When the parameter exists and is true, the cutoff becomes the organism's offset for
        // chrX. extractVector then stops at the first region ending past that genome position and
        // leaves the remaining entries 0; otherwise the infinite cutoff keeps every region.
        boolean ignoreSexChromosomes = paramValues.paramExists(IGNORE_SEX_CHROMS) &&
            paramValues.getBooleanValue(IGNORE_SEX_CHROMS);
        if(ignoreSexChromosomes) {
            double xcutoff = Organism.current().offset("chrX");
            if(!Double.isNaN(cutoff))
                cutoff = xcutoff;
        }

        locations = createVectors(agg.organism, profiles,
                                  intervals.first, intervals.second, cutoff);
        progress.setText("Generation clusters");
        generateClusters(progress);
    }

    /**
     * Concatenates the per-chromosome alignments in chromosomeNames order, so both results stay
     * parallel across the genome; extractVector relies on this when it reads index i from each.
     */
    private Pair.Of<ValuedRegionList<Integer>> matchup(OrganismInfo org,
                                                       ValuedGenome<Integer> v1,
                                                       ValuedGenome<Integer> v2) {
        ValuedRegionListBuilder<Integer> r1 = ValuedRegionLists.create();
        ValuedRegionListBuilder<Integer> r2 = ValuedRegionLists.create();
        for(String chrom: org.chromosomeNames()) {
            Pair.Of<ValuedRegionList<Integer>> p = matchup(v1.get(chrom), v2.get(chrom), org, chrom);
            r1.addAll(p.first);
            r2.addAll(p.second);
        }

        return Pair.Of.make(r1.extract(), r2.extract());
    }

    /* aligns both region lists of a chromosome on common breakpoints, gaps get the value 0 */
    public static Pair.Of<ValuedRegionList<Integer>> matchup(ValuedRegionList<Integer> x1,
                                                             ValuedRegionList<Integer> x2,
                                                             OrganismInfo organism,
                                                             String chromosome) {
        // Coordinates are inclusive and start at 1, so each segment begins at current and the next
        // one begins at end+1.
        double current = 1;
        ValuedRegionListBuilder<Integer> r1 = ValuedRegionLists.<Integer>create(organism,
                                                                                x1.size()+x2.size());
        ValuedRegionListBuilder<Integer> r2 = ValuedRegionLists.create(organism,
                                            x1.size()+x2.size());
        int i1 = 0;
        int i2 = 0;
        // Relies on each list being sorted and non-overlapping. Each pass emits one segment ending
        // at the nearer boundary: start-1 while current sits in a gap before a region, which gets
        // value 0, otherwise the region's end. With x1 = [1-100 → 2] and x2 = [51-200 → 3], the
        // passes emit 1-50 with (2, 0), then 51-100 with (2, 3), which finishes x1.
        while(i1 < x1.size() && i2 < x2.size()) {
            ValuedRegion<Integer> w1 = x1.get(i1);
            ValuedRegion<Integer> w2 = x2.get(i2);
            double w1end = current < w1.start() ? w1.start()-1 : w1.end();
            double w2end = current < w2.start() ? w2.start()-1 : w2.end();
            double end = Math.min(w1end, w2end);
            int w1val = current < w1.start() ? 0 : w1.getValue().intValue();
            int w2val = current < w2.start() ? 0 : w2.getValue().intValue();
            addRegionWithCentromereSplit(r1, r2, w1val, w2val, current, end, organism,
                                         organism.getChromosomeIndex(chromosome));

            // Both indices advance when the regions end at the same position.
            if(end == w1.end())
                i1 += 1;
            if(end == w2.end())
                i2 += 1;
            current = end+1;
        }

        // At most one list has regions left, and each of them is paired with 0 in the other list;
        // continuing the example, augment emits 101-200 with (0, 3). If both lists are exhausted,
        // the else call returns current unchanged.
        if(i1 < x1.size()) {
            current = augment(current, i1, x1, r1, r2, organism);
        } else {
            current = augment(current, i2, x2, r2, r1, organism);
        }

        // The stretch after the last region, up to the chromosome's maxEnd, gets 0 in both lists.
        int chromEnd = organism.getChromosome(chromosome).maxEnd;
        if(current < chromEnd) {
            addRegionWithCentromereSplit(r1, r2, 0, 0, current, chromEnd, organism,
                                         organism.getChromosomeIndex(chromosome));
        }
        return Pair.Of.make(r1.extract(), r2.extract());
    }

    /**
     * Steps through one list the way the main loop does: gaps get 0 in xlist, every segment gets 0
     * in other, and the result is the position after the last segment.
     */
    private static double augment(double current,
                                  int i,
                                  ValuedRegionList<Integer> x,
                                  ValuedRegionListBuilder<Integer> xlist,
                                  ValuedRegionListBuilder<Integer> other,
                                  OrganismInfo organism) {
        while(i < x.size()) {
            ValuedRegion<Integer> wi = x.get(i);
            double end = current < wi.start() ? wi.start()-1 : wi.end();
            int xVal = current < wi.start() ? 0 : wi.getValue().intValue();
            addRegionWithCentromereSplit(xlist, other, xVal, 0, current, end, organism,
                                         wi.chromosome());
            if(end == wi.end()) {
                i += 1;
            }
            current = end+1;
        }
        return current;
    }

    /**
     * Keeps each aligned region on one arm: a segment crossing the centromere is stored as two
     * regions with the same pair of values.
     */
    private static void addRegionWithCentromereSplit(ValuedRegionListBuilder<Integer> r1,
                                                     ValuedRegionListBuilder<Integer> r2,
                                                     int w1val,
                                                     int w2val,
                                                     double current,
                                                     double end,
                                                     OrganismInfo organism,
                                                     int chromosome) {
        double centromere = organism.getChromosome(chromosome).centromereLocation();
        if(overlapsCentromere(current, end, centromere)) {
            Pair<ChromosomeRegion,ChromosomeRegion> regionSplitPair =
                    splitAtCentromere(organism, chromosome, current, end);
            addRegion(r1, r2, w1val, w2val, regionSplitPair.first);
            addRegion(r1, r2, w1val, w2val, regionSplitPair.second);
        } else {
            ChromosomeRegion reg =
                    new ChromosomeRegion(organism, chromosome, current, end);
            addRegion(r1, r2, w1val, w2val, reg);
        }
    }

    /**
     * True only when the centromere lies in [current, end). With the centromere at 200, segment
     * 100-300 splits into 100-200 and 201-300, while 100-200 stays whole.
     */
    private static boolean overlapsCentromere(double current, double end, double centromere) {
        return (current <= centromere && end > centromere);
    }

    private static  Pair<ChromosomeRegion,ChromosomeRegion> splitAtCentromere(OrganismInfo organism,
            int chromosome, double start, double end) {
        double centromere = organism.getChromosome(chromosome).centromereLocation();
        ChromosomeRegion reg1 = new ChromosomeRegion(organism, chromosome, start, centromere);
        ChromosomeRegion reg2 = new ChromosomeRegion(organism, chromosome, centromere+1, end);
        return Pair.create(reg1,reg2);
    }

    /**
     * Adding the same region to both builders keeps them index-aligned.
     */
    private static void addRegion(ValuedRegionListBuilder<Integer> r1,
                                  ValuedRegionListBuilder<Integer> r2, int w1Value, int w2Value,
                                  ChromosomeRegion reg) {
        r1.add(ValuedRegions.create(reg, w1Value));
        r2.add(ValuedRegions.create(reg, w2Value));
    }
    /* this method must define the clustering algorithm */
    protected abstract void generateClusters(Progress progress)
            throws CancelledException;

    /**
     * Returns a lower-triangular jagged matrix: row i has i entries, result[i][j] holds the
     * distance for j < i, and row 0 is empty. Progress reports i/n per row, and cancellation is
     * checked per row and per pair.
     */
    protected static double[][] createDistances(double[][] vs, Progress progress)
            throws CancelledException {
        double[][] result = new double[vs.length][];
        double scale = 1.0/result.length;
        for(int i = 0; i < result.length; i++) {
            if(progress.isCancelled())
                throw new CancelledException();
            progress.setProgress(scale*i);
            result[i] = new double[i];
            for(int j = 0; j < i; j++) {
                result[i][j] = euclideanDistance(vs[i], vs[j]);
                if(progress.isCancelled())
                    throw new CancelledException();
            }
        }

        return result;
    }

    private static double euclideanDistance(double[] v1, double[] v2) {
        double total = 0.0;
        for(int i = 0; i < v1.length; i++)
            total += (v1[i]-v2[i]) * (v1[i]-v2[i]);
        return Math.sqrt(total);
    }

    private static double[][] createVectors(OrganismInfo org,
                                            List<ValuedGenome<Integer>> profiles,
                                            ValuedRegionList<Integer> ups,
                                            ValuedRegionList<Integer> downs,
                                            double cutoff) {
        double[][] result = new double[profiles.size()][];
        for(int i = 0; i < result.length; i++) {
            result[i] = extractVector(org, profiles.get(i).allRegions(),
                                      ups, downs, cutoff);
        }

        return result;
    }

    /**
     * Converts a chromosome-relative end into a genome-wide position, so regions on different
     * chromosomes and the cutoff all compare on one axis.
     */
    private static double getEndPoint(OrganismInfo org,
                                      ChromosomeRegion reg) {
        return org.genomePosition(reg.chromosome(), reg.end());
    }

    /**
     * Entries stay 0 where no call covers the region's end or where the call is 0. current only
     * moves forward, so calls must be in genome order.
     */
    private static double[] extractVector(OrganismInfo org,
                                          ValuedRegionList<Integer> calls,
                                          ValuedRegionList<Integer> up,
                                          ValuedRegionList<Integer> down,
                                          double cutoff) {
        double[] result = new double[up.size()];
        int current = 0;
        for(int i = 0; i < result.length; i++) {
            double endpoint = getEndPoint(org, up.get(i).getRegion());
            if(endpoint > cutoff)
                break;
            // Skips calls that end before this region's end; the first call ending at or after it
            // is used when it also starts by then, so it covers that end.
            while(current < calls.size() &&
                  getEndPoint(org, calls.get(current).getRegion()) < endpoint)
                current += 1;
            if(current < calls.size() && org.genomePosition(calls.get(current).chromosome(), calls.get(current).start()) <= endpoint) {
                ValuedRegion<Integer> w = calls.get(current);
                // Only the call's sign is used: a positive call takes the aggregate up value
                // squared, and a negative call takes the down value squared and negated. Up value
                // 3 gives 9; down value 2 gives -4.
                if(w.getValue() > 0)
                    result[i] = sqr(up.get(i).getValue());
                else if(w.getValue() < 0)
                    result[i] = -sqr(down.get(i).getValue());
            }
        }

        return result;
    }

     private static double sqr(double d) {
        return d*d;
    }

    private List<ValuedGenome<Integer>> createProfileMap(Map<Sample,SampleData> data) {
        List<ValuedGenome<Integer>> result = new ArrayList<ValuedGenome<Integer>>(samples.size());
        for(Sample s: samples)
            result.add(data.get(s).cn);
        return result;
    }
}
