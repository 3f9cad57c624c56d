/*
 * Builds the single-linkage merge record, named the same way as the brute-force classes, by
 * keeping each set's closest outside point cached. Each round picks the smallest cached score,
 * merges the two rows with an element-wise min, and rescans only the merged row. The caller's
 * distances array is changed in place: merged rows are stored under the new representative and
 * discarded rows are set to null.
 */
package legacy.bd.math.clustering;

import java.util.ArrayList;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.Triple;
import legacy.bd.util.UnionFind;

public class SingleLinkageClustering {

  private UnionFind sets;
  private int[] bestMergeInds;
  private double[] bestMergeScores;
  private double[][] dists;
  private ArrayList<Triple<Integer, Integer, Double>> merges;
  private int[] mergeName;

  /* Merge structure is [indleft, indright, score] */
  public static ArrayList<Triple<Integer, Integer, Double>> cluster(double distances[][], Progress progress)
      throws CancelledException {
    int x = 1;
    SingleLinkageClustering c = new SingleLinkageClustering(distances, progress);
    return c.merges;
  }

  private SingleLinkageClustering(double distances[][], Progress progress) throws CancelledException {
    dists = distances;
    merges = new ArrayList<Triple<Integer, Integer, Double>>(dists.length - 1);

    sets = new UnionFind(dists.length);
    bestMergeInds = new int[dists.length];
    bestMergeScores = new double[dists.length];
    mergeName = new int[dists.length];
    for (int i = 0; i < dists.length; i++) {
      updateBests(i);
      mergeName[i] = i;
    }
    double scale = 1.0 / dists.length;
    for (int i = 1; i < dists.length; i++) {
      // Discarded rows hold positive infinity, so only live set representatives can be picked.
      int m1 = Array.minInd(bestMergeScores);
      double score = bestMergeScores[m1];
      // The cached partner may since have been merged into another set, so it is resolved to its
      // current representative. Its score still holds because min-merging keeps the smallest
      // distance.
      int m2 = sets.findSet(bestMergeInds[m1]);
      int u = merge(m1, m2);
      int s1 = mergeName[u];
      int s2 = mergeName[u == m1 ? m2 : m1];
      mergeName[u] = dists.length + merges.size();
      merges.add(Triple.create(Math.min(s1, s2), Math.max(s1, s2), score));
      updateBests(u);
      progress.setProgress(scale * (i + 1));
      if (progress.isCancelled()) throw new CancelledException();
    }
  }

  private int merge(int i, int j) {
    int u = sets.union(i, j);
    // The longer row is kept as the target, and its first ds.length entries become the min of both
    // rows, which is the single-linkage distance to the union.
    int larger = dists[i].length >= dists[j].length ? i : j;
    int smaller = larger == i ? j : i;

    // merge matrix rows
    double[] dl = dists[larger];
    double[] ds = dists[smaller];
    for (int k = 0; k < ds.length; k++)
      dl[k] = Math.min(dl[k], ds[k]);
    dists[u] = dl;

    // mark discarded row
    int discarded = u == i ? j : i;
    dists[discarded] = null;
    bestMergeScores[discarded] = Double.POSITIVE_INFINITY;
    return u;
  }

  /**
   * i must be a set representative, because entries whose set is i are skipped as its own members.
   * If every other point is in i's set, the score stays infinite and the index stays -1.
   */
  private void updateBests(int i) {
    double[] d = dists[i];
    double bestScore = Double.POSITIVE_INFINITY;
    int bestInd = -1;
    for (int j = 0; j < d.length; j++)
      if (d[j] < bestScore && sets.findSet(j) != i) {
        bestScore = d[j];
        bestInd = j;
      }
    bestMergeScores[i] = bestScore;
    bestMergeInds[i] = bestInd;
  }

}
