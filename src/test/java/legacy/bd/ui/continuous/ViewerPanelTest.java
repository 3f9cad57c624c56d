/*
 * Paints ViewerPanels into offscreen images and checks pixels and tool tips for two kinds of
 * element: a scatter whose probes convert global points through the view transform, and a heat map
 * whose cells take the colours of their values and follow row and column permutations. The paint
 * helper draws a panel into an image its own size, and mouse builds left-button events for tool
 * tip queries.
 */
package legacy.bd.ui.continuous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.ui.DataMatrixHeatMap;
import legacy.bd.ui.PermutingHeatMap;
import legacy.bd.ui.UpDownColorMap;
import legacy.bd.util.Triple;

import org.junit.Test;

/**
 * Plots painted by a ViewerPanel into an image, as the drill-down and heat map screens show them:
 * the view fits the scene, and each element draws at the pixels the view maps it to.
 */
public class ViewerPanelTest {

    /** Probes given in global coordinates, handed to the painter in pixels. */
    static class Probes extends ScatterElement {
        /**
         * Probe coordinates in global units; getData reads y at each index of x, so both arrays
         * need the same length.
         */
        final double[] x;
        final double[] y;

        Probes(double[] x, double[] y, boolean showOutsideY) {
            // The flag passes to the superclass, which per the first test draws a probe beyond the
            // y range only when it is true.
            super(false, showOutsideY, 2);
            this.x = x;
            this.y = y;
        }

        /**
         * The panel fits its view to this fixed 10 x 5 box, which puts the probe at (2, 9) above
         * the visible range.
         */
        public Rectangle2D boundingBox() {
            return new Rectangle2D.Double(0, 0, 10, 5);
        }

        /**
         * Applies only the scale and translation of the view, which suffices for an axis-aligned
         * view; at 20 pixels a unit with y up, (4, 1) gives x 20 * 4 + 0 = 80 and y -20 * 1 + 100
         * = 80.
         */
        protected Info getData(AffineTransform view) {
            Info info = new Info();
            info.x = new double[x.length];
            info.y = new double[x.length];
            info.colors = new Color[x.length];
            for (int i = 0; i < x.length; i++) {
                info.x[i] = view.getScaleX() * x[i] + view.getTranslateX();
                info.y[i] = view.getScaleY() * y[i] + view.getTranslateY();
                info.colors[i] = Color.RED;
            }
            return info;
        }

        /**
         * Answers with a result for any global position from 0 to 10 inclusive and null elsewhere.
         */
        protected Triple<Integer, int[], float[]> toChromData(double globPos) {
            return globPos >= 0 && globPos <= 10 ? Triple.create(1, new int[0], new float[0]) : null;
        }
    }

    public static BufferedImage paint(ViewerPanel panel) {
        // An RGB image the panel's size, so image pixels match panel coordinates and getRGB
        // compares opaque colours.
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        panel.paint(g);
        g.dispose();
        return img;
    }

    static MouseEvent mouse(ViewerPanel panel, int id, int x, int y) {
        return new MouseEvent(panel, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    static ViewerPanel scatter(boolean showOutsideY) {
        // Global 10 x 5 shown in 200 x 100 pixels, y pointing up: 20 pixels a unit.
        ViewerPanel panel = new ViewerPanel(new Probes(new double[] { 4, 8, 2 }, new double[] { 1, 4, 9 }, showOutsideY), false, true);
        panel.setBackground(Color.WHITE);
        // Only the size is set; the panel has no parent or layout.
        panel.setSize(200, 100);
        return panel;
    }

    static boolean red(BufferedImage img, int x, int y) {
        Color c = new Color(img.getRGB(x, y));
        // Loose thresholds tolerate edge blending of the marker with the white background.
        return c.getRed() > 200 && c.getGreen() < 100;
    }

    @Test
    public void scatterProbesAppearAtTheirMappedPixels() {
        ViewerPanel panel = scatter(false);
        BufferedImage img = paint(panel);

        Rectangle2D shown = panel.getView().globalRect();
        // y is flipped, so the shown rectangle starts at y 5 with height -5.
        assertEquals(new Rectangle2D.Double(0, 5, 10, -5), shown);
        // Probe (4, 1) maps to (80, 80) and (8, 4) to (160, 20), while (120, 50) lies between
        // probes.
        assertEquals(true, red(img, 80, 80));
        assertEquals(true, red(img, 160, 20));
        assertEquals(false, red(img, 120, 50));
        // The probe above the view is left out unless asked for.
        int redAtTop = 0;
        // Probe (2, 9) maps to x 40, y -80, above the panel, so the top rows around x 40 are
        // searched for any marker.
        for (int x = 30; x < 50; x++) {
            redAtTop += red(img, x, 1) || red(img, x, 2) ? 1 : 0;
        }
        assertEquals(0, redAtTop);
        BufferedImage marked = paint(scatter(true));
        // With showOutsideY the same probe is drawn at the top edge, at x 40.
        assertEquals(true, red(marked, 40, 1) || red(marked, 40, 2));

        // A point one pixel off probe (4, 1) still yields a tip, an empty spot none.
        assertEquals("1.000", panel.getToolTipText(mouse(panel, MouseEvent.MOUSE_MOVED, 81, 79)));
        assertNull(panel.getToolTipText(mouse(panel, MouseEvent.MOUSE_MOVED, 120, 50)));
    }

    @Test
    public void scatterProbesKeepTheirPlaceOnAScaledDisplay() {
        ViewerPanel panel = scatter(false);
        BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The Graphics transform doubles everything, so the probes land at twice their pixel
        // positions: (160, 160) and (320, 40).
        g.scale(2, 2);
        panel.paint(g);
        g.dispose();
        assertEquals(true, red(img, 160, 160));
        assertEquals(true, red(img, 320, 40));
    }

    @Test
    public void heatMapCellsTakeTheColoursOfTheirValues() {
        // Two rows by three columns, including one NaN.
        DefaultDataMatrix<String, String> data = new DefaultDataMatrix<String, String>(Arrays.asList("g1", "g2"),
            Arrays.asList("s1", "s2", "s3"), new double[][] { { 0, 2, -2 }, { 1, Double.NaN, -1 } });
        // Mean 0, standard deviation 1 and threshold 2, with white for NaN, as in the colour map's
        // own test.
        UpDownColorMap colors = new UpDownColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 0, 1, 2);
        PermutingHeatMap<String, String> map = new PermutingHeatMap<String, String>(
            new DataMatrixHeatMap<String, String>(data, colors));
        ViewerPanel panel = new ViewerPanel(new HeatMapViewElement(map));
        // 60 x 40 pixels for three columns and two rows gives 20-pixel cells, sampled at their
        // centres c * 20 + 10 and r * 20 + 10.
        panel.setSize(60, 40);

        BufferedImage img = paint(panel);
        double[][] shown = { { 0, 2, -2 }, { 1, Double.NaN, -1 } };
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                // Exact colour equality, so each sampled cell centre must carry its value's colour
                // unblended.
                assertEquals("cell " + r + "," + c, colors.getColor(shown[r][c]).getRGB(), img.getRGB(c * 20 + 10, r * 20 + 10));
            }
        }
        // Pixel (50, 30) is in column 2 of row 1, value -1.
        assertEquals("g2, s3: -1.0", panel.getToolTipText(mouse(panel, MouseEvent.MOUSE_MOVED, 50, 30)));

        // Display row 0 now shows data row 1 and display column 0 data column 2; so (10, 10) shows
        // -1 and (50, 30), display row 1 column 2, shows data row 0 column 0, value 0.
        map.setRows(new int[] { 1, 0 });
        map.setColumns(new int[] { 2, 1, 0 });
        // The same panel is painted again, so the permutations take effect without rebuilding it.
        img = paint(panel);
        assertEquals(colors.getColor(-1).getRGB(), img.getRGB(10, 10));
        assertEquals(colors.getColor(0).getRGB(), img.getRGB(50, 30));
    }
}
