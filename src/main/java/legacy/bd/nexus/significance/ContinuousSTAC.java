/*
 * Builds, for every chromosome of an organism, permutation-based p-value tables for how many
 * samples can share an up region (positive call) or a down region (negative call), with separate
 * tables below and above the centromere. getPVals splits each sample's calls by sign into widths
 * on each side of the centromere. It then passes the four width sets to ContinuousSTACPValue,
 * which runs drawCount random placements for each. Results are kept in two maps keyed by
 * chromosome array index, and cancellation is checked after each chromosome. Queries go through
 * PVal, which picks the arm table from a region's low and high positions.
 */
package legacy.bd.nexus.significance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Pair;

public class ContinuousSTAC {
	Map<Integer,PVal> upChromPValues;
	Map<Integer,PVal> downChromPValues;
	
	public ContinuousSTAC(Organism org, Collection<SampleData> profiles, int drawCount, Progress progress) throws CancelledException {
		upChromPValues = new HashMap<Integer,PVal>();
		downChromPValues = new HashMap<Integer,PVal>();
		double count = 0;
		double chromCount = org.chromosomes().length;
		ChromosomeInfo[] infos = org.chromosomes();
		for ( int chr = 0; chr < infos.length; chr++ ) {
			ChromosomeInfo info = infos[chr];
			// Passes the fraction done so far and one chromosome's share as the sub-range, e.g.
			// with 24 chromosomes the third gets 2/24 and 1/24.
			Pair<PVal,PVal> vals = getPVals(info, profiles, drawCount, new MapProgress(progress, count/chromCount, 1d/chromCount));
			// Keys are positions in org.chromosomes(), not chromosome names, so getUp and getDown
			// must be asked with that same index.
			upChromPValues.put(chr,vals.first);
			downChromPValues.put(chr,vals.second);
			count += 1;
			progress.setProgress(count/chromCount);
			if ( progress.isCancelled() )
				throw new CancelledException();
		}
	}

	public PVal getUp(int chrom) {
		return upChromPValues.get(chrom);
	}
	
	public Map<Integer,PVal> allUps() {return upChromPValues;}
	
	public PVal getDown(int chrom) {
		return downChromPValues.get(chrom);
	}
	
	public Map<Integer,PVal> allDowns() {return downChromPValues;}
	
	public static class PVal {
		double centromere;
		ContinuousSTACPValue low;
		ContinuousSTACPValue high;
		
		public PVal(double c, ContinuousSTACPValue l, ContinuousSTACPValue h) {
			centromere = c;
			low = l;
			high = h;
		}
		
		/**
		 * A region wholly below the centromere uses the low-arm table, and one starting at or
		 * after it uses the high-arm table; a region spanning it gets the smaller of the two.
		 * count indexes a table with one entry per profile plus one, so it must lie between 0 and
		 * the number of profiles.
		 */
		public double pvalue(double lp, double hp, int count) {
			if ( hp < centromere )
				return low.pvalue(count);
			if ( lp >= centromere )
				return high.pvalue(count);
			return Math.min(low.pvalue(count),high.pvalue(count));
		}
	}
	
	private static Pair<PVal,PVal> getPVals(ChromosomeInfo info, Collection<SampleData> profiles, 
										   int drawCount, Progress progress) throws CancelledException {
		double centromereLocation = info.centromereLocation();
		// Without a known centromere the whole chromosome counts as the low arm, and the high arm
		// gets total size 0.
		if ( Double.isNaN(centromereLocation) )
			centromereLocation = info.size;
		List<List<Double>> uplow = new ArrayList<List<Double>>(profiles.size());
		List<List<Double>> uphigh = new ArrayList<List<Double>>(profiles.size());
		List<List<Double>> downlow = new ArrayList<List<Double>>(profiles.size());
		List<List<Double>> downhigh = new ArrayList<List<Double>>(profiles.size());
		for ( SampleData p : profiles ) {
			// Each profile's calls are looked up by chromosome name, while results are stored by
			// index.
			Pair<Pair<List<Double>,List<Double>>,Pair<List<Double>,List<Double>>> s = split(p.cn.get(info.name), centromereLocation);
			uplow.add(s.first.first);
			uphigh.add(s.first.second);
			downlow.add(s.second.first);
			downhigh.add(s.second.second);
		}
		PVal up = new PVal(centromereLocation, 
						   new ContinuousSTACPValue(uplow, drawCount, centromereLocation, progress),
						   new ContinuousSTACPValue(uphigh, drawCount, (info.size-centromereLocation), progress));
		// The same progress object reaches all four ContinuousSTACPValue constructors, which only
		// poll it for cancellation, so this halfway mark is the only progress reported inside a
		// chromosome.
		progress.setProgress(0.5);
		PVal down = new PVal(centromereLocation,
							 new ContinuousSTACPValue(downlow, drawCount, centromereLocation, progress),
							 new ContinuousSTACPValue(downhigh, drawCount, (info.size-centromereLocation), progress));
		return Pair.create(up,down);
	}
	
	private static Pair<Pair<List<Double>,List<Double>>,Pair<List<Double>,List<Double>>> split(ValuedRegionList<Integer> entries, double centromereLocation) {
		// termed as low and high rather than left and right in case there's overlap over the centromere.
		List<Double> uplows = new ArrayList<Double>(entries.size());
		List<Double> uphighs = new ArrayList<Double>(entries.size());
		List<Double> downlows = new ArrayList<Double>(entries.size());
		List<Double> downhighs = new ArrayList<Double>(entries.size());
		Iterator<ValuedRegion<Integer>> iter = entries.iterator();
		while ( iter.hasNext() ) {
			ValuedRegion<Integer> wi = iter.next();
			// Calls with value 0 fall into neither group and are dropped.
			if ( wi.getValue() > 0 )
				add(wi, uplows, uphighs, centromereLocation);
			else if ( wi.getValue() < 0 )
				add(wi, downlows, downhighs, centromereLocation);
		}
		return Pair.create(Pair.create(uplows,uphighs), Pair.create(downlows,downhighs));
	}
	
	private static void add(ValuedRegion<Integer> wi, List<Double> lows, List<Double> highs, double centromere) {
		ChromosomeRegion r = wi.getRegion();
		// A region crossing the centromere is cut in two: [40,70) with the centromere at 50 adds
		// width 10 to lows and 20 to highs.
		if ( r.end() <= centromere )
			lows.add(r.end()-r.start());
		else if ( r.start() >= centromere )
			highs.add(r.end()-r.start());
		else {
			lows.add(centromere-r.start());
			highs.add(r.end()-centromere);
		}
	}
}
