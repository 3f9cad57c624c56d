/*
 * Turns per-probe values into segments along each chromosome. segment first merges probes whose
 * midpoints sit within a base of each other through the subclass's aggregate. Then, for each
 * chromosome the organism knows, it splits at the centromere, at PAR boundaries and at gaps wider
 * than maxConsecutiveProbeSpacing, and hands each piece to the subclass's basicSegment. Finally it
 * either shrinks segment bounds to inner probe midpoints or trims touching ends by one base.
 * initialize runs once on the merged probes before any chromosome, and progress advances per
 * chromosome.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public abstract class AbstractSegmenter<From, To>
{
  /**
   * The maximum spacing allowed between two adjacent probes in the same segment. If more, the segment
   * must be broken in two at this point.
   */
  protected final double maxConsecutiveProbeSpacing;

  /**
   * The minimum number of probes in a segment. Ones with less than this should be removed from the segmentation.
   */
  protected final int minProbePerSegment;

  /**
   * When true, segment prints elapsed seconds; it is static and false here, so nothing is printed.
   */
  private static boolean timing = false;
  /**
   * Picks which of the two final boundary adjustments segment applies; set from innerProbeBound.
   */
  private boolean shrink = false;

  private static final int SINGLE_BASE_SHIFT = 1;

  public AbstractSegmenter(double maxConsecutiveProbeSpacingp, int minProbePerSegmentp, boolean innerProbeBound)
  {
    maxConsecutiveProbeSpacing = maxConsecutiveProbeSpacingp;
    minProbePerSegment = minProbePerSegmentp;
    shrink = innerProbeBound;
  }

  /**
   * Hook called once with all merged probes before per-chromosome segmentation; the base version
   * does nothing.
   */
  protected void initialize(ValuedGenome<From> probes)
  {
  }

  /** Segments the given probes chromosome by chromosome. */
  public ValuedRegionList<To> segment(OrganismInfo organism, ValuedRegionList<From> probes, Progress progress) throws CancelledException
  {
    ValuedGenome<From> combined = combine(probes);

    long start = System.currentTimeMillis();
    initialize(combined);

    ValuedRegionListBuilder<To> result = ValuedRegionLists.create(organism);

    // Chromosomes go in ascending index order, so the result list is built in that order.
    List<Integer> chromosomes = new ArrayList<Integer>(combined.availableChromosomes());
    Collections.sort(chromosomes);

    // Each chromosome adds an equal share to progress, even when it is skipped below; 4
    // chromosomes give 0.25, 0.5, 0.75, 1.0.
    double scale = 1.0 / chromosomes.size();
    double current = 0;
    for (Integer chrom : chromosomes)
    {
      // Cancellation is checked only between chromosomes, so a chromosome in progress finishes
      // before CancelledException is thrown.
      if (progress.isCancelled()) throw new CancelledException();

      ChromosomeInfo chromInfo = organism.chromosomes()[chrom];
      // Chromosomes that have probes but no entry in the organism produce no segments.
      if (chromInfo != null) // make sure we have this chromosome in organism
      {
        ValuedRegionList<From> combinedOfChr = combined.get(chrom);
        ValuedRegionList<To> segmentsOfChr = computeSegments(combinedOfChr, chromInfo.minStart,
            chromInfo.centromereLocation(), chromInfo.size, chromInfo.name);

        // Inner-probe bounds when shrink is set; otherwise touching neighbours are trimmed one
        // base, with the chromosome size as upper bound.
        if (shrink)
          result.addAll(adjustSegmentsBoundariesToInnerProbes(segmentsOfChr, combinedOfChr, organism));
        else
          result.addAll(generateNonOverlappingSegments(segmentsOfChr, chromInfo.size));
      }

      current += scale;
      progress.setProgress(current);
    }

    if (timing)
    {
      long now = System.currentTimeMillis();
      System.out.println("seg time: " + ((double) (now - start) / 1000.0));
    }

    return result.extract();
  }

  /** Aggregates the values of regions whose midpoints lie within one base of each other on the same chromosome. */
  public ValuedGenome<From> combine(ValuedRegionList<From> vals)
  {
    ValuedRegionListBuilder<From> aggregates = ValuedRegionLists.create(vals.getOrganism(), vals.size());
    ArrayList<ValuedRegion<From>> sortedVals = new ArrayList<>(vals.size());
    vals.iterator().forEachRemaining(sortedVals::add);
    // Sorting by chromosome, then midpoint, puts probes that may merge next to each other; start
    // and end break ties between equal midpoints.
    sortedVals.sort(preciseMidpointComparator());
    for (int i = 0, next; i < vals.size(); i = next)
    {
      ValuedRegion<From> firstRegion = sortedVals.get(i);
      int start = i;
      next = i + 1;
      double minStart = firstRegion.start();
      double maxEnd = firstRegion.end();
      // Each region is compared with the one just before it (start trails next by one), so a chain
      // of midpoints 100, 100.6, 101.2 merges into one group although its ends are 1.2 apart.
      while (next < sortedVals.size() && midpointsOverlap(sortedVals.get(start), sortedVals.get(next)))
      {
        minStart = Math.min(minStart, sortedVals.get(next).start());
        maxEnd = Math.max(maxEnd, sortedVals.get(next).end());
        start++;
        next++;
      }

      // aggregate covers sortedVals i..next-1; a null result drops the group, otherwise the merged
      // region spans the members' smallest start to largest end on the first region's chromosome.
      From agg = aggregate(sortedVals, i, next);
      if (agg != null)
        aggregates.add(ValuedRegions.create(vals.getOrganism(), firstRegion.chromosome(), minStart, maxEnd, agg));
    }
    return new ValuedGenome<>(aggregates.extract());
  }

  private Comparator<ValuedRegion<From>> preciseMidpointComparator()
  {
    return Comparator.<ValuedRegion<From>>comparingInt(ChromInterval::chromosome)
        .thenComparingDouble(ChromInterval::midpoint)
        .thenComparingDouble(ChromInterval::start)
        .thenComparingDouble(ChromInterval::end);
  }

  private boolean midpointsOverlap(ValuedRegion<From> r1, ValuedRegion<From> r2)
  {
    // Strictly under one base: midpoints 100 and 101 do not merge.
    return r1.chromosome() == r2.chromosome() && Math.abs(r1.midpoint() - r2.midpoint()) < 1;
  }

  protected abstract From aggregate(ArrayList<ValuedRegion<From>> vals, int start, int next);

  /**
   * Cuts probes into runs wherever one probe's end to the next one's start exceeds
   * maxConsecutiveProbeSpacing, then drops runs with fewer than minProbePerSegment probes. With
   * spacing 1000 and gaps 200, 5000, 300 over four probes, runs of 2 and 2 result; with a minimum
   * of 3 both are removed.
   */
  private List<ValuedRegionList<From>> split(ValuedRegionList<From> values)
  {
    List<ValuedRegionList<From>> entries = new ArrayList<>();
    // break into chunks with no huge gaps between probes
    int current = 0;
    for (int i = 1; i < values.size(); i++)
      if (values.get(i).start() - values.get(i - 1).end() > maxConsecutiveProbeSpacing)
      {
        entries.add(values.getSubList(current, i));
        current = i;
      }
    // Adds the trailing run; for empty input current and size are both 0, so nothing is added.
    if (current < values.size())
      entries.add(values.getSubList(current, values.size()));
    // and remove small segments
    for (Iterator<ValuedRegionList<From>> entryIter = entries.iterator(); entryIter.hasNext(); )
      if (entryIter.next().size() < minProbePerSegment) entryIter.remove();
    return entries;
  }

  private ValuedRegionList<To> computeSegments(ValuedRegionList<From> values, int chrStart, double centromere,
                                               double size, String chromName)
  {
    // With a finite centromere the two parts from partition are segmented separately, bounded by
    // chrStart..centromere and centromere..size, so no segment crosses it; otherwise the whole
    // chromosome is one range from chrStart to size.
    if (Misc.isFinite(centromere))
    {
      Pair.Of<ValuedRegionList<From>> split = values.partition(centromere);
      ValuedRegionListBuilder<To> result = ValuedRegionLists.create(values.getOrganism());
      result.addAll(computeArmSegments(split.first, chrStart, centromere, chromName));
      result.addAll(computeArmSegments(split.second, centromere, size, chromName));
      return result.extract();
    }
    else
      return computeArmSegments(values, chrStart, size, chromName);
  }

  /**
   * low and high bound only the first and last run; inner runs are bounded by their own first
   * probe start and last probe end, leaving the gaps between runs uncovered.
   */
  private ValuedRegionList<To> applySegementation(ValuedRegionList<From> values, double low, double high)
  {
    List<ValuedRegionList<From>> groups = split(values);

    ValuedRegionListBuilder<To> result = ValuedRegionLists.create(values.getOrganism());
    for (int groupInd = 0; groupInd < groups.size(); groupInd++)
    {
      ValuedRegionList<From> groupedValues = groups.get(groupInd);
      double start = groupInd == 0 ? low : groupedValues.get(0).start();
      double end = groupInd == groups.size() - 1 ? high : groupedValues.get(groupedValues.size() - 1).end();
      result.addAll(basicSegment(groupedValues, start, end));
    }

    return result.extract();
  }

  /**
   * Segments one gap-free run; start and end are the limits the first and last segment may stretch
   * to.
   */
  protected abstract ValuedRegionList<To> basicSegment(ValuedRegionList<From> values, double start, double end);


  protected ValuedRegionList<To> computeArmSegments(ValuedRegionList<From> allValues, double low, double high,
                                                    String chromName)
  {
    // Check if we're analyzing a PAR chromosome.
    OrganismInfo org = allValues.getOrganism();

    // On PAR-bearing chromosomes the range is cut into PAR and non-PAR regions and each is
    // segmented alone, bounded by its own first and last probe, so no segment spans a PAR boundary
    // and regions without probes produce nothing.
    if (org.getPARRegionData().isPARChromosome(chromName) && org.getPARRegionData().hasPARRegions())
    {
      ValuedRegionListBuilder<To> result = ValuedRegionLists.create(allValues.getOrganism());
      // apply the segmentation on PAR and non-PAR areas separately.
      ChromosomeRegion[] regions = org.getPARRegionData().splitRangeIntoPARAndNonPARRegions(chromName, low, high);

      for (ChromosomeRegion region : regions)
      {
        ValuedRegionList<From> regionProbes = ValuedRegionLists.getInside(allValues, region);

        if (regionProbes.size() > 0)
          result.addAll(applySegementation(regionProbes, regionProbes.get(0).start(), regionProbes.get(regionProbes.size() - 1).end()));
      }

      return result.extract();
    }
    else
      return applySegementation(allValues, low, high);
  }

  /**
   * End 5000 with high 9000 becomes 4999; an end equal to high stays at high.
   */
  private static double getBaseAdjustedEnd(double end, double high)
  {
    // allow an adjustment of one base to match resolutions. if end is at the upper bound we allow for full value
    return end == high ? high : end - SINGLE_BASE_SHIFT;
  }

  private static boolean isLastSegment(int current, int size)
  {
    return current == size - 1;
  }

  private static <To> boolean overlapsNextSegment(ValuedRegion<To> current, ValuedRegion<To> next)
  {
    return current.end() == next.start();
  }

  /**
   * A segment whose end equals the next segment's start gets its end pulled back one base:
   * [100,500] then [500,900] become [100,499] and [500,900]. The last segment and segments
   * followed by a gap keep their end.
   */
  public static <To> ValuedRegionList<To> generateNonOverlappingSegments(ValuedRegionList<To> segmentsOfChr, double high)
  {
    ValuedRegionListBuilder<To> result = ValuedRegionLists.create(segmentsOfChr.getOrganism());

    int i = 0;
    for (ValuedRegion<To> vr : segmentsOfChr)
    {
      boolean overlapsNextSegment = !isLastSegment(i, segmentsOfChr.size()) && overlapsNextSegment(vr, segmentsOfChr.get(i + 1));
      double adjustedEnd = overlapsNextSegment ? getBaseAdjustedEnd(vr.end(), high) : vr.end();
      result.add(ValuedRegions.create(vr.getOrganism(), vr.chromosome(), vr.start(), adjustedEnd, vr.getValue()));
      i++;
    }
    return result.extract();
  }

  protected ValuedRegionList<To> combineNeighbors(ValuedRegionList<From> values, List<To> segments,
                                                  double low, double high)
  {
    ValuedRegionListBuilder<To> result = ValuedRegionLists.create(values.getOrganism());
    // Groups consecutive entries that are equal by equals into runs i..next-1; segments is read at
    // the same indices as values, one entry per probe.
    for (int i = 0, next; i < segments.size(); i = next)
    {
      for (next = i + 1; next < segments.size() && segments.get(i).equals(segments.get(next)); next++)
        ;

      // Boundaries stop halfway to neighbouring runs, so a run dropped below leaves a gap between
      // its neighbours.
      SegBounds boundaries = decideSegmentBoundaries(values, i, next, low, high, maxConsecutiveProbeSpacing);
      double start = boundaries.start;
      double end = boundaries.end;
      // Runs shorter than minProbePerSegment, or whose getSegmentValue is null, add nothing.
      if (next - i >= minProbePerSegment)
      {
        To segment = getSegmentValue(values, segments, i, next);
        if (segment != null)
          result.add(ValuedRegions.create(values.getOrganism(), values.get(i).chromosome(), start, end, segment));
      }
    }
    return result.extract();
  }

  public static class SegBounds
  {
    public final double start;
    public final double end;

    SegBounds(double start, double end)
    {
      this.start = start;
      this.end = end;
    }
  }

  public static SegBounds decideSegmentBoundaries(
      ValuedRegionList<?> values, int i, int next, double minSegStart, double maxSegEnd,
      double maxConsecutiveProbeSpacing)
  {
    double start;

    // The first run starts at its first probe, pulled back to minSegStart when that probe lies
    // within maxConsecutiveProbeSpacing of it; later runs start halfway to the previous probe,
    // using the average of midpoints when the two probes overlap and the middle of the gap
    // otherwise.
    if (i == 0) // first group -- adjust to segment start
    {
      start = (values).get(i).start();
      if (minSegStart + maxConsecutiveProbeSpacing > start) start = minSegStart;
    }
    else if ((values).get(i - 1).end() > (values).get(i).start())
      start = ((values).get(i - 1).midpoint() + (values).get(i).midpoint()) / 2;
    else
      start = ((values).get(i - 1).end() + (values).get(i).start()) / 2;

    double end;
    // Mirrors the start rule: the last run may stretch to maxSegEnd, and other runs end halfway to
    // the next probe.
    if (next == (values).size()) // last group -- adjust to segment end
    {
      end = (values).get(next - 1).end();
      if (end + maxConsecutiveProbeSpacing > maxSegEnd) end = maxSegEnd;
    }
    else if ((values.get(next - 1)).end() > (values.get(next)).start())
      end = (values.get(next - 1).midpoint() + (values).get(next).midpoint()) / 2;
    else
      end = (values.get(next - 1).end() + (values).get(next).start()) / 2;

    // Rounding keeps neighbours apart: starts round up and an integral end before the last run
    // drops one base. A shared boundary of 1100 gives a left end of 1099 and a right start of
    // 1100; 1100.5 gives 1100 and 1101.
    start = Math.ceil(start);
    // The last run's end is only floored, since no neighbour follows it.
    if (end == Math.round(end) && next != (values).size()) end -= 1.0f;
    else end = Math.floor(end);
    return new SegBounds(start, end);
  }


  protected abstract To getSegmentValue(ValuedRegionList<From> values, List<To> segments, int start, int end);

  /**
   * Replaces each segment's bounds with the midpoints of the first and last merged probe inside
   * it. Segments and probes are walked together, and the probe cursor resumes after the previous
   * segment's last probe, so both lists must be sorted by position on one chromosome.
   */
  public static <To, From> ValuedRegionList<To> adjustSegmentsBoundariesToInnerProbes(
      ValuedRegionList<To> segmentsOfChr, ValuedRegionList<From> combinedOfChr, OrganismInfo organism)
  {
    int probeInd = 0;
    // All adjusted segments take the first segment's chromosome; -1 appears only when there are no
    // segments, and then the loop does not run.
    int chromosome = segmentsOfChr.size() > 0 ? segmentsOfChr.get(0).chromosome() : -1;
    ValuedRegionListBuilder<To> adjustedSegments = ValuedRegionLists.create(organism, segmentsOfChr.size());
    // adjust
    for (int segmentInd = 0; segmentInd < segmentsOfChr.size(); segmentInd++)
    {
      // variables to find segment start and end
      double start = segmentsOfChr.get(segmentInd).start();
      double end = segmentsOfChr.get(segmentInd).end();
      To value = segmentsOfChr.get(segmentInd).getValue();

      // find segment start -- start index of probes within this segment
      double adjustedStart = start;
      // Skips probes whose midpoint is before the segment start; the first probe at or after it
      // gives the new start.
      while (combinedOfChr.get(probeInd).midpoint() < start)
      {
        probeInd++;
      }
      adjustedStart = combinedOfChr.get(probeInd).midpoint();

      // find segment end -- end index of probes within this segment
      double adjustedEnd = end;
      while (probeInd < combinedOfChr.size() && combinedOfChr.get(probeInd).midpoint() < end)
      {
        probeInd++;
      }
      // The cursor stops at the first probe at or past end and steps back one unless that midpoint
      // equals end exactly. Midpoints 10, 20, 30 with end 25 give 20; with end 30 they give 30.
      if (probeInd == combinedOfChr.size() || combinedOfChr.get(probeInd).midpoint() > end)
      {
        probeInd--;
      }
      adjustedEnd = combinedOfChr.get(probeInd).midpoint();

      adjustedSegments.add(ValuedRegions.create(organism, chromosome, adjustedStart, adjustedEnd, value));

      // Moves past this segment's last probe so the next segment's search begins after it.
      probeInd++;
    }
    return adjustedSegments.extract();
  }
}
