package legacy.bd.cgh.model;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The PAR region data of an organism without pseudo-autosomal region information: no region is a
 * PAR region, and every range stays whole.
 */
public class EmptyPARRegionData implements PARRegionData {
	private final OrganismInfo organism;

	public EmptyPARRegionData(OrganismInfo organism) {
		this.organism = organism;
	}

	public boolean hasPARRegions() {
		return false;
	}

	public boolean isPARRegion(String chrom, double start, double end) {
		return false;
	}

	public boolean isPARChromosome(String chromName) {
		return false;
	}

	public ChromosomeRegion[] getXYPARRegions(double position) {
		return new ChromosomeRegion[0];
	}

	public ChromosomeRegion[] splitRangeIntoPARAndNonPARRegions(String chrom, double start, double end) {
		// The whole range is returned as one region, unsplit.
		return new ChromosomeRegion[] {
			new ChromosomeRegion(organism, organism.getChromosomeIndex(chrom), start, end) };
	}

	public <T> ValuedRegionList<T> splitIntoPARAndNonPARRegions(ValuedRegionList<T> regions) {
		// Returns the given list itself, so a change to the result changes the input.
		return regions;
	}

	/**
	 * X and Y have no PAR regions here; any other chromosome is one non-PAR region.
	 */
	public ChromosomeRegion[] getParRegions(String chromName) {
		ChromosomeInfo chrom = organism.getChromosome(chromName);
		// X and Y get no regions. Any other chromosome gets its full span from minStart to maxEnd.
		if (chrom.isXorY())
			return new ChromosomeRegion[0];
		return new ChromosomeRegion[] {
			new ChromosomeRegion(organism, organism.getChromosomeIndex(chromName), chrom.minStart, chrom.maxEnd) };
	}
}
