package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Something drawn in the global (continuous) coordinates of a view: points, lines, regions and
 * scenes of them.
 */
public interface ViewElement{

  /**
   * The global rectangle holding everything the element draws, or null if the element has no
   * extent of its own (fills, infinite lines, decorations).
   */
  Rectangle2D boundingBox();

  /**
   * Paint the element.
   *
   * @param g the graphics to draw on, in component pixels
   * @param global2view the transform from global coordinates to component pixels
   * @param viewRect the pixel rectangle that shows the view
   * @param updateRegion the pixel rectangle that needs painting
   */
  void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion);

  /**
   * Listeners are told when the element's look changes, along with whether its bounding box may
   * have changed too.
   */
  void addViewElementListener(ViewElementListener avp);

  /**
   * Removing a listener that was never added does nothing.
   */
  void removeViewElementListener(ViewElementListener avp);

  /**
   * The tool tip for the mouse position, or null for none.
   */
  String toolTip(ContinuousMouseEvent e);

}
