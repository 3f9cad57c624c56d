/*
 * Supplies the base query type with the current project organism's gene genome, labelled "Genes".
 */
package legacy.bd.nexus.query;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.data.Project;

public class GeneSymbolQueryType extends ValuedGenomeQueryType {

	@Override
	protected ValuedGenome<String> getValuedGenome() {
		return Project.currentProject().getOrganism().genes();
	}
	
	@Override
	public String toString() {
		return "Genes";
	}
}
