/*
 * Describes an aggregate profile view: four integer-valued genomes, color settings, the organism
 * and a count.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

public interface ProfileAggregateViewDescriptor {
	public ValuedGenome<Integer> ups();
	public ValuedGenome<Integer> lowUps();
	public ValuedGenome<Integer> downs();
	public ValuedGenome<Integer> lowDowns();
	public ColorViewSettings colors();
	public OrganismInfo organism();
	public int count();
}
