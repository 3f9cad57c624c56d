/*
 * Turns a score into an empirical p-value: the fraction of scores, over selections of
 * selectedItemCount items from itemCount, that are no greater than it. The score table is built on
 * the first pvalue call. Every selection is enumerated when their number is at most
 * maxPermutations; otherwise maxPermutations selections are drawn at random. The table is then
 * sorted so it can be searched. Subclasses define score.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import legacy.bd.math.ExactProbability;
import legacy.bd.util.CombinationEnumerator;

public abstract class PValuer {
    private double[] scores;
    protected final int itemCount;
    protected final int selectedItemCount;
    private int maxPermutations;

    public PValuer(int totalItemCount, int selectedCount, int maximumPermutations) {
        itemCount = totalItemCount;
        selectedItemCount = selectedCount;
        this.maxPermutations = maximumPermutations;
    }

    private void initialize() {
        BigInteger entries = ExactProbability.choose(itemCount, selectedItemCount);
        // Example: 10 items choose 3 is 120 selections, so with a limit of 1000 all of them are
        // scored; intValue is exact here because the count is at most an int.
        if(entries.compareTo(BigInteger.valueOf(maxPermutations)) <= 0) {
            scores = exactPopulateScores(entries.intValue());
        } else {
            scores = samplePopulateScores(maxPermutations);
        }
        Arrays.sort(scores);
    }

    public double pvalue(double score) {
        if(scores == null) {
            initialize();
        }
        int ind = Arrays.binarySearch(scores, score);
        if(ind < 0) {
            // A missing score gives its insertion point, the count of smaller scores.
            ind = -ind-1;
        }
        // Binary search may land on any copy of a tied score, so the index is advanced past all of
        // them; for sorted scores 1,2,2,3 and score 2 this gives 3/4 = 0.75.
        while(ind < scores.length && scores[ind] == score) {
            ind++;
        }
        return (double)ind/scores.length;
    }

    private double[] exactPopulateScores(int reps) {
        double[] result = new double[reps];
        int i = 0;
        boolean[] in = new boolean[itemCount];
        //every way of selecting selectedItemCount of the items
        for(int[] inds : CombinationEnumerator.entries(itemCount,
                selectedItemCount)) {
            Arrays.fill(in, false);
            for(int j : inds) {
                in[j] = true;
            }
            result[i++] = score(in);
        }
        return result;
    }

    private double[] samplePopulateScores(int reps) {
        double[] result = new double[reps];
        ArrayList<Integer> randInds = new ArrayList<Integer>(itemCount);
        for(int i = 0; i < itemCount; i++) {
            randInds.add(i);
        }
        // A fixed seed makes sampled p-values repeat from run to run.
        Random rand = new Random(0);
        boolean[] in = new boolean[itemCount];
        for(int i = 0; i < reps; i++) {
            Collections.shuffle(randInds, rand);
            Arrays.fill(in, false);
            // After a shuffle, the first selectedItemCount positions form a random selection.
            for(int j = 0; j < selectedItemCount; j++) {
                in[randInds.get(j)] = true;
            }
            result[i] = score(in);
        }
        return result;
    }

    protected abstract double score(boolean[] selected);
}
