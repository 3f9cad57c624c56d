package legacy.bd.cgh;

import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.IntList;

/**
 * IntRegion defines a genomic region over a particular chromosome that has an associated int value.
 */
public class IntRegion extends AbstractValuedRegion<Integer>{
	
	// the int value associated with this region
	public int value;
	
	/**
	 * Wraps an existing region with an int value.
	 */
	public IntRegion(ChromosomeRegion region, int value) {
		super(region);
		this.value = value;
	}

	public IntRegion(OrganismInfo org, int chr, double st, double e, int value) {
		super(org,chr,st,e);
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Integer value) {
		this.value = value;
	}

	/**
	 * Values of this region type are collected in an IntList, matching the int value field.
	 */
	public List<Integer> createValueList() {
		return new IntList();
	}


}
