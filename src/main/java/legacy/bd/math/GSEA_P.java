/*
 * Scores each gene set against a per-column assignment vector, then estimates p-values and
 * q-values from 1000 shuffles of that vector. Each scoring pass takes the dot product of every row
 * of the RowBasedZScoreDataMatrix wrapper with the z-scored weights, ranks the rows by that score,
 * and runs a running-sum walk over each set's members in rank order. The Score objects, their
 * sorted copy and the scratch array are reused by every pass, so two compute calls on one instance
 * must not run at once.
 */
package legacy.bd.math;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import legacy.bd.framework.Progress;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.RowBasedZScoreDataMatrix;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.Misc;

public class GSEA_P {
  /**
   * Number of shuffled assignment vectors; with the 0.001 progress step in compute, 1000 passes
   * end at progress 1.0.
   */
  private static final int PERMUTATIONS = 1000;

  private final RowBasedZScoreDataMatrix ndata;
  private final List<int[]> geneSets;
  /**
   * Indexed by row; sortedScores holds the same objects reordered by descending score, and each
   * object's sortedInd records that rank.
   */
  private final Score[] scores;
  private final Score[] sortedScores;
  /**
   * Sized to the largest set so computeScore can copy any set's members here without allocating.
   */
  private final Score[] scratch;
  private final int setCount;
  private final int geneCount;

  /**
   * Orders by descending score, because s2 is compared to s1.
   */
  private static Comparator<Score> comparator = new Comparator<Score>() {
    @Override
    public int compare(Score s1, Score s2) {
      return Double.compare(s2.score, s1.score);
    }
  };

  public GSEA_P(DataMatrix dm, List<int[]> sets) {
    this.ndata = new RowBasedZScoreDataMatrix(dm, true);
    this.geneSets = sets;
    this.setCount = sets.size();
    this.geneCount = ndata.rows();
    this.scores = new Score[geneCount];
    this.sortedScores = new Score[geneCount];
    for (int i = 0; i < geneCount; i++) {
      scores[i] = new Score(i);
      sortedScores[i] = scores[i];
    }

    // An empty set list gives a zero-length scratch array.
    this.scratch = new Score[largestSetSize()];
  }

  private int largestSetSize() {
    int largest = 0;
    for (int[] set : geneSets) {
      if (set.length > largest) {
        largest = set.length;
      }
    }
    return largest;
  }

  /**
   * Returns three arrays indexed by set: the normalized actual scores, the p-values and the
   * q-values; the assignments length must be the matrix's column count.
   */
  public double[][] compute(double[] assignments, Progress progress) throws CancelledException {
    double[] actualScores = scoreSets(assignments);

    double[][] permutedScores = new double[PERMUTATIONS][];
    // The fixed seed makes every run produce the same permutations and so the same results.
    Random rand = new Random(0);
    // The copy keeps the caller's array unshuffled; each shuffle starts from the previous
    // shuffle's order.
    double[] passignments = assignments.clone();
    double computeValuesProgressIncrement = 0.001;
    int count = 0;
    for (int i = 0; i < PERMUTATIONS; i++) {
      Array.shuffle(passignments, rand);
      permutedScores[i] = scoreSets(passignments);
      progress.setProgress((i + 1) * computeValuesProgressIncrement);
      count++;
      // Cancellation is honoured only after the first 200 permutations.
      if (count > 200.0 && progress.isCancelled()) {
        throw new CancelledException();
      }
    }

    // P-values use the raw scores, so this must run before adjust rescales them.
    double[] pvalues = computePValues(actualScores, permutedScores);
    if (progress.isCancelled()) {
      throw new CancelledException();
    }

    // Actual and permuted scores are divided by the same per-set positive and negative means so
    // the q-values compare like with like.
    double[][] means = computeMeans(permutedScores);
    adjust(actualScores, means);
    for (int i = 0; i < permutedScores.length; i++) {
      adjust(permutedScores[i], means);
    }
    if (progress.isCancelled()) {
      throw new CancelledException();
    }

    double[] qvalues = computeQValues(actualScores, permutedScores);
    return new double[][] {actualScores, pvalues, qvalues};
  }

  /**
   * Ranks must be written after the sort and before computeScore, which reads sortedInd to size
   * the gaps between members.
   */
  private double[] scoreSets(double[] weights) {
    double[] nweights = MeanVar.zScoreNormalize(weights);
    for (int i = 0; i < geneCount; i++) {
      scores[i].score = corrScore(i, nweights);
    }
    Arrays.sort(sortedScores, comparator);
    for (int i = 0; i < geneCount; i++) {
      sortedScores[i].sortedInd = i;
    }
    double[] result = new double[setCount];
    for (int i = 0; i < setCount; i++) {
      result[i] = computeScore(geneSets.get(i));
    }
    return result;
  }

  /**
   * Members are sorted by descending score so their ranks ascend. Each member adds |score|/N_R, so
   * members total 1; each non-member rank skipped adds -w_miss. The returned value is the running
   * sum with the largest magnitude, sign kept. Example: 5 rows, members at ranks 1 and 3 with
   * |score| 2 each: w_miss is 1/3; sums go -0.333, 0.167, -0.167, 0.333; the final 0.333 does not
   * beat -0.333 under strict >, so -0.333 is returned.
   */
  protected double computeScore(int[] set) {
    for (int j = 0; j < set.length; j++) {
      scratch[j] = scores[set[j]];
    }
    Arrays.sort(scratch, 0, set.length, comparator);

    double N_R = 0;
    for (int j = 0; j < set.length; j++) {
      N_R += Math.abs(scratch[j].score);
    }

    double bestScore = 0;
    double score = 0;
    // A set covering every row has no misses, so w_miss is 0 instead of dividing by zero.
    double w_miss = geneCount == set.length ? 0.0f : 1 / (float)(geneCount - set.length);
    int lastInd = -1;
    for (int j = 0; j < set.length; j++) {
      // Example: with lastInd -1 and the first member at rank 3, the drop is (3 - (-1) - 1) *
      // w_miss = 3 * w_miss, one for each of ranks 0 to 2.
      score -= (scratch[j].sortedInd - lastInd - 1) * w_miss;
      if (Math.abs(score) > Math.abs(bestScore)) {
        bestScore = score;
      }
      // Updated before adding the hit so the next gap counts only ranks strictly between members.
      lastInd = scratch[j].sortedInd;
      score += Math.abs(scratch[j].score) / N_R;
      if (Math.abs(score) > Math.abs(bestScore)) {
        bestScore = score;
      }
    }
    return bestScore;
  }

  /**
   * Per-row state: ind is the row, score its value from the latest scoreSets pass, sortedInd its
   * rank in descending order.
   */
  class Score {
    int ind;
    double score;
    int sortedInd;

    Score(int i) {
      ind = i;
    }
  }

  /**
   * Dot product of matrix row i with the normalized weights, over weights.length columns.
   */
  private double corrScore(int i, double[] weights) {
    double total = 0;
    for (int j = 0; j < weights.length; j++) {
      total += ndata.value(i, j) * weights[j];
    }
    return total;
  }

  /**
   * Pools all permuted scores into one sorted array. For a score with sign s, q is the fraction of
   * pooled same-sign scores at least as extreme divided by the fraction of actual same-sign scores
   * at least as extreme. Example: 400 of 500000 pooled positives and 20 of 50 actual positives
   * give 0.0008 / 0.4 = 0.002. A zero score, or any non-finite ratio, gives 1.
   */
  private static double[] computeQValues(double[] actualScores, double[][] permutedScores) {
    double[] all = new double[permutedScores.length * permutedScores[0].length];

    for (int i = 0; i < permutedScores.length; i++) {
      System.arraycopy(permutedScores[i], 0, all, i * permutedScores[i].length, permutedScores[i].length);
      // Rows are nulled as they are copied, so the caller's permuted arrays are unusable
      // afterwards.
      permutedScores[i] = null;
    }
    Arrays.sort(all);

    double[] sortedActual = actualScores.clone();
    Arrays.sort(sortedActual);

    // Counting from 0.0 includes zeros in both the positive and the negative totals.
    double actualNegativeCount = countAtLeastAsExtreme(sortedActual, 0.0, false);
    double actualPositiveCount = countAtLeastAsExtreme(sortedActual, 0.0, true);
    double allNegativeCount = countAtLeastAsExtreme(all, 0.0, false);
    double allPositiveCount = countAtLeastAsExtreme(all, 0.0, true);

    double[] qvalues = new double[actualScores.length];

    for (int i = 0; i < actualScores.length; i++) {
      double val = actualScores[i];
      int actualCount = countAtLeastAsExtreme(sortedActual, val, val > 0);
      int allCount = countAtLeastAsExtreme(all, val, val > 0);
      if (val > 0) {
        double allFrac = allCount / allPositiveCount;
        double actualFrac = actualCount / actualPositiveCount;
        qvalues[i] = allFrac / actualFrac;
      } else if (val < 0) {
        double allFrac = allCount / allNegativeCount;
        double actualFrac = actualCount / actualNegativeCount;
        qvalues[i] = allFrac / actualFrac;
      } else {
        qvalues[i] = 1;
      }
    }

    for (int i = 0; i < qvalues.length; i++) {
      if (!Misc.isFinite(qvalues[i])) {
        qvalues[i] = 1;
      }
    }
    return qvalues;
  }

  /**
   * For a given array of values, count the number exactly equal or more/less extreme than val
   * @param values the values to check
   * @param val the value
   * @param above whether we are counting values above val (true) or below val (false)
   * @return the number of values in values more/less extreme than val
   */
  private static int countAtLeastAsExtreme(double[] values, double val, boolean above) {
    // Values must be sorted ascending. With duplicates the search may land on any equal entry, so
    // the loops move to the edge of the run. Example: {1,2,2,3} with val 2 gives index 1 and 3 for
    // above, index 3 and 3 for below; a missing val uses the insertion point.
    int ind = Arrays.binarySearch(values, val);
    if (ind < 0) {
      ind = -ind - 1;
    } else {
      if (above) {
        while (ind > 0 && values[ind - 1] == val) {
          ind--;
        }
      } else {
        while (ind < values.length && values[ind] == val) {
          ind++;
        }
      }
    }
    if (above) {
      return values.length - ind;
    } else {
      return ind;
    }
  }

  /**
   * Rescales in place; zeros are left unchanged.
   */
  private static void adjust(double[] values, double[][] means) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] > 0) {
        values[i] = values[i] / means[0][i];
      } else if (values[i] < 0) {
        values[i] = values[i] / means[1][i];
      }
    }
  }

  /**
   * For each set column, averages the non-negative and non-positive permuted scores, with zeros
   * counted in both; the negative mean is negated so it is positive.
   */
  private double[][] computeMeans(double[][] scores) {
    double[] upmeans = new double[scores[0].length];
    double[] downmeans = new double[scores[1].length];
    for (int i = 0; i < scores[0].length; i++) {
      int upcount = 0;
      double upsum = 0;
      int downcount = 0;
      double downsum = 0;
      for (int j = 0; j < scores.length; j++) {
        double val = scores[j][i];
        if (val >= 0) {
          upsum += val;
          upcount++;
        }
        if (val <= 0) {
          downsum += val;
          downcount++;
        }
      }
      upmeans[i] = upsum / upcount;
      downmeans[i] = -downsum / downcount;
    }
    return new double[][] {upmeans, downmeans};
  }

  /**
   * Among permutations whose score has the same strict sign as the actual one, the fraction at
   * least as extreme; an actual score of 0 takes the negative branch. Example: 12 of 480 positive
   * permutations at or above 0.6 gives 0.025.
   */
  private static double[] computePValues(double[] actualScores, double[][] permutedScores) {
    double[] pvalues = new double[actualScores.length];

    for (int i = 0; i < actualScores.length; i++) {
      int count = 0;
      int satisfying = 0;

      double val = actualScores[i];
      if (val > 0) {
        for (int j = 0; j < permutedScores.length; j++) {
          double v = permutedScores[j][i];
          if (v > 0) {
            satisfying++;
            if (v >= val) {
              count++;
            }
          }
        }
      } else {
        for (int j = 0; j < permutedScores.length; j++) {
          double v = permutedScores[j][i];
          if (v < 0) {
            satisfying++;
            if (v <= val) {
              count++;
            }
          }
        }
      }
      pvalues[i] = (double)count / satisfying;
    }
    return pvalues;
  }
}
