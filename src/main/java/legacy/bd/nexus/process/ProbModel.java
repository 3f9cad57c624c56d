package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.math.Distribution;
import legacy.bd.util.Array;

/**
 * Bundle the HMM and the Lookup table together to allow reuse.
 */
class ProbModel {
  final HMM seg;
  final LogLikLookupTable logLikLookup;
  ProbModel(HMM hmm, double minVal, double maxVal, List<Distribution> dists) {
    seg = hmm;
    // The lookup table uses 100 bins between minVal and maxVal.
    logLikLookup = new LogLikLookupTable(minVal, maxVal, 100, dists);
  }

  /**
   * Segment the values with the built set of distributions.
   *
   * @return a double[] where each value is replaced with the median of its
   * segment
   */
  public double[] segment(List<Double> values) {
    int[] stateEstimates = seg.logmaxsmall(
        new AbstractFasstModel.LookupObservations(logLikLookup, values)).second;

    return valuesToSegmentMedian(values, stateEstimates);
  }

  /**
   * Given a set of values and states, compute the corresponding segments, and
   * replace each value with the median of its segment.
   */
  double[] valuesToSegmentMedian(List<Double> values, int[] stateEstimates) {
    double[] result = new double[stateEstimates.length];
    // Walks runs of equal consecutive states; i jumps to the end of each run.
    for (int i = 0; i < stateEstimates.length;) {
      int end = i + 1;
      while (end < stateEstimates.length && stateEstimates[i] == stateEstimates[end]) {
        end++;
      }
      double[] vs = new double[end - i];
      for (int j = 0; j < vs.length; j++) {
        vs[j] = values.get(i+j);
      }
      // Each run gets the median of its finite values.
      double m = Array.finiteMedian(vs);
      for (int j = 0; j < vs.length; j++) {
        result[i+j] = m;
      }
      i = end;
    }

    return result;
  }
}
