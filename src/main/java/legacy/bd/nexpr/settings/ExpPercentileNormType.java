/*
 * Offers percentile normalization for two-channel data, with one cut parameter. Each getOperation
 * call builds a new PercentileNormalization from the current cut.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.PercentileNormalization;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;
import legacy.bd.ui.table.ParamValue;

public class ExpPercentileNormType
	extends AbstractOperationType<TwoChannelExpNormalization>
{

	/**
	 * The same string is both the parameter's key and its label, so changing the label also
	 * changes the key used to read it back.
	 */
	private static final String P_CUT = "Percentile Cut (0.1 - 0.9)";

	public ExpPercentileNormType()
	{
		super("Percentile Normalization");
		ParamValue pv = addParamValue(P_CUT, 0.5);
		// Limits the cut to 0.1–0.9 around the 0.5 default, matching the range written in the
		// label.
		pv.setInterval(0.1, 0.9);
	}

	public TwoChannelExpNormalization getOperation()
	{
		// The value is cast to Double, so a stored value of any other type raises
		// ClassCastException here.
		return new PercentileNormalization((Double) valueOf(P_CUT));

	}

}
