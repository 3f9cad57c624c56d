package legacy.bd.math.clustering;

import legacy.bd.math.datamatrix.DataMatrixUtil;
import legacy.bd.math.datamatrix.DataVector;

public class PearsonMetric implements Metric {

  /**
   * Compures the Pearson distance between two vectors, 1-corr(x,y)
   */
  public double distance(DataVector x, DataVector y) {
    // Ranges from 0 for perfectly correlated vectors to 2 for perfectly anticorrelated ones.
    return 1 - DataMatrixUtil.finiteCorrelation(x, y);
  }

  /**
   * Returns the name of this metric
   */
  public String name() {
    return "Pearson Correlation";
  }
}
