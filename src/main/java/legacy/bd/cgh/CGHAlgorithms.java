/*
 * Static helpers over probe values. One entry point hands rank-based segmentation to
 * RankSegmenter. Three overloads compute the same sliding-window mean over positions x and values
 * y, for double arrays, int/float arrays and NIO buffers.
 */
package legacy.bd.cgh;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Utility algorithms for managing copy-number values.
 *
 */
public final class CGHAlgorithms {

   private CGHAlgorithms() {
     // disallow construction
   }

  public static double[] rankSegment(double[] values, double significanceThreshold,
                                     double minProbePerSegment, boolean adjust) {
    return RankSegmenter.call(values, significanceThreshold, minProbePerSegment, adjust);
  }

  /**
   * x must be ascending, because low and high only move forward. For each i the window covers the
   * indices j with x[i]-halfWindowSize <= x[j] < x[i]+halfWindowSize. For x {0,1,2,3}, y {1,2,3,4}
   * and half 1.5, i=0 averages y[0..1] to 1.5 and i=1 averages y[0..2] to 2.
   */
  public static double[] computeMovingAverage(double[] x, double[] y, double halfWindowSize)
  {
    int i;
    double[] result = new double[x.length];
    int low = 0;
    int high = 0;
    double total = 0;
    for(i=0; i<result.length; i++) {
      while(x[i] - x[low] > halfWindowSize) {
        if(!(Double.isNaN(y[low]) || Double.isInfinite(y[low])))
          total -= y[low];
        low++;
      }
      while(high < result.length &&
            x[high] - x[i] < halfWindowSize) {
        if(!(Double.isNaN(y[high]) || Double.isInfinite(y[high])))
          total += y[high];
        high++;
      }
      // Non-finite y values are left out of total but still counted in high - low; with a positive
      // halfWindowSize, i always lies in the window, so the divisor is at least 1.
      result[i] = total / (high - low);
    }
    return result;
  }

  public static FloatBuffer
      computeMovingAverage(IntBuffer x, FloatBuffer y,
                           double halfWindowSize, FloatBuffer result)
  {
    int i;
    if(result == null) {
      // A null result gets a new array sized to x. A supplied result's limit sets how many entries
      // are computed, and absolute get and put leave the buffer positions unchanged.
      result = FloatBuffer.wrap(new float[x.limit()]);
    }
    int low = 0;
    int high = 0;
    double total = 0;

    final int len = result.limit();
    for(i=0; i<len; i++) {
      while(x.get(i) - x.get(low) > halfWindowSize) {
        if(!(Float.isNaN(y.get(low)) || Float.isInfinite(y.get(low))))
          total -= y.get(low);
        low++;
      }
      while(high < len &&
            x.get(high) - x.get(i) < halfWindowSize) {
        if(!(Float.isNaN(y.get(high)) || Float.isInfinite(y.get(high))))
          total += y.get(high);
        high++;
      }
      result.put(i, (float) total / (high - low));
    }
    return result;
  }

  public static float[] computeMovingAverage(int[] x, float[] y, double halfWindowSize)
  {
    int i;
    float[] result = new float[x.length];
    int low = 0;
    int high = 0;
    double total = 0;
    for(i=0; i<result.length; i++) {
      while(x[i] - x[low] > halfWindowSize) {
        if(!(Float.isNaN(y[low]) || Float.isInfinite(y[low])))
          total -= y[low];
        low++;
      }
      while(high < result.length &&
            x[high] - x[i] < halfWindowSize) {
        if(!(Float.isNaN(y[high]) || Float.isInfinite(y[high])))
          total += y[high];
        high++;
      }
      result[i] = (float) total / (high - low);
    }
    return result;
  }
}
