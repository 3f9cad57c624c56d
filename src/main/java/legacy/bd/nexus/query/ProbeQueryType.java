/*
 * Adapts a probe-type pair for querying: the pair's second part is the genome that is queried, and
 * its first part is the name shown.
 */
package legacy.bd.nexus.query;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;

class ProbeQueryType extends ValuedGenomeQueryType {

	ProbeTypeValuedGenomePair<String> p;
	
	ProbeQueryType(ProbeTypeValuedGenomePair<String> info) {
		p = info;
	}

	@Override
	protected ValuedGenome<String> getValuedGenome() {
		return p.second;
	}
	
	@Override
	public String toString() {
		return p.first;
	}
}
