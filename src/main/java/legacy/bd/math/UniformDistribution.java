/*
 * Gives a uniform density on a closed interval, with the reciprocal width fixed at construction.
 */
package legacy.bd.math;

/**
 * Uniform density on [low, high]: 1/(high - low) inside, 0 outside.
 */
public class UniformDistribution implements Distribution {
	final double low;
	final double high;
	final double density;

	public UniformDistribution(double low, double high) {
		this.low = low;
		this.high = high;
		// Computed once here; low 2 and high 6 give 0.25.
		density = 1.0 / (high - low);
	}

	@Override
	public double pdf(double x) {
		return (x >= low && x <= high) ? density : 0;
	}

	@Override
	public String toString() {
		return "U[" + low + ", " + high + "]";
	}
}
