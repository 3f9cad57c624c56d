/*
 * Turns a genome of probe values into one list of segments, chromosome by chromosome.
 * RegionSplitter cuts each chromosome's probes into spans at the centromere and PAR bounds. It
 * then breaks each span into runs at gaps wider than maximumAllowedGap and drops runs with too few
 * probes. segmentSingle, supplied by subclasses, segments each run, and segmentSpan stretches a
 * span's outer segments to its bounds. Each chromosome's result is then made non-overlapping up to
 * its maxEnd.
 */
package legacy.bd.cgh.segment;

import java.util.List;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.AbstractSnpSegmenter;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Triple;

/** Purpose: having some helper methods to make it easier partition a data array into segmentable pieces */
public abstract class Segmenter<T,U> {

	RegionSplitter splitter;
	OrganismInfo organism;
	protected int minProbesPerSegment;
	private boolean innerProbesBound;

	public Segmenter(OrganismInfo org, double maxAllowedGap, int minProbesPerSeg, boolean innerProbesBound){
		this.organism = org;
		minProbesPerSegment = minProbesPerSeg;
		this.innerProbesBound = innerProbesBound;
		// The splitter gets the same minimum, so runs shorter than minProbesPerSeg never reach
		// segmentSingle.
		splitter = new RegionSplitter(org, maxAllowedGap, minProbesPerSegment);
	}

	public ValuedRegionList<U> segment(ValuedGenome<T> values, Progress progress) throws CancelledException{
		ValuedRegionListBuilder<U> result = ValuedRegionLists.create();
		double count = organism.chromosomes().length;
		int ind = 0;
		long start = System.currentTimeMillis();
		for(ChromosomeInfo chrInfo : organism.chromosomes()){
			ValuedRegionListBuilder<U> chromResult = ValuedRegionLists.create();
			ValuedRegionList<T> chrVals = values.get(chrInfo.name);
 			List<Triple<List<ValuedRegionList<T>>,Double,Double>> svals = splitter.split(chrVals, chrInfo);
			int smallInd = 0;
			// Progress is shared evenly over chromosomes and then over spans: with 24 chromosomes
			// and 2 spans, chromosome index 3 starts at 3/24 = 0.125 and each span adds 1/48.
			double base = ind/count;
			double smallScale = 1.0/count/svals.size();
			for(Triple<List<ValuedRegionList<T>>,Double,Double> sv : svals){
				// Cancellation is checked once per span, so a span already being segmented runs to
				// completion.
				if(progress.isCancelled()) throw new CancelledException();
				chromResult.addAll(segmentSpan(sv.first, sv.second, sv.third));
				smallInd++;
				progress.setProgress(base + smallScale*smallInd);
			}
			// Boundary adjustment is given all probes of the chromosome, not only the runs kept by
			// the splitter.
			if(innerProbesBound) {
				ValuedRegionList<U> adjusted = AbstractSnpSegmenter.adjustSegmentsBoundariesToInnerProbes(chromResult.extract(), chrVals, organism);
				result.addAll(AbstractSegmenter.generateNonOverlappingSegments(adjusted, chrInfo.maxEnd));
			} else {
				result.addAll(AbstractSegmenter.generateNonOverlappingSegments(chromResult.extract(), chrInfo.maxEnd));
			}
			ind++;
			progress.setProgress(ind/count);
		}
		long finish = System.currentTimeMillis();
		System.err.println("segment time = " + (finish - start)/1000.0);
		return result.extract();
	}

	private ValuedRegionList<U> segmentSpan(List<ValuedRegionList<T>> svals, double low, double high){
		ValuedRegionListBuilder<U> result = ValuedRegionLists.create();

		// This loop corrects the ends of the chromosome sub spans.
		for(int i=0; i<svals.size(); i++){
			ValuedRegionList<U> seg = segmentSingle(svals.get(i));
			for(int j=0; j<seg.size(); j++){
				ValuedRegion<U> s = seg.get(j);
				double start = seg.get(j).start();
				double end = seg.get(j).end();
				boolean extended = false;
				// Only the first segment of the first run can be pulled back to low, and only if
				// it starts within maximumAllowedGap of it; e.g. low 0, gap 1000000 and start
				// 400000 give start 0.
				if(i==0 && j==0 && low+splitter.maximumAllowedGap>s.start()){
					start = low;
					extended = true;
				}
				if(i==svals.size()-1 && j==seg.size()-1 && s.end()+splitter.maximumAllowedGap>high){
					end = high;
					extended = true;
				}
				// Extended segments are rebuilt with the same chromosome and value; all others are
				// added unchanged.
				if(extended){
					ChromosomeRegion r = new ChromosomeRegion(s.chromosome(), start, end);
					result.add(ValuedRegions.create(r, s.getValue()));
				}else{
					result.add(s);
				}
			}
		}
		return result.extract();
	}

	protected abstract ValuedRegionList<U> segmentSingle(ValuedRegionList<T> values);
}
