package legacy.bd.math.clustering;

import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.util.Misc;

/**
 * Computes the Euclidean distance squared. The distance over the features that
 * are finite in both vectors is scaled up by the number of features divided by
 * the number of features used. If no feature is usable, the difference of the
 * finite means of the two vectors is used instead.
 */
public class Euclidean2Metric implements Metric {
  public double distance(DataVector x, DataVector y) {
    double total = 0;
    int count = 0;
    int nanMatch = 0;
    for (int i = 0; i < y.size(); i++) {
      double d = y.value(i) - x.value(i);
      if (Misc.isFinite(d)) {
        total += d * d;
        count++;
      } else if (!Misc.isFinite(y.value(i)) && !Misc.isFinite(x.value(i))) {
        nanMatch++;
      }
    }
    // Example: 10 features with 4 finite differences summing to 2 give 10*2/4 = 5.
    if (count > 0) return y.size() * total / count;
    else if (nanMatch == x.size()) return 0.0;
    else {
      double xm = x.finiteMean();
      double ym = y.finiteMean();
      // With one mean non-finite, the other vector is compared against minus its own mean, giving
      // (2m)^2 per feature.
      if (!Misc.isFinite(xm)) return 4.0 * ym * ym * x.size();
      else if (!Misc.isFinite(ym)) return 4.0 * xm * xm * x.size();
      else return (xm - ym) * (xm - ym) * x.size();

    }
  }

  public String name() {
    return "Euclidian";
  }
}
