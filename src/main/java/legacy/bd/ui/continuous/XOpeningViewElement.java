package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This element holds a low–high x range with colour and alpha. Its bounding box is null, so it
 * never affects extents.
 */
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

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion){
  }

}
