/*
 * Holds several chromosome-aware elements keyed by T through MultiplexedViewElement, and passes
 * each chromosome selection to all of them.
 */
package legacy.bd.nexus.ui.vis;

import java.util.Map;

import legacy.bd.ui.continuous.MultiplexedViewElement;

public class GenomeChromosomeMultiplexedViewElement<T> extends
		MultiplexedViewElement<T, GenomeChromosomeViewElement> implements
		GenomeChromosomeViewElement {

	public GenomeChromosomeMultiplexedViewElement(
			Map<T, GenomeChromosomeViewElement> elems, String chromosome) {
		super(elems);
		// Called after super so that the elements map is already set.
		setChromosome(chromosome);	
	}

	public void setChromosome(String chromosome) {
		for (GenomeChromosomeViewElement e: elements.values()) {
			e.setChromosome(chromosome);
		}
	}

}
