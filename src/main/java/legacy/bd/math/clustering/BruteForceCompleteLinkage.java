/*
 * Complete-linkage distance for the brute-force clusterer: the largest stored distance between any
 * point of one set and any point of the other.
 */
package legacy.bd.math.clustering;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

public class BruteForceCompleteLinkage extends BruteForceClustering {

  public BruteForceCompleteLinkage(double[][] dists, Progress progress) throws CancelledException {
    super(dists, progress);
  }

  protected double computeDistance(int c1, int c2) {
    double maxDist = Double.NEGATIVE_INFINITY;
    // Both walks start at a set member, so the starting negative infinity is replaced at least
    // once.
    for (int i = c1; i != -1; i = sets.nextInComponent(i)) {
      for (int j = c2; j != -1; j = sets.nextInComponent(j)) {
        if (i < j) maxDist = Math.max(maxDist, dists[j][i]);
        else maxDist = Math.max(maxDist, dists[i][j]);
      }
    }
    return maxDist;
  }

}
