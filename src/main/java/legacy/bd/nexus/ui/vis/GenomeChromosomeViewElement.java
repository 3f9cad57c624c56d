package legacy.bd.nexus.ui.vis;

import legacy.bd.ui.continuous.ViewElement;

/** A view element with genome display/chromosome behavior. */
public interface GenomeChromosomeViewElement extends ViewElement,
		GenomeChromosomeObject {

}
