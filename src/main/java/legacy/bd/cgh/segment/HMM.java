/*
 * Finds the most probable hidden-state sequence for a run of observations, working in log space.
 * Subclasses supply the prior and the forward and backward max-transition steps, and an
 * Observations object adds each position's emission log-likelihoods. logmax keeps every forward
 * column, while logmaxsmall keeps only checkpoint columns and recomputes each block just before
 * walking it backward. Both combine each forward column with a backward max-score and pick each
 * position's state by argmax. Static helpers convert arrays between probabilities and logs and
 * apply a dense transition matrix in either direction.
 */
package legacy.bd.cgh.segment;

import java.util.Arrays;

import legacy.bd.util.Pair;

public abstract class HMM {

  /**
   * Run the Viterbi algorithm.
   *
   * @return log probability of sequence + path
   */
  public Pair<Double,int []> logmax(Observations o) {
    double [] current = logPrior();
    int scount = current.length;
    int size = o.size();
    double [][] vals = new double[size][scount];

    o.incorporateLogLikelihood(current, 0);
    // Column 0 is prior plus emission only and is stored without rescaling, so vals[0] stays on
    // the absolute log scale used by the returned score.
    System.arraycopy(current, 0, vals[0], 0, scount);
    for (int i = 1; i < size; i++) {
      logMaxStep(current, i);
      o.incorporateLogLikelihood(current, i);

      // Shifting each column so its maximum is zero keeps values from drifting toward minus
      // infinity on long sequences; the dropped constants do not matter because later columns are
      // only compared within themselves by argmax.
      rescale(current);
      System.arraycopy(current, 0, vals[i], 0, scount);
    }

    double total = 0;

    // current now becomes the backward score, the best log-probability of everything after
    // position i given the state at i, which is zero for the last position.
    Arrays.fill(current, 0);
    int [] result = new int[size];
    // At least one observation is required, since size-1 indexes the last column.
    result[size-1] = sumMax(vals[size-1], current);
    for (int i = size - 2; i >= 0; i--) {
      // Each backward step adds the emission at i+1, applies the reverse transition down to i, and
      // accumulates the removed maximum in total, so current plus total is the unscaled backward
      // score.
      o.incorporateLogLikelihood(current, i+1);
      logReverseMaxStep(current, i+1);
      total += rescale(current);
      // The state at i is the argmax of forward plus backward score, which is the best path's
      // state there whenever that path is unique.
      result[i] = sumMax(current, vals[i]);
    }
    // vals[0] is unscaled and total restores the backward shifts, so the sum is the best path's
    // full log-probability; with one observation it reduces to vals[0][result[0]].
    return Pair.create(current[result[0]] + vals[0][result[0]] + total, result);
  }

  /**
   * Subtract the value of the largest entry, return it.
   * @param vals
   * @return the largest entry.
   */
  private double rescale(double [] vals) {
    // Starting from the first entry rather than zero gives the true maximum even when every entry
    // is negative.
    double m = vals[0];
    for (double v : vals) {
      if (v > m) {
        m = v;
      }
    }
    for (int i = 0; i < vals.length; i++) {
      vals[i] -= m;
    }
    return m;
  }

  /**
   * Viterbi algorithm that stores only every spacing-th forward column and
   * recomputes the rest block by block during the backward pass.
   */
  public Pair<Double,int []> logmaxsmall(Observations o, int spacing) {
    double [] current = logPrior();
    int scount = current.length;
    int size = o.size();
    // One checkpoint per multiple of spacing: size 10 and spacing 3 store columns 0, 3, 6 and 9,
    // so memory is checkpointCount plus spacing columns instead of size.
    int checkpointCount = 1 + size / spacing;
    double [][] checkpoints = new double[checkpointCount][scount];

    o.incorporateLogLikelihood(current, 0);
    System.arraycopy(current, 0, checkpoints[0], 0, scount);
    for (int i = 1; i < size; i++) {
      logMaxStep(current, i);
      o.incorporateLogLikelihood(current, i);
      rescale(current);
      if (i % spacing == 0) {
        System.arraycopy(current, 0, checkpoints[i/spacing], 0, scount);
      }
    }

    double total = 0;
    int [] result = new int[size];
    // The last forward column is copied because current is reused as the backward score below.
    double [] last = current.clone();

    Arrays.fill(current, 0);
    result[size-1] = sumMax(last, current);
    double [][] forwardCache = new double[spacing][scount];
    for (int cp = checkpointCount - 1; cp >= 0; cp--) {
      int baseInd = cp * spacing;
      // end is capped at size-1 because the final position is already decided from last; e.g. size
      // 10, spacing 3, cp 2 gives base 6 and end 9, so columns 6 to 8 are recomputed and walked
      // backward, while cp 3 gives sz 0 and does nothing.
      int end = Math.min(o.size()-1, baseInd + spacing);
      int sz = end - baseInd;
      // Recomputing from the checkpoint with the same step, emission and rescale reproduces
      // exactly the forward columns logmax would have stored.
      System.arraycopy(checkpoints[cp], 0, forwardCache[0], 0, scount);
      for (int i = 1; i < sz; i++) {
        System.arraycopy(forwardCache[i-1], 0, forwardCache[i], 0, scount);
        logMaxStep(forwardCache[i], i + baseInd);
        o.incorporateLogLikelihood(forwardCache[i], i+baseInd);
        rescale(forwardCache[i]);
      }

      // Blocks run from last to first and positions within a block downward, so current carries
      // the backward score across block boundaries.
      for (int i = sz - 1; i >= 0; i--) {
        o.incorporateLogLikelihood(current, i +baseInd+ 1);
        logReverseMaxStep(current, i + baseInd + 1);
        total += rescale(current);
        result[i + baseInd] = sumMax(current,  forwardCache[i]);
      }
    }
    // Same score formula as logmax; checkpoints[0] holds the unscaled column 0.
    return Pair.create(current[result[0]] + checkpoints[0][result[0]] + total, result);
  }

  public Pair<Double,int []> logmaxsmall(Observations o) {
    // Default spacing is the square root of the length, at least 1; 10000 observations give
    // spacing 100, so about 200 columns are held.
    return logmaxsmall(o, Math.max(1, (int) Math.sqrt(o.size())));
  }

  /**
   * return arg max x_i + y_i ;
   * @param x
   * @param y
   * @return
   */
  private static int sumMax(double [] x, double [] y) {
    // Ties keep the lowest index, because only a strictly larger sum replaces the best.
    double best = x[0] + y[0];
    int bestInd = 0;
    for (int i = 1; i < x.length; i++) {
      double v = x[i] + y[i];
      if (v > best) {
        best = v;
        bestInd = i;
      }
    }
    return bestInd;
  }

  /**
   * Must replace current in place with the best log score of reaching each state at position ind
   * from the previous column.
   */
  protected abstract void logMaxStep(double [] current, int ind);

  /**
   * Backward counterpart: maps scores at position ind to scores at ind-1 over the transition into
   * ind.
   */
  protected abstract void logReverseMaxStep(double [] current, int ind);

  /**
   * Calculate initial prior for Viterbi algorithm.
   * @return array representing the initial prior for the viterbi algorithm.
   */
  protected abstract double [] prior();

  protected double [] logPrior() {
    return log(prior());
  }

  /**
   * Element-wise natural log into a new array; zero probabilities become negative infinity, which
   * the max steps treat as impossible.
   */
  public static double [] log(double [] vals) {
    double [] result = new double[vals.length];
    for (int i = 0; i < vals.length; i++) {
      result[i] = Math.log(vals[i]);
    }
    return result;
  }

  public static double [][] log(double [][] vals) {
    double [][] result = new double[vals.length][];
    for (int i = 0; i < vals.length; i++) {
      result[i] = log(vals[i]);
    }
    return result;
  }

  public static double [] exp(double [] vals) {
    double [] result = new double[vals.length];
    for (int i = 0; i < vals.length; i++) {
      result[i] = Math.exp(vals[i]);
    }
    return result;
  }

  public static double [][] exp(double [][] vals) {
    double [][] result = new double[vals.length][];
    for (int i = 0; i < vals.length; i++) {
      result[i] = exp(vals[i]);
    }
    return result;
  }

  /**
   * Update the log probabilities in place by one max-transition step.
   * @param logProb
   * @param logTrans
   */
  public static void logMaxStep(double [] logProb, double [][] logTrans) {
    // A separate output array is needed because each new entry reads all old entries; logTrans is
    // indexed [from][to], so each state i takes its best predecessor j, in time quadratic in the
    // state count.
    double [] newLogProb = new double[logProb.length];
    Arrays.fill(newLogProb, Double.NEGATIVE_INFINITY);
    for (int i = 0; i < logProb.length; i++) {
      for (int j = 0; j < logProb.length; j++) {
        newLogProb[i] = Math.max(newLogProb[i], logProb[j] + logTrans[j][i]);
      }
    }
    System.arraycopy(newLogProb, 0, logProb, 0, logProb.length);
  }

  /**
   * Same as the forward step with the matrix read as [i][j], so each state i takes its best
   * successor j for the backward pass.
   */
  public static void logReverseMaxStep(double [] logProb, double [][] logTrans) {
    double [] newLogProb = new double[logProb.length];
    Arrays.fill(newLogProb, Double.NEGATIVE_INFINITY);
    for (int i = 0; i < logProb.length; i++) {
      for (int j = 0; j < logProb.length; j++) {
        newLogProb[i] = Math.max(newLogProb[i], logProb[j] + logTrans[i][j]);
      }
    }
    System.arraycopy(newLogProb, 0, logProb, 0, logProb.length);
  }

  /**
   * HMM sequence descriptor interface.
   *
   */
  public interface Observations {

    /**
     * Add the probabilities of points to the emission log probability.
     */
    void incorporateLogLikelihood(double [] logProb, int obsInd);

    /**
     * Number of observations.
     * @return
     */
    int size();
  }

  /**
   * Observations where the state-value probability is indepedent of location
   */
  public abstract static class BasicObservations implements Observations {
    /**
     * One buffer per instance, overwritten on every call, so an instance handles one call at a
     * time and setLogLikelihood must fill all stateCount entries.
     */
    private final double [] scratch;
    public BasicObservations(int stateCount) {
      scratch = new double[stateCount];
    }

    @Override
    public void incorporateLogLikelihood(double [] logProb, int obsInd) {
      setLogLikelihood(obsInd, scratch);
      for (int i = 0; i < scratch.length; i++) {
        logProb[i] += scratch[i];
      }
    }

    /**
     * Sets log likelihood of state
     * @param obsInd
     */
    protected abstract void setLogLikelihood(int obsInd, double [] result);

  }

}
