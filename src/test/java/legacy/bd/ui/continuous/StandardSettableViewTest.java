/*
 * Checks how a settable view maps a global rectangle onto a display rectangle, how resizing the
 * display keeps either the global range or the scale of each axis, and how a coordinator keeps
 * views on a shared axis range. Each test places its views with setView(global, display) before
 * asserting on transforms, globalRect and scales, and the counter helper counts the change events
 * a view sends.
 */
package legacy.bd.ui.continuous;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

/**
 * The mapping of a plot's global coordinates onto its pixels, and plots kept on the same range.
 */
public class StandardSettableViewTest {

    /**
     * A one-element array so the anonymous listener can increment the count the test reads.
     */
    private static int[] counter(SettableView view) {
        final int[] count = { 0 };
        view.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                count[0]++;
            }
        });
        return count;
    }

    @Test
    public void mapsTheGlobalRectangleOntoTheDisplayWithYUp() {
        StandardSettableView view = new StandardSettableView(false, true);
        int[] changes = counter(view);
        view.setView(new Rectangle2D.Double(0, -2, 100, 4), new Rectangle(10, 20, 200, 100));

        // Scale is 200 / 100 = 2 pixels a unit in x and 100 / 4 = 25 in y, flipped: global (0, 2),
        // the top left, lands on the display corner (10, 20), and (100, -2) on (210, 120).
        assertEquals(new Point2D.Double(10, 20), view.global2display().transform(new Point2D.Double(0, 2), null));
        assertEquals(new Point2D.Double(210, 120), view.global2display().transform(new Point2D.Double(100, -2), null));
        // Inverse of the same mapping: x (110 - 10) / 2 = 50, y 2 - (70 - 20) / 25 = 0.
        assertEquals(50, view.displayToGlobalX(110), 1e-9);
        assertEquals(0, view.displayToGlobalY(70), 1e-9);
        // With y flipped the reported rectangle starts at the top, y 2, with height -4.
        assertEquals(new Rectangle2D.Double(0, 2, 100, -4), view.globalRect());
        assertEquals(1, changes[0]);
        // The same view again is no change.
        view.setGlobalXRange(100, 0);
        assertEquals(1, changes[0]);
    }

    @Test
    public void resizingKeepsEitherTheRangeOrTheScale() {
        StandardSettableView view = new StandardSettableView();
        view.setView(new Rectangle2D.Double(0, 0, 10, 10), new Rectangle(0, 0, 100, 100));

        // FIXED_INTERVAL keeps the global 10 x 10, so the scales become 200 / 10 = 20 and 50 / 10
        // = 5.
        view.setDisplayRect(new Rectangle(0, 0, 200, 50), IntervalMap.FIXED_INTERVAL);
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), view.globalRect());
        assertEquals(20, view.getScaleX(), 1e-9);
        assertEquals(5, view.getScaleY(), 1e-9);

        // FIXED_TRANSFORM on x keeps 20 pixels a unit, so the 400-pixel width now shows 20 units,
        // while y keeps its interval.
        view.setDisplayRect(new Rectangle(0, 0, 400, 50), IntervalMap.FIXED_TRANSFORM, IntervalMap.FIXED_INTERVAL, true);
        assertEquals(20, view.getScaleX(), 1e-9);
        assertEquals(20, view.globalRect().getWidth(), 1e-9);

        // A zero-width range is widened a little rather than dividing by zero.
        view.setGlobalXRange(3, 3);
        // The widened range stays centred on the requested value.
        assertEquals(3, view.globalRect().getCenterX(), 1e-9);
        assertEquals(true, view.globalRect().getWidth() > 0);
    }

    @Test
    public void coordinatedViewsFollowEachOtherOnTheirAxis() {
        StandardSettableView a = new StandardSettableView();
        a.setView(new Rectangle2D.Double(0, 0, 10, 10), new Rectangle(0, 0, 100, 100));
        StandardSettableView b = new StandardSettableView();
        b.setView(new Rectangle2D.Double(50, 50, 1, 1), new Rectangle(0, 0, 300, 20));
        // Coordinates the x axis only: adding b copies a's x range 0..10 onto b.
        ViewCoordinator horizontal = new ViewCoordinator(a, true, false);
        horizontal.add(b);
        assertEquals(0, b.globalRect().getMinX(), 1e-9);
        assertEquals(10, b.globalRect().getMaxX(), 1e-9);

        int[] aChanges = counter(a);
        // b's new x range 2..6 passes to a while a keeps its own y range 0..10, and a sends
        // exactly one change event.
        b.setGlobalRect(new Rectangle2D.Double(2, 7, 4, 3));
        assertEquals(new Rectangle2D.Double(2, 0, 4, 10), a.globalRect());
        assertEquals(1, aChanges[0]);
    }
}
