/*
 * Wraps a custom data type row whose Structure is "Segments". Its only step adapter is the
 * segment-to-call adapter set in the constructor. getDefinedProcess passes that step's call
 * algorithm, the organism and the raw settings row to CustomSegmentProcess, which does the actual
 * work.
 */
package legacy.bd.nexus.settings.custom;

import java.io.File;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.process.CustomSegmentProcess;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

public class CustomSegmentProcessingType extends AbstractCGHProcessingType implements CustomProcessingType {
	
    private Map<String, String> settings;

	public CustomSegmentProcessingType(Map<String, String> settingsMap, String typeHeader) {
		super(settingsMap.get(typeHeader), new StepAdapter[]{StepAdapters.segmentToCallAdapter()});
		settings = settingsMap;
	}
	
    @Override
    public DNAProcess getDefinedProcess(Organism organism) {
        // The "Calls" step is expected to come from the adapter supplied in the constructor. The
        // cast is unchecked.
        StepAdapter<SegmentCallAlgorithm> caller = (StepAdapter<SegmentCallAlgorithm>)getStepAdapter("Calls");
        return new CustomSegmentProcess(organism, caller.getOperation(), settings);
    }
	
    @Override
    public boolean isMultiSampleColumned() {
    	// Always false, whatever the row holds, unlike the point type, which checks Structure.
    	return false;
    }
    
	@Override
	public String sampleColumn() {
		// An absent Sample Column reads as an empty string rather than null.
		return settings.get(CustomDataTypes.SAMPLE_COL) != null? settings.get(CustomDataTypes.SAMPLE_COL):"";
	}
	
	@Override
	public Map<String, String> settings() {
		return settings;
	}

	@Override
	public List<DataDescriptor> browseSamples(File file) {
		CustomBatchLoader loader = new CustomBatchLoader(getName(), settings);
		return loader.listDescriptors(file);
	}
}
