/*
 * Static helpers that query, compare and reshape ValuedRegionLists, which are lists of chromosome
 * regions that each carry a value, plus two list implementations. Many queries assume the list is
 * sorted by start and either scan it or use its binarySearch. They return values, indices or new
 * lists built through DefaultValuedRegionListBuilder. SubList is a read-only window onto an index
 * range of another list, and newSubList unwraps an existing window instead of nesting one.
 * MutableValuedRegionList stitches a sequence of lists into one, edits it by splitting segments
 * into SubList pieces and reports each inserted or removed region to listeners. It can also
 * compute a difflib patch against another instance and replay it.
 */
package legacy.bd.cgh.model;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;

import legacy.bd.cgh.AbstractValuedRegion;
import legacy.bd.cgh.CNVUtil;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromInterval;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.util.Array;
import legacy.bd.util.Fun;
import legacy.bd.util.IntList;
import legacy.bd.util.Iterables;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

// These are static methods operating on ValuedRegionLists collected here rather than cluttering the
// interface ValuedRegionList.
public class ValuedRegionLists {
	public static <T> ValuedRegionList<T> create(Iterable<ValuedRegion<T>> c) {
		// Builds a list from the regions in iteration order after passing them through
		// Iterables.validate, using the builder constructor that takes no organism.
		return new DefaultValuedRegionListBuilder<>(Iterables.validate(c)).extract();
	}
	public static <T> ValuedRegionList<T> create(Iterable<ValuedRegion<T>> c, OrganismInfo organismInfo) {
		return new DefaultValuedRegionListBuilder<>(organismInfo, Iterables.validate(c)).extract();
	}
	public static <T> double[] extractMidpoints(ValuedRegionList<T> vals) {
		// One entry per region in list order, so result[i] lines up with vals.get(i).
		double[] result = new double[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			result[i] = vals.get(i).getRegion().midpoint();
		}
		return result;
	}
	public static double[] extractDoubleValues(ValuedRegionList<Double> vals) {
		double[] result = new double[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			result[i] = vals.get(i).getValue();
		}
		return result;
	}
	public static int[] extractIntValues(ValuedRegionList<Integer> vals) {
		int[] result = new int[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			result[i] = vals.get(i).getValue();
		}
		return result;
	}
	@Deprecated
	public static <T> ValuedRegionListBuilder<T> create() {
		// The deprecated overloads take the organism held statically by ChromosomeRegion instead
		// of one passed in.
		return create(ChromosomeRegion.getStaticOrganism());
	}
	public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organismInfo) {
		return new DefaultValuedRegionListBuilder<>(organismInfo);
	}
	@Deprecated
	public static <T> ValuedRegionListBuilder<T> create(int size) {
		return create(ChromosomeRegion.getStaticOrganism(),size);
	}
	public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organismInfo,int size) {
		return new DefaultValuedRegionListBuilder<>(organismInfo,size);
	}
	@Deprecated
	public static <T> ValuedRegionList<T> createEmpty() {
		return createEmpty(ChromosomeRegion.getStaticOrganism());
	}
	public static <T> ValuedRegionList<T> createEmpty(OrganismInfo organismInfo) {
		return new DefaultValuedRegionListBuilder<T>(organismInfo).extract();
	}

	public static <T extends Number> double getMaxWithin(ValuedRegionList<T> vals, ChromosomeRegion region) {
		// Starting at 0.0 means the result is never negative: an empty list, no overlapping
		// region, or only negative values all give 0.0.
		double m = 0.0;
		for(ValuedRegion<T> v : vals) {
			if(v.getRegion().overlaps(region)) {
				double vval = v.<T>getValue().doubleValue();
				if (vval>m) m = vval;
			}
		}
		return m;
	}
	// Returns the max value of any region with a non-empty intersection with the query location.
	public static <T extends Number> double maxValue(ValuedRegionList<T> values, double start, double end) {
		// Skips regions that end before start, then takes every region that starts before end.
		// Uncovered stretches count as value 0, so when a gap is seen the maximum is raised to at
		// least 0. Example: regions [0,10]=-2 and [15,20]=-1 with query 5..18 give result -1 and a
		// gap, because 11<=15, so 0.0 is returned.
		if (values == null) return 0.0;
		int i = 0;
		while(i<values.size() && values.get(i).end()<start) i++;
		if(i==values.size()) return 0.0;
		boolean hasGaps = false;
		double lastBoundary = start;
		double result = Double.NEGATIVE_INFINITY;
		boolean entered = false;
		while(i<values.size() && values.get(i).start()<end) {
			entered = true;
			ValuedRegion<T> e = values.get(i);
			result = Math.max(result,e.getValue().doubleValue());
			// A gap exists when a region starts at least one unit past the previous boundary. The
			// first comparison uses the query start, so a query that begins before the first
			// covered region also counts as having a gap.
			hasGaps |= (lastBoundary+1<=e.start());
			lastBoundary = e.end();
			i++;
		}
		// Reached when the first region ending at or after start already begins at or after end,
		// so nothing lies in the query.
		if(!entered) {
			return 0.0;
		}
		if(hasGaps) {
			return Math.max(result,0.0);
		} else {
			return result;
		}
	}
	// Counterpart of maxValue for the minimum.
	public static <T extends Number> double minValue(ValuedRegionList<T> values, double start, double end) {
		// Mirror of maxValue: the running minimum starts at +infinity and, when a gap is found, is
		// capped at 0 because uncovered positions are treated as 0. With regions [0,10]=3 and
		// [15,20]=5 and query 5..18, the gap at 11..14 turns the minimum 3 into 0.0.
		if (values == null) return 0.0;
		int i = 0;
		while(i<values.size() && values.get(i).end()<start) i++;
		if(i==values.size()) return 0.0;
		boolean hasGaps = false;
		double lastBoundary = start;
		double result = Double.POSITIVE_INFINITY;
		boolean entered = false;
		while(i<values.size() && values.get(i).start()<end) {
			entered = true;
			ValuedRegion<T> e = values.get(i);
			result = Math.min(result,e.getValue().doubleValue());
			hasGaps |= (lastBoundary+1<=e.start());
			lastBoundary = e.end();
			i++;
		}
		if(!entered) {
			return 0.0;
		}
		if(hasGaps) {
			return Math.min(result,0.0);
		} else {
			return result;
		}
	}

	public static <T extends Number> boolean matchValue(ValuedRegionList<T> values, double start, double end,double value) {
		// Tells whether any region overlapping [start,end) holds exactly value, compared as
		// doubles, stopping at the first match. A null list or no overlapping region gives false.
		if (values == null) return false;
		int i = 0;
		while(i<values.size() && values.get(i).end()<start) i++;
		if(i==values.size()) return false;
		boolean result = false;
		boolean entered = false;
		//TO DO - account for gaps.
		while(i<values.size() && values.get(i).start()<end) {
			entered = true;
			ValuedRegion<T> e = values.get(i);
			result = (value==e.getValue().doubleValue());
			if(result) return result;
			i++;
		}
		if(!entered) {
			return false;
		} else {
			return result;
		}
	}

	public static double sequentialVariance(ValuedRegionList<Double> v) {
		// Half the mean squared difference between consecutive finite values. Non-finite entries
		// are skipped without breaking the chain. Example: values 1, 3, NaN, 2 give the
		// differences 1-3 and 3-2, a total of 5 over count 2, so 5/(2*2)=1.25. With fewer than two
		// finite values count stays 0 and the division yields NaN.
		double total = 0.0;
		int count = 0;
		int ind = 0;
		while(ind<v.size() && !Misc.isFinite(v.get(ind).getValue())) ind++;
		if(ind<v.size()) {
			double previousValue = v.get(ind).getValue();
			ind++;
			while(ind < v.size()) {
				double val = v.get(ind).getValue();
				if(Misc.isFinite(val)) {
					double diff = previousValue - val;
					total += diff*diff;
					count++;
					previousValue = val;
				}
				ind++;
			}
		}
		return total/(2*count);
	}	
	public static <T> boolean startIsGrowing(ValuedRegionList<T> list) {
		// True when starts never decrease along the list. Equal neighbouring starts are allowed,
		// and a list with fewer than two entries counts as ordered.
		if(list.size()<2) {
			return true;
		}
		double curr = list.get(0).start();
		for(int i=1;i<list.size();i++) {
			double next = list.get(i).start();
			if(next<curr) {
				return false;
			}
			curr = next;
		}
		return true;
	}
	public static Pair.Of<ValuedRegionList<Integer>> matchup(ValuedRegionList<Integer> x1, ValuedRegionList<Integer> x2) {
		// Integer lists default to 0 for stretches covered by only one of the lists.
		return matchup(x1,x2,0);
	}
	/* This method "aligns" boundaries between the two lists in the sense that each end in one list is matched to
	 * an end of equal coordinate in the other. Where a piece is covered by only one list, the other list gets
	 * replacementValue for it. The regions compared must be on the same chromosome, otherwise an
	 * IllegalArgumentException is thrown.
	 */
	public static <T> Pair.Of<ValuedRegionList<T>> matchup(ValuedRegionList<T> x1, ValuedRegionList<T> x2,T replacementValue) {
		// Each list's first start, or +infinity when that list is empty, decides where the sweep
		// begins.
		double start1 = x1.size()>0?x1.get(0).start():Double.POSITIVE_INFINITY;
		double start2 = x2.size()>0?x2.get(0).start():Double.POSITIVE_INFINITY;
		double current = Math.min(start1, start2);
		// r1 and r2 receive one piece each per step, so both results always have the same number
		// of pieces with identical boundaries.
		ValuedRegionListBuilder<T> r1 = create();
		ValuedRegionListBuilder<T> r2 = create(x1.size()+x2.size());
		int i1 = 0;
		int i2 = 0;
		// Sweep: current is the left edge of the next output piece. For each list, the next edge
		// is the region's start if current lies before it (a gap, filled with replacementValue),
		// otherwise the region's end. The piece runs to the nearer edge, and a list advances only
		// when its region's end is reached. Example: x1=[0,10]=a and x2=[5,20]=b give [0,5] as
		// a/replacement, then [5,10] as a/b, after which x1 is used up.
		while (!(i1==x1.size() || i2 == x2.size())) {
			ValuedRegion<T> w1 = x1.get(i1);
			ValuedRegion<T> w2 = x2.get(i2);
			if (w1.chromosome()!=w2.chromosome()) {
				throw new IllegalArgumentException();
			}
			double w1end = current<w1.start()? w1.start(): w1.end();
			double w2end = current<w2.start()? w2.start(): w2.end();
			double end = Math.min(w1end, w2end);
			r1.add(ValuedRegions.create(w1.chromosome(),current, end,current<w1.start()?replacementValue:w1.getValue()));
			r2.add(ValuedRegions.create(w1.chromosome(),current, end,current<w2.start()?replacementValue:w2.getValue()));
			if (end==w1.end()) i1++;
			if (end==w2.end()) i2++;
			current = end;
		}
		// Whichever list still has regions is swept alone by augment, with the other result
		// receiving replacementValue. In the example this adds [10,20] as replacement/b. When both
		// lists finish together, augment starts at the end index and adds nothing.
		if(i1<x1.size()) {
			augment(current,i1,x1,r1,r2,replacementValue);
		} else {
			augment(current,i2,x2,r2,r1,replacementValue);
		}
		
		ValuedRegionList<T> vrl1 = r1.extract();
		ValuedRegionList<T> vrl2 = r2.extract();
		return Pair.Of.make(vrl1,vrl2);
	}
	private static <T> void augment(double current, int i,ValuedRegionList<T> x,ValuedRegionListBuilder<T> xlist,ValuedRegionListBuilder<T> other, T replacementValue) {
		// Uses the same edge rule as the main sweep, for one list. Gaps before a region go into
		// xlist with replacementValue, and other gets replacementValue for every piece so both
		// builders stay aligned.
		while(i<x.size()) {
			ValuedRegion<T> wi = x.get(i);
			double end = current<wi.start()? wi.start(): wi.end();
			xlist.add(ValuedRegions.create(wi.chromosome(),current, end,current<wi.start()?replacementValue:wi.getValue()));
			other.add(ValuedRegions.create(wi.chromosome(),current, end,replacementValue));
			if (end==wi.end()) i++;
			current = end;
		}
	}

	public static <T> ValuedRegion[] toArray(ValuedRegionList<T> entry) {
		// A raw array is used because Java cannot create an array of a generic type.
		ValuedRegion[] result = new ValuedRegion[entry.size()];
		int ind = 0;
		for (ValuedRegion<T> r : entry) {
			result[ind++]=r;
		}
		return result;
	}

	public static Comparator<ChromosomeRegion> compByStart = new Comparator<ChromosomeRegion>() {
		public int compare(ChromosomeRegion r1, ChromosomeRegion r2) {
			return (int)(r1.start()-r2.start());
		}
	};
	public static <T> List<ChromosomeRegion> extractRegions(ValuedRegionList<T> entry) {
		return extractRegions(entry,null);
	}
	public static <T> List<ChromosomeRegion> extractRegions(ValuedRegionList<T> entry,Comparator<ChromosomeRegion> sortingComp) {
		// An empty input returns Collections.emptyList(), which cannot be added to. A null
		// comparator keeps the list order.
		if (entry.isEmpty()) return Collections.emptyList();
		List<ChromosomeRegion> result = new ArrayList<>(entry.size());
		for (ValuedRegion vr : entry) {
			result.add(vr.getRegion());
		}
		if (sortingComp!=null) Collections.sort(result,sortingComp);
		return result;
	}

	// Recall that data values in begin are deemed to hold at ends. So, for example if the list
	// had a single entry begin=end=4 then length would still equal 1.
	public static double lengthInclusive(double start, double end) {
		return end-start+1;
	}
	/**
	 * Assumes the list is sorted: the first region that ends after start decides the answer, which
	 * is whether that region begins before end. Later regions are not examined.
	 */
	public static boolean hasOverlappingRegion(ValuedRegionList<?> list, double start, double end) {
		for (ValuedRegion<?> vr:list) {
			if(vr.end()>start) {
				if(vr.start()<end) return true;
				else return false;
			}			
		}
		return false;
	}
	/**
	 * Percentage of the inclusive query [start,end] covered by the coverage regions CNVUtil builds
	 * from the overlapping entries. A single coverage region spanning the whole query gives 100.
	 * Otherwise each region's clipped inclusive length is summed until a region starts past end.
	 * Example: query 100..199 (length 100) with one coverage region 150..300 adds 150..199, length
	 * 50, giving 50.0.
	 */
	public static <T> double percentOfOverlap(ValuedRegionList<T> vals, double start, double end) {
		ArrayList<ChromosomeRegion> covRegs = CNVUtil.buildCoverageRegions(vals.getOverlapping(start,end));
		ArrayList<Double> regionLengths = new ArrayList<>();
		for(ChromosomeRegion chrRegion : covRegs){
			if(chrRegion.start()<=start && chrRegion.end()>=end) {
				return 100;
			} else if (chrRegion.start() > end) {
				break;
			} else {
				regionLengths.add(lengthInclusive(Math.max(chrRegion.start(),start),Math.min(chrRegion.end(),end)));
			}
		}
		double cnvLengths = 0;
		for(int i=0; i < regionLengths.size(); i++){
			cnvLengths += regionLengths.get(i);
		}
		return 100.0*cnvLengths/lengthInclusive(start,end);
	}		

	/**
	 * Measured from the regions' side: for each region overlapping the query, takes the fraction
	 * of the region's own inclusive length that lies inside, and returns the largest as a
	 * percentage. Example: region 0..99 with query 50..500 gives 50/100, so 50.0.
	 */
	public static double inverseMaxPercentOfOverlap(ValuedRegionList vals,double start,double end) {
	    List<ChromosomeRegion> covRegs = extractRegions(vals.getOverlapping(start,end),compByStart);
	    ArrayList<Double> covPercs = new ArrayList<>();

	    for(ChromosomeRegion coveredRegion : covRegs){
			// A region lying wholly inside the query is fully covered.
			if(coveredRegion.start()>=start && coveredRegion.end()<=end) {
			    return 100;
			}
			double coverageLen = lengthInclusive(Math.max(coveredRegion.start(),start),Math.min(coveredRegion.end(),end));
			double regLen = lengthInclusive(coveredRegion.start(),coveredRegion.end());
			// Fraction of this region that lies inside the query.
			covPercs.add(coverageLen/regLen);
		}
		double max = 0;
		for (Double d : covPercs) {
			if (max<d) max = d;
		}
		return (100*max);
	}

	/**
	 * Returns the index of the region closest to the given position; when both neighbours
	 * are equally distant the later one is chosen.
	 * @param <T>
	 * @param list is sorted list of ValuedRegions
	 * @param chrLow
	 * @param position
	 * @return closest position
	 */
	public static <T> int getClosest(ValuedRegionList<T> list,int chrLow,double position) {		
		// Searches with a zero-length probe at position, and a negative result becomes the
		// insertion point: the index of the first region ordered after the probe. Positions before
		// the first region or after the last one clamp to the ends. Example: previous end 100,
		// next start 120 and position 110 give distances 10 and 10, so the later index is
		// returned.
		int ind = list.binarySearch(ValuedRegions.create(chrLow,position,position,null));
		if (ind<0) ind = -ind-1;
		if (ind==0) return 0;
		if (ind==list.size()) return list.size()-1;
		double dlow = position-list.get(ind-1).end();
		double dhigh = list.get(ind).start()-position;
		return dlow<dhigh?ind-1:ind;
	}
	/**
	 *
	 * If one region overlaps the position it is selected, else the region nearest to the midpoint is selected.
	 *
	 * @param chrLow  e.g., "chr5"
	 */
	public static <T> int getClosestAllowOverlapping(ValuedRegionList<T> list,String chrLow, double position) {
		// Linear scan over the regions on the given chromosome, where a region contains position
		// when start<=position<end, so the end is excluded. The first containing region replaces
		// any earlier non-containing best. After that, only containing regions with a strictly
		// nearer midpoint replace it, and ties keep the earlier index. With no region on that
		// chromosome, 0 is returned.
		int chrLowInd = ChromosomeRegion.chrToIndex(chrLow);
		double bestDist = Double.POSITIVE_INFINITY;
		boolean foundInside = false;
		int bestInd = 0;

		for (int i=0;i<list.size();i++) {
			ChromosomeRegion r = list.get(i).getRegion();
			if(r.chromosome()==chrLowInd) {
				boolean isInside = r.start()<=position && position < r.end();
				double dist = Math.abs(r.midpoint()-position);
				if(isInside) {
					if( (!foundInside) || dist<bestDist){
						foundInside = true;
						bestDist = dist;
						bestInd = i;
					}
				} else if(!foundInside){
					if(dist<bestDist){
						bestDist = dist;
						bestInd = i;
					}
				}
			}
		}
		return bestInd;
	}

	public static double medianInside(ValuedRegionList<Double> vals, ChromInterval interval) {
		Pair<Integer,Integer> result = midpointsInside(vals,interval);
		// When the interval starts past the last region midpointsInside returns null and no
		// entries are taken.
		if (result==null) result = Pair.create(0,0);
		// Values come from the half-open index range [first,second), so the array length is
		// second-first. Any handling of non-finite values is left to Array.finiteMedian.
		double[] entries = new double[result.second-result.first];
		for (int i =result.first;i<result.second;i++) {
			entries[i-result.first] = vals.get(i).getValue();
		}
		return Array.finiteMedian(entries);
	}

	public static <T> ValuedRegionList<T> getWithMidpointInside(ValuedRegionList<T> vals, ChromInterval interval) {
		// Copies the index range that midpointsInside finds into a new list, and a null range
		// gives an empty list. Both paths use the static organism rather than the organism of
		// vals.
		Pair<Integer,Integer> startEnd = midpointsInside(vals,interval);
		if (startEnd==null) return ValuedRegionLists.createEmpty();
		ValuedRegionListBuilder<T> builder = ValuedRegionLists.create();
		for (int i = startEnd.first;i<startEnd.second;i++) {
			builder.add(vals.get(i));
		}
		return builder.extract();
	}

	/**
	 * Returns the start (inclusive) and end (exclusive) indices of the regions between the interval's
	 * start and end, widened over neighbours whose midpoint equals the interval's midpoint.
	 * Returns null when the interval starts past the last region.
	 *
	 * This assumes the vals are in order.
	 */
	public static <T> Pair<Integer,Integer> midpointsInside(ValuedRegionList<T> vals, ChromInterval interval) {
		int startInd = vals.binarySearch(ValuedRegions.create(vals.getOrganism(),interval.chromosome(),interval.start(),interval.start(),null));
		if (startInd<0) startInd = -startInd-1;
		// Only a start past every region gives null. An end past every region just leaves endInd
		// equal to size.
		if(startInd==vals.size()) return null;
		while(startInd>0 && vals.get(startInd-1).midpoint()==interval.midpoint()) {
			startInd--;
		}
		// The end index is the insertion point of a probe at interval.end. It is then moved past
		// regions whose midpoint equals the interval's midpoint, so it stays exclusive.
		int endInd = vals.binarySearch(ValuedRegions.create(vals.getOrganism(),interval.chromosome(),interval.end(),interval.end(),null));
		if (endInd<0) endInd = -endInd-1;
		while(endInd<vals.size() && vals.get(endInd).midpoint()==interval.midpoint()) {
			endInd++;
		}
		return Pair.create(startInd,endInd);
	}

	public static <T> Pair.Of<ValuedRegionList<T>> partition(ValuedRegionList<T> list, double splitPoint) {
		// A region whose midpoint equals splitPoint goes to high, so low holds only midpoints
		// strictly below it. Both halves keep the relative order of the input.
		ValuedRegionListBuilder<T> low = new DefaultValuedRegionListBuilder<>(list.getOrganism(),list.size()/2);
		ValuedRegionListBuilder<T> high = new DefaultValuedRegionListBuilder<>(list.getOrganism(),list.size()/2);
		for (ValuedRegion<T> v:list) {
			if (v.getRegion().midpoint()<splitPoint) {
				low.add(v);
			} else {
				high.add(v);
			}
		}
		return Pair.Of.make(low.extract(),high.extract());
	}
	public static <T> void print(ValuedRegionList<T> list) {
		// Writes each region as integer start-end=value to standard error, between start and end
		// marker lines. The int cast truncates fractional coordinates.
		System.err.println("Start of list");
		int i =0;
		while(i<list.size()) {
			ValuedRegion<T> vr = list.get(i);
			System.err.println(""+(int)vr.start()+"-"+(int)vr.end()+"="+vr.getValue());
			i++;
		}
		System.err.println("End of list");
	}
	public static <T> void print(ValuedRegionList<T> list, String filePath) {
		// Writes one line per region: the region's string form, "=", then the value. A failure to
		// open the file is caught and its stack trace printed, so the caller gets no exception and
		// no file.
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(filePath));
			int i =0;
			while(i<list.size()) {
				ValuedRegion<T> vr = list.get(i);
				ChromosomeRegion chr = vr.getRegion();
				ps.println(chr+"="+vr.getValue());
				i++;
			}
			ps.close();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}	
	public static double[] extractDoubleFromChanelVals(ValuedRegionList<ChannelVal> points) {
		// Reads the val field of each ChannelVal in list order.
		double[] result = new double[points.size()];
		for(int i=0;i<result.length;i++) {
			result[i] = points.get(i).getValue().val;
		}
		return result;
	}
	public static ValuedRegionList<Double> dropChannels(ValuedRegionList<ChannelVal> vals) {
		// Keeps each region and replaces its ChannelVal with the val field, using the input's
		// organism.
		OrganismInfo org = vals.getOrganism();
		ValuedRegionListBuilder<Double> result = create(org,vals.size()
		);
		for(ValuedRegion<ChannelVal> r: vals) {
			result.add(ValuedRegions.create(r.getRegion(),r.getValue().val));
		}
		return result.extract();
	}
	public static <T> ValuedRegionList<T> getInside(ValuedRegionList<T> vals, ChromosomeRegion chrRegion) {
		OrganismInfo org = vals.getOrganism();
		// Keeps, in input order, the regions on the same chromosome that lie wholly within
		// chrRegion, endpoints included; regions that only overlap are dropped. hasInside applies
		// the same test and stops at the first match.
		ValuedRegionListBuilder<T> result = create(org,vals.size());
		for(ValuedRegion<T> r: vals) {
			if(chrRegion.chromosome()==r.chromosome() && chrRegion.start()<=r.start() && chrRegion.end()>=r.end()) {
				result.add(r);
			}
		}
		return result.extract();
	}

	public static <T> boolean hasInside(ValuedRegionList<T> vals, ChromosomeRegion chrRegion) {
		for(ValuedRegion<T> r: vals) {
			if(chrRegion.chromosome()==r.chromosome() && chrRegion.start()<=r.start() && chrRegion.end()>=r.end()) {
				return true;
			}
		}
		return false;
	}

	// Returns the indices of the regions overlapping the interval; assumes vals is sorted by start.
	public static <T> IntList overlapInds(ValuedRegionList<T> vals, ChromInterval interval) {
		// Skips regions that end before the interval start, and returns empty if none remains or
		// the next one starts at or after interval.end. That first region is taken when its end is
		// not before interval.start. Each later region starting before interval.end is taken only
		// if it ends strictly after interval.start. Example: regions [0,5], [3,12], [8,9], [15,20]
		// with interval 6..14 skip index 0, take 1 and 2, and stop at 3.
		IntList overlappingInds = new IntList();
		int startInd = 0;
		if(vals.isEmpty() || vals.get(0).start()>interval.end()) return IntList.EMPTY_INT_LIST;
		while(startInd<vals.size() && vals.get(startInd).end()<interval.start()) startInd++;
		if(startInd==vals.size() || vals.get(startInd).start()>=interval.end()) return IntList.EMPTY_INT_LIST;
		overlappingInds.add(startInd);
		int endInd = startInd;
		while(endInd < vals.size()-1 && vals.get(endInd+1).start()<interval.end()){
			endInd++;
			if(vals.get(endInd).end()>interval.start()) overlappingInds.add(endInd);	
		}
		overlappingInds.trimToSize();
		return overlappingInds;
	}
	public static double[] extractGenomePositions(ValuedRegionList vals) {
		// The organism's boundaries array, indexed by chromosome number, gives each chromosome's
		// offset. Adding the region's midpoint yields one genome-wide coordinate per region, in
		// list order.
		double[] boundaries = vals.getOrganism().boundaries();
		double[] result = new double[vals.size()];
		for(int i=0;i<result.length;i++) {
			ValuedRegion vr = vals.get(i);
			result[i] = boundaries[vr.chromosome()]+vr.midpoint();
		}
		return result;
	}

	/**
	 * Read-only view of src's indices [start,end): get and the iterator shift by start, and
	 * nothing is copied. Operations that return new lists or sets are delegated to src.getSubList
	 * over the same range. binarySearch without a comparator, and clear, are unsupported.
	 */
	public static class SubList<T> implements ValuedRegionList<T>{
		final ValuedRegionList<T> src; 
		final int start; 
		final int end;
		public OrganismInfo getOrganism() {
			return src.getOrganism();
		}
		@Override
		public int binarySearch(ValuedRegion<T> region) {
			throw new UnsupportedOperationException();
		}
		@Override
		public int binarySearch(ChromInterval interval,
				Comparator comp) {
			throw new UnsupportedOperationException();
		}
		@Override
		public int size() {
			return end-start;
		}
		@Override
		public boolean isEmpty() {
			return size()==0;
		}
		@Override
		public ValuedRegion<T> get(int ind) {
			return src.get(start+ind);
		}
		@Override
		public int binarySearch(ValuedRegion<T> region, Comparator c) {
			return src.getSubList(start, end).binarySearch(region, c);
		}
		@Override
		public Set<T> extractValues() {
			return src.getSubList(start, end).extractValues();
		}
		@Override
		public List<T> extractValuesAsList() {
			return src.getSubList(start, end).extractValuesAsList();
		}
		@Override
		public ValuedRegionList<T> getOverlapping(double low, double high) {
			return src.getSubList(start, end).getOverlapping(low, high);
		}
		@Override
		public ValuedRegionList<T> merge() {
			return src.getSubList(start, end).merge();
		}
		@Override
		public Pair.Of<ValuedRegionList<T>> partition(double splitPoint) {
			return src.getSubList(start, end).partition(splitPoint);
		}
		@Override
		public ValuedRegionList<T> getSubList(int from, int to) {
			// from and to are relative to this view, so they are shifted by start before they
			// reach src.
			return src.getSubList(start+from, start+to);
		}
		@Override
		public <U> ValuedRegionList<U> transform(Fun<T, U> mapping) {
			return src.getSubList(start, end).transform(mapping);
		}
		public SubList(ValuedRegionList<T> src, int start,int end){
			this.src = src;
			this.start = start;
			this.end = end;
		}
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
		@Override
		public Iterator<ValuedRegion<T>> iterator() {
			return new Iterator<ValuedRegion<T>>(){
				// Walks src's own indices, from start up to end exclusive.
				int i = start;
				public boolean hasNext() {
					return i<end;
				}
				public ValuedRegion<T> next() {
					ValuedRegion<T> reg = src.get(i);
					i++;
					return reg;
				}
				public void remove() {
					throw new UnsupportedOperationException();
				}
				
			};
		}
	}
	/**
	 * Cuts reg out of src, keeping the part before reg.start and the part after reg.end, each only
	 * if it has positive length. Example: src [10,50] with reg [20,30] gives [10,20] and [30,50];
	 * reg [0,20] gives only [20,50]; a reg covering all of src gives null rather than an empty
	 * list. The pieces read and write their value through src, so setValue on a piece changes src.
	 * A different chromosome throws IllegalArgumentException.
	 */
	public static <T>  ValuedRegionList<T> removeRegion(final ValuedRegion<T> src, ChromosomeRegion reg) {
		if (reg.chromosome()!=src.chromosome()) throw new IllegalArgumentException();
		double start = src.start();
		double end = src.end();
		if (reg.start()<=start && reg.end()>=end) return null;
		double start1 = start;
		double end1 = reg.start();
		double start2 = reg.end(); 
		double end2 = src.end();
		
DefaultValuedRegionListBuilder<T> builder = new DefaultValuedRegionListBuilder<>(src.getOrganism(),2);
if (end1>start1) 
builder.add(new AbstractValuedRegion<T>(new ChromosomeRegion(src.getOrganism(),src.chromosome(),start1,end1)) {
	public T getValue() {
		return src.getValue();
	}
	public void setValue(T v) {
		src.setValue(v);
	}
});
if (end2>start2) 
builder.add(new AbstractValuedRegion<T>(new ChromosomeRegion(src.getOrganism(),src.chromosome(),start2,end2)) {
	public T getValue() {
		return src.getValue();
	}
	public void setValue(T v) {
		src.setValue(v);
	}
});
return builder.extract();


	}
	public static <T> ValuedRegionList<T> newSubList(ValuedRegionList<T> list, int start, int end) {
		// Returns list itself when the range starts at 0 and reaches its size. A SubList input is
		// unwrapped by adding its offset: a SubList of L starting at 5, cut to 2..4, becomes a
		// SubList of L over 7..9.
		if(start==0 && end>=list.size()) return list;
		if(list instanceof SubList) {
			SubList<T> xs = (SubList<T>)list;
			return newSubList(xs.src,start+xs.start,end+xs.start);
		}
		return new SubList<>(list,start,end);
	}

	/**
	 * Receives one call per region inserted into or removed from a MutableValuedRegionList, with
	 * the region's index in the whole list at that moment.
	 */
	public interface MutableValuedRegionListListener<T> {
		void regionAdded(int index,ValuedRegion<T> region);
		void regionRemoved(int index,ValuedRegion<T> region);
	}
	public interface Diff<T>{
		public void apply(MutableValuedRegionList<T> target);
	}
	/**
	 * Wraps a difflib Patch so it can be replayed onto a MutableValuedRegionList, which the deltas
	 * edit in place through the List interface.
	 */
	static class DiffImpl<T> implements Diff<T> {
		Patch<ValuedRegion<T>> patch;
		
		public DiffImpl(Patch<ValuedRegion<T>> patch) {
			this.patch= patch;
		}
		public void apply(MutableValuedRegionList<T> result) {
			try {
/*Apply deltas from back to front since otherwise indices will change.
E.g. delete offsets 1,2,3, delete 1, delete 2, delete 1 would delete indices (0,2,3)
whereas we wanted (0,1,2).
*/				
		ListIterator<Delta<ValuedRegion<T>>> it = patch.getDeltas().listIterator(patch.getDeltas().size());
		while (it.hasPrevious()) {
			Delta<ValuedRegion<T>> delta = it.previous();
			delta.applyTo(result);
		}
			} catch (Exception exc) {
				// Delta.applyTo declares a checked exception for a target that doesn't match the
				// delta's original lines, and it is rethrown unchecked here.
				throw new RuntimeException(exc);
			}
		}
		public String toString() {
			return patch.getDeltas().toString();
		}
		
	}
	/**
	 * A list made of a sequence of segment lists, read as their concatenation, so index k lands in
	 * the first segment whose cumulative size exceeds k. Edits leave segment contents alone and
	 * instead replace a segment with SubList views around the inserted or removed part. size, get
	 * and index conversion each walk the segments, so their cost grows with the segment count.
	 */
	public static class MutableValuedRegionList<T> extends AbstractList<ValuedRegion<T>> implements ValuedRegionList<T> {
		final List<ValuedRegionList<T>> lists = new ArrayList<>();
		final OrganismInfo organism;
		public OrganismInfo getOrganism() {
			return organism;
		}
		/**
		 * Listeners hear of changes made through insert and delete, including those made via add,
		 * set and remove. add(ValuedRegionList), clear and mergeInPlace do not notify.
		 */
		final List<MutableValuedRegionListListener<T>> listeners = new LinkedList<>();
		public void addListener(MutableValuedRegionListListener<T> listener) {
			listeners.add(listener);
		}
		public void removeListener(MutableValuedRegionListListener<T> listener) {
			listeners.remove(listener);
		}
		void fireRegionDeleted(int index,ValuedRegion<T> reg) {
			for(MutableValuedRegionListListener<T> listener: listeners) {
				listener.regionRemoved(index,reg);
			}
		}
		void fireRegionInserted(int index,ValuedRegion<T> reg) {
			for(MutableValuedRegionListListener<T> listener: listeners) {
				listener.regionAdded(index,reg);
			}
		}
		public Diff<T> diff(MutableValuedRegionList<T> list) {
			// DiffUtils compares this list and list element by element through the List interface,
			// so region equality is whatever ValuedRegion's equals defines.
			Patch patch = DiffUtils.diff(this, list);
			return new DiffImpl<>(patch);
		}
		public void add(ValuedRegionList<T> list) {
			// Appends a whole segment without notifying listeners.
			lists.add(list);
		}
		public void add(int i,ValuedRegion<T> tValuedRegion) {
			insert(i,tValuedRegion);
		}
		public ValuedRegion<T> set(int i, ValuedRegion<T> tValuedRegion) {
			// Implemented as remove then insert at the same index, so listeners see a removal
			// followed by an addition.
			ValuedRegion<T> old = remove(i);
			insert(i,tValuedRegion);
			return old;
		}
		@Override
		public ValuedRegion<T> remove(int i) {
			ValuedRegion<T> old = get(i);
			delete(i);
			return old;
		}
		public void insert(int index, ValuedRegion<T> reg) {
			// A null region is ignored. Otherwise the region is wrapped in a one-element list with
			// this list's organism and inserted as a segment of its own.
			if (reg==null) return;
			DefaultValuedRegionListBuilder<T> builder = new DefaultValuedRegionListBuilder<>(getOrganism());
			builder.add(reg);
			ValuedRegionList<T> regs = builder.extract();
			insert(index,regs);
		}
		// Converts (list index, index within that list) to an index in the whole list.
		private int get(int i,int j) {
			// Example: segments of sizes 3 and 4 with i=1 and j=2 give 3+2=5.
			int r = 0;
			for(int k=0;k<i;k++) r+=lists.get(k).size();
			r+=j;
			return r;
		}
		/**
		 * Collects the whole-list index of every overlapping region, scanning segments and
		 * elements from the back so the indices come out in descending order. Each one is then
		 * removed and replaced by the pieces removeRegion leaves. Going from high to low keeps the
		 * remaining indices valid, because putting zero, one or two pieces at k only moves
		 * positions after k.
		 */
		public void delete(ChromosomeRegion region) {
			List<Integer> overlapping = new ArrayList<>();
			for(int i=lists.size()-1;i>=0;i--) {
				ValuedRegionList<T> regs = lists.get(i);
				for(int j=regs.size()-1;j>=0;j--) {
					ValuedRegion<T> reg = regs.get(j);
					if(reg.chromosome()==region.chromosome() && reg.end()>region.start() && reg.start()<region.end()) {
						    int k=get(i,j);
						    overlapping.add(k);
					}
				}
			}
			for(int i=0;i<overlapping.size();i++) {
				int k = overlapping.get(i);
				ValuedRegion<T> reg = get(k);
				delete(k);
				// removeRegion returns null when the region lies wholly inside the deleted area,
				// and insert ignores null, so such an entry simply disappears.
				insert(k,removeRegion(reg,region));
			}
		}

		public void insert(int index,ValuedRegionList<T> regs) {
			if(regs==null || regs.size()==0) return;
			// i is reduced by each segment's size until it falls inside one segment, which is then
			// replaced by its prefix, regs, and its suffix. Example: segments of sizes 3 and 4
			// with index 5 give i=2 in the second segment, which is split into 0..2 and 2..4
			// around regs. Index 0 leaves an empty prefix segment, which iteration skips.
			int i=index;
			for(int j=0;j<lists.size();j++) {
				ValuedRegionList<T> l = lists.get(j);
				if(i<l.size()) {
					// split l at its i-th element and put regs in between
					lists.remove(j);
					lists.add(j,newSubList(l,0,i));
					lists.add(j+1,regs);
					lists.add(j+2,newSubList(l,i,l.size()));
					for(int k=0;k<regs.size();k++) {
						fireRegionInserted(k+index,regs.get(k));
					}
					return;
				}
				i-=l.size();
			}
			// An index at or beyond the total size appends regs as a new last segment, and the
			// reported indices start at the index given.
			lists.add(regs);
			for(int k=0;k<regs.size();k++) {
				fireRegionInserted(k+index,regs.get(k));
			}
		}
		public void delete(int index) {
			int i=index;
			// The region is read before the segments change so it can be passed to listeners. An
			// index past the end finds no segment and changes nothing.
			ValuedRegion old = get(index);
			for(int j=0;j<lists.size();j++) {
				ValuedRegionList<T> l = lists.get(j);
				if(i<l.size()) {
					lists.remove(j);
					int insertionPoint = j;
					// Only non-empty prefix and suffix views are put back, at the removed
					// segment's position and in order.
					if (i>0) 
						lists.add(insertionPoint++,newSubList(l,0,i));
					if (i+1<l.size())
						lists.add(insertionPoint,newSubList(l,i+1,l.size()));
					fireRegionDeleted(index,old);
					return;
				}
				i-=l.size();
			}
		}
		public MutableValuedRegionList(OrganismInfo organism) {
			this.organism = organism;
		}
		public MutableValuedRegionList(ValuedRegionList<T> single) {
			lists.add(single);
			this.organism = single.getOrganism();
		}
		public MutableValuedRegionList(OrganismInfo organism,List<ValuedRegionList<T>> regs) {
			lists.addAll(regs);
			this.organism = organism;
		}
		public int size() {
			int result = 0;
			for(ValuedRegionList x : lists) result+=x.size();
			return result;
		}
		public int binarySearch(ValuedRegion region) {
			return search(l -> l.binarySearch(region));
		}
		@Override
		public int binarySearch(ValuedRegion region, Comparator c) {
			return search(l -> l.binarySearch(region,c));
		}
		@Override
		public int binarySearch(ChromInterval interval, Comparator c) {
			return search(l -> l.binarySearch(interval,c));
		}
		/**
		 * Tries each segment in turn and relies on the segments together being sorted. An
		 * insertion point inside a segment is final. One at a segment's end means the key may
		 * belong further on, so the search continues. Example: sizes 3 and 4, with the key between
		 * elements 1 and 2 of the second segment, give ins=2 there and return -(3+2)-1 = -6.
		 */
		private int search(ToIntFunction<ValuedRegionList<T>> find) {
			int offset = 0;
			for(ValuedRegionList<T> l : lists) {
				int result = find.applyAsInt(l);
				// Indices within a sublist are shifted by the sizes of the sublists before it, so
				// the result is an index or insertion point across the whole list.
				if (result>=0) return offset+result;
				int ins = -result-1;
				if (ins<l.size()) return -(offset+ins)-1;
				offset+=l.size();
			}
			return -offset-1;
		}
		public void clear() {
			lists.clear();
		}
		public Set extractValues() {
			// The first segment's set serves as the accumulator, and the other segments' values
			// are added to it. With no segments the result is null.
			Set set = null;
			for(ValuedRegionList x : lists) {
				if (set==null) set = x.extractValues();
				else set.addAll(x.extractValues());
			}
			return set;
		}
		public List extractValuesAsList() {
			// Same as extractValues but keeps order and duplicates, and is also null when there
			// are no segments.
			List set = null;
			for(ValuedRegionList x : lists) {
				if (set==null) set = x.extractValuesAsList();
				else set.addAll(x.extractValuesAsList());
			}
			return set;
		}
		public ValuedRegion get(int ind) {
			// Walks the segments subtracting sizes, and an index past the end yields null instead
			// of an exception.
			int j=ind;
			for(ValuedRegionList<T> l : lists) {
				if(j<l.size()) return l.get(j);
				j-=l.size();
			}
			return null;
		}
		@Override
		public ValuedRegionList<T> getOverlapping(double low, double high) {
			// Linear scan over all regions, so no ordering is assumed. Example: query 5..5 and
			// region [5,8] fail the strict test because 5<5 is false, but the zero-length rule
			// admits the region because 5<=8 and 5<=5.
			final boolean isQueryLen1 = low == high;
			ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(getOrganism());

			for (ValuedRegion<T> vr:this) {
				boolean isAnyLen1 = isQueryLen1 || vr.end() == vr.start();			
				// When the query or the region has zero length, touching endpoints count as overlap.
				if (( low <vr.end() && vr.start()<high) || (isAnyLen1 && low <= vr.end() && vr.start() <= high)) result.add(vr);
		    }
		    return result.extract();
		}
		 
		@Override
		public ValuedRegionList getSubList(int from, int to) {			
			// Copies the regions in from..to exclusive into a new list rather than returning a
			// view.
			ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(getOrganism(),to-from);
			for(int i=from;i<to;i++) result.add(get(i));
			return result.extract();
		}
		@Override
		public boolean isEmpty() {
			return size() == 0;
		}
		public void mergeInPlace() {
			// Collapses all segments into one merged segment without notifying listeners.
			ValuedRegionList<T> merged = merge();
			lists.clear();
			lists.add(merged);
		}
		public ValuedRegionList merge() {
			// Coalesces runs of neighbouring regions on the same chromosome with equal values
			// whose next start is at most the current end plus one. Example: [0,10]=2 then
			// [11,20]=2 become [0,20]=2, while [0,10]=2 and [12,20]=2 stay apart. The merged end
			// is the larger of the two ends, so a region nested in the previous one is absorbed.
			ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organism,size());
			if (size()==0) return result.extract();
			Iterator<ValuedRegion<T>> iter = iterator();
			ValuedRegion<T> current = iter.next();
			while(iter.hasNext()) {
				ValuedRegion<T> next = iter.next();
				if(current.getValue().equals(next.getValue()) && current.chromosome() == next.chromosome() && current.end()+1>=next.start()) {
					current = ValuedRegions.create(organism,current.chromosome(),current.start(),Math.max(current.end(),next.end()),current.<T>getValue());
				} else {
					result.add(current);
					current = next;
				}
			}
			result.add(current);
			return result.extract();
		}
		@Override
		public Pair.Of<ValuedRegionList<T>> partition(double splitPoint) {
			throw new UnsupportedOperationException();
		}	
		@SuppressWarnings("rawtypes")
		@Override
		public ValuedRegionList transform(Fun mapping) {
			return transform1(mapping);
		}
		@SuppressWarnings("unchecked")
		public <U> ValuedRegionList<U> transform1(final Fun<T,U> mapping) {
			// Maps each segment separately and wraps the results in a new MutableValuedRegionList
			// with the same organism. Segment boundaries are kept, and listeners are not carried
			// over.
			final MutableValuedRegionList<T> self = this;
			final List<ValuedRegionList<U>> lists = new ArrayList<>(this.lists.size());
			for(ValuedRegionList<T> x : self.lists) {
				lists.add(x.transform(mapping));
			}
			return new MutableValuedRegionList<>(organism, lists);
		}
		public Iterator iterator() {
			// Chains the segments' own iterators. next relies on hasNext having first moved vNext
			// to a segment with an element left, as a for-each loop does.
			return new Iterator() {
				final Iterator<ValuedRegionList<T>> it= lists.iterator();
				Iterator vNext;
				public Object next() {
					return vNext.next();
				}
				public boolean hasNext() {
					// Consume regions until one with an element found or the list is depleted.
					while(vNext==null || !vNext.hasNext()) {
						if (!it.hasNext()) 	return vNext==null?false:vNext.hasNext();
						ValuedRegionList<T> v = it.next();
						if (v.size()>0) {
							vNext = v.iterator();
							break;
						}
					}
					return vNext==null?false:vNext.hasNext();
				}
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	/**
	 * Prints each region's string form to standard error, one per line.
	 */
	static <T> void dump(ValuedRegionList<T> regs) {
		for(int i=0;i<regs.size();i++) {
			ValuedRegion<T> reg = regs.get(i);
			System.err.println(reg);
		}
	}
	public static void main(String[] argv) throws Exception {
		// Builds ten random integer regions and edits one copy through index and region deletes
		// and inserts, printing after each step. It then diffs the untouched copy against the
		// edited one and applies the patch to the untouched copy, so its printout can be compared
		// with the edited list.
		DefaultValuedRegionListBuilder<Integer> builder = new DefaultValuedRegionListBuilder<>();
		Random rand = new Random();
		for(int i=0;i<10;i++) {
			int chr = rand.nextInt(24);
			int start = rand.nextInt(Integer.MAX_VALUE);
			int end = rand.nextInt(Integer.MAX_VALUE);
			builder.add(new IntRegion(null,chr,start,end,i));
		}
		ValuedRegionList<Integer> regs = builder.extract();
		MutableValuedRegionList<Integer> orig = new MutableValuedRegionList<>(regs);
		MutableValuedRegionList<Integer> mut = new MutableValuedRegionList<>(regs);
		System.err.println("regs");
		dump(regs);		
		System.err.println("mut");
		dump(mut);
		System.err.println("delete 0");
		mut.delete(0);
		dump(mut);
		System.err.println("insert 0");
		mut.insert(0,regs.get(0));
		dump(mut);		
		System.err.println("delete region 0");
		mut.delete(regs.get(0).getRegion());
		dump(mut);		
		System.err.println("insert 0");
		mut.insert(0,regs.get(0));
		dump(mut);		
		System.err.println("delete sub-region 0");
		ValuedRegion<Integer> reg = regs.get(0);
		IntRegion r1 = new IntRegion(reg.getOrganism(),reg.chromosome(),reg.midpoint(),reg.end()-1,reg.getValue());
		mut.delete(r1.getRegion());
		dump(mut);		
		mut.delete(5);
		mut.delete(8);
		System.err.println("delete 5, 8");
		dump(mut);
		Diff<Integer> diff = orig.diff(mut);
		System.err.println(diff);
		
		diff.apply(orig);
		dump(orig);
	}
}
