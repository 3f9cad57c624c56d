package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.math.KaplanMeierCurve;

/**
 * A Kaplan-Meier survival curve: a step line from survival 1 at time 0 that drops at each death,
 * with a small tick where subjects were censored. x is time and y the surviving fraction.
 */
public class KaplanMeierViewElement extends ViewElementAdapter{

  private static final Stroke STROKE = new BasicStroke(1.5f);
  private static final int TICK = 3;

  private Color color;
  private KaplanMeierCurve curve;
  /**
   * The corners of the step line, in global coordinates.
   */
  private List<Point2D> corners = new ArrayList<Point2D>();

  public KaplanMeierViewElement(Color c, KaplanMeierCurve kmCurve){
    color = c;
    curve = kmCurve;
    // The line starts at survival 1, at time 0 or at curve.event(0)'s time if that is earlier.
    corners.add(new Point2D.Double(Math.min(0, curve.event(0).time), 1));
    for(KaplanMeierCurve.Event e : curve.events){
      // Two corners per event make the vertical drop at e.time. The horizontal run to it comes
      // from the previous corner, so events must be in time order.
      corners.add(new Point2D.Double(e.time, e.survivalBefore));
      corners.add(new Point2D.Double(e.time, e.survivalAfter));
    }
  }

  public Rectangle2D boundingBox(){
    // corners always holds the start point, so the box is never null.
    Rectangle2D box = null;
    for(Point2D p : corners){
      if(box == null){
        box = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
      }else{
        box.add(p);
      }
    }
    return box;
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    Path2D.Double path = new Path2D.Double();
    for(int i = 0; i < corners.size(); i++){
      Point2D v = global2view.transform(corners.get(i), null);
      if(i == 0){
        path.moveTo(v.getX(), v.getY());
      }else{
        path.lineTo(v.getX(), v.getY());
      }
    }
    Stroke oldStroke = g.getStroke();
    // The antialiasing hint and the stroke are saved and restored around the drawing; the colour
    // stays set.
    Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(STROKE);
    g.setColor(color);
    g.draw(path);
    for(KaplanMeierCurve.Event e : curve.events){
      // A censor tick is a vertical mark 3 pixels above and below the level after the event.
      if(e.censoredCount > 0){
        Point2D v = global2view.transform(new Point2D.Double(e.time, e.survivalAfter), null);
        g.draw(new Line2D.Double(v.getX(), v.getY() - TICK, v.getX(), v.getY() + TICK));
      }
    }
    g.setStroke(oldStroke);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }

  /**
   * The distance in pixels from the global point (x, y) to the curve, where a pixel is
   * pixelWidth by pixelHeight in global units.
   */
  public double viewDistance(double x, double y, double pixelWidth, double pixelHeight){
    double best = Double.POSITIVE_INFINITY;
    // Dividing by the pixel size turns global units into pixels, so the distance is measured on
    // screen when x and y scales differ. With pixelWidth 0.5, a global dx of 1 is 2 pixels.
    Point2D m = new Point2D.Double(x / pixelWidth, y / pixelHeight);
    // With only the start corner the loop does not run and the distance is infinite.
    for(int i = 1; i < corners.size(); i++){
      Point2D a = corners.get(i - 1);
      Point2D b = corners.get(i);
      double d = Line2D.ptSegDist(a.getX() / pixelWidth, a.getY() / pixelHeight, b.getX() / pixelWidth,
          b.getY() / pixelHeight, m.getX(), m.getY());
      best = Math.min(best, d);
    }
    return best;
  }

}
