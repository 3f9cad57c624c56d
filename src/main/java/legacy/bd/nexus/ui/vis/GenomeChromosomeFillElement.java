package legacy.bd.nexus.ui.vis;

import java.awt.Color;

import legacy.bd.ui.continuous.FillElement;

/** A ViewElement that fills the view region. It is used for painting
 * one color in the background. */
public class GenomeChromosomeFillElement extends FillElement implements
		GenomeChromosomeViewElement {

	/**
	 * Paints the same background whatever chromosome is selected.
	 */
	public GenomeChromosomeFillElement(Color color) {
		super(color);
	}

	/**
	 * Ignored, because the fill does not depend on the chromosome.
	 */
	public void setChromosome(String chromosome) {
	}

}
