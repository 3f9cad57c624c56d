/*
 * Gaussian density with a given mean and variance; the factor 1/sqrt(2*pi*var) is computed once in
 * the constructor.
 */
package legacy.bd.math;

public class NormalDistribution implements Distribution {
	final double mean;
	final double var;
	final double prefix;
	
	/**
	 * v is the variance, not the standard deviation.
	 */
	public NormalDistribution(double m, double v) {
		mean = m;
		var = v;
		prefix = 1.0/Math.sqrt(2 * Math.PI * v);
	}
	
	@Override
	public double pdf(double val) {
		double v = mean-val;
		return prefix * Math.exp(-v*v/(2*var));
	}
	
	public double mean() {return mean;}
	public double var() {return var;}
	
	@Override
	public String toString() {
		return "N["+mean+", "+var+"]";
	}
}
