/*
 * Comparison entry for copy-number data whose up and down names are the gain and loss call names,
 * so those names must match the keys in the comparison result and p-value maps; aggregates are
 * drawn through the copy-number descriptor with the shared color settings.
 */
package legacy.bd.nexus.ui.comparison;

import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.AggregateViewElement;
import legacy.bd.nexus.ui.CNProfileAggregateViewDescriptor;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;

public class CNCompVisEntry extends CompVisEntry {
	public CNCompVisEntry(SignificanceTestResult tr) {
		super(tr, CallConstants.getCallValueName(CallConstants.GAIN),
				CallConstants.getCallValueName(CallConstants.LOSS), ColorViewSettings.getInstance());
	}

	public GenomeChromosomeViewElement aggregateView(ProfileAggregate agg) {
		return new AggregateViewElement(new CNProfileAggregateViewDescriptor(agg));
	}
	
}
