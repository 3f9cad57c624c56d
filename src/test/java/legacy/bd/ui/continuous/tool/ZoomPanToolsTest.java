package legacy.bd.ui.continuous.tool;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SimpleScatter;
import legacy.bd.ui.continuous.ViewerPanel;

import org.junit.Test;

/**
 * Zooming and panning a plot with the mouse, as the plot screens set it up: a ToolManager on the
 * ViewerPanel, its painter as the top layer, the tool switched on by its action.
 */
public class ZoomPanToolsTest {

    /**
     * Points at (0, 0) and (10, 5) make the view fit 0..10 by 0..5.
     */
    private ViewerPanel panel = new ViewerPanel(new SimpleScatter(new double[] { 0, 10 }, new double[] { 0, 5 },
        false, false, 4, Color.BLACK), false, true);
    private ToolManager tools = new ToolManager(panel);

    /** Global 0..10 by 0..5 (y up) in 200 x 100 pixels: 20 pixels a unit. */
    private void show(ManagedMouseAdapter tool) {
        panel.setSize(200, 100);
        panel.setBackground(Color.WHITE);
        // The manager has to receive the mouse events and paint the top layer for the dragged band
        // to show. The action switches the added tool on.
        panel.addContinuousMouseListener(tools);
        panel.setTopLayer(tools.painter());
        tools.addTool(tool, "tool").actionPerformed(null);
        paint();
    }

    private BufferedImage paint() {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        panel.paint(g);
        g.dispose();
        return img;
    }

    private void mouse(int id, int x, int y, int buttonMask) {
        panel.dispatchEvent(new MouseEvent(panel, id, 0, buttonMask, x, y, 1, false));
    }

    private void drag(int x0, int y0, int x1, int y1) {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, InputEvent.BUTTON1_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON1_MASK);
    }

    private void click(int x, int y, int buttonMask) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, buttonMask);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, buttonMask);
    }

    private static void assertRange(double lo, double hi, double a, double b) {
        // Ranges are compared by min and max because, with y up, globalRect has a negative height.
        assertEquals(lo, Math.min(a, b), 1e-6);
        assertEquals(hi, Math.max(a, b), 1e-6);
    }

    @Test
    public void draggingZoomsToTheBandAndClicksZoomAboutThePoint() {
        show(new ZoomTool(panel, true, true));
        // Pixels 40..120 are x 2..6; rows 20..60 are y 4 down to 2.
        mouse(MouseEvent.MOUSE_PRESSED, 40, 20, InputEvent.BUTTON1_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 120, 60, InputEvent.BUTTON1_MASK);
        // The band being dragged is shaded over the plot.
        assertEquals(true, new Color(paint().getRGB(80, 40)).getRed() < 250);
        mouse(MouseEvent.MOUSE_RELEASED, 120, 60, InputEvent.BUTTON1_MASK);
        Rectangle2D r = panel.getView().globalRect();
        assertRange(2, 6, r.getMinX(), r.getMaxX());
        assertRange(2, 4, r.getMinY(), r.getMaxY());
        // Once the mouse is released, the band is no longer drawn.
        assertEquals(Color.WHITE.getRGB(), paint().getRGB(80, 40));

        // A click zooms in two-fold keeping the clicked point in place, a right click zooms out.
        click(50, 50, InputEvent.BUTTON1_MASK);
        // At 50 pixels a unit, pixel 50 is x = 3, a quarter across. Halving the width to 2 and
        // keeping 3 a quarter across gives 2.5..4.5.
        r = panel.getView().globalRect();
        assertRange(2.5, 4.5, r.getMinX(), r.getMaxX());
        click(50, 50, InputEvent.BUTTON3_MASK);
        r = panel.getView().globalRect();
        assertRange(2, 6, r.getMinX(), r.getMaxX());
    }

    @Test
    public void zoomStaysInsideTheBoundsOfTheAxis() {
        ContinuousIntervalModel xBounds = new ContinuousIntervalModel(0, 0, 10, 10);
        ZoomTool zoom = new ZoomTool(panel, true, xBounds, false, null);
        // Only x zooms here; y keeps 0..5.
        show(zoom);
        // Pixel 180 is x = 9. Halving to width 5 with 9 nine tenths across gives 4.5..9.5.
        click(180, 50, InputEvent.BUTTON1_MASK);
        Rectangle2D r = panel.getView().globalRect();
        assertRange(4.5, 9.5, r.getMinX(), r.getMaxX());
        assertRange(0, 5, r.getMinY(), r.getMaxY());
        click(180, 50, InputEvent.BUTTON3_MASK);
        // The first zoom out gives 0..10; the second would go past the bounds and is held at
        // 0..10.
        click(180, 50, InputEvent.BUTTON3_MASK);
        r = panel.getView().globalRect();
        assertRange(0, 10, r.getMinX(), r.getMaxX());

        // With centering, a scale of 1 only centres the view on the point.
        drag(0, 50, 100, 50);
        // The drag first zooms x to 0..5. Pixel 180 is then x = 4.5, and centring on it at the
        // same width gives 2..7.
        zoom.setCentering(true, false);
        zoom.setScale(1);
        click(180, 50, InputEvent.BUTTON1_MASK);
        r = panel.getView().globalRect();
        assertRange(2, 7, r.getMinX(), r.getMaxX());
    }

    @Test
    public void panningKeepsThePointUnderTheMouse() {
        ContinuousIntervalModel xBounds = new ContinuousIntervalModel(-5, 0, 10, 12);
        // The x bounds stop the view at -5.
        show(new PanTool(panel.getView(), true, xBounds, true, null));
        // Right 40 pixels and up 20: the view moves 2 units left and 1 unit down (y points up).
        drag(100, 50, 140, 30);
        Rectangle2D r = panel.getView().globalRect();
        assertRange(-2, 8, r.getMinX(), r.getMaxX());
        assertRange(-1, 4, r.getMinY(), r.getMaxY());
        // Far to the right: x stops at the bound.
        drag(100, 50, 180, 50);
        // 80 pixels right would move the view 4 units left, from -2..8 to -6..4; it is held at
        // -5..5.
        r = panel.getView().globalRect();
        assertRange(-5, 5, r.getMinX(), r.getMaxX());
    }
}
