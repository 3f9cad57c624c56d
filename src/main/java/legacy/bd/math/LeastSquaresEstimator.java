/*
 * Builds least-squares normal equations one observation at a time, adding weight·x·xᵀ to matrix
 * and weight·y·x to c, then solves them with Colt.
 */
package legacy.bd.math;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

public class LeastSquaresEstimator {

  private double[][] matrix;
  private double[] c;

  public LeastSquaresEstimator(int size) {
    this.matrix = new double[size][size];
    this.c = new double[size];
  }

  public void printMatrix() {
    System.out.println();
    for (int i = 0; i < matrix.length; i++) {
      for (int j = 0; j < matrix[i].length; j++) {
        System.out.print("" + matrix[i][j] + "\t");
      }
      System.out.println();
    }
  }

  public double[] estimate() {
    return solve(matrix, c);
  }

  /**
   * Turns c into a one-column matrix and solves m·x = b.
   */
  private static double[] solve(double[][] a, double[] c) {
    DoubleMatrix2D m = DoubleFactory2D.dense.make(a);
    DoubleMatrix2D b = DoubleFactory2D.dense.make(c, c.length);

    DoubleMatrix2D result = Algebra.DEFAULT.solve(m, b);
    double[] r = new double[result.rows()];
    for (int i = 0; i < r.length; i++) {
      r[i] = result.get(i, 0);
    }
    return r;
  }

  public void addRow(double[] from, double to) {
    addRow(from, to, 1);
  }

  /**
   * The inner loop runs over every column, so from must be exactly size long. Example: {2,1}, to
   * 5, weight 1 adds {10,5} to c and {{4,2},{2,1}} to matrix.
   */
  public void addRow(double[] from, double to, double weight) {
    for (int i = 0; i < from.length; i++) {
      c[i] += weight * to * from[i];
      for (int k = 0; k < matrix.length; k++) {
        matrix[i][k] += weight * from[i] * from[k];
      }
    }
  }

  /**
   * Appends 1 as an intercept term, so the estimator's size must be from.length + 1.
   */
  public void addRowWithConstant(float[] from, double to) {
    double[] vals = new double[from.length + 1];
    for (int i = 0; i < from.length; i++) {
      vals[i] = from[i];
    }
    vals[from.length] = 1;
    addRow(vals, to);
  }

  public void addRowWithConstant(double[] from, double to) {
    double[] vals = new double[from.length + 1];
    System.arraycopy(from, 0, vals, 0, from.length);
    vals[from.length] = 1;
    addRow(vals, to);
  }
}
