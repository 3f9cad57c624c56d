/*
 * Average-linkage distance for the brute-force clusterer: the mean of the stored distances over
 * every pair of points with one point from each set.
 */
package legacy.bd.math.clustering;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

public class BruteForceAverageLinkage extends BruteForceClustering {

  public BruteForceAverageLinkage(double[][] distances, Progress progress) throws CancelledException {
    super(distances, progress);
  }

  /**
   * Walks each set through nextInComponent until -1. Example: sets of 2 and 3 points sum 6
   * distances and divide by 6.
   */
  protected double computeDistance(int c1, int c2) {
    double total = 0;
    for (int i = c1; i != -1; i = sets.nextInComponent(i)) {
      for (int j = c2; j != -1; j = sets.nextInComponent(j)) {
        if (i < j) total += dists[j][i];
        else total += dists[i][j];
      }
    }
    return total / (sets.size(c1) * sets.size(c2));
  }
}
