/*
 * Marks what every custom data type exposes beyond DNAProcessingType: its raw settings row, its
 * sample-column layout, and a way to list the samples in a file.
 */
package legacy.bd.nexus.settings.custom;

import java.io.File;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.settings.DNAProcessingType;

public interface CustomProcessingType extends DNAProcessingType {

	public boolean isMultiSampleColumned();
	
	public Map<String, String> settings();

	public String sampleColumn();

	public List<DataDescriptor> browseSamples(File file);
}
