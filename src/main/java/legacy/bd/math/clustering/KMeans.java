/*
 * Groups entries by k-means. getVector turns each entry into a DataVector. Means are seeded from
 * the first distinct positions, and then assignment to the nearest mean alternates with
 * recomputing means from finite values until no assignment changes or maxIterations is reached.
 * The clusters are then ordered along the line between the two farthest means, and members are
 * ordered by projection within each cluster. Each cluster is reported with a radius under the same
 * metric.
 */
package legacy.bd.math.clustering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.math.LinearAlgebra;
import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.math.datamatrix.DoubleDataVector;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.IndexSorter;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;
import legacy.bd.util.WrappedList;

/**
 * A straight-forward implementation of the kmeans algorithm
 */
public abstract class KMeans<T> {
  /**
   * Caps the assign-and-update rounds, and also sets the progress step of 1 / maxIterations.
   */
  private int maxIterations;
  private Metric metric;

  public KMeans(Metric distanceMeasure) {
    this(distanceMeasure, 100);
  }

  public KMeans(Metric distanceMeasure, int maxIterations) {
    this.metric = distanceMeasure;
    this.maxIterations = maxIterations;
  }

  /**
   * Needs at least one entry, since positions[0] supplies the feature count and labels. Equal
   * entries collapse within a set, and two empty clusters are equal sets, so the outer set keeps
   * only one of them.
   */
  public Set<Set<T>> cluster(Collection<T> entries, int clusterCount, Progress progress) throws CancelledException {
    clusterCount = Math.min(clusterCount, entries.size());
    List<T> entryList = new ArrayList<T>(entries);
    // Each pair is (radius, member indices into entryList). Mapping back through entryList keeps
    // the order given by reorderResults.
    List<Pair<Double, List<Integer>>> intClusters = clusterInds(entryList, clusterCount, progress);
    // Twice the element count as capacity keeps the set below the default load factor of 0.75, so
    // it does not need to resize.
    Set<Set<T>> result = new LinkedHashSet<Set<T>>(2 * intClusters.size());
    for (Pair<Double, List<Integer>> icp : intClusters) {
      List<Integer> ic = icp.second;
      Set<T> currentSet = new LinkedHashSet<T>(2 * ic.size());
      for (int i : ic)
        currentSet.add(entryList.get(i));
      result.add(currentSet);
    }
    return result;
  }

  public List<Pair<Double, List<Integer>>> clusterInds(List<T> entryList, int clusterCount, Progress progress)
      throws CancelledException {
    DataVector[] positions = new DataVector[entryList.size()];
    for (int i = 0; i < entryList.size(); i++)
      positions[i] = getVector(entryList.get(i));

    List<List<Integer>> clusters = cluster(positions, clusterCount, progress);
    List<Pair<Double, List<Integer>>> result = new ArrayList<Pair<Double, List<Integer>>>(clusters.size());
    for (List<Integer> cluster : clusters)
      result.add(Pair.create(computeRadius(positions, cluster), cluster));
    return result;
  }

  /**
   * The radius is the largest finite metric distance from a member to the cluster mean. Non-finite
   * distances are skipped, so a cluster with none, or with no members, gets 0.
   */
  private double computeRadius(DataVector[] positions, List<Integer> cluster) {
    DoubleDataVector mean = new DoubleDataVector(computeMean(positions, cluster), positions[0].labels());
    double maxDist = 0;
    for (int ind : cluster) {
      double dist = metric.distance(positions[ind], mean);
      if (Misc.isFinite(dist)) maxDist = Math.max(maxDist, dist);
    }
    return maxDist;
  }

  /**
   * Each feature is averaged over the members whose value is finite. Example: 1, NaN, 3 gives (1 +
   * 3) / 2 = 2. A feature with no finite value gives 0 / 0 = NaN.
   */
  private double[] computeMean(DataVector[] positions, List<Integer> cluster) {
    double[] mean = new double[positions[0].size()];
    int[] counts = new int[mean.length];
    for (int ind : cluster) {
      DataVector v = positions[ind];
      for (int i = 0; i < mean.length; i++) {
        double val = v.value(i);
        if (Misc.isFinite(val)) {
          mean[i] += val;
          counts[i]++;
        }
      }
    }
    for (int i = 0; i < mean.length; i++) {
      mean[i] /= counts[i];
    }
    return mean;
  }

  private List<List<Integer>> cluster(DataVector[] positions, int clusterCount, Progress progress)
      throws CancelledException {
    // Assignments all start at cluster 0, so a first round that puts every point in cluster 0
    // reports no change, and the loop ends with the seeded means.
    int[] cluster = new int[positions.length];
    // Per cluster and feature, this counts the finite values assigned there. updateClusters fills
    // it and updateMeans divides by it, so the two calls must stay in this order.
    int[][] clusterCounts = new int[clusterCount][positions[0].size()];

    double[][] means = new double[clusterCount][positions[0].size()];
    DoubleDataVector[] meanVectors = new DoubleDataVector[clusterCount];
    for (int i = 0; i < clusterCount; i++)
      meanVectors[i] = new DoubleDataVector(means[i], positions[0].labels());
    selectInitialClusters(positions, meanVectors);
    double scale = 1.0 / maxIterations;
    // The loop stops early once an assignment round changes nothing. Otherwise it stops after
    // maxIterations rounds, and progress is set to 1.0 afterwards in either case.
    for (int reps = 0; reps < maxIterations; reps++) {
      if (!updateClusters(positions, cluster, clusterCounts, meanVectors)) break;
      updateMeans(positions, cluster, clusterCounts, meanVectors);
      if (progress.isCancelled()) throw new CancelledException();
      progress.setProgress((reps + 1) * scale);
    }
    List<List<Integer>> results = new ArrayList<List<Integer>>(clusterCount);
    for (int i = 0; i < clusterCount; i++)
      results.add(new ArrayList<Integer>());
    for (int i = 0; i < cluster.length; i++)
      results.get(cluster[i]).add(i);
    reorderResults(results, meanVectors, positions);
    progress.setProgress(1.0);
    return results;
  }

  private void reorderResults(List<List<Integer>> results, DoubleDataVector[] means, DataVector[] positions) {
    // With one cluster there is no pair of means, and the default ind1 = 1 would index past the
    // array.
    if (results.size() == 1) return; // can't reorder

    double maxDist2 = Double.NEGATIVE_INFINITY;
    int ind0 = 0, ind1 = 1;
    // Finds the pair of means farthest apart under the metric, and ties keep the first pair found.
    for (int i = 0; i < means.length; i++) {
      for (int j = i + 1; j < means.length; j++) {
        double d2 = metric.distance(means[i], means[j]);
        if (d2 > maxDist2) {
          maxDist2 = d2;
          ind0 = i;
          ind1 = j;
        }
      }
    }

    // project all the means onto direction defined by ind0 and ind1
    double[] u = LinearAlgebra.subtract(means[ind1].underlyingArray(), means[ind0].underlyingArray());
    double[] projPos = new double[means.length];
    for (int i = 0; i < means.length; i++)
      projPos[i] = projectLen(means[i], means[ind1], u);

    int[] sortedInds = IndexSorter.sortedInds(projPos);
    // Copied because results is cleared and refilled in the sorted order.
    List<List<Integer>> oldList = new ArrayList<List<Integer>>(results);
    results.clear();

    for (int i = 0; i < sortedInds.length; i++) {
      // m0 is the mean that comes before in sorted order and m1 is this cluster's own mean. For
      // the first cluster both are the same mean, so the direction v is all zeros.
      DoubleDataVector m0 = means[sortedInds[i > 0 ? i - 1 : 0]];
      DoubleDataVector m1 = means[sortedInds[i < means.length - 1 ? i : means.length - 1]];
      List<Integer> ol = oldList.get(sortedInds[i]);
      double[] v = LinearAlgebra.subtract(m0.underlyingArray(), m1.underlyingArray());
      double[] proj = new double[ol.size()];
      for (int j = 0; j < proj.length; j++)
        proj[j] = projectLen(positions[ol.get(j)], m0, v);
      int[] sinds = IndexSorter.sortedInds(proj);
      List<Integer> nl = new ArrayList<Integer>(ol.size());
      for (int si : sinds)
        nl.add(ol.get(si));
      oldList.set(sortedInds[i], null);
      results.add(nl);
    }
  }

  /**
   * Walks the positions in order and seeds mean i with the next position that matches no earlier
   * mean. Example: positions A, A, B with three clusters give means A and B, and the third mean
   * keeps its all-zero array once the positions run out.
   */
  private void selectInitialClusters(DataVector[] positions, DoubleDataVector[] means) {
    int current = 0;
    for (int i = 0; i < means.length; i++) {
      boolean matches = true;
      while (matches && current < positions.length) {
        matches = false;
        for (int j = 0; j < i; j++)
          if (matches(positions[current], means[j])) matches = true;
        if (matches) current++;
      }
      if (current < positions.length) {
        double[] a = means[i].underlyingArray();
        for (int j = 0; j < a.length; j++)
          a[j] = positions[current].value(j);
        current++;
      }
    }
  }

  /**
   * Two vectors match when every feature is equal or non-finite in both. Example: (1, NaN) matches
   * (1, NaN), since NaN != NaN is caught by the finiteness test.
   */
  private boolean matches(DataVector v, DataVector m) {
    for (int i = 0; i < m.size(); i++)
      if (v.value(i) != m.value(i) && (Misc.isFinite(v.value(i)) || Misc.isFinite(m.value(i)))) return false;
    return true;
  }

  /**
   * Means are rebuilt from zero each round. Each finite value adds value / count, where count
   * comes from the preceding updateClusters and includes that value, so the divisor is at least 1.
   * A feature with no finite values in a cluster, and every feature of an empty cluster, stays at
   * 0.
   */
  private static void updateMeans(DataVector[] positions, int[] clusters, int[][] clusterCounts,
      DoubleDataVector[] means) {
    for (DoubleDataVector m : means)
      Arrays.fill(m.underlyingArray(), 0);
    for (int i = 0; i < clusters.length; i++) {
      DataVector p = positions[i];
      double[] m = means[clusters[i]].underlyingArray();
      for (int j = 0; j < p.size(); j++) {
        double v = p.value(j);
        if (Misc.isFinite(v))
          m[j] += (1.0 / clusterCounts[clusters[i]][j]) * p.value(j);
      }
    }
  }

  /**
   * Assigns each point to its nearest mean. The strict < keeps the lowest index on ties, and a NaN
   * distance never wins, so a point with only NaN distances goes to cluster 0. Returns whether any
   * assignment changed.
   */
  private boolean updateClusters(DataVector[] positions, int[] clusters, int[][] clusterCounts,
      DoubleDataVector[] means) {
    for (int[] clusterCount : clusterCounts)
      Arrays.fill(clusterCount, 0);
    boolean changed = false;
    for (int i = 0; i < positions.length; i++) {
      double mindist = Double.POSITIVE_INFINITY;
      int bestClust = 0;
      for (int j = 0; j < means.length; j++) {
        double dist = metric.distance(positions[i], means[j]);
        if (dist < mindist) {
          mindist = dist;
          bestClust = j;
        }
      }
      // The change test must read the old assignment before it is overwritten.
      changed = changed || clusters[i] != bestClust;
      clusters[i] = bestClust;
      for (int j = 0; j < positions[i].size(); j++) {
        if (Misc.isFinite(positions[i].value(j))) clusterCounts[bestClust][j]++;
      }
    }
    return changed;
  }

  /**
   * Projects the vector from origin to x onto the direction dir and returns the
   * length of the projection. Features where the product is non-finite are left
   * out of both the dot product and the squared length of dir.
   */
  public static double projectLen(DataVector x, DataVector origin, double[] dir) {
    // Example: x - origin = (2, NaN) with dir = (1, 1) keeps only the first feature, giving 2 /
    // sqrt(1) = 2. If no feature survives, the result is 0 / 0 = NaN.
    double numTotal = 0;
    double denom2Total = 0;
    for (int i = 0; i < dir.length; i++) {
      double k = (x.value(i) - origin.value(i)) * dir[i];
      if (Misc.isFinite(k)) {
        numTotal += k;
        denom2Total += dir[i] * dir[i];
      }
    }
    return numTotal / Math.sqrt(denom2Total);
  }

  protected abstract DataVector getVector(T entry);

  /**
   * Clusters the rows of values with Euclidean2Metric and returns sets of row indices. Every row
   * is read against values[0].length blank labels, so values needs at least one row.
   */
  public static Set<Set<Integer>> euclideanCluster(final double[][] values, int clusterCount, int maxIterations,
      Progress progress) throws CancelledException {

    // A single shared empty label is reported at every index.
    List<String> bogusLabels = new ConstantList<String>("", values[0].length);
    for (int i = 0; i < bogusLabels.size(); i++)
      ;
    // Each index maps straight to its row of values.
    KMeans<Integer> km = new KMeans<Integer>(new Euclidean2Metric(), maxIterations) {
      public DataVector getVector(Integer i) {
        return new DoubleDataVector(values[i], bogusLabels);
      }
    };
    ArrayList<Integer> indices = new ArrayList<Integer>(values.length);
    for (int i = 0; i < values.length; i++)
      indices.add(i);
    return km.cluster(indices, clusterCount, progress);
  }

  /**
   * A constant value list
   */
  private static class ConstantList<T> extends WrappedList<T> {
    /**
     * get returns this value for any index, without a bounds check.
     */
    T value;
    int size;

    ConstantList(T v, int sz) {
      value = v;
      size = sz;
    }

    public T get(int index) {
      return value;
    }

    public int size() {
      return size;
    }
  }
}
