package legacy.bd.nexus.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;

/**
 * Finds the regions a search text names: a region ("chr5:100-200"), a range on the current
 * chromosome ("100-200"), a chromosome ("chr5"), a cytoband ("5q31" or "q31" on the current
 * chromosome), or the name of a gene, miRNA or probe.
 */
public class RegionSearch {
	/**
	 * Digits may contain commas ("1,000-2,000"), and a single position with no "-end" also
	 * matches.
	 */
	private static final Pattern RANGE = Pattern.compile("[0-9,]+(\\s*-\\s*[0-9,]+)?");
	/**
	 * The chromosome is optional, in which case the current one is used. The pattern is
	 * case-insensitive, so the arm letter is lowercased before lookup.
	 */
	private static final Pattern BAND = Pattern.compile("(?i)(chr)?([0-9XYM]*)([pq][0-9.]*)");

	private final Organism organism;

	public RegionSearch(Organism organism) {
		this.organism = organism;
	}

	/**
	 * The regions the text names, the first kind that matches deciding; empty when none.
	 * chromosome is the current chromosome, or null.
	 */
	public ChromosomeRegion[] getAnyMatchingRegion(String chromosome, String text) {
		// text must not be null; surrounding whitespace is ignored.
		String val = text.trim();
		if (val.length() == 0) {
			return new ChromosomeRegion[0];
		}
		// A full region is tried first, so "chr5:100-200" never falls through to the name lookups.
		ChromosomeRegion r = ChromosomeRegion.create(organism, val);
		if (r != null) {
			return new ChromosomeRegion[] {r};
		}
		// A bare range needs a current chromosome; without one it falls through to the later
		// kinds.
		if (chromosome != null && RANGE.matcher(val).matches()) {
			r = ChromosomeRegion.create(organism, chromosome + ":" + val);
			if (r != null) {
				return new ChromosomeRegion[] {r};
			}
		}
		ChromosomeInfo info = chromosomeInfo(val);
		if (info != null) {
			// A chromosome name selects the whole chromosome, from 0 to its size.
			return new ChromosomeRegion[] {new ChromosomeRegion(organism, organism.getChromosomeIndex(info.name), 0, info.size)};
		}
		Matcher m = BAND.matcher(val);
		if (m.matches()) {
			// With no chromosome in the text, the current chromosome is used; with neither, there
			// is no band match.
			ChromosomeInfo bandChrom = m.group(2).length() > 0 ? chromosomeInfo(m.group(2)) : (chromosome == null ? null : chromosomeInfo(chromosome));
			if (bandChrom != null) {
				ChromosomeRegion band = bandChrom.getBandRegion(m.group(3).toLowerCase());
				if (band != null) {
					return new ChromosomeRegion[] {band};
				}
			}
		}
		// Genes win over miRNAs, and both win over probes: a later source is searched only when
		// the earlier ones found nothing.
		List<ChromosomeRegion> found = findNamed(organism.genes(), val);
		if (found.isEmpty()) {
			found = findNamed(organism.miRNAs(), val);
		}
		if (found.isEmpty()) {
			// For probes, matches from every probe type are collected, so several regions may come
			// back.
			for (ProbeTypeValuedGenomePair<String> p : organism.probeMappingManager().getOrderedProbeRegions()) {
				found.addAll(findNamed(p.getValuedGenome(), val));
			}
		}
		return found.toArray(new ChromosomeRegion[found.size()]);
	}

	/**
	 * Returns null for names the organism rejects, so that callers can try the next kind.
	 */
	private ChromosomeInfo chromosomeInfo(String name) {
		try {
			return organism.getChromosome(organism.getChromosomeIndex(name));
		} catch (IllegalArgumentException iae) {
			return null;
		}
	}

	/**
	 * Matches exact names, ignoring case. A null genome gives an empty list.
	 */
	private static List<ChromosomeRegion> findNamed(ValuedGenome<String> genome, String name) {
		List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>();
		if (genome != null) {
			for (ValuedRegion<String> vr : genome.allRegions()) {
				if (name.equalsIgnoreCase(vr.getValue())) {
					result.add(vr.getRegion());
				}
			}
		}
		return result;
	}
}
