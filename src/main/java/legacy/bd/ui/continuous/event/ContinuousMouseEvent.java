package legacy.bd.ui.continuous.event;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import legacy.bd.ui.UIUtil;

/**
 * A mouse event carried into the global coordinates of a view. getX and getY are global
 * coordinates; the screen methods give the pixel position in the component.
 */
public class ContinuousMouseEvent extends EventObject{

  private MouseEvent mouseEvent;
  private AffineTransform worldToView;
  private Point2D point;
  private Rectangle2D.Double range;

  /**
   * @param e the component's mouse event
   * @param global2view the transform from global coordinates to component pixels at the time of
   *          the event
   * @param globalRect the global rectangle shown by the view at the time of the event
   */
  public ContinuousMouseEvent(MouseEvent e, AffineTransform global2view, Rectangle2D globalRect){
    // The source stays the component that raised the mouse event.
    super(e.getSource());
    mouseEvent = e;
    // Copied so that later changes to the viewer's transform cannot move this event's coordinates.
    worldToView = new AffineTransform(global2view);
    point = new Point2D.Double(e.getX(), e.getY());
    try{
      // point starts in pixels and is mapped back to global coordinates in place.
      worldToView.inverseTransform(point, point);
    }catch(NoninvertibleTransformException ex){
      // a collapsed view leaves the point in pixels
    }
    // Copied value by value, so the event keeps the range shown at event time whatever later
    // happens to globalRect.
    range = new Rectangle2D.Double(globalRect.getX(), globalRect.getY(), globalRect.getWidth(), globalRect.getHeight());
  }

  /**
   * Global x of the mouse.
   */
  public double getX(){
    return point.getX();
  }

  /**
   * Global y of the mouse.
   */
  public double getY(){
    return point.getY();
  }

  public Point2D getPoint(){
    // The getters hand out copies, so a listener cannot alter the event seen by the next listener.
    return new Point2D.Double(point.getX(), point.getY());
  }

  /**
   * The transform from global coordinates to the component's pixels.
   */
  public AffineTransform worldToView(){
    return new AffineTransform(worldToView);
  }

  /**
   * Width of one pixel in global units.
   */
  public double pixelWidth(){
    // The x scale is pixels per global unit, so its inverse is global units per pixel; abs covers
    // a reversed axis. E.g. a scale of -4 gives 0.25. A zero scale gives infinity.
    return Math.abs(1.0 / worldToView.getScaleX());
  }

  /**
   * Height of one pixel in global units.
   */
  public double pixelHeight(){
    return Math.abs(1.0 / worldToView.getScaleY());
  }

  /**
   * The whole global rectangle shown by the view when the event happened.
   */
  public Rectangle2D.Double completeRange(){
    return (Rectangle2D.Double)range.clone();
  }

  /**
   * The pixel position in the component.
   */
  public Point2D screenPoint(){
    return new Point2D.Double(mouseEvent.getX(), mouseEvent.getY());
  }

  public int screenX(){
    return mouseEvent.getX();
  }

  public int screenY(){
    return mouseEvent.getY();
  }

  public Component getComponent(){
    return mouseEvent.getComponent();
  }

  public boolean isRightClick(){
    return UIUtil.isRightClick(mouseEvent);
  }

  public boolean isButton3(){
    return UIUtil.isButton3(mouseEvent);
  }

}
