/*
 * Merges the regions of a valued list into their union and returns one region per cluster
 * separated by a gap.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;

public class CNVUtil {
  public static ArrayList<ChromosomeRegion>
  buildCoverageRegions(ValuedRegionList cnvList)
  {
    ArrayList<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>(cnvList.size());
    // An empty list returns an empty result before the iterator's first next call.
    if(cnvList.size() == 0)
      return result;
    List<ChromosomeRegion> cnvRegions =
        ValuedRegionLists.extractRegions(cnvList,
            ValuedRegionLists.compByStart);
    Iterator<ChromosomeRegion> regionIterator
        = cnvRegions.iterator();
    ChromosomeRegion currentRegion = regionIterator.next();
    // Every merged region gets chromosome -1, and chromosome is never checked, so regions from
    // different chromosomes merge if their coordinates overlap.
    final int chromosome = -1;
    double start = currentRegion.start();
    double end = currentRegion.end();
    while(regionIterator.hasNext()) {
      currentRegion = regionIterator.next();
      // Touching counts as overlap: in start order, [1,5], [5,7] and [10,12] become [1,7] and
      // [10,12].
      if(currentRegion.start() <= end) {
        if(end < currentRegion.end())
          end = currentRegion.end();
      } else {
        result.add(new ChromosomeRegion(cnvList.getOrganism(), chromosome,
            start, end));
        start = currentRegion.start();
        end = currentRegion.end();
      }
    }

    result.add(new ChromosomeRegion(cnvList.getOrganism(), chromosome,
        start, end));
    return result;
  }
}
