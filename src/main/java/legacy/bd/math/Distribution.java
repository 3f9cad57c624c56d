package legacy.bd.math;

/** Defines a real distribution and provides the probability density function.
 */
public interface Distribution
{
  /**
   * Returns the probability density at x.
   */
  double pdf(double x);
}
