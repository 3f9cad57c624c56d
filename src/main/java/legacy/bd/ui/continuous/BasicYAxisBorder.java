package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * A numeric y axis drawn in the left inset of a component, with ticks at round values of the
 * view's global y and, if asked, light lines across the plot at the same values.
 */
public class BasicYAxisBorder extends YAxisBorder{

  private View view;
  private double spacing;
  private boolean lines;
  private boolean percentage;

  /**
   * Plain numbers, with lines across the plot.
   */
  public BasicYAxisBorder(View v, Insets myInsets, double minSpacing){
    // Unlike the factories in Axes, this one draws lines across the plot.
    this(v, myInsets, minSpacing, true, false);
  }

  /**
   * @param v the view whose global y is labelled
   * @param myInsets the border's insets; the axis sits at the inner edge of the left inset
   * @param minSpacing the least number of pixels between two ticks
   * @param paintLines whether to draw lines across the plot at the ticks
   * @param usePercentage whether to label fractions as percentages
   */
  public BasicYAxisBorder(View v, Insets myInsets, double minSpacing, boolean paintLines, boolean usePercentage){
    super(myInsets);
    view = v;
    spacing = minSpacing;
    lines = paintLines;
    percentage = usePercentage;
  }

  /**
   * This takes effect at the next paint.
   */
  public void paintLines(boolean paint){
    lines = paint;
  }

  /**
   * The label for a tick at value, where ticks are step apart.
   */
  protected String label(double value, double step){
    return percentage ? Axes.percentLabel(value, step) : Axes.standardLabel(value, step);
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
    Graphics2D g2 = (Graphics2D)g.create();
    int edge = x + insets.left;
    int right = x + width - insets.right;
    int top = y + insets.top;
    int bottom = y + height - insets.bottom;
    // The top edge maps to g0 and the bottom to g1; they may come in either order, which tickStep
    // and ticks accept.
    double g0 = view.displayToGlobalY(top);
    double g1 = view.displayToGlobalY(bottom);
    double step = Axes.tickStep(g1 - g0, bottom - top, spacing);
    for(double t : Axes.ticks(g0, g1, step)){
      double py = view.getScaleY() * t + view.getTranslateY();
      if(lines){
        g2.setColor(Axes.LINE_COLOR);
        int yp = (int)Math.round(py);
        g2.drawLine(edge + 1, yp, right - 1, yp);
      }
      g2.setColor(c.getForeground());
      paintLeftTick(g2, py, 4, edge);
      // Labels sit 6 pixels left of the axis, clear of the 4-pixel tick.
      paintLeftString(g2, label(t, step), py, 6, edge);
    }
    g2.setColor(c.getForeground());
    // bottom - 1 because bottom is the first pixel of the bottom inset.
    g2.drawLine(edge, top, edge, bottom - 1);
    g2.dispose();
  }

}
