package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Fills the x regions between successive boundaries across the whole height of the view, cycling
 * through the colours, and writes each region's name at its top where it fits. Marked positions
 * are drawn over the regions as vertical gray lines.
 */
public class AlternatingXRegionsElement extends ViewElementAdapter{

  private double[] boundaries;
  private Color[] colors;
  private String[] names;
  private List<InfiniteLineElement> markingLines = new ArrayList<InfiniteLineElement>();

  /**
   * @param regionNames a name for each region, or null for none
   */
  public AlternatingXRegionsElement(double[] regionBoundaries, Color[] regionColors, String[] regionNames){
    boundaries = regionBoundaries;
    colors = regionColors;
    names = regionNames;
  }

  /**
   * Replaces the marked positions, in global x.
   */
  public void setMarkingPoints(Vector<Double> markPositions){
    List<InfiniteLineElement> lines = new ArrayList<InfiniteLineElement>(markPositions.size());
    // Unboxing each Double means a null entry throws here.
    for(double pos : markPositions){
      lines.add(new InfiniteLineElement(pos, 0, pos, 10, Color.GRAY));
    }
    markingLines = lines;
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion){
    // Only the x scale and translation are used; every region spans the full view height whatever
    // the y part of the transform.
    double sx = global2view.getScaleX();
    double tx = global2view.getTranslateX();
    FontMetrics fm = g.getFontMetrics();
    for(int i = 0; i + 1 < boundaries.length; i++){
      double a = sx * boundaries[i] + tx;
      double b = sx * boundaries[i + 1] + tx;
      // min and max keep x0 <= x1 when the x scale is negative.
      int x0 = (int)Math.round(Math.min(a, b));
      int x1 = (int)Math.round(Math.max(a, b));
      // A region touching the view's edge is still painted.
      if(x1 < viewRegion.x || x0 > viewRegion.x + viewRegion.width){
        continue;
      }
      // n boundaries make n-1 regions; colours repeat once they run out.
      g.setColor(colors[i % colors.length]);
      g.fillRect(x0, viewRegion.y, x1 - x0, viewRegion.height);
      if(names != null && i < names.length && names[i] != null){
        int w = fm.stringWidth(names[i]);
        // The name needs 2 pixels to spare: a 40-pixel name needs a region 42 wide.
        if(w + 2 <= x1 - x0){
          g.setColor(Color.GRAY);
          g.drawString(names[i], (x0 + x1 - w) / 2, viewRegion.y + fm.getAscent() + 1);
        }
      }
    }
    // The marks are painted after all the regions so they stay on top.
    for(InfiniteLineElement line : markingLines){
      line.paint(g, global2view, viewRegion, updateRegion);
    }
  }

}
