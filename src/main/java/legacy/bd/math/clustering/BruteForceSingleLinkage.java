/*
 * Single-linkage distance for the brute-force clusterer: the smallest stored distance between a
 * point of one set and a point of the other.
 */
package legacy.bd.math.clustering;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

public class BruteForceSingleLinkage extends BruteForceClustering {

  public BruteForceSingleLinkage(double[][] distances, Progress progress) throws CancelledException {
    super(distances, progress);
  }

  protected double computeDistance(int c1, int c2) {
    double minDist = Double.POSITIVE_INFINITY;
    for (int i = c1; i != -1; i = sets.nextInComponent(i)) {
      for (int j = c2; j != -1; j = sets.nextInComponent(j)) {
        // Indexing as dists[larger][smaller] means only entries below or on the diagonal are read,
        // so a lower-triangular matrix is enough.
        if (i < j) minDist = Math.min(minDist, dists[j][i]);
        else minDist = Math.min(minDist, dists[i][j]);
      }
    }
    return minDist;
  }

}
