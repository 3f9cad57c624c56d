package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;

/**
 * A data type for copy number import: builds the process that loads, segments and calls a sample.
 */
public interface DNAProcessingType extends ProcessingType {

	/**
	 * Implementations build it from the currently selected operation of each step.
	 */
	public DNAProcess getDefinedProcess(Organism organism);

	/**
	 * True when the samples of this type name their probes, so a probe mapping must be chosen.
	 */
	public boolean probeTypeUsed();
}
