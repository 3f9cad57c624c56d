package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.geom.AffineTransform;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Triple;

/**
 * A scatter of probes given as arrays of points. Subclasses hand over the points already in view
 * pixels; the painting is AbstractScatterElement's. The tool tip shows the value of the probe
 * nearest the mouse, where the subclass knows the chromosome under it.
 */
public abstract class ScatterElement extends AbstractScatterElement{

  /**
   * A probe nearer than this many pixels to the mouse gets the tool tip.
   */
  private static final double TIP_DISTANCE = 4;

  /**
   * The probes as parallel arrays: x and y in view pixels, and a colour for each.
   */
  protected static class Info implements AbstractScatterElement.Info{
    public double[] x;
    public double[] y;
    public Color[] colors;

    /**
     * Public, so subclasses in other packages can make one.
     */
    public Info(){
    }

    public int size(){
      // The size comes from x alone; y and colors must be at least as long.
      return x.length;
    }

    public double getX(int index){
      return x[index];
    }

    /**
     * A point has no extent, so its start and end are both x.
     */
    public double getStartX(int index){
      return x[index];
    }

    public double getEndX(int index){
      return x[index];
    }

    public double getY(int index){
      return y[index];
    }

    public Color getColor(int index){
      return colors[index];
    }

    public boolean isColorCoded(int index){
      return false;
    }
  }

  /**
   * @param spotRad the size in pixels of the marks for probes outside the view
   */
  public ScatterElement(boolean showOutsideX, boolean showOutsideY, double spotRad){
    super(showOutsideX, showOutsideY, spotRad);
  }

  protected abstract Info getData(AffineTransform view);

  /**
   * The chromosome index, probe positions and values at a global x, or null where there is none.
   */
  protected abstract Triple<Integer, int[], float[]> toChromData(double globPos);

  public String toolTip(ContinuousMouseEvent e){
    // Where no chromosome lies under the mouse, this returns before fetching any data.
    if(toChromData(e.getX()) == null){
      return null;
    }
    AffineTransform g2d = e.worldToView();
    // The points come in view pixels for the event's transform, so they compare directly with the
    // screen point.
    Info info = getData(g2d);
    double sx = e.screenPoint().getX();
    double sy = e.screenPoint().getY();
    int best = -1;
    // Only probes strictly nearer than TIP_DISTANCE count; on a tie the earlier probe wins.
    double bestDist = TIP_DISTANCE;
    for(int i = 0; i < info.size(); i++){
      double d = Math.hypot(info.x[i] - sx, info.y[i] - sy);
      if(d < bestDist){
        bestDist = d;
        best = i;
      }
    }
    if(best < 0){
      return null;
    }
    // Undoes only the y scale and translation: scaleY -100, translateY 300 and y 250 give 0.5.
    double value = (info.y[best] - g2d.getTranslateY()) / g2d.getScaleY();
    // String.format uses the default locale, so the decimal separator may be a comma.
    return String.format("%.3f", value);
  }

}
