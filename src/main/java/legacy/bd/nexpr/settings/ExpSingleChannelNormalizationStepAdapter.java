/*
 * Builds the step adapter for normalizing single-channel expression data, offering Quantile,
 * Percentile and None in that order. Each choice is a private nested operation type whose
 * getOperation returns a new normalization object. The Percentile choice repeats the parameter key
 * and the 0.1–0.9 interval of the two-channel ExpPercentileNormType. The types use private
 * constructors, so opTypes is the only place that creates them. Each new adapter gets its own
 * fresh instances.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.operations.ExpNoneNorm;
import legacy.bd.nexpr.operations.ExpSingleChannelNormalization;
import legacy.bd.nexpr.operations.PercentileNormalization;
import legacy.bd.nexpr.process.QuantileNormalization;
import legacy.bd.ui.table.ParamValue;

public class ExpSingleChannelNormalizationStepAdapter extends StepAdapter<ExpSingleChannelNormalization> {

	/**
	 * Uses the same step name as the two-channel normalization adapter in ExpressionStepAdapters.
	 */
	public static final String NAME = "Normalization";
	
	public ExpSingleChannelNormalizationStepAdapter() {
		super(NAME, opTypes());
	}

	private static class NoNormalizationOperationType extends AbstractOperationType<ExpSingleChannelNormalization> {
		private NoNormalizationOperationType() {
			super("None");
		}
		public ExpSingleChannelNormalization getOperation() {
			// ExpNoneNorm is also returned as a two-channel normalization elsewhere, so it must be
			// assignable to both normalization types.
			return new ExpNoneNorm();
		}
	}
	
	private static class PercentileNormalizationOperationType extends AbstractOperationType<ExpSingleChannelNormalization> {
		private static final String P_CUT = "Percentile Cut (0.1 - 0.9)";
		private PercentileNormalizationOperationType() {
			super("Percentile Normalization");
			ParamValue pv = addParamValue(P_CUT, 0.5);
			// Keeps the cut between 0.1 and 0.9, with 0.5 as the starting value.
			pv.setInterval(0.1, 0.9);
		}
		public ExpSingleChannelNormalization getOperation()	{
			// The parameter must hold a Double, because the cast throws ClassCastException
			// otherwise.
			return new PercentileNormalization((Double) valueOf(P_CUT));
		}
	}
	
	private static class QuantileNormalizationOperationType extends AbstractOperationType<ExpSingleChannelNormalization> {
		private QuantileNormalizationOperationType() {
			super("Quantile Normalization");
		}
		public ExpSingleChannelNormalization getOperation()	{
			return new QuantileNormalization();
		}
	}
	
	/**
	 * Called from the constructor's super call, so it must be static and cannot use instance
	 * state.
	 */
	private static OperationType<ExpSingleChannelNormalization>[] opTypes() {
		ArrayList<OperationType<ExpSingleChannelNormalization>> opTypes = new ArrayList<OperationType<ExpSingleChannelNormalization>>();
		opTypes.add(new QuantileNormalizationOperationType());
		opTypes.add(new PercentileNormalizationOperationType());		
		opTypes.add(new NoNormalizationOperationType());
		// Java cannot create an array of a generic type, so a raw OperationType array is filled
		// and returned unchecked.
		return opTypes.toArray(new OperationType[0]);
	}
	
}
