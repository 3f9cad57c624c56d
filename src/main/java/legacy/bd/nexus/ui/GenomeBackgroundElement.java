/*
 * Paints a chart background that fills the genome view with alternating tinted and white bands,
 * one per chromosome, and fills the single-chromosome view with a white marking strip. The
 * constructor builds both delegate elements up front. setChromosome picks which delegate paint
 * forwards to. When a mark model is supplied, its positions are pushed into whichever delegate is
 * active on every chromosome change and every model change, and then listeners are notified. The
 * bounding box spans the genome size or the chromosome size in x, and runs from -1 to 2 in y.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;
import legacy.bd.ui.WeakChangeListener;
import legacy.bd.ui.continuous.AlternatingXRegionsElement;
import legacy.bd.ui.continuous.HorizontalMarkingElement;
import legacy.bd.ui.continuous.ViewElement;

/**
 * Shows chromosome rectangles or the whole genome
 */
public class GenomeBackgroundElement extends GenomeChromosomeViewElementAdapter
                                     implements ChangeListener
{

    /**
     * Two colours that the genome view cycles through across consecutive chromosome regions;
     * colors() returns this same array for other panels to reuse.
     */
    private static final Color[] colors;

    static {
	Color c1 = new Color(229, 242, 255);
	colors = new Color[] { c1, Color.WHITE };
    }
    private final AlternatingXRegionsElement genomeViewElement;
    private final HorizontalMarkingElement chromosomeViewElement;
    private ViewElement element;
    private String chromosome = null;
    private OrganismInfo organism;
    private MarkModel markModel;

    /**
     * Create an element which will do alternating rectangles in genome view,
     * and single rectangle in chromosome view
     */
    public GenomeBackgroundElement(OrganismInfo org, MarkModel markModel,
	    boolean includeNames)
    {
	// Mark style 0 is used when no style is given.
	this(org, markModel, includeNames, 0);
    }

    public GenomeBackgroundElement(OrganismInfo org, MarkModel markModel,
	    boolean includeNames, int markStyle)
    {
	organism = org;
	String[] regionNames;
	// Region labels are the chromosomes' short names, in chromosome order; without names the
	// genome view gets null labels.
	if (includeNames) {
	    ChromosomeInfo[] info = org.chromosomes();
	    regionNames = new String[info.length];
	    for (int i = 0; i < info.length; i++) {
		regionNames[i] = info[i].shortName();
	    }
	} else {
	    regionNames = null;
	}

	this.markModel = markModel;
	if (markModel != null) {
	    // With this listener registered, each model change reaches stateChanged and so
	    // updateMarks; with no model, marks are never computed.
	    markModel.addChangeListener(new WeakChangeListener(this));
	}
	chromosomeViewElement = new HorizontalMarkingElement(Color.WHITE,
		markStyle);
	genomeViewElement = new AlternatingXRegionsElement(org.boundaries(),
		colors, regionNames);
	// Must run after both delegates exist, because it selects one of them and may push marks into
	// it; this starts the element in genome view.
	setChromosome(null);
    }

    public void setChromosome(String chrom)
    {
	this.chromosome = chrom;
	this.element = chromosome == null ? genomeViewElement
		: chromosomeViewElement;
	if (markModel != null) {
	    updateMarks();
	}
    }

    private void updateMarks()
    {
	Vector<Double> marks = markModel.positions();
	if (chromosome != null) {
	    // The offset is the boundaries entry at the index chrToIndex returns, read from
	    // Organism.current() rather than the organism field; for example, boundaries {0, 250, 490}
	    // and index 1 give 250.
	    int ch = ChromosomeRegion.chrToIndex(chromosome);
	    double offset = Organism.current().boundaries()[ch];
	    chromosomeViewElement.setMarkingPoints(marks, offset);
	} else {
	    genomeViewElement.setMarkingPoints(marks);
	}
	// Notifies listeners after the marks change so the new marks get drawn.
	broadcast(true);
    }

    public Rectangle2D boundingBox()
    {
	// For a genome of size 3000 this gives the rectangle x 0..3000, y -1..2.
	double span = chromosome == null ? organism.genomeSize()
		: organism.getChromosome(chromosome).size;
	return new Rectangle2D.Double(0, -1, span, 3);
    }

    public void paint(Graphics2D g, AffineTransform global2view,
	    Rectangle viewRegion, Rectangle updateRegion)
    {
	element.paint(g, global2view, viewRegion, updateRegion);
    }

    public static Color[] colors()
    {
	return colors;
    }

    /**
     * Called only when a mark model was registered in the constructor, so markModel is non-null
     * inside updateMarks.
     */
    public void stateChanged(ChangeEvent e)
    {
	updateMarks();
    }

}
