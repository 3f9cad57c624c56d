/*
 * Precomputes the log densities of several distributions on a uniform grid, so emission
 * log-likelihoods become a single array lookup. The grid spans lower to upper with density bins
 * per unit. The same table can be read back as plottable curves, with one colour per distribution.
 */
package legacy.bd.cgh.segment;

import java.awt.Color;
import java.util.List;

import legacy.bd.math.Distribution;
import legacy.bd.ui.continuous.ConnectedPointsElement;

public class LogLikLookupTable {
  private final double density;
  private final int offset;
  private final double[][] table;
  private final double[] nanLookup;
  
  public LogLikLookupTable(double lower, double upper, double sampleDensity, 
      List<Distribution> dists) {
    density = sampleDensity;
    // offset is the number of bins below zero; e.g. lower -1, upper 1 and density 10 give offset
    // 10 and 20 bins, with bin 0 centred at -0.95.
    offset = (int) Math.round(-lower * density);
    int size = (int) Math.round(upper * density + offset);
    table = new double[size][dists.size()];
    for (int i = 0; i < table.length; i++) {
      double loc = ((i - offset + 0.5) / density);
      double [] t = table[i];
      for (int j = 0; j < t.length; j++) {
        // Each density is evaluated at the bin centre; a zero density stores negative infinity.
        t[j] = Math.log(dists.get(j).pdf(loc));
      }
    }
    // Returned for NaN input; it is all zeros, so a missing value adds nothing to the log score.
    nanLookup = new double[dists.size()];
  }
  
  public double [] lookup(double val) {
    if (Double.isNaN(val)) {
      return nanLookup;
    }
    // Inverse of the bin-centre formula: with the example grid, 0.33 gives floor(13.3) = 13, whose
    // centre is 0.35; values outside the range clamp to the first or last bin.
    int implicitInd = (int) Math.floor(offset + density * val);
    int ind = implicitInd < 0 ? 0 : 
      (implicitInd >= table.length ? table.length - 1 : implicitInd);
    // The stored row itself is returned, so callers must only read it.
    return table[ind];
  }

  public ConnectedPointsElement[] lookUpValues() {
    ConnectedPointsElement [] result = new ConnectedPointsElement[table[0].length];
    for (int i = 0; i < result.length; i++) {
      double [] x = new double[table.length];
      double [] y = new double[table.length];
      for (int j = 0; j < x.length; j++) {
        y[j] = table[j][i];
        // Plotted x is the bin's left edge, not its centre.
        x[j] = (j - offset) / density;
      }
      result[i] = new ConnectedPointsElement(x, y, createColor(i));
    }
    return result;
  }
  
  private Color createColor(int i) {
    // Hues are spread evenly around the colour wheel, one per distribution, and colors() uses the
    // same mapping so legends match the curves.
    return Color.getHSBColor(i * 1.0f / table[0].length, 1, 1);
  }
  
  public Color[] colors() {
    Color [] result = new Color[table[0].length];
    for (int i = 0; i < result.length; i++) {
      result[i] = createColor(i);
    }
    return result;
  }
  
  public ConnectedPointsElement[] distValues() {
    ConnectedPointsElement [] result = new ConnectedPointsElement[table[0].length];
    for (int i = 0; i < result.length; i++) {
      double [] x = new double[table.length];
      double [] y = new double[table.length];
      for (int j = 0; j < x.length; j++) {
        y[j] = Math.exp(table[j][i]);
        x[j] = (j - offset) / density;
      }
      result[i] = new ConnectedPointsElement(x, y, createColor(i));
    }
    return result;
  }
}
