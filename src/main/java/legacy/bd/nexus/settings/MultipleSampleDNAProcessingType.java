package legacy.bd.nexus.settings;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.MultipleSampleDNAProcess;

/**
 * A processing type whose samples are processed together in one run.
 */
public interface MultipleSampleDNAProcessingType extends DNAProcessingType {

	/**
	 * Processes all samples of a run together rather than one at a time.
	 */
	public MultipleSampleDNAProcess getMultiProcess(Organism organism);
}
