package legacy.bd.nexus.query;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Represents a table-entry's response to a query.
 */
public class QueryInfo<T> {
  /**
   * Keyed by query target and giving the matched region for each.
   */
  public final Map<T, ChromosomeRegion> locations;
  /**
   * Holds the query entries that had no match.
   */
  public final List<String> missing;
  /**
   * Initially false, set to true if no more data is expected.
   */
  public boolean completelyCovered;

  QueryInfo(Map<T, ChromosomeRegion> locs, List<String> misses) {
    locations = locs;
    missing = misses;
  }
}
