package legacy.bd.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * An exact fraction of two big integers, kept with a positive denominator. Sums are not reduced
 * until reduce() is called, which reduces this fraction in place.
 */
public class BigFraction implements Comparable<BigFraction> {
	private BigInteger numerator;
	private BigInteger denominator;

	/**
	 * The sign is moved onto the numerator, so the denominator is always positive; compareTo
	 * relies on this.
	 */
	public BigFraction(BigInteger num, BigInteger den) {
		if (den.signum() == 0)
			throw new ArithmeticException("zero denominator");
		if (den.signum() < 0) {
			num = num.negate();
			den = den.negate();
		}
		numerator = num;
		denominator = den;
	}

	public BigFraction(PrimeProdInt num, PrimeProdInt den) {
		this(num.toBigInt(), den.toBigInt());
	}

	public BigFraction(int value) {
		this(BigInteger.valueOf(value), BigInteger.ONE);
	}

	/**
	 * Divides numerator and denominator by their greatest common divisor.
	 * @return this fraction, reduced
	 */
	public BigFraction reduce() {
		BigInteger gcd = numerator.gcd(denominator);
		if (gcd.signum() != 0 && !gcd.equals(BigInteger.ONE)) {
			numerator = numerator.divide(gcd);
			denominator = denominator.divide(gcd);
		}
		return this;
	}

	public BigFraction add(BigFraction x) {
		// With equal denominators only the numerators are added; no sum is reduced, e.g. 1/4 + 1/4
		// gives 2/4.
		if (denominator.equals(x.denominator))
			return new BigFraction(numerator.add(x.numerator), denominator);
		return new BigFraction(numerator.multiply(x.denominator).add(x.numerator.multiply(denominator)),
				denominator.multiply(x.denominator));
	}

	public int compareTo(BigFraction x) {
		// Cross-multiplying keeps the order because both denominators are positive; 1/2 and 2/4
		// compare equal.
		return numerator.multiply(x.denominator).compareTo(x.numerator.multiply(denominator));
	}

	/**
	 * @param digits significant decimal digits of the result
	 */
	public BigDecimal asDecimal(int digits) {
		// digits 0 means unlimited precision, which throws ArithmeticException for a quotient that
		// does not end, such as 1/3.
		return new BigDecimal(numerator).divide(new BigDecimal(denominator), new MathContext(digits));
	}

	public double doubleValue() {
		return asDecimal(MathContext.DECIMAL64.getPrecision()).doubleValue();
	}

	public boolean equals(Object o) {
		return (o instanceof BigFraction) && compareTo((BigFraction) o) == 0;
	}

	/**
	 * Reduced before hashing so equal values such as 1/2 and 2/4 hash alike, as equals requires.
	 */
	public int hashCode() {
		BigInteger gcd = numerator.gcd(denominator);
		if (gcd.signum() == 0)
			return 0;
		return numerator.divide(gcd).hashCode() * 31 + denominator.divide(gcd).hashCode();
	}

	public String toString() {
		return numerator + "/" + denominator;
	}
}
