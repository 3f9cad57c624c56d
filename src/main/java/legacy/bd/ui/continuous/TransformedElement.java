/*
 * Draws and bounds a wrapped element through a fixed affine transform from its own coordinates
 * into global ones, and passes on the element's change events as its own.
 */
package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Shows an element moved into global coordinates by an affine transform: a point p of the element
 * is drawn at transform(p).
 */
public class TransformedElement extends ViewElementAdapter{

  private ViewElement element;
  private AffineTransform transform;

  public TransformedElement(ViewElement e, AffineTransform t){
    element = e;
    // A copy, so later changes to the caller's transform do not move the element.
    transform = new AffineTransform(t);
    element.addViewElementListener(new ViewElementListener(){
      public void displayStateChanged(ViewElementChangedEvent ve){
        broadcast(ve.boundingBoxChanged());
      }
    });
  }

  public Rectangle2D boundingBox(){
    Rectangle2D box = element.boundingBox();
    if(box == null){
      return null;
    }
    // The bounds of the transformed box: a unit square rotated 45 degrees gives a box about 1.41
    // wide.
    return transform.createTransformedShape(box).getBounds2D();
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    AffineTransform t = new AffineTransform(global2view);
    // Concatenating applies transform first, so points go from element to global to view.
    t.concatenate(transform);
    element.paint(g, t, viewRect, updateRegion);
  }

}
