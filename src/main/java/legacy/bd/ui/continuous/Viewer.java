package legacy.bd.ui.continuous;

import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ContinuousMouseListener;

/**
 * A component that shows view elements through a SettableView.
 */
public interface Viewer{

  /**
   * The mapping from global coordinates onto this component's pixels.
   */
  SettableView getView();

  /**
   * Repaint everything, including what is cached.
   */
  void hardRepaint();

  /**
   * The union of the bounding boxes of the elements shown, or null if none has one.
   */
  Rectangle2D elementsBoundingBox();

  /**
   * The global rectangle that best shows the elements.
   */
  Rectangle2D preferredViewRectangle();

  /**
   * An element painted over the scene, such as the feedback of a tool.
   */
  void setTopLayer(ViewElement elem);

  /**
   * Continuous mouse events carry the view's mapping from the moment of the event.
   */
  void addContinuousMouseListener(ContinuousMouseListener listener);

}
