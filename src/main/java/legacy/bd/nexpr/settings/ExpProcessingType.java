/*
 * Describes one kind of input data for expression processing. Implementations build the ExpProcess
 * that handles it, report how many channels it has, and name its manufacturer using one of the
 * constants below. The Illumina types, for example, return ILLUMINA and one channel.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexpr.process.ExpProcess;

public interface ExpProcessingType extends ProcessingType {

	public static final String AFFYMETRIX = "Affymetrix";
	public static final String AGILENT = "Agilent";
	public static final String ILLUMINA = "Illumina";
	public static final String CUSTOM = "Custom";
	public static final String NIMBLEGEN = "Nimblegen";
	public static final String EXIQON = "Exiqon";
	
	public ExpProcess getProcess();

	public int channelCount();
	
	public String getManufacturer();
}
