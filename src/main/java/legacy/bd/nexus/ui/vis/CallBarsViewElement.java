/*
 * Draws threshold lines for six call levels per chromosome, three on the gain side and three on
 * the loss side, read from per-chromosome string maps keyed by column label. The constructor
 * indexes the maps by their "Chromosome" entry. getRegionBasedLines splits a chromosome into PAR
 * and non-PAR stretches and chooses which map each stretch uses, and getLines turns a map into six
 * ThresholdLines. lowHigh gives the value range that LineGroupViewElement widens into the bounding
 * box. Missing thresholds become NaN.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.util.Pair;

/** Shows the thresholds for segments calls. */
public class CallBarsViewElement extends LineGroupViewElement {
	/**
	 * Keyed by each input map's "Chromosome" value, so a later map for the same chromosome
	 * replaces an earlier one.
	 */
	Map<String,Map<String,String>> values;
	
	public static GenomeChromosomeViewElement create(Organism org, List<Map<String,String>> vals, boolean verticalOrientation) {
		// Null or empty input gives an element that draws nothing, rather than a line group with
		// no thresholds.
		if (vals==null||vals.isEmpty()) {
			return new EmptyGenomeChromosomeViewElement();
		} else {
			return new CallBarsViewElement(org, vals, verticalOrientation);
		}
	}
	public CallBarsViewElement(OrganismInfo org,
			List<Map<String, String>> vals, boolean verticalOrientation) {
		super(org, verticalOrientation);
		vertical=verticalOrientation;
		values=new HashMap<String,Map<String,String>>();
		for (Map<String,String> val:vals) {
			values.put(val.get("Chromosome"), val);
		}
			
	}
	@Override
	protected Pair<Double, Double> lowHigh() {
		// Takes the min and max over all six thresholds of every chromosome. A NaN (missing) value
		// fails every comparison, so it never moves either bound. If every value is missing, the
		// pair stays (+infinity, -infinity).
		if (values==null||values.isEmpty()) return null;
		double lowVal=Double.POSITIVE_INFINITY;
		double highVal=Double.NEGATIVE_INFINITY;
		String[] keys=new String[] {
			"Big Loss", SegmentCallAlgorithm.LOSS_LBL, "Mosaic Loss", "Mosaic Gain", SegmentCallAlgorithm.GAIN_LBL, "High Gain"
		};
		for (Map<String,String> v:values.values()) {
			for (String s:keys) {
				double val=getValue(v.get(s));
				if (val<lowVal) lowVal=val;
				if (val>highVal) highVal=val;
			}
		}
		return Pair.create(lowVal, highVal);
	}
	
	
	public CallBarsViewElement(OrganismInfo org,
			List<Map<String, String>> vals, boolean verticalOrientation, String initialChrom) {
		this(org, vals, verticalOrientation);
		// Runs after the full constructor, so the chromosome's index is resolved through
		// OrganismViewElement.setChromosome.
		setChromosome(initialChrom);
	}
	@Override
	protected RegionBasedLines[] getRegionBasedLines(String chrom) {
		// Splits the whole chromosome, 0 to its size, into PAR and non-PAR regions. Each becomes
		// one RegionBasedLines whose coordinates are relative to the chromosome's start.
		ChromosomeRegion[] regions = organism.getPARRegionData()
				.splitRangeIntoPARAndNonPARRegions(chrom, 0, organism.getChromosome(chrom).size);
		
		RegionBasedLines[] regionBasedLines = new RegionBasedLines[regions.length];
		int i = 0;
		for (ChromosomeRegion region : regions) {
			String regionChr = chrom;
			
			if (organism.getPARRegionData().isPARRegion(region.chromName(), region.start(), region.end())) {
				// A PAR stretch uses the "PAR Region" map when one was supplied, or else the map
				// of the first autosome name.
				regionChr = values.containsKey("PAR Region") ? "PAR Region" : organism.autosomeChromosomeNames()[0];
			}
			
			List<ThresholdLine> lines = getLines(regionChr);
			regionBasedLines[i++] = new RegionBasedLines(region.start(), region.end(), lines);
		}
		
		return regionBasedLines;
	}
	@Override
	protected List<ThresholdLine> getLines(String chrom) {
		// A chromosome with no map gives null here, and every threshold then becomes NaN.
		Map<String,String> current=values.get(chrom);
		Color upColor=ColorViewSettings.getInstance().up;
		Color downColor=ColorViewSettings.getInstance().down;
		// Gain levels use the up colour and loss levels the down colour. The two outer levels on
		// each side are solid and the mosaic levels dashed.
		List<ThresholdLine> lines=new ArrayList<ThresholdLine>();
		//High Gain
		lines.add(new ThresholdLine(getValue(current, "High Gain"), upColor, ThresholdLine.SOLID));
		//Gain
		lines.add(new ThresholdLine(getValue(current, SegmentCallAlgorithm.GAIN_LBL), upColor, ThresholdLine.SOLID));
		//Mosaic Gain
		lines.add(new ThresholdLine(getValue(current, "Mosaic Gain"), upColor, ThresholdLine.DASHED));
		//Mosaic Loss
		lines.add(new ThresholdLine(getValue(current, "Mosaic Loss"), downColor, ThresholdLine.DASHED));
		//Loss
		lines.add(new ThresholdLine(getValue(current, SegmentCallAlgorithm.LOSS_LBL), downColor, ThresholdLine.SOLID));
		//Big Loss
		lines.add(new ThresholdLine(getValue(current, "Big Loss"), downColor, ThresholdLine.SOLID));
		
		return lines;
	}

	/**
	 * A null map or a missing key gives NaN. A present value is parsed, and a non-numeric string
	 * throws NumberFormatException.
	 */
	private static double getValue(Map<String,String> map, String key) {
		if (map==null) return getValue(null);
		return getValue(map.get(key));
	}
	private static double getValue(String s) {
		if (s==null) return Double.NaN;
		return Double.parseDouble(s);
	}
}
