package legacy.bd.nexus.io.indexed;

import legacy.bd.util.Pair;

/** Used to provide access to a sampled genome (chunked into numbered entries of some specified
 * size (bpPerEntry)).  Entries are keyed by index: [0, bpPerEntry) is index 0, etc.
 */
public interface SampledGenomeIndex {
    /** Return # basepairs per entry
     * 
     * @return bases per entry
     */
    public int bpPerEntry();
  
    /** Gets summary values between points.  Real data is at location determined by 
     * index and the return offset.  Returned values may start before start (but not more unvisualizable sample)
     * or end after end
     * 
     * @param startChrom start chromosome
     * @param startPos start position
     * @param endChrom end chromosome
     * @param endPos end position
     * @return pair of offset and values between start and end, e.g. input values might be [0,5)
     * and [10,25) for offset 0.  [0,10) ==&lt; index 0, [10,20) ==&lt; index 1.
     */
    public Pair<Integer,float[][]> readSection(int startChrom, double startPos, 
                          int endChrom, double endPos);
    
    /** Gets summary values between chromosome extents
     * 
     * @param chrom chromosome
     * @param startPos start position
     * @param endPos end position
     * @return pair of offset (# indices on this chromosome stripped off), values
     */
    public Pair<Integer,float[]> readSection(int chrom, double startPos, 
                              double endPos);

}
