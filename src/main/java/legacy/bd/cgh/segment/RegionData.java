package legacy.bd.cgh.segment;

import java.util.List;

/**
 * Calculates the values used in Recrusive segmentation.
 */
public interface RegionData {
  int size();
  /**
   * Returns the best interval inside [start, end); the whole range stops further splitting.
   */
  Interval bestInRegion(int start, int end, int largeIntervalSize);
  int bestSplitPoint(int start, int end);
  List<Integer> largeIntervalCandidateBreakPoints(int largeIntervalSize);
}
