/*
 * Colours genome intervals by their string value, mapping four fixed labels to set colours and any
 * other value to black. It also finds the stored region that fully covers a queried region.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;

public class CNVElement extends ValuedGenomeIntervalElement<String> {
	/**
	 * Filled once in the static block; a lookup matches only a key spelled exactly the same,
	 * including case.
	 */
	private static final Map<String,Color> colors;
	static {
		colors=new HashMap<String,Color>();
		colors.put("CopyNumber", Color.MAGENTA);
		colors.put("InversionBreakpoint", Color.CYAN);
		colors.put("Inversion", Color.PINK);
		colors.put("InDel", new Color(150,75,0));
	}
	public static Color getColor(String val) {
		Color result=colors.get(val);
		if (result==null) return Color.BLACK;
		else return result;
	}
	
	public CNVElement(OrganismInfo org, ValuedGenome<String> values) {
		super(org, values);
	}
	
	/**
	 * Ignores the given colour; value colours come only from the fixed table.
	 */
	public void setDecorationColor(Color c) {
	}

	@Override
	protected Color color(String val) {
		return getColor(val);
	}

	
	public ValuedRegion<String> getValuedRegion(ChromosomeRegion region) {
		// Takes the nearest region by chromosome name and start, and returns it only if it
		// contains the whole query. A partial overlap yields null.
		int index = ValuedRegionLists.getClosestAllowOverlapping(
				values.allRegions(), region.chromName(), region.start());
		ValuedRegion<String> vr = values.allRegions().get(index);
		if (region.start() >= vr.start() && region.end() <= vr.end()) {
			return vr;
		}
		
		return null;
	}
}
