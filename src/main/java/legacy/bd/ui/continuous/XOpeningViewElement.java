/*
 * A view element with no bounding box that shades everything outside an x interval, leaving that
 * interval as a clear opening across the full view height.
 */
package legacy.bd.ui.continuous;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class XOpeningViewElement extends ViewElementAdapter{

  private double low;
  private double high;
  private Color color;
  private float alpha;

  public XOpeningViewElement(double xlow, double xhigh, Color c, double alphaValue){
    low = xlow;
    high = xhigh;
    color = c;
    alpha = (float)alphaValue;
  }

  public Rectangle2D boundingBox(){
    return null;
  }

  /**
   * Veils the view outside low..high with the colour at the alpha, leaving the opening clear. No
   * colour, no veil.
   */
  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion){
    if(color == null){
      return;
    }
    double a = global2view.getScaleX() * low + global2view.getTranslateX();
    double b = global2view.getScaleX() * high + global2view.getTranslateX();
    int left = viewRegion.x;
    int right = viewRegion.x + viewRegion.width;
    // Only the transform's x scale and translation are used. Ordering by min and max copes with a
    // reversed interval or negative scale, and clamping keeps both edges inside the view: with
    // scale 2, translate 10, low 5, high 20 and a view from 0 to 100, the edges are 20 and 50, so
    // 0..20 and 50..100 are shaded.
    int x0 = (int)Math.max(left, Math.min(right, Math.round(Math.min(a, b))));
    int x1 = (int)Math.max(left, Math.min(right, Math.round(Math.max(a, b))));
    Composite old = g.getComposite();
    // alpha must lie in 0..1 or getInstance throws; the previous composite is restored after
    // filling.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    g.setColor(color);
    g.fillRect(left, viewRegion.y, x0 - left, viewRegion.height);
    g.fillRect(x1, viewRegion.y, right - x1, viewRegion.height);
    g.setComposite(old);
  }

}
