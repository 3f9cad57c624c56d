/*
 * Adapts a ProfileAggregate to ProfileAggregateViewDescriptor by returning its fields directly,
 * while colors come from the shared ColorViewSettings instance.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public class CNProfileAggregateViewDescriptor implements
		ProfileAggregateViewDescriptor {

	/**
	 * The getters return this aggregate's own field values, so later changes to those fields show
	 * through.
	 */
	ProfileAggregate agg;

	public CNProfileAggregateViewDescriptor(ProfileAggregate aggregate) {
		this.agg = aggregate;
	}

	public ValuedGenome<Integer> ups() {
		return agg.up;
	}

	public ValuedGenome<Integer> lowUps() {
		return agg.lowUp;
	}

	public ValuedGenome<Integer> downs() {
		return agg.down;
	}

	public ValuedGenome<Integer> lowDowns() {
		return agg.lowDown;
	}

	public OrganismInfo organism() {
		return agg.organism;
	}

	public int count() {
		return agg.count;
	}
	
	public ColorViewSettings colors() {
		return ColorViewSettings.getInstance();
	}
}
