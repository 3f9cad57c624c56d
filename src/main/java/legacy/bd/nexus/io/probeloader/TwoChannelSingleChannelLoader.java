/*
 * Builds one log-ratio probe list from a two-channel array, with subclasses supplying the raw
 * probe ids and the experiment and control intensities through getValues. loadProbes takes both
 * channels to log2, maps ids to chromosome regions with the sample's ProbeMapper, normalizes the
 * pair, and subtracts control from experiment per probe. Region checks share the
 * FailureAccumulator singleton, which is cleared before mapping and shown right after, so the
 * dialog reflects only this sample.
 */
package legacy.bd.nexus.io.probeloader;

import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.FailureAccumulator;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public abstract class TwoChannelSingleChannelLoader extends AbstractSingleChannelLoader {
	protected BackgroundCorrection backgroundCorrection;
	protected RemoveFlaggedSpots removeFlaggedSpots;
	private Normalization<ChromosomeRegion[]> normalization;

	public TwoChannelSingleChannelLoader(BackgroundCorrection bg, RemoveFlaggedSpots rfs, Normalization<ChromosomeRegion[]>  norm) {

		backgroundCorrection = bg;
		removeFlaggedSpots = rfs;
		normalization = norm;
	}

	
	
	/**
	 * Compares the normalization, flagged-spot and background operations with equals; all three
	 * must match.
	 */
	public boolean basicallyEquivalent(SingleChannelLoader loader) {
		if (!(loader instanceof TwoChannelSingleChannelLoader)) return false;

		TwoChannelSingleChannelLoader t = (TwoChannelSingleChannelLoader) loader;
		
		boolean normMatches = normalization.equals(t.normalization);
		boolean flagMatches =  removeFlaggedSpots.equals(t.removeFlaggedSpots);
		
		boolean bcMatches = backgroundCorrection.equals(t.backgroundCorrection);

		return normMatches && flagMatches && bcMatches;

	}
	
	public SingleChannel loadProbes(Sample sample, String info, Progress progress) {
		
		Triple<String[], double[],double[]> rawvalues = getValues(sample, info);

		ProbeMapper probeMapper = ProbeLoaderHelpter.getProbeMapper(sample.organism(), sample.processingParameters());

		double[] experiment = rawvalues.second;
		double[] control = rawvalues.third;
		
		// log2InPlace overwrites the arrays returned by getValues, so they hold log values from
		// here on.
		Array.log2InPlace(experiment);
		Array.log2InPlace(control);
		// Clearing first keeps inverted regions from an earlier load out of this sample's failure
		// dialog.
		FailureAccumulator.getInstance().clear();
		ChromosomeRegion[] regions = getRegions(rawvalues.first, probeMapper);
        ProbeLoaderHelpter.showFailuresIfAny();
		Pair<double[], double[]> nvalues = normalization.execute(regions, experiment, control);
		// For raw values 8 and 2, log2 gives 3 and 1; if normalization leaves them as they are,
		// the probe's value is 3 - 1 = 2.
		double[] values = Array.subtract(nvalues.first, nvalues.second);

		ValuedRegionList<Double> probes = getProbes(regions, values);
		if (probes.size() == 0){
			throw new CompletionException("No valid probes.\nMost likely the probe mapping is not compatible with the ids");
		}
		return new SingleChannel(probes, null);

	}

	/**
	 * Looks each id up in the mapping; unmapped ids stay null so the result stays index-aligned
	 * with the value arrays. A region whose start is after its end is still kept, but its id is
	 * recorded as a failure. Throws when no id maps at all.
	 */
	private ChromosomeRegion[] getRegions(String[] probes, ProbeMapper mapper) {
		ChromosomeRegion[] result = new ChromosomeRegion[probes.length];
		Map<String, ChromosomeRegion> mapping = mapper.getMapping();

		int mapped = 0;
		for (int i = 0; i < probes.length; i++) {

			result[i] = mapping.get(probes[i]);


			if (result[i] != null){
				mapped++;
				if (result[i].start() > result[i].end()){
					FailureAccumulator.getInstance().add(probes[i]);
				}
			}
		}
		if (mapped == 0) {
			throw new CompletionException(getProbeMappingRegionFailureMessage());
		}
		return result;
	}


	/**
	 *
	 * @param sample the sample
	 * @param info a channel name (optional)
	 * @return the probe ids, the experiment channel values and the control channel values,
	 * one value per probe id in each array.
	 */
	protected abstract Triple<String[], double[],double[]> getValues(Sample sample, String info);

	/**
	 * Pairs region i with values[i], dropping indices whose id had no mapping.
	 */
	private ValuedRegionList<Double> getProbes(ChromosomeRegion[] regions, double[] values) {
		ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(regions.length);
		for (int i = 0; i < regions.length;i++) {
			if(regions[i] != null) {
				result.add(ValuedRegions.create(regions[i], values[i]));
			}
		}
		return result.extract();
	}

	protected String getProbeMappingRegionFailureMessage() {
		return "No probes were mapped into regions. Corrupted data file";
	}
	

}
