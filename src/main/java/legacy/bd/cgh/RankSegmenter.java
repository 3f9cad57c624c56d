/*
 * Splits a numeric series into segments and replaces each value by its segment median, judging
 * segments only by the centered ranks of the data. segment recursively takes the window with the
 * most extreme rank sum and makes the range one segment when no window beats the threshold. The
 * optional adjust passes then re-place the boundary between each pair of neighboring segments.
 * ranks, cumSum and order are scratch arrays indexed by absolute position, and each
 * initializeBlocks call overwrites them for its own range.
 */
package legacy.bd.cgh;

import cern.jet.stat.Probability;

import java.util.Arrays;

import legacy.bd.util.Algorithms;

class RankSegmenter {

  // must have cumSum.length = ranks.length+1;
  
  private double[] cumSum, ranks;  // ranks of data, cumSum = partial sum a[1]+a[2]+...+a[i-1]
  private int[] order; // used for sorting

  private final double thresh;

  private double minProbePerSegment;

  private double[] result;
  

  private final double twoSidedThresh;

  private double[] values;


    /**
     * arg²/dev carrying the sign of arg; callers pass non-positive sums, so a more negative score
     * marks a stronger deviation.
     */
    private static double getScore(double dev, double arg) {
        if (arg >= 0.0)
            return arg * arg / dev;
        return -arg * arg / dev;
  }

  /**
   * Signed squared normal quantile, e.g. 0.01 gives z ≈ -2.326 and a threshold ≈ -5.41, on the
   * same scale as getScore.
   */
  private static double probThreshToZThresh(double val) {
	  double sq = Probability.normalInverse(val);
	  return sq < 0 ? (-sq * sq) : sq * sq;
  }

  /** call the RankSegmenter */
  static double[] call(double[] values, double threshold, double minProbePerSegment, boolean adjust) {
    RankSegmenter seg = new RankSegmenter(values, threshold, minProbePerSegment, adjust);    
    return seg.result;
  }


  private RankSegmenter(double[] cghValues, double threshold,
                       double minProbePerSegment, boolean adjust) {
    this.minProbePerSegment = minProbePerSegment;
    thresh = probThreshToZThresh(threshold);
    
    // Half the probability gives the stricter two-tailed cutoff for bestSplit: 0.005 gives about
    // -6.63.
    twoSidedThresh = probThreshToZThresh(threshold/2);

    this.values = cghValues;
    
    result = new double[values.length];

    int sz = values.length;
    order = new int[sz];
    ranks = new double[sz];
    cumSum = new double[sz + 1];

    segment(values, 0, sz, result);
    if (adjust) {
    	adjust(values, result);
    	adjust(values, result);
    }
  }

  private void adjust(double[] values, double[] results) {
	  if (results.length == 0)
		  return;
	  int start = 0;
	  Interval interval;
	  // Each window spans the run starting at start plus the run after it. After a merge, start
	  // stays put so the merged run absorbs the next one; after a split, start moves to the split.
	  // Runs are found by equal values in results.
	  for (int firstEnd = findSeg(results, start); firstEnd != results.length; firstEnd = interval.end) {
		  int nextEnd = findSeg(results, firstEnd);
		  interval = adjust(start, nextEnd, values, results);
		  start = interval.start;
	  }
  }
  
  private int findSeg(double[] val, int start) {
	  if (start == val.length) return start;
	  int result;
	  for (result = start; result < val.length && val[result] == val[start]; result++) { }
	  return result;
  }

  private Interval adjust(int start, int end, double[] vals, double[] result) {  // must find best split and fill both segs with correct median
	  int split = otherBestSplit(vals, start, end);
	  if (split == end) {  // no split
		  Arrays.fill(result, start, end, median(vals, start, end));
		  return new Interval(start, end);
	  }
	  double m1 = median(vals, start, split);
	  Arrays.fill(result, start, split, m1);
	  double m2 = median(vals, split, end);
	  Arrays.fill(result, split, end, m2);
	  return new Interval(split, end);
  }

  private void segment(double[] vals, int start, int end, double[] result) {
    // An empty piece appears when the chosen window touches start or end. Each non-empty piece is
    // smaller than its parent range.
    if (start == end) return;
    Interval seg = bestSegment(vals, start, end);    
    if (seg.start == start && seg.end == end) {
    	Arrays.fill(result, start, end, median(vals, start, end));  // fill result for the entire segment;
    } else {
      segment(vals, start, seg.start, result);
      segment(vals, seg.start, seg.end, result);
      segment(vals, seg.end, end, result);
    }
  }


    private static class Interval {
    final int start, end;
    Interval(int s, int e) {
      start = s; end = e;
    }
  }
  
  private Interval bestSegment(double[] vals, int start, int end) {
      initializeBlocks(vals, start, end);

      int bestStart = start, bestEnd=end;  // defaults to a non-segmentation score.
      double bestScore = thresh;
      double len = end-start;
      // (n²-1)/12 is the variance of n untied centered ranks (n=5 gives 2); a window of m ranks is
      // scored as if its sum had variance m·baseVar.
      double baseVar = (len-1)*(len+1)/12;

      for (int i = start; i < end; i++) {
          // A window that starts on a positive rank grows while its sum stays nonnegative, and
          // otherwise while the sum stays nonpositive.
          if (ranks[i] > 0) {
              for (int j = i+1; j <= end; j++) {
                  double total = cumSum[j] - cumSum[i];
                  if (total < 0) break;
                  double score = getScore( baseVar*(j-i), -total);
                  // Besides the window itself, any leftover piece at either side must be empty or
                  // hold at least minProbePerSegment points.
                  if (score < bestScore &&
                          j-i >= minProbePerSegment &&
                          (i == start || i-start >= minProbePerSegment) &&
                          (j == end || end-j >= minProbePerSegment) ) {        
                      
                      bestScore = score;
                      bestStart = i;
                      bestEnd = j;
                  }
              }
          } else {
              for (int j = i+1; j <= end; j++) {
                  double total = cumSum[j] - cumSum[i];
                  if (total > 0) break;
                  double score = getScore( baseVar*(j-i), total);
                  if (score < bestScore &&
                          j-i >= minProbePerSegment &&
                          (i == start || i-start >= minProbePerSegment) &&
                          (j == end || end-j >= minProbePerSegment) ) {        
                      
                      bestScore = score;
                      bestStart = i;
                      bestEnd = j;
                  }          
              }
          }
      }    
      return new Interval(bestStart, bestEnd);
  }
    
  private int bestSplit(double[] vals, int start, int end) {
      initializeBlocks(vals, start, end);
      
      double bestScore = twoSidedThresh;
      int bestSplit = end;
      double len = end-start;
      double baseVar = (len-1)*(len+1)/12;
      
      for (int i = start+1; i < end; i++) {
          // Centered ranks sum to zero over the range, so both sides have equal absolute sums and
          // min picks the shorter side's score.
          double leftval = -Math.abs(cumSum[i] - cumSum[start]);
          int leftCount = i-start;
          double leftscore = getScore(leftCount * baseVar, leftval);
          double rightval = -Math.abs(cumSum[end] - cumSum[i]);
          int rightCount = end-i;
          double rightscore = getScore(rightCount * baseVar, rightval);
          double score = Math.min(leftscore, rightscore);
          if (score < bestScore &&
                  leftCount >= minProbePerSegment &&
                  (rightCount == 0 || rightCount >= minProbePerSegment) ) {        
              
              bestScore = score;
              bestSplit = i;
          }          
      }    
      return bestSplit;
  }
  
  private int otherBestSplit(double[] vals, int start, int end) {
	  int s = bestSplit(vals, start, end);
	  // Here bestSplit acts only as a significance gate; its ranks and cumSum for this range are
	  // reused below.
	  if (s == end || end-start <= 3) {
		  return s;
	  }
	  double x2total = 0.0;
      for (int i = start; i < end; i++) {
    	  x2total += ranks[i]*ranks[i];
      }
	  double bestScore = Double.POSITIVE_INFINITY;
	  int bestInd = -1;
      for (int i = start+2; i < end-1; i++) {
    	  double n_left = i-start;
    	  double mean_left = (cumSum[i] - cumSum[start])/n_left;
    	  double n_right = end-i;
    	  double mean_right = (cumSum[end] - cumSum[i])/n_right;

    	  // Within-group sum of squares over the range length; e.g. ranks [-1.5,-0.5,0.5,1.5]
    	  // split at 2 give means -1 and 1 and (5-2-2)/4 = 0.25.
    	  double var = (x2total-n_left*mean_left*mean_left-n_right*mean_right*mean_right)/(end-start);
           
    	  if ( (var < bestScore) &&
    			  n_left >= minProbePerSegment &&
    			  n_right >= minProbePerSegment ) {
    		  bestScore = var;
    		  bestInd = i;
    	  }
      }    
      return bestInd;
  }


  
  private void initializeBlocks(double[] vals, int start, int end) {
      getRanks(vals, start, end);  // stored in member variable
      // Afterwards, cumSum[j]-cumSum[i] is the rank sum over [i,j).
      cumSum[start] = 0.0;
      for (int i = start+1; i <= end; i++) {
          cumSum[i] = cumSum[i-1] + ranks[i-1];
      }
  }


  /** get ranks from values between start(inclusive) and end (exclusive) */
  private void getRanks(double[] values, int start, int end) {
    for (int i = start; i < end; i++) {
      order[i] = i;
    }
    // sortInPlace takes an inclusive last index.
    Algorithms.sortInPlace(order, start, end-1, Algorithms.createArrayComparator(values));
    
    /* scale ranks to have mean 0 */
    double mean = (end - start - 1)/2.0;

    for (int i = start, j = -1; i < end; i = j) {
      for (j = i + 1; j < end && values[order[j]] == values[order[i]]; j++) {;}
      if (j - i > 1) {
        // Tied values share the average of their positions.
        double implicitInd = ((double) j*(j-1)/2 - (double) i*(i-1)/2) / (j-i);
        for (int k = i; k < j; k++) {
          ranks[order[k]] = implicitInd - start - mean;
        }
      } else {
        ranks[order[i]] = i - start - mean;
      }
    }
  }
  
  private double median(double[] values, int start, int end) {
	  // make copy first.
	  double[] vals = new double[end-start];
	  System.arraycopy(values, start, vals, 0, end-start);
	  return Algorithms.destructiveMedian(vals);
  }
}
