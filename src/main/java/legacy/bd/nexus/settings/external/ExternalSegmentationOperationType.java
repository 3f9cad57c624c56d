package legacy.bd.nexus.settings.external;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexus.process.ExternalSegmentationAlgorithm;
import legacy.bd.nexus.process.SegmentationAlgorithm;
import legacy.bd.nexus.settings.AbstractSegmentationThenThresholdOperationType;

/**
 * Segmentation carried out by an executable of the given name; the type name gets the "External-"
 * prefix.
 */
public class ExternalSegmentationOperationType extends AbstractSegmentationThenThresholdOperationType {
	public ExternalSegmentationOperationType(String name) {
		super("External-"+name);
		execName = name;
	}

	private String execName;
	
	@Override
	protected void addSegmentationParameters() {
		// nothing;
	}
	
	@Override
	protected SegmentationAlgorithm getSegmentationAlgorithm() {
		return new ExternalSegmentationAlgorithm(execName);
	}
	
	/**
	 * One type per entry in the segmentation directory, including subdirectories. The result is
	 * empty if the directory is missing, and also when the path is not a
	 * readable directory.
	 */
	public static List<ExternalSegmentationOperationType> getOperationTypes() {
		File segmentationDir = new File(ExternalSegmentationAlgorithm.segmentationDir());
		if (!segmentationDir.exists()) return new ArrayList<ExternalSegmentationOperationType>(0);
		File[] entries = segmentationDir.listFiles();
		if (entries == null) return new ArrayList<ExternalSegmentationOperationType>(0);
		List<ExternalSegmentationOperationType> result = new ArrayList<ExternalSegmentationOperationType>(entries.length);
		for (File entry: entries) result.add(new ExternalSegmentationOperationType(entry.getName()));
		return result;
	}
	
}
