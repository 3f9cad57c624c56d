package legacy.bd.nexcommon.ui.continuous;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

/** The heat map's dendrogram as painted: joins above the cut black, each cluster in its own colour. */
public class DendogramElementTest {

	// leaves 0,1 join at 1 (node 4), leaves 2,3 join at 1 (node 5), both join at 3
	private static ThresholdedDendrogram tree() {
		// The cut at 2 lies between the joins at 1 and the root at 3, so the tree falls into two
		// clusters.
		return new ThresholdedDendrogram(new Dendogram(Arrays.asList(Triple.create(0, 1, 1.0),
				Triple.create(2, 3, 1.0), Triple.create(4, 5, 3.0))), 2);
	}

	private static BufferedImage paint(DendogramElement e, AffineTransform t) {
		BufferedImage img = new BufferedImage(420, 420, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 420, 420);
		e.paint(g, t, new Rectangle(0, 0, 420, 420), new Rectangle(0, 0, 420, 420));
		g.dispose();
		return img;
	}

	private static Color colorOf(List<Pair<Set<Integer>, Color>> clusters, int leaf) {
		for (Pair<Set<Integer>, Color> c : clusters) {
			if (c.first.contains(leaf)) return c.second;
		}
		return null;
	}

	@Test
	public void cutColoursClustersAndJoinsAboveItStayBlack() {
		DendogramElement e = new DendogramElement(tree());
		// The box reaches 5% above the root height: 3 * 1.05 = 3.15.
		double h = 3 * 1.05;
		assertEquals(0, e.boundingBox().getX(), 1e-9);
		// One unit of width per leaf.
		assertEquals(4, e.boundingBox().getWidth(), 1e-9);
		assertEquals(-h, e.boundingBox().getY(), 1e-9);

		List<Pair<Set<Integer>, Color>> clusters = e.getClusters();
		assertEquals(2, clusters.size());
		assertNotEquals(clusters.get(0).second, clusters.get(1).second);
		int[] order = e.dendrogram().dendrogram().getOrder();

		// global x*100, y shifted so the top of the tree is row 0
		AffineTransform t = new AffineTransform(100, 0, 0, 100, 0, h * 100);
		// Distance d lands on row 315 - 100d: the root at 3 on row 15, the joins at 1 on row 215.
		// Slot k spans columns 100k to 100k + 99.
		BufferedImage img = paint(e, t);
		for (int slot = 0; slot < 4; slot++) { // leaf bars hang below y 0, rows 315..330
			// Column 50 + 100 * slot is the middle of that slot's leaf.
			assertEquals("leaf " + order[slot], colorOf(clusters, order[slot]).getRGB(), img.getRGB(50 + 100 * slot, 320));
		}
		assertEquals(Color.BLACK.getRGB(), img.getRGB(200, 15)); // root join at distance 3
		assertEquals(colorOf(clusters, order[0]).getRGB(), img.getRGB(100, 215)); // join of the first pair at 1

		// the side dendrogram of the heat map: the same tree with x and y swapped
		DendogramElement side = new DendogramElement(tree(), true);
		assertEquals(-h, side.boundingBox().getX(), 1e-9);
		assertEquals(4, side.boundingBox().getHeight(), 1e-9);
		img = paint(side, new AffineTransform(100, 0, 0, 100, h * 100, 0));
		// Column 320 is past 315, in the leaf bars, and row 350 lies in slot 3.
		assertEquals(colorOf(clusters, order[3]).getRGB(), img.getRGB(320, 350));
		// The root at 3 lands on column 315 - 300 = 15, between the halves at row 200.
		assertEquals(Color.BLACK.getRGB(), img.getRGB(15, 200));
	}
}
