/*
 * Builds threshold lines for a zygosity plot from a map of named threshold strings and supplies
 * them as one group covering the whole chromosome.
 */
package legacy.bd.nexus.ui.vis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.Pair;

/* Draws zygosity threshold lines; mosaic imbalance lines are dashed */
public class ZygosityBarsViewElement extends LineGroupViewElement {

	private Map<String, String> zygosityThresholds;

	public ZygosityBarsViewElement(OrganismInfo organism, 
			Map<String,String> thresholds)
	{
		super(organism, false);
		this.zygosityThresholds = thresholds;
	}

	/**
	 * A missing key gives NaN, which callers treat as no line; a value that is not numeric makes
	 * parseDouble throw NumberFormatException.
	 */
	private double getThresholdValue(String key) {
		String val = zygosityThresholds.get(key);
		if(val != null) 
			return Double.parseDouble(val);
		return Double.NaN;
	}

	@Override
	protected RegionBasedLines[] getRegionBasedLines(String chrom) {
		List<ThresholdLine> lines = getLines(chrom);
		// One group runs from position 0 to the chromosome's size, so every line spans the full
		// chromosome.
		return new RegionBasedLines[] { 
				new RegionBasedLines(0,organism.getChromosome(chrom).size,lines)
		};
	}
	
	@Override
	protected List<ThresholdLine> getLines(String chrom) {
		// Lines are added in a fixed order: homozygous low and high, then the mosaic pair, then
		// the imbalance pair.
		List<ThresholdLine> lines = new ArrayList<ThresholdLine>();
		double thrVal;

		thrVal = getThresholdValue("Homozygous Low");
		if(!Double.isNaN(thrVal))
			lines.add(new ThresholdLine(thrVal, UIConstants.HOMOZYGOUS_COLOR, ThresholdLine.SOLID));

		thrVal = getThresholdValue("Homozygous High");
		if(!Double.isNaN(thrVal))
			lines.add(new ThresholdLine(thrVal, UIConstants.HOMOZYGOUS_COLOR, ThresholdLine.SOLID));

		thrVal = getThresholdValue("Mosaic Imbalance");
		if(!Double.isNaN(thrVal)) {
			lines.add(new ThresholdLine(thrVal, UIConstants.ALLELE_IMBALANCE_COLOR, ThresholdLine.DASHED));
			// Imbalance thresholds are mirrored about 0.5, so a value of 0.3 draws lines at 0.3
			// and 0.7.
			lines.add(new ThresholdLine(1-thrVal, UIConstants.ALLELE_IMBALANCE_COLOR, ThresholdLine.DASHED));
		}
		
		thrVal = getThresholdValue("Imbalance");
		if(!Double.isNaN(thrVal)) {
			// Full imbalance uses the same mirrored pair but with the solid stroke.
			lines.add(new ThresholdLine(thrVal, UIConstants.ALLELE_IMBALANCE_COLOR, ThresholdLine.SOLID));
			lines.add(new ThresholdLine(1-thrVal, UIConstants.ALLELE_IMBALANCE_COLOR, ThresholdLine.SOLID));
		}

		return lines;
	}

	@Override
	protected Pair<Double,Double> lowHigh() {
		return null;
	}

}
