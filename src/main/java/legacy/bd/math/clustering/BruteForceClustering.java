/*
 * Agglomerative clustering that, each round, scores every pair of current sets with the subclass's
 * computeDistance, merges the closest pair, and records the merge. Subclasses read the shared
 * dists matrix and the sets union-find. In the record, leaves are named by point index and the
 * k-th merge (counting from 0) is named n + k, so each record is (smaller name, larger name,
 * distance).
 */
package legacy.bd.math.clustering;

import java.util.ArrayList;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.Triple;
import legacy.bd.util.UnionFind;

public abstract class BruteForceClustering {
  protected double[][] dists;
  protected UnionFind sets;
  ArrayList<Triple<Integer, Integer, Double>> merges;
  private int[] mergeName;

  public BruteForceClustering(double[][] distances, Progress progress) throws CancelledException {
    dists = distances;
    sets = new UnionFind(distances.length);
    mergeName = Array.indArray(distances.length);
    merges = new ArrayList<Triple<Integer, Integer, Double>>(distances.length - 1);
    double scale = 1.0 / distances.length;
    // n points take n - 1 merges, so progress reaches scale * n = 1.0 on the last round.
    for (int i = 1; i < distances.length; i++) {
      int start = sets.findSet(0);
      double bestScore = Double.POSITIVE_INFINITY;
      int bestC1 = -1, bestC2 = -1;
      boolean visited = false;
      // visited lets the first pass run while j equals start, and k runs from j's successor back
      // to start, so each unordered pair of sets is scored once.
      for (int j = start; !visited || j != start; j = sets.nextComponent(j)) {
        visited = true;
        for (int k = sets.nextComponent(j); k != start; k = sets.nextComponent(k)) {
          double dist = computeDistance(j, k);
          // bestC1 == -1 takes the first pair even if its distance is not below infinity, and ties
          // keep the pair found first.
          if (dist < bestScore || bestC1 == -1) {
            bestScore = dist;
            bestC1 = j;
            bestC2 = k;
          }
        }
        if (progress.isCancelled()) throw new CancelledException();
      }
      int u = sets.union(bestC1, bestC2);
      int s1 = mergeName[u];
      // Example with n = 3: merging leaves 0 and 2 records (0, 2, d) and names that set 3, and
      // merging in leaf 1 then records (1, 3, d').
      int s2 = mergeName[u == bestC1 ? bestC2 : bestC1];
      mergeName[u] = dists.length + merges.size();
      merges.add(Triple.create(Math.min(s1, s2), Math.max(s1, s2), bestScore));
      progress.setProgress(scale * (i + 1));
    }
  }

  public ArrayList<Triple<Integer, Integer, Double>> getMerges() {
    return merges;
  }

  protected abstract double computeDistance(int c1, int c2);
}
