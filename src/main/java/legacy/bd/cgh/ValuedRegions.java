/*
 * Builds ValuedRegion objects for a chromosome interval and a value, and picks the concrete region
 * class from the value's type. Each value kind has overloads that take the chromosome as an index,
 * as a name converted with ChromosomeRegion.chrToIndexWithCheck, or as an existing
 * ChromosomeRegion. The deprecated overloads without OrganismInfo fall back to
 * ChromosomeRegion.getStaticOrganism(). The generic overload checks the interval against the
 * chromosome size and dispatches on the value's runtime type, and the other generic overloads all
 * funnel into it. RegionComparator orders regions by their coordinates.
 */
package legacy.bd.cgh;

import java.util.Comparator;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

/**
 * factory for ValuedRegion implementations
 * @see ValuedRegion
 */
public class ValuedRegions {

    // DOUBLE

    /** @deprecated should pass organism info, use create(OrganismInfo,int,double,double,double) */
    @Deprecated
	public static DoubleRegion create(int chr, double start, double end, double value) {
        return new DoubleRegion(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
    }
    
    /**
     * For a primitive double argument, Java picks this overload over the generic one because no
     * boxing is needed, so this path skips the chromosome size check made in the generic create.
     */
    public static ValuedRegion<Double> create(OrganismInfo org, int chr, double start, double end, double value) {
    	return new DoubleRegion(org, chr, start, end, value);
    }
    
    public static DoubleRegion create(ChromosomeRegion r, double value) {
        return new DoubleRegion(r, value);
    }

    /** @deprecated should pass organism info, use create(OrganismInfo,String,double,double,double) */
    @Deprecated
	public static DoubleRegion create(String chr, double start, double end, double value) throws DataCheckException {
        return create(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
	}

	/**
	 * The chromosome name is converted to an index for the given organism before the region is
	 * built, and any DataCheckException from that conversion passes to the caller.
	 */
	public static DoubleRegion create(OrganismInfo org, String chr, double start, double end, double value) throws DataCheckException {
        return new DoubleRegion(org, ChromosomeRegion.chrToIndexWithCheck(org, chr), start, end, value);
	}

    
    // INTEGER

    public static ValuedRegion<Integer> create(OrganismInfo org, int chr, double start, double end, int value) {
        return new IntRegion(org, chr, start, end, value);
    }

    /** @deprecated should pass organism info, use create(OrganismInfo,int,double,double,int) */
    @Deprecated
	public static IntRegion create(int chr, double start, double end, int value) {
        return new IntRegion(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
    }

    public static IntRegion create(ChromosomeRegion r,
            int value) {
        return new IntRegion(r, value);
    }

    /** @deprecated should pass organism info, use create(OrganismInfo,String,double,double,int) */
    @Deprecated
	public static IntRegion create(String chr, double start, double end, int value) throws DataCheckException {
        return create(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
	}

	public static IntRegion create(OrganismInfo org, String chr, double start, double end, int value) throws DataCheckException {
        return new IntRegion(org, ChromosomeRegion.chrToIndexWithCheck(org, chr), start, end, value);
	}
    
    
    // OBJECT

	public static <T> ValuedRegion<T> create(OrganismInfo org, int chr, double start, double end, T value) {
        ValuedRegion r = null;
        // The check uses the larger of start and end, so reversed bounds are tested as well.
        // Example: with a chromosome size of 1000, an end of 1000.0 passes but 1000.4 throws, and
        // the message reports the floored end, 1000.
        if (org.chromosomes()[chr].size < Math.max(start, end)) {
			int intEnd = (int) Math.floor(Math.max(start, end));

			throw new CompletionException("Wrong build - region ends at " + intEnd
					+ ", "+ org.getChromosomeByNumber(chr)
					+ " size is "+ org.chromosomes()[chr].size);
		}

        // Dispatch is by runtime type, so a boxed Double or Integer passed as T still yields a
        // DoubleRegion or IntRegion. CNSnpValue and ChannelVal are unpacked into their fields, and
        // any other value, null included, is wrapped in ObjectValuedRegion.
        if (value instanceof Double)
            r = new DoubleRegion(org, chr, start, end, (Double)value);
        else if (value instanceof Integer)
            r = new IntRegion(org, chr, start, end, (Integer)value);
        else if (value instanceof CNSnpValue) {
            CNSnpValue v = (CNSnpValue)value;
            r = new CNSnpRegion(org, chr, start, end, v.cn, v.balleleFreq);
        }
        else if (value instanceof ChannelVal) {
            ChannelVal v = (ChannelVal)value;
            r = new ChannelValRegion(org, chr, start, end, v.val, v.channel);
        }
        else
            r = new ObjectValuedRegion<T>(org, chr, start, end, value);
        return r;
    }

    /** @deprecated should pass organism info, use create(OrganismInfo,int,double,double,val) */
    @Deprecated
	public static <T> ValuedRegion<T> create(int chr, double start, double end, 
                                           T value) {
        return create(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
    }
        
    public static <T> ValuedRegion<T> create(ChromosomeRegion r, 
                                             T value) {
        // Unpacks the region so the value goes through the generic create, including its size
        // check against the region's own organism.
        return create(r.getOrganism(), r.chromosome(), r.start(), r.end(), value);
    }

    /** @deprecated should pass organism info, use create(OrganismInfo,String,double,double,val) */
    @Deprecated
	public static <T> ValuedRegion<T> create(String chr, double start, double end,
			T value) throws DataCheckException {
        return create(ChromosomeRegion.getStaticOrganism(), chr, start, end, value);
	}

	public static <T> ValuedRegion<T> create(OrganismInfo org, String chr, double start, double end,
			T value) throws DataCheckException {
        return create(org, ChromosomeRegion.chrToIndexWithCheck(org, chr), start, end, value); 
           
	}


    // COMPARATOR

    /** compares ValuedRegion instances by their regions */
    public static Comparator RegionComparator = new Comparator() {
            // Any argument that is not a ValuedRegion, null included, raises ClassCastException.
            // Otherwise the order is whatever compareRegions defines.
            public int compare(Object o1, Object o2) {
                if ((o1 instanceof ValuedRegion) && (o2 instanceof ValuedRegion)) {
                    ValuedRegion vr1 = (ValuedRegion)o1;
                    ValuedRegion vr2 = (ValuedRegion)o2;
                    return vr1.compareRegions(vr2);
                }
                else
                    throw new ClassCastException("ValuedRegion objects are expected.");
            }
        };

}
