/*
 * File-based correction named "Sequential Loess Correction". It adds a "Smoothing" parameter,
 * default 0.2, and passes it with the chosen file to a new SequentialLowessCorrection.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.SequentialLowessCorrection;

public class SequentialLowessCorrectionType
	extends AbstractFileBasedCorrectionType
{
	private static final String SMOOTHING = "Smoothing";

	public SequentialLowessCorrectionType(String dataType)
	{
		super("Sequential Loess Correction", dataType);
		paramValues.addParamValue(SMOOTHING, 0.2);
	}

	public Correction getOperation()
	{
		return new SequentialLowessCorrection(getFile(), paramValues.getDoubleValue(SMOOTHING));
	}
}
