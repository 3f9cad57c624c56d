/*
 * Checks that HeatMapPanel paints its rows in a row dendrogram's leaf order and that cutting that
 * dendrogram regroups its side clusters. paintedRows renders the panel's first child into an image
 * and works back, from cell colours, to which data row sits at each position. The test reads that
 * order before and after setRowClustering, then lowers the cut threshold and reads getSideClusters
 * again.
 */
package legacy.bd.nexpr.ui.results;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.nexcommon.settings.ClusteringDescriptor;
import legacy.bd.ui.DataMatrixHeatMap;
import legacy.bd.ui.UpDownColorMap;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.util.Pair;

import org.junit.Test;

/**
 * A heat map whose rows are clustered as the methylation clustering screen does it (average
 * linkage of the rows, the tree beside the map): the map is painted in the tree's leaf order,
 * and cutting the tree gives its clusters.
 */
public class HeatMapPanelTest {
	/**
	 * Rows 0 and 2 differ only in their last value, by 0.5, and so do rows 1 and 3. Across the
	 * groups, row 0 to row 1 is sqrt(16+4+16) = 6 and row 2 to row 3 is sqrt(29), about 5.39, so
	 * any linkage pairs {0,2} and {1,3}.
	 */
	private static final double[][] ROWS = { { 0, 1, 0 }, { 4, 3, 4 }, { 0, 1, 0.5 }, { 4, 3, 3.5 } };
	private static final UpDownColorMap COLORS = new UpDownColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 2, 1, 2);

	/** The underlying row painted at each position of the map, matched by its cell colours. */
	private static int[] paintedRows(HeatMapPanel<String, String> panel) {
		ViewerPanel map = (ViewerPanel) panel.getComponent(0);
		map.setSize(30, 40);
		// Sizing the map to 30 by 40 for three columns and four rows assumes 10-pixel cells, so
		// cell (c, pos) is sampled at its centre, (c*10+5, pos*10+5).
		BufferedImage img = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		map.paint(g);
		g.dispose();
		int[] result = new int[4];
		for (int pos = 0; pos < 4; pos++) {
			// -1 stays when no data row matches all three sampled colours; if several rows match,
			// the last one checked wins.
			result[pos] = -1;
			for (int r = 0; r < 4; r++) {
				boolean same = true;
				for (int c = 0; c < 3; c++) same &= COLORS.getColor(ROWS[r][c]).getRGB() == img.getRGB(c * 10 + 5, pos * 10 + 5);
				if (same) result[pos] = r;
			}
		}
		return result;
	}

	@Test
	public void rowClusteringPaintsSimilarRowsAdjacentAndCutGivesClusters() throws Exception {
		List<String> names = Arrays.asList("a", "b", "c", "d");
		DefaultDataMatrix<String, String> data = new DefaultDataMatrix<String, String>(names, Arrays.asList("p1", "p2", "p3"), ROWS);
		HeatMapPanel<String, String> panel = new HeatMapPanel<String, String>(new DataMatrixHeatMap<String, String>(data, COLORS),
				null, null, null, null);
		assertEquals("[0, 1, 2, 3]", Arrays.toString(paintedRows(panel)));

		ClusteringDescriptor desc = new ClusteringDescriptor(ClusteringDescriptor.AVERAGE);
		desc.setMetric(ClusteringDescriptor.EUCLIDEAN);
		Pair<Dendogram, Double> tree = desc.cluster(data.rowsAsList(), new AbsorbingProgressDone());
		panel.setRowClustering(new ThresholdedDendrogram(tree.first, tree.second), true);
		int[] order = paintedRows(panel);
		Set<Integer> firstTwo = new HashSet<Integer>(Arrays.asList(order[0], order[1]));
		Set<Integer> lastTwo = new HashSet<Integer>(Arrays.asList(order[2], order[3]));
		Set<Integer> low = new HashSet<Integer>(Arrays.asList(0, 2));
		Set<Integer> high = new HashSet<Integer>(Arrays.asList(1, 3));
		// Either group may come first in the leaf order, so both arrangements pass; the message
		// shows the order actually seen.
		assertEquals(Arrays.toString(order), true, firstTwo.equals(low) && lastTwo.equals(high) || firstTwo.equals(high) && lastTwo.equals(low));

		// Before any cut, each of the four rows is its own cluster.
		assertEquals(4, panel.getSideClusters().size());
		// A threshold of 1 lies between the 0.5 joins inside each group and the average-linkage
		// join of about 5.7 between them, so exactly the two groups remain.
		panel.sideDendrogram().setCutThreshold(1);
		List<Pair<Set<Integer>, Color>> clusters = panel.getSideClusters();
		assertEquals(2, clusters.size());
		assertEquals(new HashSet<Set<Integer>>(Arrays.asList(low, high)),
				new HashSet<Set<Integer>>(Arrays.asList(clusters.get(0).first, clusters.get(1).first)));
	}
}
