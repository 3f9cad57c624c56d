/*
 * Holds a genome of regions, each valued with RegionData (a type string plus a small
 * string-to-string map), together with the set of column names in use. Selection pairs a region
 * list with a column set and can present that list as regions valued only by their type string, by
 * wrapping it in a MappingIterable with a mapper.
 */
package legacy.bd.nexus.data;

import java.util.Collections;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;
import legacy.bd.util.SmallMap;

public class AnnotatedRegions
{
	private final ValuedGenome<RegionData> genomeData;
	private final Set<String> columns;
	
	public AnnotatedRegions(ValuedGenome<RegionData> vg, Set<String> usedColumns)
	{
		genomeData = vg;
		columns = usedColumns;		
	}
	
	public ValuedGenome<RegionData> valuedGenome()
	{
		return genomeData;
	}

	public Set<String> columns()
	{
		return columns;
	}
	
	public ValuedRegionList<RegionData> fetchInterval(int chromosome, double start, double end)
	{
		return null;
	}
	
	/**
	 * Ordering compares only the type string, so two entries with the same type but different maps
	 * compare as equal; equals is not overridden, so this ordering does not match equals.
	 */
	public static class RegionData implements Comparable<RegionData>
	{
		public final String type;
		public final SmallMap<String, String> map;
		
		public RegionData(String type, SmallMap<String, String> map)
		{
			this.type = type;
			this.map = map;
		}

		@Override
		public int compareTo(RegionData o)
		{
			return type.compareTo(o.type);
		}
	}
	
	public static class Selection
	{
		public final ValuedRegionList<RegionData> regions;
		public final Set<String> columns;
		
		public Selection(ValuedRegionList<RegionData> regions, Set<String> columns)
		{
			this.regions = regions;
			this.columns = columns;
		}
		
		/**
		 * Each yielded region keeps its region and replaces the RegionData value with its type
		 * string; the map is not carried over.
		 */
		public Iterable<ValuedRegion<String>> typeIterrable()
		{
			Fun<ValuedRegion<RegionData>, ValuedRegion<String>> mapper = new Fun<ValuedRegion<RegionData>, ValuedRegion<String>>()
			{
				@Override
				public ValuedRegion<String> eval(ValuedRegion<RegionData> vrd)
				{
					return ValuedRegions.create(vrd.getRegion(), vrd.getValue().type);
				}
			};
			return new MappingIterable<ValuedRegion<RegionData>, ValuedRegion<String>>(regions, mapper); 
		}
	}

	/**
	 * The result has no genome, so valuedGenome() returns null, and columns() returns an immutable
	 * empty set.
	 */
	public static AnnotatedRegions empty()
	{
		return new AnnotatedRegions(null, Collections.<String>emptySet());
	}
}
