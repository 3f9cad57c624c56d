/*
 * Placeholder element that paints nothing and ignores chromosome changes;
 * CallBarsViewElement.create returns it when there are no values.
 */
package legacy.bd.nexus.ui.vis;

import legacy.bd.ui.continuous.EmptyViewElement;

/** A ViewElement that does nothing. */
public class EmptyGenomeChromosomeViewElement extends EmptyViewElement  implements GenomeChromosomeViewElement {
	public EmptyGenomeChromosomeViewElement() {
	}

	public void setChromosome(String chromosome) {
	}

}
