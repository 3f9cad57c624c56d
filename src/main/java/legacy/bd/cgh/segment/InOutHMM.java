/*
 * Segmentation HMM whose transitions keep the current state with probability 1-p and jump to each
 * other state with p/(n-1), which lets each max step run in time linear in the state count.
 */
package legacy.bd.cgh.segment;

import java.util.Arrays;

/**
 * HMM for segmentation.  Rather than pairs of transitions bewteen the state.
 */
public class InOutHMM extends HMM {

  private final int stateCount;
  private final double logInTrans;
  private final double logOutTrans;

  public InOutHMM(int stateCount, double outTransitionProbability) {
    this.stateCount = stateCount;
    double inTrans = 1 - outTransitionProbability;
    logInTrans = Math.log(inTrans);
    // E.g. 3 states and p 0.2: staying scores log 0.8 and each change scores log 0.1.
    double outTrans = outTransitionProbability / (stateCount - 1);
    logOutTrans = Math.log(outTrans);
  }

  @Override
  protected void logMaxStep(double [] current, int ind) {
    double best = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < current.length; i++) {
      if (current[i] > best) {
        best = current[i];
      }
    }
    // The overall best plus the change cost covers every possible jump at once, replacing the
    // pairwise loop of the dense step.
    double changeScore = best + logOutTrans;
    for (int i = 0; i < current.length; i ++) {
      current[i] = Math.max(current[i] + logInTrans, changeScore);
    }
  }

  /**
   * Identical to the forward step because the transition matrix is symmetric.
   */
  @Override
  protected void logReverseMaxStep(double [] current, int ind) {
    double best = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < current.length; i++) {
      if (current[i] > best) {
        best = current[i];
      }
    }
    double changeScore = best + logOutTrans;
    for (int i = 0; i < current.length; i ++) {
      current[i] = Math.max(current[i] + logInTrans, changeScore);
    }
  }

  @Override
  protected double[] prior() {
    double [] result = new double[stateCount];
    Arrays.fill(result, 1.0 / stateCount);
    return result;
  }

}
