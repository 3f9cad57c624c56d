/*
 * Stores values attached to genomic regions, keyed by chromosome index, and answers lookups,
 * overlap counts, merges and noise statistics over them. Regions live in per-chromosome lists in
 * chromToRegions. Whole-genome views (all regions, all but the sex chromosomes, the set of values)
 * are built on demand by concatenating chromosomes in ascending index order and are held through
 * weak references, so they are rebuilt after garbage collection. Static helpers combine or merge
 * two genomes chromosome by chromosome. createMutable returns a variant whose lists can be edited
 * and whose whole-genome view is rebuilt on every call. The organism turns chromosome names into
 * indexes for string lookups.
 */
package legacy.bd.cgh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.math.regression.RobustRegression;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Misc;

import org.apache.commons.collections4.map.CompositeMap;

public class ValuedGenome<T> {
	
	/**
	 * Per-chromosome storage that every query reads. The map constructor keeps the caller's map as
	 * is, so changes made to that map later show through here.
	 */
	protected final Map<Integer,ValuedRegionList<T>> chromToRegions;
	/**
	 * Weak cache of the concatenation of all chromosomes. The list constructor seeds it with the
	 * list it was given.
	 */
	private WeakReference<ValuedRegionList<T>> allRegions;
	private WeakReference<ValuedRegionList<T>> excludingSexChromosomes;
	/**
	 * Weak cache of the distinct values, derived from allRegions().
	 */
	private WeakReference<Set<T>> allValues;
	private OrganismInfo organism;
	
	
	public OrganismInfo getOrganism() { return organism; }

	/**
	 * 
	 * @param <T> - the type of the values associated with each region
	 * @param x - one ValuedGenome
	 * @param y - another ValuedGenome
	 * @return a ValuedGenome that describes all the regions in x or y
	 */

	public static <T> ValuedGenome<T> combine(ValuedGenome<T> x,ValuedGenome<T> y) {
		// Each chromosome gets one mutable list; x's regions are appended first, then y's, so a
		// chromosome present in both holds x's entries followed by y's.
		Map<Integer,ValuedRegionList<T>> map = new HashMap<Integer,ValuedRegionList<T>>();
		// The organism comes from x, or from y when x is null; with both null the result has a
		// null organism.
		OrganismInfo organism = x!=null ? x.getOrganism() : (y!=null ? y.getOrganism() : null);
		if(x!=null) {
			for(Map.Entry<Integer, ValuedRegionList<T>> ent : x.chromToRegions.entrySet()) {
				@SuppressWarnings("unchecked")
				ValuedRegionLists.MutableValuedRegionList<T> mut = (ValuedRegionLists.MutableValuedRegionList)map.get(ent.getKey());
				if(mut==null) {
					mut = new ValuedRegionLists.MutableValuedRegionList<T>(organism);
					map.put(ent.getKey(), mut);
				}
				mut.add(ent.getValue());
			}
		}
		if(y!=null) {
			for(Map.Entry<Integer, ValuedRegionList<T>> ent : y.chromToRegions.entrySet()) {
				@SuppressWarnings("unchecked")
				ValuedRegionLists.MutableValuedRegionList<T> mut = (ValuedRegionLists.MutableValuedRegionList)map.get(ent.getKey());
				if(mut==null) {
					mut = new ValuedRegionLists.MutableValuedRegionList<T>(organism);
					map.put(ent.getKey(), mut);
				}
				mut.add(ent.getValue());
			}
		}
		return new ValuedGenome<T>(organism,map);	
	}

	/**
	 * @param x - one ValuedGenome
	 * @param y - another ValuedGenome
	 * @return a ValuedGenome that describes all the regions in both x and y. 
	 */
	public static <T> ValuedGenome<T> combineComposite(ValuedGenome<T> x,ValuedGenome<T> y) {
		// When no chromosome is shared, the composite map reads through to both inputs rather
		// than copying them; otherwise the lists are combined as in combine. x must be
		// non-null because its organism is used.
		if(y!=null && !Collections.disjoint(x.chromToRegions.keySet(), y.chromToRegions.keySet())) return combine(x,y);
		return new ValuedGenome<T>(x.getOrganism(),
				new CompositeMap<Integer,ValuedRegionList<T>>(x.chromToRegions,y.chromToRegions));
	}

	public ValuedGenome<T> asMutable() {
		return createMutable(this.organism,this.chromToRegions);
	}
	
	static <T> ValuedGenome<T> createMutable(OrganismInfo organism,Map<Integer,ValuedRegionList<T>> from) {
		Map<Integer,ValuedRegionList<T>> map = new TreeMap<Integer,ValuedRegionList<T>>();
		for(Map.Entry<Integer, ValuedRegionList<T>> ent : from.entrySet())
			map.put(ent.getKey(),new ValuedRegionLists.MutableValuedRegionList<T>(ent.getValue()));
		// In this anonymous subclass, get stores an empty list for an unknown chromosome so that
		// later additions persist. allRegions is rebuilt on every call instead of being cached, so
		// edits to the lists are always visible.
		return new ValuedGenome<T>(organism,map){
			@Override
			public ValuedRegionList<T> get(Integer chrom) {
				if(chrom==null) return allRegions();
				ValuedRegionList<T> result = chromToRegions.get(chrom);
				if(result==null) chromToRegions.put(chrom,result = new ValuedRegionLists.MutableValuedRegionList<T>(organism));
				return result;
			}
			@Override
			public ValuedRegionList<T> allRegions() {
				ValuedRegionLists.MutableValuedRegionList<T> result = new ValuedRegionLists.MutableValuedRegionList<T>(organism);
				int count = 0;
				for(ValuedRegionList<T> list : chromToRegions.values()) {
					result.add(list);
					// Diagnostic check: it prints the list to stderr when appending it did not
					// grow the result by exactly the list's size.
					if(result.size()-count!=list.size()) System.err.println("ERROR: "+list);
					count+=list.size();
				}
				// Cross-checks the concatenation against size(), the sum of the per-chromosome
				// sizes, and dumps every region when they differ.
				if(result.size()!=size()) {
					System.err.println("this.size="+size()+", result.size="+result.size());
					for(int i=0;i<result.size();i++)
						System.err.println(result.get(i));
				}
				return result;
			}
		};
	}
	
	
	/**
	 * @param regions - maps chromosome number to ValuedRegionList
	 */
	@Deprecated
	public ValuedGenome(Map<Integer,ValuedRegionList<T>> regions) {
		this(ChromosomeRegion.getStaticOrganism(),regions);	
	}

	/**
	 * @param regions - the regions of all chromosomes, partitioned by chromosome
	 */
	public ValuedGenome(ValuedRegionList<T> regions) {
		this(regions.getOrganism(),regions);	
	}

	public ValuedGenome(OrganismInfo organism,ValuedRegionList<T> regions) {
		this.organism = organism;
		// A null organism only triggers a stack dump; construction still goes on, and name lookups
		// will later need the organism.
		if(organism==null) {
			Thread.currentThread();
			Thread.dumpStack();
		}
		// The given list is split into per-chromosome lists and also cached as the whole-genome
		// view, so the first allRegions() call returns it without rebuilding.
		chromToRegions =  partitionByChromosome(regions);
		allRegions = new WeakReference<ValuedRegionList<T>>(regions);
	}
	
	/**
	 * @param regions - maps chromosome number to ValuedRegionList
	 */
	public ValuedGenome(OrganismInfo organism,Map<Integer,ValuedRegionList<T>> regions) {
		this.organism = organism;
		if(organism==null) {
			Thread.currentThread();
			Thread.dumpStack();
		}
		chromToRegions = regions;
	}
	
	public ValuedRegionList<T> get(Integer chrom) {
		// A null chromosome means the whole genome. An absent chromosome yields a fresh empty list
		// that is not stored.
		if(chrom==null) return allRegions();
		ValuedRegionList<T> result = chromToRegions.get(chrom);
		if(result==null) return ValuedRegionLists.createEmpty(organism);
		return result;
	}

	public ValuedRegionList<T> get(String chrom) {
		// An unrecognised name falls back to every region in the genome, not to an empty list.
		if(organism.isValidChromosomeName(chrom)) {
			int ind = organism.getChromosomeIndex(chrom);
			return get(ind);
		}
		return get((Integer)null);
	}
	
	public Set<Integer> availableChromosomes() { return Collections.unmodifiableSet(chromToRegions.keySet()); }
	
	public int highestChromosomeIndex() {
		// Starts at -1 so that an empty genome returns -1.
		int result = -1;
		for(Integer i : availableChromosomes())
			result = Math.max(result,i);
		return result;
	}
	
	public ValuedRegionList<T> find(Set<T> values) {
		// Works on a copy so that the caller's set is untouched. Each value is removed once it is
		// found, so only its first region in genome order is returned; values that are never found
		// are simply absent from the result.
		Set<T> toFind = new HashSet<T>(values);
		ValuedRegionListBuilder<T> result = ValuedRegionLists.create(organism);
		for(ValuedRegion<T> r : allRegions())
			if(toFind.contains(r.getValue())) { result.add(r); toFind.remove(r.getValue());} 				
		return result.extract();
	}
	
	public Set<Map.Entry<Integer,ValuedRegionList<T>>> getChromToRegion() {
		return chromToRegions.entrySet();		
	}
	
	public ValuedRegionList<T> find(Set<T> values,boolean excludeSexChromosomes) {
		Set<T> toFind = new HashSet<T>(values);
		// Same first-match rule as find(Set), but the scan can skip chrX and chrY, and the builder
		// is created without an organism.
		ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
		for(ValuedRegion<T> r : allRegions(excludeSexChromosomes))
			if(toFind.contains(r.getValue())) { result.add(r); toFind.remove(r.getValue());} 				
		return result.extract();
	}
	
	
	public ValuedRegionList<T> allRegions() {
		ValuedRegionList<T> regions = null;
		// Rebuilds when no cache exists yet or when the referent has been collected.
		if(allRegions!=null) regions = allRegions.get();
		if(regions==null) allRegions = new WeakReference<ValuedRegionList<T>>(regions = createAllRegions());
		return regions;
	}
	
	public ValuedRegionList<T> allRegions(boolean excludeSexChromosomes) {
		if(excludeSexChromosomes) return allRegionsExceptSexChromosomes();
		return allRegions();
	}
		
	public ValuedRegionList<T> allRegionsExceptSexChromosomes() {
		ValuedRegionList<T> regions = null;
		if(excludingSexChromosomes!=null) regions = excludingSexChromosomes.get();
		if(regions==null) excludingSexChromosomes = new WeakReference<ValuedRegionList<T>>(regions = createAllRegions(false));
		return regions;
	}
		
	private ValuedRegionList<T> createAllRegions() { return createAllRegions(true); }
	
	private ValuedRegionList<T> createAllRegions(boolean includeSexChromosomes) {
		// Sums the sizes first so the builder can be created with the exact capacity.
		int count=0;
		for(ValuedRegionList<T> regions : chromToRegions.values())
			count+=regions.size();
		ValuedRegionListBuilder<T> result = ValuedRegionLists.create(this.organism,count);
		// A TreeSet makes the concatenation follow ascending chromosome index. partition relies on
		// the same order.
		TreeSet<Integer> chroms = new TreeSet<Integer>();
		chroms.addAll(chromToRegions.keySet());
		if(!includeSexChromosomes) {
			// Sex chromosomes are identified by the organism's indexes for the names chrX and
			// chrY.
			chroms.remove(this.organism.getChromosomeIndex("chrX"));
			chroms.remove(this.organism.getChromosomeIndex("chrY"));
		}
		for(Integer chrom : chroms)
			result.addAll(chromToRegions.get(chrom));
		return result.extract();
	}
	
	private static <T> HashMap<Integer,ValuedRegionList<T>> partitionByChromosome(ValuedRegionList<T> regions) {
		HashMap<Integer,ValuedRegionListBuilder<T>> result = new HashMap<Integer,ValuedRegionListBuilder<T>>();
		for(ValuedRegion<T> region : regions) {
			ValuedRegionListBuilder<T> vrl = result.get(region.chromosome());
			// Each chromosome's builder receives regions in the order of the input list, so the
			// input's order within a chromosome is preserved.
			if(vrl==null) result.put(region.chromosome(),  vrl = ValuedRegionLists.create(regions.getOrganism()));
			vrl.add(region);
		}
		HashMap<Integer,ValuedRegionList<T>> finalResult = new HashMap<Integer,ValuedRegionList<T>>();
		for(Integer chrom : result.keySet()) {
			ValuedRegionListBuilder<T> b = result.get(chrom);
			finalResult.put(chrom, b.extract());
		}
		return finalResult;
	}
	
	
	public ValuedRegionList<T> getIncluded(ChromosomeRegion[] region) {
		// Sorts a clone so the caller's array keeps its order.
		ChromosomeRegion[] sorted = region.clone();
		Arrays.sort(sorted);
		ValuedRegionListBuilder<T> result = ValuedRegionLists.create(organism);
		// For each query region the whole chromosome list is scanned. A value inside two query
		// regions is added once per query.
		for(ChromosomeRegion r : sorted) {
			ValuedRegionList<T> chromEntries = get(r.chromosome());
			for(ValuedRegion<T> v : chromEntries) {
				// Full containment with inclusive bounds: query [100,200] keeps [100,200] and
				// [150,180] but not [150,201].
				if(r.start() <= v.start() && v.end() <= r.end()) result.add(v);
			}
		}
		return result.extract();
	}
	
	
	public ValuedRegionList<T> withMidpointInside(ChromosomeRegion[] region) {
		ChromosomeRegion[] sorted = region.clone();
		Arrays.sort(sorted);
		ValuedRegionListBuilder<T> result = ValuedRegionLists.create(organism);
		for(ChromosomeRegion r : sorted) {
			ValuedRegionList<T> chromEntries = get(r.chromosome());
			for(ValuedRegion<T> v : chromEntries) {
				double midpoint = v.midpoint();
				// Inclusive on both ends: a region [190,210] has midpoint 200.0 and is kept by the
				// query [100,200].
				if(r.start() <= midpoint && midpoint <= r.end()) result.add(v);
			}
		}
		return result.extract();
	}
	
	public static int getMinimumInRegion(ValuedGenome<Integer> vg,ChromosomeRegion r) {
		// The extreme is cast to int, so any fractional part is cut off.
		return (int)ValuedRegionLists.minValue(vg.get(r.chromName()),r.start(),r.end());
		
	}
	
	public static int getMaximumInRegion(ValuedGenome<Integer> vg,ChromosomeRegion r) {
		return (int)ValuedRegionLists.maxValue(vg.get(r.chromName()),r.start(),r.end());
		
	}
	
	public static boolean matchesRegion(ValuedGenome<Integer> vg,ChromosomeRegion r,double value) {
		return ValuedRegionLists.matchValue(vg.get(r.chromName()),r.start(),r.end(),value);
		
	}

	public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
		return getOverlapping(region,0);
	}
	
	public ValuedRegionList<T> getOverlapping(ChromosomeRegion region,double buffer) {
		ValuedRegionList<T> chromList = get(region.chromName());
		if(chromList==null) return ValuedRegionLists.create(new ArrayList<ValuedRegion<T>>(0));
		// The buffer widens both ends: a buffer of 50 on [1000,2000] searches [950,2050].
		return chromList.getOverlapping(region.start()-buffer, region.end()+buffer);
	}
	
	public int countOverlapping(ChromosomeRegion region) {
		return countOverlapping(region,0);
	}

	public int countOverlapping(ChromosomeRegion region,double buffer) {
		ValuedRegionList<T> chromList = get(region.chromName());
		if(chromList==null) return 0;
		return countOverlapping(chromList,region.start()-buffer,region.end()+buffer);
	}
	
	private static <T> int countOverlapping(ValuedRegionList<T> vals,double low,double high) {
		int result = 0;
		for(ValuedRegion<T> vr : vals) {
			// Strict inequalities, so regions that only touch the query do not count: for low 100
			// and high 200, the region [200,300] fails 200 < 200.
			if(low < vr.end() && vr.start() < high) result++;
		}
		return result;
	}

	public int countOverlappingWithUniqueValue(ChromosomeRegion region) {
		ValuedRegionList<T> chromList = get(region.chromName());
		if(chromList==null) return 0;
		return countOverlappingWithUniqueValue(chromList,region.start(),region.end());
	}
	
	/**
	 * Counts overlapping regions whose value has not been seen yet. Three overlapping regions
	 * valued A, B, A give 2. No buffer is applied.
	 */
	private static <T> int countOverlappingWithUniqueValue(ValuedRegionList<T> vals,double low,double high) {
		int result = 0;
		HashSet<T> valueSet = new HashSet<T>();
		for(ValuedRegion<T> vr : vals) {
			if(low < vr.end() && vr.start() < high && !valueSet.contains(vr.getValue())) {
				result++;
				valueSet.add(vr.getValue());
			}
		}
		return result;
	}	
	
	public Set<T> getValues() {
		Set<T> result = null;
		if(allValues!=null) result = allValues.get();
		if(result==null) {
			// Built from the full region list, so it includes the sex chromosomes.
			allValues = new WeakReference<Set<T>>(result = allRegions().extractValues());
		}
		return result;
	}
	
	
	public <U> ValuedGenome<U> transform(Fun<T,U> mapping) {
		HashMap<Integer,ValuedRegionList<U>> result = new HashMap<Integer,ValuedRegionList<U>>();
		// Each chromosome list is transformed on its own; the result keeps the same chromosome
		// keys and organism.
		for(Integer k : chromToRegions.keySet())
			result.put(k,chromToRegions.get(k).transform(mapping));
		return new ValuedGenome<U>(organism,result);
	}
	
	public String[] orderedChromosomes() { 
		// Names are returned in ascending index order, matching the order of allRegions().
		ArrayList<Integer> chroms = new ArrayList<Integer>(chromToRegions.keySet());
		Collections.sort(chroms);
		String[] result = new String[chroms.size()];
		for(int i=0;i<chroms.size();i++)
			result[i] = ChromosomeRegion.chromName(organism,chroms.get(i));
		return result;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("[");
		ArrayList<Integer> keys = new ArrayList<Integer>(chromToRegions.keySet());
		Collections.sort(keys);
		for(Integer chr : keys) {
			int size = chromToRegions.get(chr).size();
			// Chromosomes with no regions are left out of the text.
			if(size==0) continue;
			sb.append(ChromosomeRegion.chromName(organism,chr));
			sb.append("->"+chromToRegions.get(chr));
			sb.append(" ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public int size() {
		int result = 0;
		for(ValuedRegionList vrList : chromToRegions.values())
			result += vrList.size();
		return result;
	}
	
	public static double sequentialVariance(ValuedGenome<Double> vals) {
		double total = 0;
		int count = 0;
		for(Integer s : vals.availableChromosomes()) {
			ValuedRegionList<Double> v = vals.get(s);
			int ind = 0;
			while(ind < v.size() && !Misc.isFinite(v.get(ind).getValue())) ind++;
			if(ind < v.size()) {
				double previousValue = v.get(ind).getValue();
				ind++;
				for(;ind<v.size();ind++) {
					double val = v.get(ind).getValue();
					// Non-finite values are skipped, and the difference is taken against the last
					// finite value: 1, NaN, 3, 6 gives (1-3)^2 + (3-6)^2 = 13 over 2 pairs.
					if(Misc.isFinite(val)) {
						double diff = previousValue - val;
						total += diff*diff;
						count ++;
						previousValue=val;
					}
				}

			}
		}
		// Half the mean squared successive difference; 13 over 2 pairs gives 13/4 = 3.25. With no
		// finite pair, count is 0 and the result is NaN.
		return total/(2*count);
	}

	public static double scaledMedianAbsoluteDeviation(ValuedGenome<Double> vals) {
		int count = 0;
		for(Integer chromosome : vals.availableChromosomes()) {
			ValuedRegionList<Double> chromVals = vals.get(chromosome);
			int goodVals = 0;
			for(ValuedRegion<Double> v :  chromVals) {
				if(Misc.isFinite(v.getValue())) goodVals++;
			}
			// The first pass sizes the array: a chromosome with g finite values contributes g-1
			// differences, and none when g is 0.
			if(goodVals > 0) count+=(goodVals-1);
		}
		double[] result =  new double[count];
		count = 0;
		for(Integer chromosome : vals.availableChromosomes()) {
			ValuedRegionList<Double> chromVals = vals.get(chromosome);
			boolean goodFound = false;
			double previous = Double.NaN;
			for(ValuedRegion<Double> v :  chromVals) {
				if(Misc.isFinite(v.getValue())) {
					// The second pass fills those differences within each chromosome; differences
					// never span chromosomes. For 1, NaN, 3, 6 it stores 2 and 3.
					if(goodFound) result[count++]=v.getValue()-previous;
					goodFound=true;
					previous=v.getValue();
				}
			}
		}
		return RobustRegression.scaledMedianAbsoluteDeviation(result);
	}

	/**
	 * values must follow the order of allRegions(), with ascending chromosomes and matching sizes.
	 * If chromosome 1 has 3 regions and chromosome 2 has 2, they get subList views [0,3) and
	 * [3,5). A list shorter than size() makes subList throw.
	 */
	public <U> Map<Integer,List<U>> partition(List<U> values) {
		Map<Integer,List<U>> result = new HashMap<Integer,List<U>>();
		TreeSet<Integer> chroms = new TreeSet<Integer>();
		chroms.addAll(chromToRegions.keySet());
		int start = 0;
		for(Integer chrom : chroms) {
			int next = start + get(chrom).size();
			result.put(chrom, values.subList(start, next));
			start = next;
		}
		return result;
	}
	
	public static ValuedGenome<CNSnpValue> merge(ValuedRegionList<Double> lrr,
			ValuedRegionList<Double> baf) {
		// Both lists are split using the organism of lrr.
		return merge(new ValuedGenome<Double>(lrr.getOrganism(),lrr),new ValuedGenome<Double>(lrr.getOrganism(),baf));
	}
	
	/**
	 * @param cns - copy number values; each chromosome's regions must be in order else a CompletionException is thrown
	 * @param snps - SNP values
	 * @return a ValuedGenome pairing the values of matching regions; a region present in only one input gets NaN for the other value
	 */
	public static ValuedGenome<CNSnpValue> merge(ValuedGenome<Double> cns,ValuedGenome<Double> snps) {
		Map<Integer,ValuedRegionList<CNSnpValue>> result = new HashMap<Integer,ValuedRegionList<CNSnpValue>>();
		TreeSet<Integer> chromosomes = new TreeSet<Integer>(cns.availableChromosomes());
		chromosomes.addAll(snps.availableChromosomes());
		OrganismInfo organism = cns.getOrganism();
		for(Integer chr : chromosomes) {
			ValuedRegionList<Double> c = cns.get(chr);
			// Only the copy-number list is checked for order; the SNP list is assumed to be in
			// order for the two-pointer walk.
			for(int i=0;i<c.size()-1;i++)
				if(c.get(i).compareTo(c.get(i+1))>0) throw new CompletionException("Order : "+c.get(i).getRegion()+" >= "+c.get(i+1).getRegion());
			ValuedRegionList<Double> s = snps.get(chr);
			ValuedRegionListBuilder<CNSnpValue> res = 
					ValuedRegionLists.create(organism,(int)Math.round(1.2*Math.max(c.size(),s.size())));
			int ci = 0, si = 0;
			while(ci < c.size() && si < s.size()) {
				ValuedRegion<Double> cv = c.get(ci), sv = s.get(si);
				// A two-pointer merge: equal regions are paired, and the smaller region is emitted
				// with NaN for the other value. Copy-number regions A, C and SNP regions A, B give
				// (A,a,a'), (B,NaN,b'), (C,c,NaN).
				int comp = cv.compareRegions(sv);
				if(comp==0) { 
					res.add(new CNSnpRegion(organism,cv.chromosome(),cv.start(),cv.end(),cv.getValue(),sv.getValue()));
					ci++;si++;
				} else if(comp < 0) {
					res.add(new CNSnpRegion(organism,cv.chromosome(),cv.start(),cv.end(),cv.getValue(),Double.NaN));
					ci++;
				} else  {
					res.add(new CNSnpRegion(organism,sv.chromosome(),sv.start(),sv.end(),Double.NaN,sv.getValue()));
					si++;
				}
			}
			// Whatever remains in either list after the other runs out is emitted with NaN for the
			// missing value.
			while(ci < c.size()) {
				ValuedRegion<Double> cv = c.get(ci);
					res.add(new CNSnpRegion(organism,cv.chromosome(),cv.start(),cv.end(),cv.getValue(),Double.NaN));
					ci++;
				}
			while(si < s.size()) {
				ValuedRegion<Double> sv = s.get(si);
				res.add(new CNSnpRegion(organism,sv.chromosome(),sv.start(),sv.end(),Double.NaN,sv.getValue()));
				si++;
			}
			result.put(chr, res.extract());
		}
		return new ValuedGenome<CNSnpValue>(organism,result);
	}
	
	public static double heterozygousSequentialVariance(ValuedGenome<Double> vals,double lowThresh,double highThresh) {
		double total = 0;
		double count = 0;
		for(Integer s : vals.availableChromosomes()) {
			ValuedRegionList<Double> v = vals.get(s);
			int ind = 0;
			while(ind < v.size() && (!(lowThresh < v.get(ind).getValue()) || !(v.get(ind).getValue() < highThresh))) ind++;
			if(ind < v.size()) {
				double previousValue = v.get(ind).getValue();
				ind++;
				for(;ind<v.size();ind++) {
					double val = v.get(ind).getValue();
					// Only values strictly between the thresholds count, and each difference is
					// taken against the previous value that qualified.
					if(lowThresh < val && val < highThresh) {
						double diff = previousValue - val;
						total += diff*diff;
						count += 1.0;
						previousValue=val;
					}
				}

			}
		}
		// Half the mean squared difference; with no qualifying pair, count is 0.0 and the result
		// is NaN.
		return total/(2*count);
	}
	
}
