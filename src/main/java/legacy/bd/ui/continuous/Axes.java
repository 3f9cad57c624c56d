package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Borders that draw an x axis in the bottom inset and a y axis in the left inset of a viewer, and
 * the tick and label arithmetic the axis borders share.
 */
public class Axes{

  static final Color LINE_COLOR = new Color(225, 225, 225);

  /**
   * Numeric x and y axes.
   */
  public static Border xyBorder(View view, Insets insets, int xSpacing, int ySpacing){
    // The last two flags are whether to draw lines and which labels to use; none of these
    // factories draws lines across the plot.
    return new XYBorder(insets, new BasicXAxisBorder(view, insets, xSpacing, false, false),
        new BasicYAxisBorder(view, insets, ySpacing, false, false));
  }

  /**
   * A numeric x axis and a y axis labelled in percent.
   */
  public static Border standardXPercentYBorder(View view, Insets insets, int xSpacing, int ySpacing){
    return new XYBorder(insets, new BasicXAxisBorder(view, insets, xSpacing, false, false),
        new BasicYAxisBorder(view, insets, ySpacing, false, true));
  }

  /**
   * An x axis labelled in megabases and a numeric y axis.
   */
  public static Border megaXStandardYBorder(View view, Insets insets, int xSpacing, int ySpacing){
    return new XYBorder(insets, new BasicXAxisBorder(view, insets, xSpacing, false, true),
        new BasicYAxisBorder(view, insets, ySpacing, false, false));
  }

  /**
   * An x axis with the given labels centred at the given positions and ticks at the boundaries,
   * and a numeric y axis.
   */
  public static Border labeledXStandardYBorder(View view, Insets insets, String[] labels, double[] labelPositions,
      double[] boundaries, int ySpacing){
    return new XYBorder(insets, new LabeledXAxisBorder(view, insets, labels, labelPositions, boundaries),
        new BasicYAxisBorder(view, insets, ySpacing, false, false));
  }

  /**
   * A round step (1, 2 or 5 times a power of ten) that puts at least spacing pixels between
   * ticks, where range global units cover pixels pixels.
   */
  static double tickStep(double range, double pixels, double spacing){
    // raw is the global distance that spacing pixels cover; fewer than 1 pixel counts as 1. For a
    // range of 1000 over 500 pixels with spacing 60, raw is 120, mag 100, n 1.2, and the step is
    // 200.
    double raw = Math.abs(range) * spacing / Math.max(pixels, 1);
    // A zero, NaN or infinite range gives NaN, which ticks turns into no ticks.
    if(!(raw > 0) || Double.isInfinite(raw)){
      return Double.NaN;
    }
    double mag = Math.pow(10, Math.floor(Math.log10(raw)));
    double n = raw / mag;
    // n lies in [1, 10); above 5 it goes up to the next power of ten.
    double nice = n <= 1 ? 1 : (n <= 2 ? 2 : (n <= 5 ? 5 : 10));
    return nice * mag;
  }

  /**
   * The multiples of step between a and b, in either order. None for a step that is not a number.
   */
  static List<Double> ticks(double a, double b, double step){
    List<Double> result = new ArrayList<Double>();
    if(Double.isNaN(step)){
      return result;
    }
    double lo = Math.min(a, b);
    double hi = Math.max(a, b);
    // Ticks are integer multiples of the step, not repeated sums, so rounding error does not pile
    // up. The ends count: lo 200 with step 200 gives a tick at 200.
    long first = (long)Math.ceil(lo / step);
    long last = (long)Math.floor(hi / step);
    for(long i = first; i <= last; i++){
      result.add(i * step);
    }
    return result;
  }

  private static String format(double value, double step){
    // Step 0.05 gives log10 -1.3, floor -2, 2 decimals; step 200 gives none. The 1e-9 keeps a
    // power of ten whose logarithm comes out a hair low from getting an extra decimal.
    int decimals = Math.max(0, (int)-Math.floor(Math.log10(step) + 1e-9));
    StringBuilder pattern = new StringBuilder("#,##0");
    if(decimals > 0){
      pattern.append('.');
      for(int i = 0; i < decimals; i++){
        pattern.append('0');
      }
    }
    // Rounding to the step keeps -0 and float noise out of the label.
    double v = Math.round(value / step) * step;
    return new DecimalFormat(pattern.toString()).format(v == 0 ? 0 : v);
  }

  static String standardLabel(double value, double step){
    return format(value, step);
  }

  static String percentLabel(double value, double step){
    // The step is scaled with the value, so the decimals follow the percent step: step 0.05
    // becomes 5, and 0.25 reads "25%".
    return format(100 * value, 100 * step) + "%";
  }

  static String megabaseLabel(double value, double step){
    // Step 2,000,000 becomes 2 and gives "4 Mb"; step 500,000 becomes 0.5 and gives one decimal.
    return format(value / 1e6, step / 1e6) + " Mb";
  }

  /**
   * Paints an x axis border and a y axis border over the same insets.
   */
  private static class XYBorder extends AbstractBorder{
    private Insets insets;
    private Border x;
    private Border y;

    XYBorder(Insets myInsets, Border xAxis, Border yAxis){
      insets = myInsets;
      x = xAxis;
      y = yAxis;
    }

    public void paintBorder(Component c, Graphics g, int px, int py, int width, int height){
      // The y axis is painted second, so it lies over the x axis where they meet.
      x.paintBorder(c, g, px, py, width, height);
      y.paintBorder(c, g, px, py, width, height);
    }

    public Insets getBorderInsets(Component c){
      return insets;
    }
  }

  /**
   * Ticks at the boundaries and a label centred at each label position. A label that would
   * overlap the one before it is left out.
   */
  private static class LabeledXAxisBorder extends XAxisBorder{
    private View view;
    private String[] labels;
    private double[] positions;
    private double[] boundaries;

    LabeledXAxisBorder(View v, Insets myInsets, String[] axisLabels, double[] labelPositions, double[] tickPositions){
      super(myInsets);
      view = v;
      labels = axisLabels;
      positions = labelPositions;
      boundaries = tickPositions;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
      // A copy of the graphics, so the colour set here does not reach the caller; it is disposed
      // at the end.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setColor(c.getForeground());
      int left = x + insets.left;
      int right = x + width - insets.right;
      int base = y + height - insets.bottom;
      for(double b : boundaries){
        double px = view.getScaleX() * b + view.getTranslateX();
        // Half a pixel of slack keeps ticks that round onto an edge pixel.
        if(px >= left - 0.5 && px <= right + 0.5){
          paintBottomTick(g2, px, 4, base);
        }
      }
      // Labels must come in increasing x: one starting left of the last label shown, or less than
      // 2 pixels past it, is dropped.
      double lastRight = Double.NEGATIVE_INFINITY;
      for(int i = 0; i < labels.length; i++){
        double px = view.getScaleX() * positions[i] + view.getTranslateX();
        Rectangle2D bounds = getCenteredBound(labels[i], g2, px, 16, base);
        if(bounds.getMinX() >= left && bounds.getMaxX() <= right && bounds.getMinX() > lastRight + 2){
          paintBottomString(g2, labels[i], px, 16, base);
          lastRight = bounds.getMaxX();
        }
      }
      // right is the first pixel of the right inset, hence right - 1.
      g2.drawLine(left, base, right - 1, base);
      g2.dispose();
    }
  }

}
