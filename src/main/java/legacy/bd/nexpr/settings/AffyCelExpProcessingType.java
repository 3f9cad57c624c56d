/*
 * A single-channel processing type for Affymetrix CEL data that returns a fresh AffyCelExpProcess
 * from each getProcess call, without setting any steps on it.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexpr.process.AffyCelExpProcess;
import legacy.bd.nexpr.process.ExpProcess;

public class AffyCelExpProcessingType extends AbstractExpProcessingType {

	public AffyCelExpProcessingType() {
		super("Affymetrix CEL");
	}
	
	public ExpProcess getProcess() {
		return new AffyCelExpProcess();
	}

	public int channelCount() {
		return 1;
	}
	
	public String getManufacturer() {
		return "Affymetrix";
	}
}
