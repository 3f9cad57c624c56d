/*
 * Generic region that holds one value of any type next to the chromosome coordinates kept by
 * AbstractValuedRegion. The constructors accept an existing region, a numeric chromosome, or a
 * chromosome name.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

/** ObjectValuedRegion defines a genomic region over a particular chromosome that has an associated
 * Object value.
 */
public class ObjectValuedRegion<T> extends AbstractValuedRegion<T>{

	private T value;
	
	public ObjectValuedRegion(ChromosomeRegion cregion, T regionCall) {
		super(cregion);
		value = regionCall;
	}

	public ObjectValuedRegion(OrganismInfo org, int chromosome, double start, double end, T regionCall) {
		super(org,chromosome,start,end);
		value = regionCall;
	}

    public ObjectValuedRegion(OrganismInfo org, String chromosome, double start, double end, T regionCall) throws DataCheckException {
        // The name is converted to an index by chrToIndexWithCheck, whose DataCheckException
        // propagates to the caller.
        super(ChromosomeRegion.chrToIndexWithCheck(org, chromosome),start,end);
        value = regionCall;
    }

	
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T v) {
		value = v;
	}

}
