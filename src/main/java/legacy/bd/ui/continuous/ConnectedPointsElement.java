package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Points in global coordinates joined in order by straight lines, one pixel wide.
 */
public class ConnectedPointsElement extends ViewElementAdapter{

  private static final Stroke STROKE = new BasicStroke(1);

  private double[] x;
  private double[] y;
  private Color color;

  /**
   * x and y are parallel arrays of the points.
   */
  public ConnectedPointsElement(double[] xv, double[] yv, Color c){
    // The arrays are kept as given, so later changes by the caller show in the next paint. y must
    // be at least as long as x, since only x.length is read.
    x = xv;
    y = yv;
    color = c;
  }

  /**
   * The box around the points, skipping points that are not finite; null if none is.
   */
  public Rectangle2D boundingBox(){
    Rectangle2D box = null;
    for(int i = 0; i < x.length; i++){
      if(Double.isFinite(x[i]) && Double.isFinite(y[i])){
        if(box == null){
          // A single finite point gives a box of zero width and height; add grows it.
          box = new Rectangle2D.Double(x[i], y[i], 0, 0);
        }else{
          box.add(x[i], y[i]);
        }
      }
    }
    return box;
  }

  /**
   * A point that is not finite breaks the line.
   */
  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    Path2D.Double path = new Path2D.Double();
    boolean drawing = false;
    // One point is reused and transformed in place for each vertex.
    Point2D p = new Point2D.Double();
    for(int i = 0; i < x.length; i++){
      if(!Double.isFinite(x[i]) || !Double.isFinite(y[i])){
        // The next finite point then starts a new subpath with moveTo.
        drawing = false;
        continue;
      }
      p.setLocation(x[i], y[i]);
      global2view.transform(p, p);
      if(drawing){
        path.lineTo(p.getX(), p.getY());
      }else{
        path.moveTo(p.getX(), p.getY());
        drawing = true;
      }
    }
    Stroke old = g.getStroke();
    g.setStroke(STROKE);
    g.setColor(color);
    g.draw(path);
    g.setStroke(old);
  }

}
