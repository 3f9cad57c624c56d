/*
 * Draws a thresholded dendrogram as a view element. Leaves are short bars at their positions along
 * one axis, and each internal node is joined to its children at a height equal to its negative
 * merge distance. Each section returned by the threshold gets its own hue, which its descendants
 * inherit, while links above those sections stay black. Setting a cut threshold broadcasts a
 * change, and every paint notifies the separately registered tree-update listeners. With
 * horizontal set, x and y are swapped in both the bounding box and the painting transform.
 */
package legacy.bd.nexcommon.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.util.BinaryTree;
import legacy.bd.util.Pair;

/**
 * This class acts as a ViewElement for a thresholded dendrogram. <br>
 */
public class DendogramElement extends ViewElementAdapter {

	ThresholdedDendrogram thresholdedDendrogram;
	Rectangle2D bbox;

	/**
	 * Insertion-ordered and without duplicates, so listeners are called in the order they were
	 * added and once each.
	 */
	private Set<ViewElementListener> treeUpdateListeners = new LinkedHashSet<ViewElementListener>();

	private boolean horizontal = false;

	public DendogramElement(ThresholdedDendrogram dend) {
		this(dend, false);
	}

	public DendogramElement(ThresholdedDendrogram dend, boolean horiz) {

		this.thresholdedDendrogram = dend;
		this.horizontal = horiz;

		/*
		 * We need to know the leftmost and rightmost leafs in order to render
		 * the bounding box correctly.
		 */
		Dendogram dendogram = thresholdedDendrogram.dendrogram();
		BinaryTree<Dendogram.Info> left, right;

		// Following only left links from the root reaches the leaf at the far-left end of the
		// tree, and following only right links reaches the far-right one. Their positions bound
		// the layout.
		for (left = dendogram.root(); left.left() != null; left = left.left())
			;
		for (right = dendogram.root(); right.right() != null; right = right
				.right())
			;

		double height = treeHeight();

		// The half-unit margins cover the 1-wide leaf bars. With end leaves at positions 0 and 4,
		// the box spans -0.5 to 4.5.
		double leftpos = left.value().position() - 0.5;
		double rightpos = right.value().position() + 0.5;

		// The extra 1.05 factor covers the leaf bars drawn from zero. With a root distance of 2,
		// treeHeight is 2.1, so the box starts at -2.1 with extent 2.205 and reaches 0.105, the
		// height of each leaf bar.
		if (horizontal)
			bbox = new Rectangle2D.Double(-height, leftpos, height * 1.05,
					rightpos - leftpos);
		else
			bbox = new Rectangle2D.Double(leftpos, -height, rightpos - leftpos,
					height * 1.05);

	}

	private double treeHeight() {
		return 1.05
				* thresholdedDendrogram.dendrogram().root().value().distance;
	}

	@Override
	public Rectangle2D boundingBox() {
		return bbox;
	}

	public void setCutThreshold(double thresh) {
		thresholdedDendrogram.setCutThreshold(thresh);

		// this must be done last.
		broadcast(true);
	}

	private Map<BinaryTree<Dendogram.Info>, Color> createColors(
			List<BinaryTree<Dendogram.Info>> sections) {

		Map<BinaryTree<Dendogram.Info>, Color> result = new HashMap<BinaryTree<Dendogram.Info>, Color>();

		/*
		 * Spreads the hues of the sections evenly over three quarters of the
		 * color wheel.
		 */
		float scale = 0.75f / Math.max(1, sections.size() - 1);
		// With four sections the scale is 0.25, giving hues 0, 0.25, 0.5 and 0.75. The max guard
		// gives a single section hue 0 instead of dividing by zero.
		for (int i = 0; i < sections.size(); i++) {
			result.put(sections.get(i), Color.getHSBColor(i * scale, 1.0f, 1.0f));
		}

		return result;
	}

	@Override
	public void paint(Graphics2D g, AffineTransform global2view,
			Rectangle viewRegion, Rectangle updateRegion) {

		List<BinaryTree<Dendogram.Info>> cuts = thresholdedDendrogram.sections();

		Map<BinaryTree<Dendogram.Info>, Color> colors = createColors(cuts);

		AffineTransform view;
		if (horizontal) {
			view = new AffineTransform(global2view);
			// This matrix maps (x, y) to (y, x), so the tree is laid out as in the vertical case
			// and then turned onto its side.
			view.concatenate(new AffineTransform(0.0f, 1.0f, 1.0f, 0.0f, 0.0f,
					0.0f));
		} else {
			view = global2view;
		}

		drawTree(thresholdedDendrogram.dendrogram().root(), g, view, null, colors);

		// Fired after the tree has been redrawn.
		fireTreeChanged();
	}

	/**
	 * Draws the 'tree' rooted by 't' using color <tt>color</tt>, if given. If
	 * color is null, then clusterColors.get(t) is used to decide what color to
	 * use.
	 */
	private void drawTree(BinaryTree<Dendogram.Info> t, Graphics2D g,
			AffineTransform global2view, Color color,
			Map<BinaryTree<Dendogram.Info>, Color> clusterColors) {

		if (color == null)
			color = clusterColors.get(t);
		if (color == null)
			g.setColor(Color.BLACK);
		else
			g.setColor(color);

		if (t.isLeaf()) {

			double x = t.value().position();
			Rectangle2D rect = new Rectangle2D.Double(x - 0.5, 0.0, 1.0,
					0.05 * treeHeight());
			g.fill(global2view.createTransformedShape(rect));
		} else {

			Point2D p = getPoint(t);
			Point2D lc = getPoint(t.left());
			Point2D rc = getPoint(t.right());

			GeneralPath path = new GeneralPath();
			// The path runs from the right child up to the parent's height, across to the left
			// child's x and down to the left child, forming the bracket that joins them.
			path.moveTo((float) rc.getX(), (float) rc.getY());
			path.lineTo((float) rc.getX(), (float) p.getY());
			path.lineTo((float) lc.getX(), (float) p.getY());
			path.lineTo((float) lc.getX(), (float) lc.getY());
			g.draw(global2view.createTransformedShape(path));

			drawTree(t.left(), g, global2view, color, clusterColors);
			drawTree(t.right(), g, global2view, color, clusterColors);
		}
	}

	/**
	 * Returns the current visual clusters in the tree.
	 */
	public List<Pair<Set<Integer>, Color>> getClusters() {

		List<BinaryTree<Dendogram.Info>> sections = thresholdedDendrogram.sections();
		Map<BinaryTree<Dendogram.Info>, Color> colors = createColors(sections);
		List<Pair<Set<Integer>, Color>> result = new ArrayList<Pair<Set<Integer>, Color>>();
		// Colors come from createColors on this same sections list, so while the sections are
		// unchanged each cluster gets the color that paint gives it.
		for (BinaryTree<Dendogram.Info> cluster : sections) {
			result.add(Pair.create(thresholdedDendrogram.dendrogram()
					.getLeafIndices(cluster), colors.get(cluster)));
		}
		return result;
	}

	private Point2D getPoint(BinaryTree<Dendogram.Info> t) {
		return new Point2D.Double(t.value().position(), -t
				.value().distance);
	}

	private Point2D getPoint(BinaryTree<Dendogram.Info> t, AffineTransform global2view) {
		return global2view.transform(new Point2D.Double(t.value().position(),
				-t.value().distance), null);
	}

	public int getClusterCount() {
		return thresholdedDendrogram.clusterCount();
	}

	public void addTreeUpdateListener(ViewElementListener avp) {
		treeUpdateListeners.add(avp);
	}

	public void removeTreeUpdateListener(ViewElementListener avp) {
		treeUpdateListeners.remove(avp);
	}

	public void fireTreeChanged() {
		ViewElementChangedEvent e = new ViewElementChangedEvent(this);
		for (ViewElementListener listener : treeUpdateListeners) {
			listener.displayStateChanged(e);
		}
	}

	public ThresholdedDendrogram dendrogram() {
		return thresholdedDendrogram;
	}

}
