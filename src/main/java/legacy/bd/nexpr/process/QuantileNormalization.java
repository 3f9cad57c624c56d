/*
 * Normalizes all arrays together in two passes. The first pass feeds every array's original
 * values, both channels when present, into one QuantileAggregator. The second pass reshapes each
 * array's values to the shared profile and saves them. The per-array execute and normalize methods
 * return their inputs unchanged, since isGlobal reports true and the work is done in
 * globalNormalize.
 */
package legacy.bd.nexpr.process;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.analysis.ExpArrayDPStream;
import legacy.bd.nexpr.operations.ExpSingleChannelNormalization;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class QuantileNormalization implements TwoChannelExpNormalization, ExpSingleChannelNormalization {

  public static void normalize(List<ExpArray> arrays, Progress progress) {
    QuantileAggregator qa = new QuantileAggregator(10000);
    // each of the two passes accounts for half of the progress
    double progressIncrement = 0.5 / arrays.size();
    // The count runs across both loops. Example: with 4 arrays the increment is 0.125, so the
    // first loop reaches 0.5 and the second reaches 1.0.
    int progressCount = 0;

    for (ExpArray a : arrays) {
      Triple<String[], float[], float[]> vals = ExpArrayDPStream.loadOriginalValues(a);

      qa.add(vals.second);
      // A null third array marks a single-channel array, which contributes only one set of values.
      if (vals.third != null) {
        qa.add(vals.third);
      }

      progressCount += 1;
      progress.setProgress(progressIncrement * progressCount);
    }

    float[] profile = qa.extractProfile();

    for (ExpArray a : arrays) {
      // Values are reloaded for each array rather than kept from the first pass, so only one
      // array's values are held at a time.
      Triple<String[], float[], float[]> vals = ExpArrayDPStream.loadOriginalValues(a);
      QuantileAggregator.reshape(profile, vals.second);

      if (vals.third != null) {
        QuantileAggregator.reshape(profile, vals.third);
      }

      // The results of reshape are not captured, so the arrays saved here are the ones it reshaped
      // in place.
      a.save(vals.first, vals.second, vals.third);

      progressCount += 1;
      progress.setProgress(progressIncrement * progressCount);
    }
  }

  @Override
  public Pair<double[], double[]> execute(String[] t, double[] experiment, double[] control) {
    return Pair.create(experiment, control);
  }

  @Override
  public boolean isGlobal() {
    return true;
  }

  @Override
  public void globalNormalize(List<ExpArray> arrays, Progress progress) {
    normalize(arrays, progress);
  }

  @Override
  public Pair<String[], double[]> normalize(String[] probes, double[] expValues) {
    return Pair.create(probes, expValues);
  }
}
