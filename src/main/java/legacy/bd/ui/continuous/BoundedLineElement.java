/*
 * Draws a straight segment between two global points with a fixed pixel-width stroke; paint maps
 * both ends through the view transform on every call, so the ends follow pans and zooms while the
 * width stays constant.
 */
package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A line segment between two points in global coordinates, drawn with a width in pixels.
 */
public class BoundedLineElement extends ViewElementAdapter{

  private Point2D p0;
  private Point2D p1;
  private Color color;
  private Stroke stroke;

  public BoundedLineElement(double x0, double y0, double x1, double y1, Color c, float width){
    p0 = new Point2D.Double(x0, y0);
    p1 = new Point2D.Double(x1, y1);
    color = c;
    // Butt caps end the line exactly at its points instead of extending it by half the width.
    stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
  }

  /**
   * The box spans both ends whatever their order; a horizontal or vertical segment gives a box of
   * zero height or width.
   */
  public Rectangle2D boundingBox(){
    Rectangle2D.Double box = new Rectangle2D.Double();
    box.setFrameFromDiagonal(p0, p1);
    return box;
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    Point2D v0 = global2view.transform(p0, null);
    Point2D v1 = global2view.transform(p1, null);
    // The caller's stroke is put back afterwards so elements painted later on the same Graphics
    // keep theirs.
    Stroke old = g.getStroke();
    g.setStroke(stroke);
    g.setColor(color);
    g.draw(new Line2D.Double(v0, v1));
    g.setStroke(old);
  }

}
