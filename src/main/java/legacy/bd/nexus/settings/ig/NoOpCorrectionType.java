/*
 * Correction setting named "None" that takes no parameters. Its operation is a new NoOpCorrection
 * on each call.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.NoOpCorrection;

public class NoOpCorrectionType
	extends AbstractOperationType<Correction>
{
	public static final String NAME = "None";

	public NoOpCorrectionType()
	{
		super(NAME);
	}

	public Correction getOperation()
	{
		return new NoOpCorrection();
	}
}
