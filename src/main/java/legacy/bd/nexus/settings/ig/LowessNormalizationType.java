/*
 * Normalization setting with a single "Smoothing" parameter, default 0.2. getOperation passes the
 * current value to a new LowessNormalization.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.LowessNormalization;

public class LowessNormalizationType
	extends AbstractOperationType<Normalization>
{
	public LowessNormalizationType(String name)
	{
		super(name);
		addParamValue("Smoothing", 0.2);
	}

	public Normalization getOperation()
	{
		return new LowessNormalization( getDoubleValue("Smoothing") );
	}
}
