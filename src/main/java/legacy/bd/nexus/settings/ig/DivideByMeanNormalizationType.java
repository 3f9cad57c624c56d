/*
 * Normalization setting that takes no parameters. Each getOperation call builds a new
 * DivideByMeanNormalization.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.DivideByMeanNormalization;

import org.w3c.dom.Element;

public class DivideByMeanNormalizationType
	extends AbstractOperationType<Normalization>
{
	public DivideByMeanNormalizationType(String name)
	{
		super(name);
	}

	public Normalization getOperation()
	{
		return new DivideByMeanNormalization();
	}

	public String restoreParameters(Element el)
	{
		String msg = super.restoreParameters(el);
		// this operation takes no parameters
		String [] pns = getParamNames();
		// Any parameter name left after restoring counts as invalid state. It throws with the
		// count, so one stray name gives "L:1".
		if (pns.length > 0)
			throw new IllegalStateException("L:"+pns.length);
		return msg;
	}
}
