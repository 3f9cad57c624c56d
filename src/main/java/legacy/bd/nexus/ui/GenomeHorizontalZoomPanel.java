/*
 * Provides a horizontal zoom strip in genome coordinates with a band-text view on top.
 * setChromosome switches the band text, the background scene and the region shading between
 * whole-genome and single-chromosome modes, then resets the range to 0..size of the selection.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JPanel;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.vis.BandTextViewElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeObject;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.continuous.EmptyViewElement;

public class GenomeHorizontalZoomPanel extends HorizontalZoomPanel
                                       implements GenomeChromosomeObject
{

    private OrganismInfo organism;
    GenomeChromosomeViewElement bandTextView;

    public GenomeHorizontalZoomPanel(OrganismInfo org, Insets insets,
	    JPanel repaintP)
    {
	super(insets, repaintP);

	organism = org;
	// The range starts at the full genome, before any chromosome is chosen.
	setRange(0, 0, org.genomeSize(), org.genomeSize());
	bandTextView = new BandTextViewElement(organism, getIntervalModel());
	setTopLevelView(bandTextView);
    }

    public void setChromosome(String chromosome)
    {
	bandTextView.setChromosome(chromosome);
	double size;
	if (chromosome == null) {
	    size = organism.genomeSize();
	    // The genome background gets no mark model, so it shows only the chromosome bands and
	    // names.
	    setScene(new GenomeBackgroundElement(organism, null, true));
	    setRegions(organism.boundaries(),
		    GenomeBackgroundElement.colors());
	} else {
	    // Empty boundaries with a single white colour give one uniform region for the chromosome
	    // view.
	    setRegions(new double[] {}, new Color[] { Color.WHITE });
	    ChromosomeInfo info = organism.getChromosome(chromosome);
	    if (info != null) {
		setScene(new ChromosomeVisualElement(info, true));
		size = info.size;
	    } else {
		// For a chromosome name the organism does not know, the scene is empty and the size is 1,
		// so the range stays non-zero.
		setScene(new EmptyViewElement());
		size = 1;
	    }
	}
	setRange(0, 0, size, size);
    }
}
