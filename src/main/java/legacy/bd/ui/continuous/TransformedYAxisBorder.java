package legacy.bd.ui.continuous;

import java.awt.Insets;

/**
 * A y axis whose ticks sit at round values of the view's global y, but whose labels show those
 * values through transform, for a plot drawn on a transformed scale.
 */
public abstract class TransformedYAxisBorder extends BasicYAxisBorder{

  public TransformedYAxisBorder(View v, Insets myInsets, double minSpacing, boolean paintLines, boolean usePercentage){
    super(v, myInsets, minSpacing, paintLines, usePercentage);
  }

  /**
   * The label shown for a global y value.
   */
  protected abstract String transform(double value);

  /**
   * The step is ignored, so the label is exactly what transform returns for the value.
   */
  protected String label(double value, double step){
    return transform(value);
  }

}
