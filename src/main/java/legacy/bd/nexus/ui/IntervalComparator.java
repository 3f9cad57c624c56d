/*
 * Sorts samples by a score that subclasses compute for a chosen chromosome position, caching each
 * score per sample. setSortOrder sets the chromosome, location, direction weight and single-point
 * region that computeScore can use. compare then orders samples by cached score and breaks ties
 * with the samples' own ordering.
 */
package legacy.bd.nexus.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.DataCheckException;

public abstract class IntervalComparator implements Comparator<Sample> {

    // Cache of computed scores for each sample
    protected Map<Sample, Double> weights = new HashMap<Sample, Double>();

    protected String chromosome;

    protected double location;

    protected double weight;

    protected ValuedRegion<Integer> region;

    /**
     * Clearing the cache forces every sample to be rescored at the new position. insertionsFirst
     * gives a weight of -1; otherwise the weight is +1.
     */
    void setSortOrder(String chrom, double loc, boolean insertionsFirst)
            throws DataCheckException {
        weights.clear();
        chromosome = chrom;
        location = loc;
        weight = insertionsFirst ? -1.0 : 1.0;
        region = ValuedRegions.create(chromosome, location, location, 0);
    }

    // Orders samples by score, falling back to the samples' natural order.
    @Override
    public int compare(Sample c1, Sample c2) {
        double result = score(c1) - score(c2);
        if (result < 0) {
            return -1;
        } else if (result > 0) {
            return 1;
        }
        // Equal
        return c1.compareTo(c2);
    }

    /**
     * Calls computeScore at most once per sample for each sort order.
     */
    private double score(Sample c) {
        Double score = weights.get(c);
        if (score == null) {
            score = computeScore(c);
            weights.put(c, score);
        }
        return score;
    }

    protected abstract double computeScore(Sample c);

}
