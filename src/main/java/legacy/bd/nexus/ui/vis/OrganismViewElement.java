/*
 * Base for elements that draw either the whole genome or one chromosome. paint picks the mode from
 * the selected chromosome. With none selected, it calls the subclass's paintChrom once per
 * chromosome with that chromosome's genome start and end; otherwise it calls it once with 0 and
 * the chromosome's size. An optional axis swap is applied before painting. Two helpers build
 * rectangles for subclasses: one keeps thin shapes visible, the other maps a view rectangle back
 * to global coordinates.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.OrganismInfo;

/** A ViewElement that displays the entire genome (or any chromosome
 * in the organism).  Objects implementing this class respond to the
 * setChromosome and getChromosome accessors.
 */
public abstract class OrganismViewElement extends GenomeChromosomeViewElementAdapter {
	protected final OrganismInfo organism;
	private String currentChromosome;
	/**
	 * -1 until setChromosome is first called and null after selecting null; otherwise it holds the
	 * organism's index for the name.
	 */
	private Integer currentChromosomeInd;
	
	/**
	 * When true, paint swaps the x and y axes before handing the transform to paintChrom.
	 */
	private final boolean rotate; 

	public OrganismViewElement(OrganismInfo org) {
		this(org, false);
	}

	public OrganismViewElement(OrganismInfo org, boolean toVertical) {
		organism=org;
		rotate=toVertical;
		currentChromosomeInd=-1;
		currentChromosome=null;
	}

	public void setChromosome(String chrom) {
		currentChromosome=chrom;
		currentChromosomeInd=(currentChromosome==null?null:organism.getChromosomeIndex(chrom));
	}
	public String getChromosome() {
		return currentChromosome;
	}
	public Integer getChromosomeInd() {
		return currentChromosomeInd;
	}	
	public OrganismInfo organism() {
		return organism;
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect,
			Rectangle updateRegion) {
		AffineTransform fullGlobal2view;
		if (rotate) {
			fullGlobal2view=new AffineTransform(global2view);
			// The matrix (0,1,1,0) acts on coordinates first and swaps x and y; e.g. (5,2) becomes
			// (2,5) before global2view applies.
			fullGlobal2view.concatenate(new AffineTransform(0, 1, 1, 0, 0, 0));
		} else {
			fullGlobal2view=global2view;
		}
		if (currentChromosome==null) {
			// boundaries must hold one more entry than chroms, since chromosome i spans
			// boundaries[i] to boundaries[i+1].
			double[] boundaries=organism.boundaries();
			final String[] chroms=organism.chromosomeNames();
			for (int i=0;i<chroms.length;i++) {
				paintChrom(g, fullGlobal2view, viewRect, updateRegion, chroms[i], boundaries[i], boundaries[i+1]);
			}
		} else {
			paintChrom(g, fullGlobal2view, viewRect, updateRegion, currentChromosome, 0, organism.getChromosome(currentChromosome).size);
		}
	}
	
	/**
	 * Builds a rectangle from a base corner and an opposite corner, pushing the opposite corner to
	 * at least one unit away on any axis that differs by less than one. Example: base (10,5) and
	 * other (10.3,5) give x 11, while dy is 0, so signum keeps y at 5 and the height stays zero.
	 */
	protected Rectangle2D createVisibleRect(double xbase, double ybase, double xother, double yother) {
		final Point2D.Double p=new Point2D.Double(xbase, ybase);
		double newX = xother;
		double dx = xother - p.getX();
		if (Math.abs(dx) < 1) {
			newX = p.getX() + Math.signum(dx);
		}
		double newY = yother;
		double dy = yother - p.getY();
		if (Math.abs(dy) < 1) {
			newY = p.getY() + Math.signum(dy);
		}
		Rectangle2D rect = new Rectangle2D.Double();
		rect.setFrameFromDiagonal(p.getX(),p.getY(),newX,newY);
		return rect;
	}
	
	protected Rectangle2D globalViewRect(AffineTransform global2view, Rectangle2D viewRect) {
		try {
			// Maps the view rectangle's corners back to global coordinates; a non-invertible
			// transform is rethrown as an unchecked exception.
			Point2D p1=global2view.inverseTransform(new Point2D.Double(viewRect.getMinX(), viewRect.getMinY()), null);
			Point2D p2=global2view.inverseTransform(new Point2D.Double(viewRect.getMaxX(), viewRect.getMaxY()), null);
			Rectangle2D result=new Rectangle2D.Double();
			result.setFrameFromDiagonal(p1, p2);
			return result;
		} catch (NoninvertibleTransformException ex) {
			throw new RuntimeException(ex);
		}		
	}
	
	protected abstract void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect,
			Rectangle updateRegion, String chrom, double start, double end);
}
