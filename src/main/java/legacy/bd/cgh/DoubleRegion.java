package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * DoubleRegion defines a genomic region over a particular chromosome that has an associated double value.
 */
public class DoubleRegion extends AbstractValuedRegion<Double>{
	
	// the double value associated with this region
	public double value;
	
	/**
	 * Wraps an existing region with a double value.
	 */
	public DoubleRegion(ChromosomeRegion region, double value) {
		// The region's organism, chromosome and bounds come from the given region.
		super(region);
		this.value = value;
	}

	public DoubleRegion(OrganismInfo org, int chr, double st, double e, double value) {
		super(org,chr,st,e);
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double value) {
		// value must not be null: unboxing into the primitive field throws NullPointerException.
		this.value = value;
	}

}
