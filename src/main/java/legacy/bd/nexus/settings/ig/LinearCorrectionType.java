/*
 * Linear correction based on the file chosen in the inherited "File" parameter. Each getOperation
 * call builds a new LinearCorrection from that file.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.LinearCorrection;

public class LinearCorrectionType
	extends AbstractFileBasedCorrectionType
{
	public LinearCorrectionType(String dataType)
	{
		super("Linear Correction", dataType);
	}

	public Correction getOperation()
	{
		return new LinearCorrection(getFile());
	}
}
