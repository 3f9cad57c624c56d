package legacy.bd.math;

import java.math.BigDecimal;
import java.math.MathContext;

import legacy.bd.util.Algorithms;
import legacy.bd.util.Pair;

/** Fischer exact test to improve speeds of multiple on the fly exact fischer exact tests
    N, n are fixed for this object
    @see ExactProbability
 */
public class ExactFisherExact
{
  /** Initialize object for computing values quickly
   * @param Nval size of population
   * @param nval size of the sample */
  public ExactFisherExact(int Nval, int nval)
  {
    // Prime-factor forms of 0 to N and their factorials are built once, so every test for this N
    // and n reuses them.
    N=Nval;n=nval;
    values = PrimeProdInt.zeroToN(N);
    facts = factorials(N);
    Ncn = choose(downProds(N, n), N, n);
  }

  /** 
      @param N top element
      @param count number of steps
      @return an array of length count + 1 with result[0] = 1, 
      result[i] = (N - 0) * (N-1) * ... * (N-i+1). 
      Elements result[j&gt;0] = 0 if N - j &lt; 0 instead.
   */
  private PrimeProdInt[] downProds(int N, int count)
  {
    // Entry i is the falling product of i factors; once a factor would reach zero or below, that
    // entry and all later ones are zero.
    PrimeProdInt[] result = new PrimeProdInt[count + 1];
    result[0] = PrimeProdInt.ONE;
    for (int i = 1; i<= count; i++)
    {
      int ind = N - i + 1;
      if (ind > 0)
        result[i] = result[i-1].multiply(values[N - i + 1]);
      else
        result[i] = PrimeProdInt.ZERO;
    }
    return result;
  }

  /** 2-tailed Fisher exact tests for number of successes ranging from 0 to n.
      The value for x successes is the probability of x successes
      plus the probability of all outcomes with lesser or equal probability.
      Returns array indexed from 0,1,... to n, score given
      by how many successes you have.
      @param B the number of successes a supposed category in our population
   */
  public double[] twoTailedFisherExactTest(int B)
    { return new FisherExactInstance(B).twoTailedFischerExactTest(); }

  private class FisherExactInstance
  {
    FisherExactInstance(int Bval)
    {
      B = Bval;
      downProdsB = downProds(B, n);
      // The falling products for B and for N minus B cover up to n factors, enough for any k in 0
      // to n.
      downProdsNminusB = downProds(N - B, n);
    }

    /**
     * computes the probability that we get k successes from a category with B items in a
     * population
     * through a sample of size n (this really should be from 0:min(B, n), but
     * this method tolerates failure cases).
     */
    public BigFraction[] hypergeometricPdf()
    {
      BigFraction[] result = new BigFraction[n + 1];
      for (int k = 0; k <= n; k++)
      {
        PrimeProdInt BcK = choose(downProdsB, B, k);
        // Any k larger than B, or n minus k larger than N minus B, gives a zero choose, so
        // impossible outcomes get probability zero.
        PrimeProdInt NmBcnk = choose(downProdsNminusB, N - B, n - k);
        result[k] = new 
          BigFraction(BcK.multiply(NmBcnk),
              Ncn);
      }
      return result;
    }

    public double[] twoTailedFischerExactTest()
    {
      BigFraction[] pdf = hypergeometricPdf();
      BigDecimal[] vals = new BigDecimal[pdf.length];
      for (int i = 0; i < pdf.length; i++) 
        vals[i] = pdf[i].asDecimal(128);

      // Ties in the 128 digit decimals are broken by the exact fractions, so the order matches the
      // exact probabilities.
      Algorithms.IntComparator comp = createComparator(pdf, vals);
      int[] inds = Algorithms.sort(comp, pdf.length);
      double[] result = new double[pdf.length];
      BigDecimal currentSum = BigDecimal.ZERO;
      int nextTerm = 0;
      for (int i = 0; i < inds.length; i++)
      {
        // Sums every outcome whose probability is at most the current one; all equal outcomes
        // therefore get the same tail value.
        while (nextTerm < inds.length && 
            comp.compare(inds[nextTerm], inds[i]) <= 0)
          currentSum = 
            currentSum.add(vals[inds[nextTerm++]]).round(MathContext.DECIMAL128);
        result[inds[i]] = currentSum.doubleValue();
      }
      return result;
    }

    final int B;
    final PrimeProdInt[] downProdsB, downProdsNminusB;
  }

  private Algorithms.IntComparator createComparator(final BigFraction[] entries, 
      final BigDecimal[] values)
  {
    return new Algorithms.IntComparator()
    {
      public int compare(int i1, int i2)
      {
        int result = values[i1].compareTo(values[i2]);
        if (result != 0) return result;
        return entries[i1].compareTo(entries[i2]);
      }
    };
  }

  /** i! up to i = N. */
  private PrimeProdInt[] factorials(int n)
  {
    PrimeProdInt[] result = new PrimeProdInt[n + 1];
    result[0] = PrimeProdInt.ONE;
    for (int i = 1; i <= n; i++)
      result[i] = result[i - 1].multiply(values[i]);
    return result;
  }

  private PrimeProdInt choose(PrimeProdInt[] downProds, int n, int k)
  {
    // The falling product divided by c factorial must divide exactly; a remainder means the tables
    // are inconsistent.
    if (k > n) return PrimeProdInt.ZERO;
    int c = Math.min(k, n - k);
    Pair<PrimeProdInt, PrimeProdInt> result = downProds[c].divide(facts[c]);
    if (!result.second.equals(PrimeProdInt.ONE))
      throw new IllegalStateException();
    return result.first;
  }

  private final int N, n;
  // array of prime product ints for 0,...,N
  private PrimeProdInt[] values, facts;
  private PrimeProdInt Ncn;
}
