package legacy.bd.cgh;

import java.text.NumberFormat;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

/**
 * A region on one chromosome of an organism, given by chromosome index, start and end. Start and end
 * are swapped when given in reverse. The text form is "chr5:4321-5678", which create(String) parses back.
 */
public class ChromosomeRegion implements ChromInterval, Comparable<ChromosomeRegion> {

	/** The organism used where none is given; set when a project is opened. */
	private static OrganismInfo staticOrganism;

	/** In demo mode the positions are hidden from the text form. */
	public static boolean maskWhenDisplaying = false;

	/**
	 * May be null when no organism was set; chromName() then falls back to "chr" plus the index.
	 */
	private final OrganismInfo organism;
	private final int chromosome;
	private final double start, end;

	public ChromosomeRegion(OrganismInfo organism, int chromosome, double start, double end) {
		this.organism = organism;
		this.chromosome = chromosome;
		// Reversed bounds are swapped, so start <= end always holds and width() is never negative;
		// e.g. (5678, 4321) is stored as 4321-5678.
		if(end < start) {
			this.start = end;
			this.end = start;
		} else {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Takes the static organism as it is at construction; a later setOrganism does not change this
	 * region.
	 */
	public ChromosomeRegion(int chromosome, double start, double end) {
		this(staticOrganism, chromosome, start, end);
	}

	// STATIC ORGANISM AND LOOKUPS

	public static void setOrganism(OrganismInfo org) {
		// Shared by all regions built without an organism. chromosomeNames, getInfo, chrToIndex
		// and chrToIndexWithCheck call it directly, so it must be set first; create(String)
		// returns null instead.
		staticOrganism = org;
	}

	public static OrganismInfo getStaticOrganism() {
		return staticOrganism;
	}

	public static String[] chromosomeNames() {
		return staticOrganism.chromosomeNames();
	}

	public static String chromName(int chromosome) {
		return chromName(staticOrganism, chromosome);
	}

	/**
	 * With no organism the name is built from the index, e.g. 5 gives "chr5".
	 */
	public static String chromName(OrganismInfo org, int chromosome) {
		if(org == null)
			return "chr" + chromosome;
		return org.getChromosomeByNumber(chromosome);
	}

	public static ChromosomeInfo getInfo(int chromosome) {
		return staticOrganism.getChromosome(chromosome);
	}

	/**
	 * Throws IllegalArgumentException for a name the current organism does not know.
	 */
	public static int chrToIndex(String name) {
		return staticOrganism.getChromosomeIndex(name);
	}

	public static int chrToIndexWithCheck(String name) throws DataCheckException {
		return chrToIndexWithCheck(staticOrganism, name);
	}

	public static int chrToIndexWithCheck(OrganismInfo org, String name) throws DataCheckException {
		// Checked first so an unknown name is reported as a DataCheckException.
		if(!org.isValidChromosomeName(name))
			throw new DataCheckException("Unknown chromosome: " + name);
		return org.getChromosomeIndex(name);
	}

	// CREATION

	public static ChromosomeRegion create(String chrom, double start, double end) throws DataCheckException {
		return create(staticOrganism, chrom, start, end);
	}

	private static ChromosomeRegion create(OrganismInfo org, String chrom, double start, double end) throws DataCheckException {
		return new ChromosomeRegion(org, chrToIndexWithCheck(org, chrom), start, end);
	}

	/**
	 * Parses the text form, e.g. "chr5:4321-5678" (commas in the numbers are allowed) or a single
	 * position "chr5:4321". Returns null when the text is not a region of the current organism.
	 */
	public static ChromosomeRegion create(String text) {
		return create(staticOrganism, text);
	}

	public static ChromosomeRegion create(OrganismInfo org, String text) {
		if(text == null || org == null)
			return null;
		String s = text.trim();
		// The last colon splits name from positions. No colon, or one at the very start (no name),
		// gives null.
		int colon = s.lastIndexOf(':');
		if(colon <= 0)
			return null;
		String chrom = s.substring(0, colon).trim();
		// Commas go before the dash search, so "4,321-5,678" becomes "4321-5678".
		String pos = s.substring(colon + 1).replace(",", "").trim();
		// The search starts at 1 so a minus sign on the start is not taken as the separator;
		// "-100-200" gives -100 and 200.
		int dash = pos.indexOf('-', 1);
		try {
			double st, e;
			if(dash < 0) {
				// A single position gives a zero-width region.
				st = e = Double.parseDouble(pos);
			} else {
				st = Double.parseDouble(pos.substring(0, dash).trim());
				e = Double.parseDouble(pos.substring(dash + 1).trim());
			}
			// The constructor swaps reversed bounds, so "chr5:5678-4321" gives the same region as
			// "chr5:4321-5678".
			return create(org, chrom, st, e);
		} catch(NumberFormatException nfe) {
			return null;
		} catch(DataCheckException dce) {
			return null;
		}
	}

	// COMPARISON

	/**
	 * Orders by chromosome, then start, then end.
	 */
	public static int compareIntervals(ChromInterval a, ChromInterval b) {
		// Chromosomes are ordered by index, not by name.
		if(a.chromosome() != b.chromosome())
			return a.chromosome() < b.chromosome() ? -1 : 1;
		int rc = Double.compare(a.start(), b.start());
		if(rc != 0)
			return rc;
		return Double.compare(a.end(), b.end());
	}

	public int compareTo(ChromosomeRegion o) {
		return compareIntervals(this, o);
	}

	/**
	 * The organism is not compared, matching compareIntervals and hashCode.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof ChromosomeRegion))
			return false;
		ChromosomeRegion r = (ChromosomeRegion) o;
		return chromosome == r.chromosome && start == r.start && end == r.end;
	}

	public int hashCode() {
		return chromosome * 31 + (Double.hashCode(start) ^ Double.hashCode(end));
	}

	// ACCESSORS

	public int chromosome() { return chromosome; }
	public double start() { return start; }
	public double end() { return end; }
	/**
	 * E.g. 4321-5678 gives 4999.5.
	 */
	public double midpoint() { return (start + end) / 2.0; }
	/**
	 * Same as length(); 4321-5678 gives 1357.
	 */
	public double width() { return end - start; }
	public double length() { return end - start; }
	public OrganismInfo getOrganism() { return organism; }

	public String chromName() {
		return chromName(organism, chromosome);
	}

	/**
	 * True when the two regions share a chromosome and at least one position.
	 */
	public boolean overlaps(ChromInterval other) {
		// Both ends are closed, so 100-200 and 200-300 overlap.
		return chromosome == other.chromosome() && start <= other.end() && other.start() <= end;
	}

	/**
	 * True when the other region lies wholly within this one.
	 */
	public boolean contains(ChromosomeRegion other) {
		return chromosome == other.chromosome && start <= other.start && other.end <= end;
	}

	/**
	 * Only the other region's midpoint has to fall inside, ends included.
	 */
	public boolean containsMidpoint(ChromosomeRegion other) {
		double m = other.midpoint();
		return chromosome == other.chromosome && start <= m && m <= end;
	}

	/**
	 * True when this region's midpoint comes before the given position in genome order.
	 */
	public boolean midPointLt(int chr, double pos) {
		// Positions are compared only on the same chromosome; a lower chromosome index always
		// comes first.
		return chromosome < chr || (chromosome == chr && midpoint() < pos);
	}

	// TEXT

	/**
	 * A whole number with grouping, e.g. 1234567 gives "1,234,567".
	 */
	public static String format(long value) {
		// Grouping follows the default locale; the separator is not always a comma.
		return NumberFormat.getIntegerInstance().format(value);
	}

	public String toString() {
		// Only the chromosome name is shown.
		if(maskWhenDisplaying)
			return chromName() + ":xxx-xxx";
		// Bounds are rounded, so 4321.6 prints as 4322 and fractional bounds do not survive
		// create(String).
		return chromName() + ":" + Math.round(start) + "-" + Math.round(end);
	}
}
