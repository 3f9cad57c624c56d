package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Points in global coordinates, each drawn as a circle outline of a fixed size in pixels, so
 * several scatters of the same points with different sizes show as rings. Points outside the
 * view are drawn on its edge if asked.
 */
public class SimpleScatter extends ViewElementAdapter{

  /**
   * One stroke of one pixel is shared by all scatters.
   */
  private static final Stroke STROKE = new BasicStroke(1);

  /**
   * The arrays x and y hold the same number of points, and both are read up to x.length. When
   * colors is not null, it holds one entry per point.
   */
  private double[] x;
  private double[] y;
  private Color[] colors;
  private Color color;
  private boolean showOutsideX;
  private boolean showOutsideY;
  private double size;

  /**
   * @param pointColors a colour for each point, or null for black
   * @param diameter the circles' size in pixels
   */
  public SimpleScatter(double[] xv, double[] yv, Color[] pointColors, boolean showPointsOutsideX,
      boolean showPointsOutsideY, double diameter){
    x = xv;
    y = yv;
    colors = pointColors;
    color = Color.BLACK;
    showOutsideX = showPointsOutsideX;
    showOutsideY = showPointsOutsideY;
    size = diameter;
  }

  /**
   * All points in one colour.
   */
  public SimpleScatter(double[] xv, double[] yv, boolean showPointsOutsideX, boolean showPointsOutsideY,
      double diameter, Color c){
    this(xv, yv, null, showPointsOutsideX, showPointsOutsideY, diameter);
    color = c;
  }

  /**
   * The box around the finite points, or null if there is none.
   */
  public Rectangle2D boundingBox(){
    Rectangle2D box = null;
    for(int i = 0; i < x.length; i++){
      // Points with a NaN or infinite coordinate are left out, just as paint skips them.
      if(Double.isFinite(x[i]) && Double.isFinite(y[i])){
        if(box == null){
          box = new Rectangle2D.Double(x[i], y[i], 0, 0);
        }else{
          box.add(x[i], y[i]);
        }
      }
    }
    return box;
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    // The stroke and antialiasing hint are restored at the end, so later painting on g is not
    // affected.
    Stroke oldStroke = g.getStroke();
    Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setStroke(STROKE);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The radius is in pixels, not global units; a diameter of 6 gives r = 3.
    double r = size / 2;
    Point2D p = new Point2D.Double();
    Ellipse2D.Double circle = new Ellipse2D.Double();
    for(int i = 0; i < x.length; i++){
      if(!Double.isFinite(x[i]) || !Double.isFinite(y[i])){
        continue;
      }
      p.setLocation(x[i], y[i]);
      global2view.transform(p, p);
      double px = p.getX();
      double py = p.getY();
      // Both edges count as inside.
      boolean insideX = px >= viewRect.getMinX() && px <= viewRect.getMaxX();
      boolean insideY = py >= viewRect.getMinY() && py <= viewRect.getMaxY();
      // A point is dropped only when it lies outside on an axis whose show-outside flag is off.
      if((!insideX && !showOutsideX) || (!insideY && !showOutsideY)){
        continue;
      }
      // Points outside are moved onto the view's edge.
      px = Math.max(viewRect.getMinX() + r, Math.min(px, viewRect.getMaxX() - r));
      py = Math.max(viewRect.getMinY() + r, Math.min(py, viewRect.getMaxY() - r));
      g.setColor(colors != null ? colors[i] : color);
      circle.setFrame(px - r, py - r, size, size);
      g.draw(circle);
    }
    g.setStroke(oldStroke);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }

}
