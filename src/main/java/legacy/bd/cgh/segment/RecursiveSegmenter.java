/*
 * Turns a list of valued regions into segments. A subclass builds the RegionData,
 * RecursiveSegmentation returns boundary indices, and each pair of consecutive indices becomes one
 * segment. The subclass computes each segment's value, and its coordinates are placed between
 * neighbouring entries. Consecutive segments share a boundary coordinate because both apply the
 * same rule at the same index.
 */
package legacy.bd.cgh.segment;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public abstract class RecursiveSegmenter<T,U> extends Segmenter<T,U> {

  public RecursiveSegmenter(OrganismInfo org, double maxAllowedGap,
      int minProbesPerSegment,
      boolean innerProbesBound) {
    super(org, maxAllowedGap, minProbesPerSegment, innerProbesBound);
  }

  @Override
  protected ValuedRegionList<U> segmentSingle(ValuedRegionList<T> values) {
    ValuedRegionListBuilder<U> result = ValuedRegionLists.<U>create();
    List<Integer> boundaries = RecursiveSegmentation.segment(createRegionData(values));
    // Each segment covers entries from boundaries[i-1] up to but excluding boundaries[i]; equal
    // neighbours would give an empty segment and are rejected.
    for (int i = 1; i < boundaries.size(); i++) {
      if (boundaries.get(i -1).equals(boundaries.get(i))) {
        throw new IllegalArgumentException("duplicate " + boundaries.get(i));
      }
      result.add(extractSegment(values, boundaries.get(i -1), boundaries.get(i)));
    }
    return result.extract();
  }

  protected abstract RegionData createRegionData(ValuedRegionList<T> values);

  protected ValuedRegion<U> extractSegment(ValuedRegionList<T> allEntries,
      int start, int end) {
    ChromosomeRegion startReg = extractRegion(allEntries, start, end);
    return ValuedRegions.create(startReg, extractSegmentValue(allEntries,
                start, end));
  }

  /**
   * Get the value of the segment starting at start extending
   * to end, exclusive.
   *
   * @param allEntries
   * @param start
   * @param endIndex
   * @return
   */
  protected abstract U extractSegmentValue(ValuedRegionList<T> allEntries,
      int start, int endIndex);

  /**
   * Create a sensible region taking into acount start and
   * end location.
   *
   * @param allEntries
   * @param start
   * @param end
   * @return
   */
  protected ChromosomeRegion extractRegion(ValuedRegionList<T> allEntries,
      int start, int end) {
    if (start == end) {
      throw new IllegalArgumentException("start and end are the same");
    }
    // The chromosome name comes from the first entry of the range.
    String chrom = allEntries.get(start).getRegion().chromName();
    double startLoc;
    // The first segment starts at its first entry's own start; otherwise the boundary is the
    // middle of the gap to the previous entry, e.g. a previous entry ending at 100 and this one
    // starting at 140 give 120.
    if (start == 0) {
      startLoc = allEntries.get(start).start();
    } else if (allEntries.get(start - 1).end() > allEntries.get(start).start()) {
      startLoc = (allEntries.get(start - 1).getRegion().midpoint()
          + allEntries.get(start).getRegion().midpoint()) / 2.0;
    } else {
      startLoc = (allEntries.get(start - 1).end()
          + allEntries.get(start).start()) / 2.0;
    }
    double endLoc;
    // end is exclusive, so end == size means the last entry closes the segment at its own end; any
    // other end uses the same gap or midpoint rule as starts.
    if (end == allEntries.size()) {
      endLoc = allEntries.get(end - 1).end();
    } else if (allEntries.get(end - 1).end() > allEntries.get(end).start()) {
      endLoc = (allEntries.get(end - 1).getRegion().midpoint()
          + allEntries.get(end).getRegion().midpoint()) / 2.0;
    } else {
      endLoc = (allEntries.get(end - 1).end()
          + allEntries.get(end).start()) / 2.0;
    }

    try {
      return ChromosomeRegion.create(chrom,
          startLoc,
          endLoc);
    } catch (DataCheckException dce) {
      // DataCheckException is checked, so it is wrapped in the unchecked CompletionException to
      // fit this method's signature.
      throw new CompletionException(dce);
    }
  }
}
