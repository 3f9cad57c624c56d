/*
 * Wraps one row of the custom data type file as a point-to-call processing type and keeps the row
 * map as its settings. The row decides three things: whether a flag-removal step exists, the
 * fourth constructor argument (true only when a B Allele Freq column is named), and whether probes
 * are found by a probe column or by location columns. At load time the row is validated, turned
 * into a definition, and routed either to a multi-sample loader or to a single-sample loader.
 */
package legacy.bd.nexus.settings.custom;

import java.io.File;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.io.probeloader.CustomMultiLoader;
import legacy.bd.nexus.io.probeloader.CustomSingleLoader;
import legacy.bd.nexus.io.probeloader.MultiChannelProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;
import legacy.bd.nexus.settings.StepAdapters;
import legacy.bd.util.CompletionException;

public class CustomPointProcessingType extends StandardPointToCallProcessingType implements CustomProcessingType {

	@Override
	public boolean isMultiSampleColumned() {
		// True only when Structure is exactly "Multiple".
		return CustomDataTypes.MULTISAMPLE.equals(settings.get(CustomDataTypes.STRUCTURE));
	}

	/**
	 * The row map given at construction. settings() hands out this same reference.
	 */
	Map<String, String> settings;
	
	@Override
	public boolean probeTypeUsed() {
		String probeCol = settings.get(CustomDataTypes.PROBE);
		// A non-empty Probe column means probes are matched by identifier, and no location check
		// is needed.
		if (probeCol !=null && probeCol.length() > 0) return true;
		// Without a probe column, Full Location or Chromosome must be non-empty. If both are
		// empty, the type is unusable and the method throws.
		if (settings.get(CustomDataTypes.FULL_LOCATION).length() == 0 && settings.get(CustomDataTypes.CHROMOSOME).length() == 0) {
			throw new CompletionException("Location columns are not defined for custom type '"+settings.get(CustomDataTypes.DATA_TYPE)+"'.");
		}
		return false;
	}
	
	@Override
	public String sampleColumn() {
		// An absent Sample Column reads as an empty string, never null.
		return settings.get(CustomDataTypes.SAMPLE_COL) != null? settings.get(CustomDataTypes.SAMPLE_COL):"";
	}
	
	CustomPointProcessingType(Map<String, String> settingsMap, String typeHeader) {
		// The values come from static helpers because the settings field is not yet assigned while
		// the superclass constructor runs.
		super(settingsMap.get(typeHeader), adapters(settingsMap), 0.00001, hasValue(settingsMap, CustomDataTypes.B_ALLELE_FREQ));
		settings = settingsMap;
	}
	
	private static boolean hasValue(Map<String, String> map, String key) {
		return map.get(key) != null && map.get(key).length() > 0;
	}
	
	private static StepAdapter[] adapters(Map<String, String> settingsMap) {
		String flagCol = settingsMap.get(CustomDataTypes.FLAG);
		// A non-empty Flag column adds a flag-removal step configured with "1". Otherwise the type
		// has no extra steps, and removeFlaggedSpots later finds none.
		if (flagCol != null && !flagCol.equals("")) return new StepAdapter[]{StepAdapters.removeFlaggedSpotsStepAdapter("1")};
		return new StepAdapter[0];
	}
	
	@Override
	protected ProbeLoader getLoader(Organism org){
		// Validation runs first, so a row with both Multiple structure and a sample column fails
		// with a clear message before any loader is built.
		CustomDataTypes.testTypeAndThrow(settings);
		return getLoader(new CustomDataTypeDefinition(settings), removeFlaggedSpots());
	}
	
	protected ProbeLoader getLoader(CustomDataTypeDefinition dtdef, RemoveFlaggedSpots flagger){
        // A multi-sample definition gets one multi-sample loader. Otherwise the single-sample
        // loader is wrapped in a MultiChannelProbeLoader with the FILE constant.
        if(dtdef.isMultiSample()) return new CustomMultiLoader(dtdef, flagger);
        return new MultiChannelProbeLoader(new CustomSingleLoader(dtdef, flagger), ProbeLoaderConstants.FILE);
	}
	
	@Override
	public Map<String, String> settings() {
		return settings;
	}
	
	private RemoveFlaggedSpots removeFlaggedSpots() {
        StepAdapter<RemoveFlaggedSpots> sa = (StepAdapter<RemoveFlaggedSpots>)getStepAdapter("Remove Flagged Spots");
        // Returns null when no "Remove Flagged Spots" step exists, as when the Flag column was
        // empty. The loaders then receive null as their flagger.
        return sa == null ? null : sa.getOperation();
	}
	
	@Override
	public List<DataDescriptor> browseSamples(File file) {
		// Listing uses the type's name and its raw settings row, not a built definition.
		CustomBatchLoader loader = new CustomBatchLoader(getName(), settings);
		return loader.listDescriptors(file);
	}
}
