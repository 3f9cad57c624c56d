package legacy.bd.nexus.significance;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;

public interface CallPValuer {
	public String name();
	
	// pvalues are associated with calls by sorting both for the calls and for the p-values
	// by location in the genome.
	public double[] callPValues(ValuedGenome<Integer> calls, ValuedGenome<ChannelVal> probes);
}
