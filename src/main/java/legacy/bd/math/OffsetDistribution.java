/*
 * Shifts another distribution so that its density at 0 appears at zeroPosition.
 */
package legacy.bd.math;

public class OffsetDistribution implements Distribution {
	Distribution underlying;
	double offset;
	
	public OffsetDistribution(Distribution d, double zeroPosition) {
		underlying = d;
		offset = zeroPosition;
	}
	
	@Override
	public double pdf(double val) {return underlying.pdf(val - offset);}
}
