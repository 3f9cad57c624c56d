/*
 * Groups a gene region with its transcript, direction text and exon regions in final fields for
 * package-internal use; the fields keep the references passed in.
 */
package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

class GeneExonRowData {
  final ValuedRegion<String> geneRegion;
  final String transcript;
  final String direction;
  final ValuedRegionList<String> exons;

  GeneExonRowData(ValuedRegion<String> region,
                  String transcript,
                  String direction,
                  ValuedRegionList<String> exonRegions) {
    this.geneRegion = region;
    this.transcript = transcript;
    this.direction = direction;
    this.exons = exonRegions;
  }

  /**
   * Factory that simply calls the constructor with the same four arguments in the same order.
   */
  public static GeneExonRowData create(ValuedRegion<String> region,
                                       String transcript,
                                       String direction,
                                       ValuedRegionList<String> exonRegions) {
    return new GeneExonRowData(region, transcript, direction, exonRegions);
  }
}
