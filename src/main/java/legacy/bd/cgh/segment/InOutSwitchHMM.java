/*
 * Changepoint HMM over states grouped in pairs (0,1), (2,3) and so on. A state stays with one
 * probability, moves to its partner with a switch probability, and moves to any state outside its
 * pair with a smaller out probability. The max steps use this structure to run in linear time.
 * LookupObservations supplies emissions by combining copy-number and allele-frequency
 * log-likelihood tables.
 */
package legacy.bd.cgh.segment;

import java.util.Arrays;

import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Changepoint HMM.
 */
public class InOutSwitchHMM extends HMM {

  private final int stateCount;

  private final double logSwitchTrans;

  private final double logInTrans;

  private final double logOutTrans;

  public InOutSwitchHMM(int states,
      double switchTransitionProbability,
      double outTransitionProbability) {
    // Enforced rules: out may not exceed switch, the state count must be even so the pairs tile
    // it, and staying must be at least as likely as switching.
    if (outTransitionProbability > switchTransitionProbability) {
      throw new IllegalArgumentException();
    }
    if (states %2 != 0) {
      throw new IllegalArgumentException();
    }
    this.stateCount = states;
    // Each row must sum to one: the n-2 states outside the pair take out each and the partner
    // takes switch; e.g. 4 states, switch 0.1 and out 0.05 give stay 0.8.
    double inTrans = 1 - (stateCount - 2) * outTransitionProbability
    - switchTransitionProbability;
    if (inTrans < switchTransitionProbability) {
      throw new IllegalArgumentException();
    }
    logInTrans = Math.log(inTrans);
    double outTrans = outTransitionProbability;
    logOutTrans = Math.log(outTrans);
    logSwitchTrans = Math.log(switchTransitionProbability);
  }

  @Override
  protected void logMaxStep(double[] current, int ind) {
    double best = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < current.length; i++) {
      if (current[i] > best) {
        best = current[i];
      }
    }
    // The overall best plus the out cost covers every jump to a state outside the pair.
    double changeScore = best + logOutTrans;
    for (int i = 0; i < current.length; i += 2) {
      // Both old values are read before either is overwritten, since each new pair entry depends
      // on both.
      double ci = current[i];
      double cip1 = current[i+1];
      current[i]= Math.max(changeScore,
          Math.max(ci + logInTrans, cip1 + logSwitchTrans));
      current[i+1] = Math.max(changeScore,
          Math.max(cip1 + logInTrans, ci + logSwitchTrans));
    }
  }

  @Override
  protected void logReverseMaxStep(double[] current, int ind) {
    // The pair-structured matrix is symmetric, so the backward step equals the forward one.
    logMaxStep(current, ind);
  }

  @Override
  protected double[] prior() {
    double [] result = new double[this.stateCount];
    Arrays.fill(result, 1.0 / stateCount);
    return result;
  }

  public static class LookupObservations implements HMM.Observations {

    private final ValuedRegionList<CNSnpValue> entries;

    private final LogLikLookupTable snpLogLikTable;

    private final LogLikLookupTable cnLogLikTable;

    private final int cnCount;

    private final int snpCount;

    public LookupObservations(LogLikLookupTable cnTable,
        LogLikLookupTable snpTable,
        ValuedRegionList<CNSnpValue> es) {
      entries = es;
      this.cnLogLikTable = cnTable;
      // Table widths give the number of copy-number and allele-frequency distributions; the HMM
      // state count must equal their product.
      this.cnCount = cnTable.lookup(0).length;
      this.snpLogLikTable = snpTable;
      this.snpCount = snpTable.lookup(0).length;
    }

    @Override
    public void incorporateLogLikelihood(double[] logProb, int obsInd) {
      double cnVal = entries.get(obsInd).getValue().cn;
      double snpVal = entries.get(obsInd).getValue().balleleFreq;
      // Allele frequency is folded into [0, 0.5], so 0.7 is looked up as 0.3.
      if (snpVal > 0.5) {
        snpVal = 1 - snpVal;
      }
      double[] snpLL = snpLogLikTable.lookup(snpVal);
      double[] cnLL = cnLogLikTable.lookup(cnVal);
      // State index is ci*snpCount + si, with allele frequency varying fastest; a NaN value looks
      // up the all-zero row and leaves that factor unchanged.
      int i = 0;
      for (int ci = 0; ci < cnCount; ci++) {
        for (int si = 0; si < snpCount; si++) {
          logProb[i] += snpLL[si] + cnLL[ci];
          i++;
        }
      }
    }

    @Override
    public int size() {
      return entries.size();
    }

  }
}
