/*
 * Supplies the base query type with the current project organism's miRNA genome, labelled "miRNA".
 */
package legacy.bd.nexus.query;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.data.Project;

class MiRNAQueryType extends ValuedGenomeQueryType {

	@Override
	protected ValuedGenome<String> getValuedGenome() {
		return Project.currentProject().getOrganism().miRNAs();
	}
	
	@Override
	public String toString() {
		return "miRNA";
	}
}
