package legacy.bd.cgh.segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class RegionSplitter {
	OrganismInfo organism;
	double maximumAllowedGap;
	int minimumProbesPerSegment;

	public RegionSplitter(OrganismInfo org, double maxAllowedGap, int minProbesPerSegment){
		organism = org;
		maximumAllowedGap = maxAllowedGap;
		minimumProbesPerSegment = minProbesPerSegment;
	}

	/** Splits the given sorted data into a list of (split regions, start position, end position) triples.
	 * Each split region is a group of connected runs of probes.
	 * The start/end positions indicate the genomic range on the chromosome where this data came from.
	 */
	public <T> List<Triple<List<ValuedRegionList<T>>,Double,Double>> split(ValuedRegionList<T> values, ChromosomeInfo chr){	
		// Each returned triple keeps its span bounds even if every run in it is later filtered
		// out, so the inner list can be empty.
		List<Triple<ValuedRegionList<T>,Double,Double>> intermediate =  splitAtCentromere(values, chr);
		List<Triple<List<ValuedRegionList<T>>, Double, Double>> result = new ArrayList<Triple<List<ValuedRegionList<T>>,Double,Double>>();
		for(Triple<ValuedRegionList<T>,Double,Double> entry : intermediate){
			List<ValuedRegionList<T>> splitRegions = filterTooFewProbes(splitAcrossGaps(entry.first));
			result.add(Triple.create(splitRegions, entry.second, entry.third));
		}
		return result;
	}
	
	/**
	 * 
	 * @param values list of valued regions
	 * @param start chr region start
	 * @param end chr region end
	 * @return List of valued regions split into PAR and non-PAR regions, the probes of these regions being
	 * those whose mid positions are within the PAR or the non-PAR region, respectively.
	 */
	private <T> List<Triple<ValuedRegionList<T>,Double,Double>> splitIntoPARAndNonPARRegions(ValuedRegionList<T> values, String chr, double start, double end){
		ChromosomeRegion[] regions = 
			organism.getPARRegionData().splitRangeIntoPARAndNonPARRegions(chr, start, end);
		List<Triple<ValuedRegionList<T>,Double,Double>> result = 
			new ArrayList<Triple<ValuedRegionList<T>,Double,Double>>();

		for(ChromosomeRegion region : regions){
			// warn when probes fully inside and probes with their midpoint inside differ
			ValuedRegionList<T> regionProbesInside = ValuedRegionLists.getInside(values, region);
			ValuedRegionList<T> regionProbes = ValuedRegionLists.getWithMidpointInside(values, region);
			
			// Probes that straddle a region boundary are counted by their midpoint only; a
			// mismatch is logged but does not stop the split.
			if (regionProbesInside.size() != regionProbes.size()) {
				Logger.getLogger(getClass().getName()).warning("Issue NC-1344 " +
						"Inside size: " + regionProbesInside.size() +
						" midsInside size: " + regionProbes.size()
				);
			}
			// PAR or non-PAR pieces with no probe midpoint inside are dropped, so this can return
			// fewer triples than there are regions.
			if(regionProbes.size()>0)
				result.add(Triple.create(regionProbes,region.start(),region.end()));
		}
		return result;
	}
	
	private <T> List<Triple<ValuedRegionList<T>,Double,Double>> splitAtCentromere(ValuedRegionList<T> values, ChromosomeInfo chr){
		double c = chr.centromereLocation();
		// A non-finite centromere location means the chromosome is kept as one span from minStart
		// to size.
		if(Misc.isFinite(c)){
			Pair<ValuedRegionList<T>, ValuedRegionList<T>> split = values.partition(c);
			List<Triple<ValuedRegionList<T>,Double,Double>> result = 
					new ArrayList<Triple<ValuedRegionList<T>,Double,Double>>(2);
			// If we have to worry about PAR regions, do the work.
			// if the chromosome is not a PAR chromosome, no need to split it.
			if(organism.getPARRegionData().isPARChromosome(chr.name) &&
					organism.getPARRegionData().hasPARRegions()){
				result.addAll(splitIntoPARAndNonPARRegions(split.first, chr.name, chr.minStart, c));
				result.addAll(splitIntoPARAndNonPARRegions(split.second, chr.name, c, chr.size));
			}else{
				result.add(Triple.create(split.first, (double)chr.minStart, c));
				result.add(Triple.create(split.second, c, (double)chr.size));
			}
			return result;
		}else{
			return Collections.singletonList(Triple.create(values, (double)chr.minStart, (double)chr.size));
		}
	}
		

	private <T> List<ValuedRegionList<T>> splitAcrossGaps(List<ValuedRegionList<T>> values){
		List<ValuedRegionList<T>> result = new ArrayList<ValuedRegionList<T>>();
		for(ValuedRegionList<T> v : values){
			result.addAll(splitAcrossGaps(v));
		}
		return result;
	}
	
	private <T> List<ValuedRegionList<T>> splitAcrossGaps(ValuedRegionList<T> values){
		List<ValuedRegionList<T>> entries = new ArrayList<ValuedRegionList<T>>();
		int current = 0;	
		for(int i=1; i<values.size(); i++){
			// A gap is measured from the previous probe's end to this probe's start; a gap exactly
			// equal to maximumAllowedGap does not split. With a limit of 100, probes ending at 500
			// and starting at 600 stay together, while a start at 601 begins a new run.
			if(values.get(i).start()-values.get(i-1).end()>maximumAllowedGap){
				entries.add(values.getSubList(current, i));
				current = i;
			}
		}
		// This is false only when values is empty, so an empty input yields no runs instead of one
		// empty run.
		if(current<values.size()){
			entries.add(values.getSubList(current, values.size()));
		}
		return entries;
	}

	private <T> List<ValuedRegionList<T>> filterTooFewProbes(List<ValuedRegionList<T>> entries){
		List<ValuedRegionList<T>> result = new ArrayList<ValuedRegionList<T>>();
		for(ValuedRegionList<T> e : entries){
			// This filter runs after the gap split, so a short run between two large gaps is
			// dropped on its own and not merged with its neighbours.
			if(e.size()>=minimumProbesPerSegment) result.add(e);
		}
		return result;
	}
}
