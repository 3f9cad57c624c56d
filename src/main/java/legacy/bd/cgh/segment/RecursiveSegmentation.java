/*
 * Splits an index range into segments. RegionData first proposes coarse candidate break points,
 * then the range between each consecutive pair is cut recursively around the best interval
 * RegionData finds inside it. The result is the sorted list of all boundary indices, including
 * both ends, and testInvariants checks that it is strictly increasing with at least two entries.
 */
package legacy.bd.cgh.segment;

import java.util.ArrayList;
import java.util.List;

public class RecursiveSegmentation {

  /**
   * Granularity passed to RegionData both for the coarse candidates and for each bestInRegion
   * call.
   */
  private static int largeIntervalSize = 100;

  private static final boolean trace = false;

  private static final String spaces = null;

  public static List<Integer> segment(RegionData data) {
    return new RecursiveSegmenter(data, largeIntervalSize).computeBreakPoints();
  }

  private static class RecursiveSegmenter {

    RegionData data;

    private final int largeIntervalSize;

    RecursiveSegmenter(RegionData d, int largeSize)  {
      data = d;
      largeIntervalSize = largeSize;
    }

    List<Integer> computeBreakPoints()  {
      return segmentAll(data.largeIntervalCandidateBreakPoints(largeIntervalSize));
    }

    /**
     * Rebuild the boundary list from the best split points found between
     * the current start and each later boundary.
     */
    private List<Integer> adjust(List<Integer> boundaries) {
      List<Integer> result = new ArrayList<Integer>(boundaries.size());
      int currentStart = boundaries.get(0);
      result.add(currentStart);
      for (int i = 2; i < boundaries.size(); i++) {
        int currentEnd = boundaries.get(i);
        int split = data.bestSplitPoint(currentStart, currentEnd);
        if (split != currentStart && split != currentEnd) {
          result.add(split);
          currentStart = split;
        }
      }
      int last = boundaries.get(boundaries.size() - 1);
      if (last != currentStart) {
        result.add(boundaries.get(boundaries.size() - 1));
      }
      testInvariants(result);
      return result;
    }


    /**
     * Segment every interval between consecutive candidate break points.
     * The candidate break points themselves are kept in the result.
     *
     * @param candidateBreakPoints
     * @return all break points, in order
     */
    private List<Integer> segmentAll(List<Integer> candidateBreakPoints)  {
      // Candidates must already be strictly increasing, with at least two entries, or this throws
      // IllegalArgumentException.
      testInvariants(candidateBreakPoints);
      List<Integer> result = new ArrayList<Integer>(3 * candidateBreakPoints.size());
      result.add(candidateBreakPoints.get(0));
      for (int i = 1; i < candidateBreakPoints.size(); i++) {
        int start = candidateBreakPoints.get(i-1);
        int end = candidateBreakPoints.get(i);
        // segment returns only inner points, so adding end afterwards keeps each boundary exactly
        // once; e.g. candidates 0, 100, 200 could yield 0, 30, 60, 100, 200.
        result.addAll(segment(start, end, 0));
        result.add(end);
      }
      testInvariants(result);
      return result;
    }

    /**
     * Recursively split [start, end) around its best interval; returns the
     * inner break points only.
     */
    private List<Integer> segment(int start,
                                   int end,
                                   int indentLevel)  {
      // An empty range has nothing to split.
      if (start == end) {
        return new ArrayList<Integer>();
      }
      if (start == 2523 && end == 4389) {
        int i = 1;
      }
      Interval ival = data.bestInRegion(start, end, largeIntervalSize);
      // When the best interval is the whole range, it stays one segment; otherwise every recursive
      // range is strictly smaller, which ends the recursion as long as bestInRegion stays within
      // [start, end].
      if (ival.start == start && ival.end == end) {
        return new ArrayList<Integer>();
      }
      List<Integer> result = new ArrayList<Integer>();
      // E.g. [0,100) with best [30,60) becomes segment(0,30), 30, segment(30,60), 60,
      // segment(60,100); a side that coincides with an outer end is skipped so no boundary
      // repeats.
      if (ival.start != start) {
        result.addAll(segment(start,
            ival.start, indentLevel + 1));
        result.add(ival.start);
      }
      result.addAll(segment(ival.start, ival.end, indentLevel + 1));
      if (ival.end != end) {
        result.add(ival.end);
        result.addAll(segment(ival.end, end, indentLevel + 1));
      }
      return result;
    }
  }
  /**
   * Rejects lists with fewer than two entries, equal neighbours or a decrease, and the messages
   * carry the offending values.
   */
  private static void testInvariants(List<Integer> result) {
    if (result.size() <= 1)  {
      throw new IllegalArgumentException("single entry");
    }
    for (int i = 1; i < result.size(); i++) {
      if (result.get(i-1).equals(result.get(i))) {
        throw new IllegalArgumentException("duplicate " + result.get(i)
            + "for list\n" + result);
      }
      if (result.get(i-1) > result.get(i)) {
        throw new IllegalArgumentException("out of order " + i + "\t" + result.get(i-1) +
            result.get(i));
      }
    }
  }
}
