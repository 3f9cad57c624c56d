package legacy.bd.math.clustering;

import legacy.bd.math.datamatrix.DataVector;

/**
 * A general distance metric on DataVectors. Note that these "metrics" do not neccessarily
 * satisfy triangle inequality.
 */
public interface Metric {
  /**
   * Smaller means closer; the result may be infinite or NaN for vectors with missing values.
   */
  public double distance(DataVector x, DataVector y);
  public String name();
}
