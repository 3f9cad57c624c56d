package legacy.bd.nexus.io.indexed;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/** Interface for data that is can be indexed by genomic location alone
 *
 * @param <T> type of the stored values
 */
public interface GenomeIndex<T> {
  /** Get values for an interval on the genome
   * 
   * @param startChrom start chromosome
   * @param startPos start position on chromosome
   * @param endChrom end chromosome
   * @param endPos end position on chromosome
   * @return the values found in the file in the interval, including data
   * from the bookends (closest record before the start and closest record after the end)
   */
  public ValuedRegionList<T> readRegion(int startChrom, double startPos, int endChrom, 
        double endPos, OrganismInfo organism);
  
  /** Get values for a specific region of one chromosome
   * 
   * @param chrom Chromosome from which to read values
   * @param startPos Start of the interval to read.  Note that a bookend of at 
   * least one value will be included outside of the interval, if available.
   * @param endPos End of the interval to read.  Note that a bookend of at least 
   * one value will be included outside of the interval, if available.
   */
  public ValuedRegionList<T> readRegion(int chrom, double startPos, double endPos, 
            OrganismInfo organism);
  
  
}
