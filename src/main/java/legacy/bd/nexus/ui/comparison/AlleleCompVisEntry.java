/*
 * Comparison entry for allele data that labels its two directions Allele Imbalance and Allele
 * Loss, colors them with the allele settings, and draws each aggregate through the allele
 * descriptor.
 */
package legacy.bd.nexus.ui.comparison;

import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.AggregateViewElement;
import legacy.bd.nexus.ui.AlleleProfileAggregateViewDescriptor;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;

public class AlleleCompVisEntry extends CompVisEntry {
	public AlleleCompVisEntry(SignificanceTestResult res) {
		super(res, "Allele Imbalance", "Allele Loss", ColorViewSettings.allele);
	}

	public GenomeChromosomeViewElement aggregateView(ProfileAggregate agg) {
		return new AggregateViewElement(new AlleleProfileAggregateViewDescriptor(agg));
	}
}
