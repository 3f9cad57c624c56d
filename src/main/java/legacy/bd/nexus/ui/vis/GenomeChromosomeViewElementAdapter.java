/*
 * Joins the generic view element adapter with chromosome selection, leaving setChromosome to each
 * subclass.
 */
package legacy.bd.nexus.ui.vis;

import legacy.bd.ui.continuous.ViewElementAdapter;

public abstract class GenomeChromosomeViewElementAdapter extends
		ViewElementAdapter implements GenomeChromosomeViewElement {

}
