package legacy.bd.math;

import java.math.BigInteger;

import legacy.bd.util.Algorithms;

/** Has methods for computing exact fractional values for probability values
    relevant to statistics
   (e.g., Fischer Exact). */
public class ExactProbability
{
  /**
   * computes the probability that we get k successes from a category with B items in a
   * population of N
   * through a sample of size n (this really should be from 0:min(B, n), but
    this method tolerates failure cases).
   */
  public static BigFraction hypergeometricPdf(int N, int n, int B, int k)
  {
    // For example, N=10, n=3, B=4, k=1 gives 4 times 15 over 120, which reduces to 1/2.
    return new 
      BigFraction(choose(B, k).multiply(choose(N - B, n - k)),
          choose(N, n)).reduce();
  }

  /** Range of values returned goes from 0 to n */
  public static BigFraction[] hypergeometricPdf(int N, int n, int B)
  {
    BigFraction[] result = new BigFraction[n + 1];
    for (int k = 0; k <= n; k++)
      result[k] = hypergeometricPdf(N, n, B, k);
    return result;
  }

  /** 2-tailed Fisher exact tests 
   * @param N the size of the population
   * @param n the size of a considered subset of that population
      for number of successes ranging from 0 to n.
      The value for x successes is the probability of x successes
      plus the probability of all outcomes with lesser or equal probability.
      Returns array indexed from 0,1,... to n, score given
      by how many successes you have.
   */
  public static BigFraction[] twoTailedFischerExactTest(int N, int n, int B)
  {
    BigFraction[] pdf = hypergeometricPdf(N, n, B);
    // Outcomes are visited in ascending probability so that a running sum gives each its
    // two-tailed value.
    int[] inds = Algorithms.sort(pdf);
    BigFraction[] result = new BigFraction[pdf.length];
    BigFraction currentSum = new BigFraction(0);
    int nextTerm = 0;
    for (int i = 0; i < inds.length; i++)
    {
      while (nextTerm < inds.length && 
          pdf[inds[nextTerm]].compareTo(pdf[inds[i]]) <= 0)
        currentSum = currentSum.add(pdf[inds[nextTerm++]]);
      currentSum.reduce();
      result[inds[i]] = currentSum;
    }
    return result;
  }

  /** @param k &gt;= 0 */
  public static BigInteger choose(int n, int k)
  {
    if (k > n) return BigInteger.ZERO;
    // Uses the smaller of k and n minus k; for example, choose(10, 8) computes 10*9 over 2*1,
    // which is 45.
    int c = Math.min(k, n - k);
    return downProd(n, c).divide(downProd(c, c));
  }

  /** Computes n * (n-1) * ... * (n - count + 1). */
  public static BigInteger downProd(int n, int count)
  {
    BigInteger result = BigInteger.ONE;
    long buffer = 1;
    int boundary = n - count;
    for (int i = n; i > boundary; i--)
    {
      // The product is kept in a long and moved into the BigInteger once it reaches the int range,
      // so the next int factor cannot overflow the long.
      buffer *= i;
      if (buffer >= Integer.MAX_VALUE)
      {
        result = result.multiply(BigInteger.valueOf(buffer));
        buffer = 1;
      }
    }
    return result.multiply(BigInteger.valueOf(buffer));
  }
}
