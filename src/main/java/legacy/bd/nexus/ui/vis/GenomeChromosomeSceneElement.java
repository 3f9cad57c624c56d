/*
 * Combines a list of chromosome-aware elements into one. Painting and bounding boxes are delegated
 * in list order, a chromosome change goes to every child, and any child's display change is
 * re-broadcast as this element's own. The list is copied at construction, so later changes to the
 * caller's list have no effect.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/** A ViewElement that contains other ViewElements. The elements are
 * listed in order, with the first ones painted first (so that they
 * can be covered).
 *
 */
public class GenomeChromosomeSceneElement extends GenomeChromosomeViewElementAdapter {
	private ArrayList<GenomeChromosomeViewElement> elements;
	
	/**
	 * Passes on whether the child's bounding box changed, so this element's listeners get the same
	 * flag.
	 */
	private ViewElementListener childListener=new ViewElementListener() {
		public void displayStateChanged(ViewElementChangedEvent ve) {
			broadcast(ve.boundingBoxChanged());
		}
	};
	
	public GenomeChromosomeSceneElement(
			GenomeChromosomeViewElement... elements) {
		this(Arrays.asList(elements));
	}
	public GenomeChromosomeSceneElement(
			List<GenomeChromosomeViewElement> sceneElements) {
		this.elements=new ArrayList<GenomeChromosomeViewElement>(sceneElements);
		for (GenomeChromosomeViewElement e: elements) {
			e.addViewElementListener(childListener);
		}
	}
	
	public Rectangle2D boundingBox() {
		// Builds the union of the children's boxes, skipping null ones, and returns null when no
		// child has a box. The first box is copied so that add() never alters a child's rectangle.
		Rectangle2D rect=null;
		for (int i=0;i<elements.size();i++) {
			Rectangle2D r2=elements.get(i).boundingBox();
			if (r2!=null) {
				if (rect==null) {
					rect=new Rectangle2D.Double(r2.getX(), r2.getY(), r2.getWidth(), r2.getHeight());
				} else {
					rect.add(r2);
				}
			}
		}
		return rect;	
	}

	public void paint(Graphics2D g, AffineTransform g2d, Rectangle viewRect, 
			Rectangle updateRegion) {
		// List order is paint order, so later elements cover earlier ones.
		for (int i=0;i<elements.size();i++) {
			elements.get(i).paint(g,g2d,viewRect,updateRegion);
		}
	}

	
	public void setChromosome(String chromosome) {
		for (GenomeChromosomeViewElement e:elements) {
			e.setChromosome(chromosome);
		}
	}
}
