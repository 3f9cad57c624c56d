/*
 * Maps a ProfileAggregate's allele counts to the view layers: both up layers read imbalance, downs
 * read anyLoss, low downs read homozygous, and the colours are the allele settings.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public class AlleleProfileAggregateViewDescriptor implements ProfileAggregateViewDescriptor {
	
	private ProfileAggregate agg;

	public AlleleProfileAggregateViewDescriptor(ProfileAggregate aggregate) {
		agg = aggregate;
	}

	@Override
	public ValuedGenome<Integer> ups() {
		return agg.imbalance;
	}

	@Override
	public ValuedGenome<Integer> lowUps() {
		return agg.imbalance;
	}

	@Override
	public ValuedGenome<Integer> downs() {
		return agg.anyLoss;
	}

	@Override
	public ValuedGenome<Integer> lowDowns() {
		return agg.homozygous;
	}

	@Override
	public OrganismInfo organism() {
		return agg.organism;
	}

	@Override
	public int count() {
		return agg.count;
	}

	@Override
	public ColorViewSettings colors() {
		return ColorViewSettings.allele;
	}
	

}
