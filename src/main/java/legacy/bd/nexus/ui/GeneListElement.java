package legacy.bd.nexus.ui;

import java.awt.Point;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;

/**
 * <tt>ListElement</tt> representing a variable gene list.
 */
public class GeneListElement extends AbstractGeneListElement {

    /** All genes available, among all chromosome. */
	protected final ValuedGenome<String> entries;

	// Values from entries for the current chromosome, or all of them when no chromosome is set:
    protected ValuedRegionList<String> currentValues;

	/** Constructs a gene list element
     * @param org the organism to use for converting from continuous to chromosomal regions.
     * @param geneEntries the genes from which to translate.
	 */
    public GeneListElement(OrganismInfo org, ValuedGenome<String> geneEntries) {
		super(org);
        entries = geneEntries;
        currentValues = entries.allRegions();
	}

    /**
     * {@inheritDoc}
     * For genes, the chromosome structures are ValuedRegion containing a String value representing the gene name.
     */
    @Override
    protected void setChromosomeStructures() {
        // With no chromosome set, the whole genome is searched and positions are continuous across
        // chromosomes.
        if (chrom==null) {
            currentValues = entries.allRegions();
        } else {
            currentValues = entries.get(chrom);
        }
    }

    /**
     * {@inheritDoc}
     * For genes this searches the current values by position.
     */
    @Override
    protected Point getInterval(String startChrom, double startLoc, String endChrom, double endLoc) {
        try {
            return getInterval(currentValues, startChrom, startLoc, endChrom, endLoc);
        } catch (DataCheckException ex) {
            return null;
        }
    }

    /**
     * Finds the index range of the regions overlapping the given positions.
     *
     * @param vals the sorted regions to search
     * @param chrLow the chromosome of the low position
     * @param low the low position
     * @param chrHigh the chromosome of the high position
     * @param high the high position
     *
     * @return the lowest and highest indices as a point
     */
    private static <T> Point getInterval(ValuedRegionList vals, String chrLow, double low, String chrHigh, double high) throws DataCheckException {
        int chrLowInd = ChromosomeRegion.chrToIndex(chrLow);
        int chrHighInd = ChromosomeRegion.chrToIndex(chrHigh);
        int lowInd = vals.binarySearch(ValuedRegions.create(chrLow,low,low,null));
        // A missing key gives -(insertionPoint)-1 from the binary search; this recovers the
        // insertion point.
        if (lowInd<0) lowInd = -lowInd - 1;
        int lowest = lowInd;
        // The search walks backward while still on the low chromosome, so that earlier regions
        // whose ends reach past low are included.
        while (lowInd>0) {
            lowInd--;
            if (vals.get(lowInd).chromosome()!=chrLowInd) break;
            if (vals.get(lowInd).end()>=low) lowest = lowInd;
        }

        int highInd = vals.binarySearch(ValuedRegions.create(chrHigh,high,high,null));
        if (highInd<0) highInd = -highInd-1;
        int highest = highInd;
        // The search walks forward while still on the high chromosome; highInd is incremented
        // before it is recorded, so highest is one past the last region that starts at or before
        // high.
        while (highInd<vals.size()) {
            if (vals.get(highInd).chromosome()!=chrHighInd) break;
            if (vals.get(highInd++).start()<=high) highest = highInd;
        }
        return new Point(lowest,highest);
    }

    /**
     * Finds the gene with the same location as the argument.
     * If no such gene exists, this returns null.
     */
    public ValuedRegion<String> getRegion(ValuedRegion<String> vr) {
        int index = currentValues.binarySearch(vr);
        // Only an exact match on location counts; insertion points come back negative and are
        // rejected here.
        if (index>=0 && index<currentValues.size()) {
            return currentValues.get(index);
        }
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getClosest(String chrom, double pos) {
        int chromosome = ChromosomeRegion.chrToIndex(chrom);
        return ValuedRegionLists.getClosest(currentValues, chromosome, pos);
    }


    /**
     * Convert the position to a chromosome.
     * @param x the position
     * @return the name of the chromosome associated with the position.
     */
    private String findChrom(double x) {
        // Negative positions are clamped, so they map to the chromosome with the smallest offset.
        if (x<0.0) x = 0.0;
        double best = Double.NEGATIVE_INFINITY;
        String bestChr = null;
        for (String chr : organism.chromosomeNames()) {
        	double score = organism.offset(chr);
        	// The chosen chromosome has the largest offset that does not exceed x, which is the
        	// chromosome that contains x.
        	if (best < score && score <= x) {
        		best = score;
        		bestChr = chr;
        	}
        }
        return bestChr;
    }

    /**
      * {@inheritDoc}
      */
     @Override
     protected double startLoc(int ind) {
         ValuedRegion<String> gene = currentValues.get(ind);
         // The chromosome offset is added, so positions are comparable with continuous view
         // coordinates.
         return getBase(gene.getRegion().chromName())+gene.start();
     }

     /**
      * {@inheritDoc}
      */
     @Override
     protected double endLoc(int ind) {
         ValuedRegion<String> gene = currentValues.get(ind);
         return getBase(gene.getRegion().chromName())+gene.end();
     }

     /**
       * {@inheritDoc}
       */
     @Override
     protected String getValue(int ind) { return currentValues.get(ind).getValue(); }

     /**
       * {@inheritDoc}
       */
     @Override
     protected int currentSize() { return currentValues.size(); }

    /**
     * Returns the index of the specified region in the current values,
     * or -1 if it is not present.
     */
    public int indexOf(ValuedRegion<String> vr) {
        int index = currentValues.binarySearch(vr);
        if (index>=0 && index<currentValues.size()) {
            return index;
        }
        return -1;
    }

    /**
     * Finds the gene element closest to the specified location.
     * Return null when there is no gene strictly within the region of this location, +- tol.
     * @param x where to return genes
     * @param tol the tolerance around the location
     * @return the gene element or null.
     */
    public ValuedRegion<String> getClosestGeneRegion(double x, double tol) {
        if (currentSize()==0) return null; // Nothing to return

        String chr; int position;
        if (chrom!=null) {
            chr = chrom;
            // With a chromosome set, x is already relative to that chromosome and needs no offset
            // removed.
            position = (int)Math.round(x);
        } else {
            chr = findChrom(x);
            position = (int)Math.round(x - getBase(chr));
        }

        int ind = getClosest(chr, position);
        // The closest gene is returned only when x lies within its extent widened by tol on each
        // side.
        if (ind>=0 && startLoc(ind)-tol<=x && x<=endLoc(ind)+tol) {
            return currentValues.get(ind);
        }
        return null;
    }
}
