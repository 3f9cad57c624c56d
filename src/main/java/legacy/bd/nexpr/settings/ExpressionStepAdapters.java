/*
 * Provides static factories for the expression step adapters. One adapter chooses a two-channel
 * normalization and the other chooses how replicates within an array are combined. Each call
 * creates new operation type instances, so adapters built by separate calls never share parameter
 * values. The processing types install these adapters through setStepAdapters.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.settings.CommonStepAdapters;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;

public class ExpressionStepAdapters extends CommonStepAdapters {

	public static final String COMBINE_REPLICATES =
		"Combine Replicates Within Array";

	/**
	 * Make up a step adapter for two-channel normalization.
	 */
	public static StepAdapter<TwoChannelExpNormalization> expNomalizationStepAdapter()
	{
		// The list order sets the order of the choices in the adapter: None, Quantile, Percentile,
		// Lowess, Subgrid Lowess.
		ArrayList<OperationType<TwoChannelExpNormalization>> opTypes = new ArrayList<OperationType<TwoChannelExpNormalization>>();
		opTypes.add(new ExpNoneNormType());
		opTypes.add(new ExpTwoChannelQuantileNormType());
		opTypes.add(new ExpPercentileNormType());
		opTypes.add(new ExpLowessNormType());
		opTypes.add(new ExpSubgridLowessNormType());
		// The raw empty array is needed because Java cannot create a generic array; toArray sizes
		// the result to the list.
		return new StepAdapter<TwoChannelExpNormalization>(
				                                               "Normalization", 
				                                               opTypes.toArray(new OperationType[] {}));
	}

	/**
	 * Make up a step adapter for combining replicates.
	 */
	public static StepAdapter<CombineReplicates> combineReplicatesStepAdapter()
	{
		// There are three choices, in this order: None, Mean, Median.
		ArrayList<OperationType<CombineReplicates>> opTypes = new ArrayList<OperationType<CombineReplicates>>();
		opTypes.add(new ExpNoCombineReplicatesType());
		opTypes.add(new ExpMeanCombineReplicatesType());
		opTypes.add(new ExpMedianCombineReplicatesType());
		return 
	    	new StepAdapter<CombineReplicates>(	                                              
	    		                                  COMBINE_REPLICATES, 
	    		                                  opTypes.toArray(new OperationType[] {}));
	}

}
