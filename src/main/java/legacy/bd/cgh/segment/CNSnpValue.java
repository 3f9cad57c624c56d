/*
 * Holds one copy-number and B-allele-frequency pair. Helpers present lists of pairs as lists of
 * one component, split a region list into two region lists, and fold BAF onto [0, 0.5].
 */
package legacy.bd.cgh.segment;

import java.util.AbstractList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Pair;

public class CNSnpValue {
	public final double cn;
	public final double balleleFreq;
	public CNSnpValue(double f, double s) {
		cn = f;
		balleleFreq = s;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CNSnpValue) {
			CNSnpValue v = (CNSnpValue)obj;
			// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
			// the bit-based hashCode.
			return Double.compare(cn, v.cn) == 0 && Double.compare(balleleFreq, v.balleleFreq) == 0;
		}
		return false;
	}
	public static List<Double> cnValues(final List<CNSnpValue> cnSnpList) {
		// The returned list is a read-only view that reads the backing list on each get, so later
		// changes to the backing list show through.
		return new AbstractList<Double>() {
			@Override
			public Double get(int ind) {
				return cnSnpList.get(ind).cn;
			} 
			@Override
			public int size() {
				return cnSnpList.size();
			}
		};
	}
	public static List<Double> cnValues(final ValuedRegionList<CNSnpValue> vals) {
		return new AbstractList<Double>() {
			@Override
			public Double get(int ind) {
				return vals.get(ind).getValue().cn;
			} 
			@Override
			public int size() {
				return vals.size();
			}
		};
	}
	public static List<Double> bafValues(final ValuedRegionList<CNSnpValue> vals) {
		return new AbstractList<Double>() {
			@Override
			public Double get(int ind) {
				return vals.get(ind).getValue().balleleFreq;
			} 
			@Override
			public int size() {
				return vals.size();
			}
		};
	}
	/**
	 * Both lists keep input order, and each entry keeps the region of its source entry.
	 */
	public static Pair.Of<ValuedRegionList<Double>> unzip(ValuedRegionList<CNSnpValue> segs) {
		ValuedRegionListBuilder<Double> first = ValuedRegionLists.create(segs.size());
		ValuedRegionListBuilder<Double> second = ValuedRegionLists.create(segs.size());
		for (ValuedRegion<CNSnpValue> v : segs) {
			CNSnpValue val = v.getValue();
			ChromosomeRegion r = v.getRegion();
			first.add(ValuedRegions.create(r,val.cn));			
			second.add(ValuedRegions.create(r, val.balleleFreq));
		}
		return Pair.Of.make(first.extract(), second.extract());
		
	}
	
	public static List<Double> foldedBafValues(final ValuedRegionList<CNSnpValue> vals) {
		return new AbstractList<Double>() {
			@Override
			public Double get(int ind) {
				// Works like bafValues, but each value passes through fold.
				return fold(vals.get(ind).getValue().balleleFreq);
			} 
			@Override
			public int size() {
				return vals.size();
			}
		};
	}
	/**
	 * Values above 0.5 are mirrored and negative values are clamped to zero; e.g. 0.8 gives 0.2,
	 * and 1.2 gives -0.2 and then 0. NaN is returned unchanged because both comparisons are false.
	 */
	public static double fold(double baf) {
		if (baf > .5) baf = 1-baf;
		if (baf < 0) baf = 0;
		return baf;
	}
	@Override
	public String toString() {
		return "{"+cn+", "+balleleFreq+"}";
	}
	@Override
	public int hashCode() {
		int hash = 5;
		// Folds each double's 64 bits into an int, as Double.hashCode does.
		hash = 83 * hash + (int) (Double.doubleToLongBits(this.cn) ^ (Double.doubleToLongBits(this.cn) >>> 32));
		hash = 83 * hash + (int) (Double.doubleToLongBits(this.balleleFreq) ^ (Double.doubleToLongBits(this.balleleFreq) >>> 32));
		return hash;
	}
}
