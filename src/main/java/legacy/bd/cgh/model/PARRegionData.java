package legacy.bd.cgh.model;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Holder of Pseudo Autosomal region data. Regions will be retrieved and exposed according to the ChromosomeInfo structure of a
 * particular organism. Some organisms might not have this information. In such a case, an empty instance should be provided.
 * 
 */
public interface PARRegionData {

    /**
     * When false, the other methods here are expected to give results as if no PAR regions exist.
     */
    public boolean hasPARRegions();

    /**
     * Returns true if given location represents one of the Pseudo Autosomal Regions. [start, end]
     */
    public boolean isPARRegion(String chrom, double start, double end);

    /**
     * Returns true if given chromosomeName names a chromosome that contains at least one pseudo-autosomal region.
     */
    public boolean isPARChromosome(String chromName);

    /**
     * Returns possible PAR regions on X/Y chromosomes for a given position (either on X or Y chromosome).
     */
    public ChromosomeRegion[] getXYPARRegions(double position);

    /**
     * Splits possibility overlapping PAR region (which has two disjoint regions from X/Y chromosome) and non-PAR region
     * into actual region/subregions.
     *
     * @param chrom chromosome name
     * @return array of subregions,if PAR region or region does not exists it will return the same interval as sitting in a single array
     */
    public ChromosomeRegion[] splitRangeIntoPARAndNonPARRegions(String chrom, double start, double end);

     /**
     * Splits all intervals in the list in order to take into account existence of PAR region on Y chromosome.
     *
     */
    public <T> ValuedRegionList<T> splitIntoPARAndNonPARRegions(ValuedRegionList<T> regions);

    /**
     * For chromosome X or Y will return PAR regions (if any), in other case will return non PAR region.
     */
    ChromosomeRegion[] getParRegions(String chromName);
}
