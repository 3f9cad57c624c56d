/*
 * Recomputes a sample's copy-number segments, SNP segments, calls and zygosity when its inputs or
 * settings have changed, and keeps the stored results otherwise. process fetches the sample's
 * copy-number points and loads its stored B-allele values. mergeVGs pairs the two region by
 * region, SnpFasstSegmenter segments the merged track, and unzip splits the segments into two
 * tracks for saving. GenderSpecificSnpCaller then turns the segments into calls and zygosity.
 * Equality depends only on the held parameters, which is how a run tells whether the previous
 * process used the same settings.
 */
package legacy.bd.nexus.process;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import legacy.bd.cgh.CNSnpRegion;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class SnpFasstPointToCallProcess implements PointToCallProcess {
	CNLOHParameters params;
	public SnpFasstPointToCallProcess(CNLOHParameters ps) {
		params = ps;
	}
	/**
	 * Equal exactly when the parameter objects are equal; a null or differently typed previous
	 * process is never equal, which forces a rerun in process.
	 */
	public boolean equals(Object o) {
		if (o instanceof SnpFasstPointToCallProcess) {
			return params.equals(((SnpFasstPointToCallProcess)o).params);
		} else {
			return false;
		}
	}
	public int hashCode() {
		return params.hashCode();
	}
	/**
	 * Returns true when results were recomputed and saved, false when the cached ones were kept.
	 */
	public boolean process(ReplicateCombinedProbesSP points,
			Sample sample,
			PointToCallProcess previous,
			Progress progress)
	throws CancelledException
	{
		boolean isMatchedSample = sample.isMatchedSample(); 
		// Any one condition forces a fresh run: changed points, a different previous process, no
		// saved calls, a matched sample, changed gender or diploid-region info, or edited calls.
		// Only when none holds does the else branch return early, so matched samples are always
		// recomputed.
		if (points.hasChanged() || !this.equals(previous) || !sample.resultExists("calls") ||
				isMatchedSample || sample.hasGenderInfoChanged() || 
				sample.hasDiploidRegionInfoChanged() || sample.extraInfo().isCallsModified()) {
		} else {
			System.err.println("" + sample +":using cached segments and calls");
			return false;
		} 
		GenderSpecificSnpCaller gcaller = new GenderSpecificSnpCaller(params, 
				sample.gender(), sample.controlGender(), isMatchedSample);
		ValuedGenome<Double> cns = new ValuedGenome<Double>(points.get(sample, new MapProgress(progress, 0.0, 0.1)));
		try {
			ValuedGenome<Double> snps = sample.loadDoubleGenomeValues("snps");
			// Each CNSnpValue carries both copy number and B-allele value for one region, and this
			// list feeds both the saved tracks and the caller.
			ValuedRegionList<CNSnpValue> allSegments =  segment(cns, snps, gcaller, sample.organism(), progress);
			Pair.Of<ValuedRegionList<Double>> splitSegs = unzip(allSegments);
			sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.first), "segments");
			sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.second), "snpsegments");
			// The first list holds the calls and the second the zygosity per region.
			Pair<ValuedRegionList<Integer>,ValuedRegionList<Integer>> result = gcaller.call(allSegments, null, snps);
			sample.save("calls", result.first, ValuedRegionIO.intColumnizer);
			ValuedRegionList<Integer> zygosity = result.second;
			sample.save("zygosity", zygosity, ValuedRegionIO.intColumnizer);
		} catch (IOException ioe) {
			// The checked IOException is rethrown unchecked, so the saves and info updates below
			// are skipped for this sample.
			throw new CompletionException(ioe);
		}
		
		sample.save("callthresholds", gcaller.callThresholds(sample.organism()), SegmentCallAlgorithm.columnOrder);  	
		sample.saveMap("zygositythresholds", params.zygosityThresholds());
		// Gender and diploid-region info are updated only after every save above has succeeded.
		sample.updateGenderInfo();  	
		sample.updateDiploidRegionInfo();
		return true;

	}

	private ValuedRegionList<CNSnpValue> segment(ValuedGenome<Double> cns, ValuedGenome<Double> snps, 
			GenderSpecificSnpCaller gcaller, Organism organism, Progress progress) throws CancelledException {
		ValuedGenome<CNSnpValue> merged = mergeVGs(cns, snps);
		SnpFasstSegmenter seg = new SnpFasstSegmenter(gcaller);
		return seg.segment(organism, merged.allRegions(), progress);
	}
	
	private static double heterozygousSequentialVariance(ValuedGenome<Double> vals, double lowThresh, double highThresh) {
		double total = 0.0d;
		double count = 0.0d;
		for (Integer s : vals.availableChromosomes()) {
			ValuedRegionList<Double> v = vals.get(s);
			int ind = 0;
			while (ind < v.size() && 
					!(lowThresh < v.get(ind).getValue() && v.get(ind).getValue()<highThresh)) {
				ind += 1;
			}
			if (ind<v.size()) {
				double previousValue = v.get(ind).getValue();
				ind += 1;
				while (ind<v.size()) {
					double val = v.get(ind).getValue();
					if (lowThresh < val && val<highThresh) {
						double diff = previousValue - val;
						total += diff*diff;
						count += 1.0d;
						previousValue = val;
					}
					ind += 1;
				}
			}
		}
		return total/(2*count);
	}

	
	/**
	 * Splits each value into a copy-number list and a B-allele list with the same regions and
	 * order; a segment with cn 0.4 and balleleFreq 0.3 yields 0.4 in first and 0.3 in second.
	 */
	private static Pair.Of<ValuedRegionList<Double>> unzip(ValuedRegionList<CNSnpValue> segs) {
		ValuedRegionListBuilder<Double> first = ValuedRegionLists.create(segs.size());
		ValuedRegionListBuilder<Double> second = ValuedRegionLists.create(segs.size());
		for (ValuedRegion<CNSnpValue> v : segs) {
			CNSnpValue val = v.getValue();
			ChromosomeRegion r = v.getRegion();
			first.add(ValuedRegions.create(r, val.cn));
			second.add(ValuedRegions.create(r, val.balleleFreq));		
		}
		return Pair.Of.make(first.extract(), second.extract());
	}
	
	/**
	 * Builds one CNSnpValue list per chromosome by a sorted merge, with NaN for the side a region
	 * lacks. Copy-number regions A,B and SNP regions B,C give (A, cn, NaN), (B, cn, snp) and (C,
	 * NaN, snp).
	 */
	private static ValuedGenome<CNSnpValue> mergeVGs(ValuedGenome<Double> cns, ValuedGenome<Double> snps) {
		Map<Integer, ValuedRegionList<CNSnpValue>> result = new HashMap<Integer, ValuedRegionList<CNSnpValue>>();
		// TreeSet gives the union of both chromosome key sets in ascending order, with duplicates
		// dropped.
		TreeSet<Integer> chroms = new TreeSet<Integer>(cns.availableChromosomes());
		chroms.addAll(snps.availableChromosomes());
		for (Integer chr : chroms) {
			ValuedRegionList<Double> c = cns.get(chr);
			// Copy-number regions must ascend within a chromosome; any pair out of order aborts
			// the whole merge.
			for (int i=0;i<c.size()-1;i++) {
				if (c.get(i).compareTo(c.get(i+1))>0) {
					throw new CompletionException("Order : " + c.get(i).getRegion() + " >= " + c.get(i+1).getRegion());
				}
			}
			ValuedRegionList<Double> s = snps.get(chr);
			ValuedRegionListBuilder<CNSnpValue> res = ValuedRegionLists.create((int)Math.round(1.2*Math.max(c.size(), s.size())));
			int ci=0;
			int si=0;
			// Relies on both lists ascending: it compares the two head regions and advances the
			// lower one, or both when they match.
			while (ci<c.size() && si<s.size()) {
				ValuedRegion<Double> cv = c.get(ci);
				ValuedRegion<Double> sv = s.get(si);
				int comp = cv.getRegion().compareTo(sv.getRegion());
				if (comp == 0) {
					res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), sv.getValue()));
					ci++;
					si++;
				} else if (comp < 0) {
					res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), Double.NaN));
					ci++;
				} else {
					res.add(new CNSnpRegion(sv.getRegion(), Double.NaN, sv.getValue()));
					si++;
				}
			}
			// Once one list is used up, the rest of the other is appended with NaN for the missing
			// value.
			while (ci<c.size()) {
				ValuedRegion<Double> cv = c.get(ci);
				res.add(new CNSnpRegion(cv.getRegion(), cv.getValue(), Double.NaN));
				ci++;
			}
			while (si<s.size()) {
				ValuedRegion<Double> sv = s.get(si);
				res.add(new CNSnpRegion(sv.getRegion(), Double.NaN, sv.getValue()));
				si++;
			}
			result.put(chr, res.extract());
		}
		return new ValuedGenome<CNSnpValue>(result);
	}


}
