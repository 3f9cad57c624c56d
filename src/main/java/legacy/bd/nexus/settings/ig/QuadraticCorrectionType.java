/*
 * Quadratic correction based on the inherited "File" parameter. getOperation builds a new
 * QuadraticCorrection from the chosen file.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QuadraticCorrection;

public class QuadraticCorrectionType
	extends AbstractFileBasedCorrectionType
{
	public QuadraticCorrectionType(String dataType)
	{
		super("Quadratic Correction", dataType);
	}

	public Correction getOperation()
	{
		return new QuadraticCorrection(getFile());
	}
}
