package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * A numeric x axis drawn in the bottom inset of a component, with ticks at round values of the
 * view's global x and, if asked, light lines across the plot at the same values.
 */
public class BasicXAxisBorder extends XAxisBorder{

  private View view;
  private double spacing;
  private boolean lines;
  private boolean megabases;

  /**
   * @param v the view whose global x is labelled
   * @param myInsets the border's insets; the axis sits at the inner edge of the bottom inset
   * @param minSpacing the least number of pixels between two ticks
   * @param paintLines whether to draw lines across the plot at the ticks
   * @param useMegabases whether to label base positions in megabases
   */
  public BasicXAxisBorder(View v, Insets myInsets, double minSpacing, boolean paintLines, boolean useMegabases){
    super(myInsets);
    view = v;
    spacing = minSpacing;
    lines = paintLines;
    megabases = useMegabases;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
    // A copy of the graphics, so colour changes stay inside this method.
    Graphics2D g2 = (Graphics2D)g.create();
    int left = x + insets.left;
    int right = x + width - insets.right;
    int top = y + insets.top;
    int base = y + height - insets.bottom;
    // The view may map right to left, so g0 may exceed g1; ticks takes either order.
    double g0 = view.displayToGlobalX(left);
    double g1 = view.displayToGlobalX(right);
    // With a NaN step no ticks are drawn, but the baseline still is.
    double step = Axes.tickStep(g1 - g0, right - left, spacing);
    for(double t : Axes.ticks(g0, g1, step)){
      double px = view.getScaleX() * t + view.getTranslateX();
      if(lines){
        g2.setColor(Axes.LINE_COLOR);
        // The lines snap to whole pixels, while the tick uses the exact position.
        int xp = (int)Math.round(px);
        g2.drawLine(xp, top + 1, xp, base - 1);
      }
      g2.setColor(c.getForeground());
      paintBottomTick(g2, px, 4, base);
      // The label's decimals follow the step, so all labels on the axis share one format.
      String s = megabases ? Axes.megabaseLabel(t, step) : Axes.standardLabel(t, step);
      paintBottomString(g2, s, px, 16, base);
    }
    g2.setColor(c.getForeground());
    // right - 1 because right is the first pixel of the right inset.
    g2.drawLine(left, base, right - 1, base);
    g2.dispose();
  }

}
