/*
 * Represents a non-negative integer exactly as ascending prime factors with their powers, with
 * zero kept as a flag and null arrays. Values come from valueOf or zeroToN. multiply merges two
 * factor lists, divide cancels common factors and returns the reduced numerator and denominator,
 * and toBigInt multiplies the factors back out. The merge loops and equals rely on non-zero values
 * having strictly ascending factors, which every construction here keeps.
 */
package legacy.bd.math;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.IntList;
import legacy.bd.util.Pair;

public class PrimeProdInt {
	public static PrimeProdInt ZERO = new PrimeProdInt(true, null, null);
	public static PrimeProdInt ONE = new PrimeProdInt(false, new int[0], new int[0]);
	/**
	 * When true the arrays are null and never read; each public method checks this flag first.
	 */
	private boolean zero;
	private int[] factors;
	private int[] powers;
	
	private PrimeProdInt(boolean isZero, int[] facts, int[] pows) {
		zero = isZero;
		factors = facts;
		powers = pows;
	}
	
	public static PrimeProdInt valueOf(int val) {
		if (val < 0) {throw new IllegalArgumentException();}
		if (val == 0) {return ZERO;}
		if (val == 1) {return ONE;}
		IntList facts = new IntList();
		IntList pows = new IntList();
		int p = 2;
		// Trial division by every p from 2 upward: a composite p never divides, because its prime
		// factors were already removed, so only primes are recorded, in ascending order; 12 gives
		// 2^2 then 3^1.
		while(val > 1) {
			int pow = 0;
			while(val % p == 0) {pow += 1; val /= p;}
			if (pow > 0) {
				facts.add(p);
				pows.add(pow);
			}
			p++;
		}
		return new PrimeProdInt(false, facts.toIntArray(), pows.toIntArray());
	}
	
	@Override
	public String toString() {
		if (zero) {return "0";}
		StringBuilder b = new StringBuilder();
		b.append("{");
		for (int i = 0; i < factors.length; i++) {
			b.append(" ");
			b.append(factors[i]);
			b.append("^");
			b.append(powers[i]);
		}
		b.append("}");
		return b.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PrimeProdInt && equals((PrimeProdInt)obj);
	}

	public boolean equals(PrimeProdInt x) {
		// Zero equals only zero; otherwise the factor and power arrays must match entry by entry,
		// which works because both are kept in ascending order.
		if (zero || x.zero) {
			return zero && x.zero;
		}
		if (factors.length != x.factors.length) {return false;}
		for (int i = 0; i < factors.length; i++) {
			if (factors[i] != x.factors[i]) {return false;}
			if (powers[i] != x.powers[i]) {return false;}
		}
		return true;
	}
	
	public PrimeProdInt multiply(PrimeProdInt x) {
		if (zero || x.zero) {return ZERO;}
		// countAll counts the distinct primes across both lists so the result arrays get their
		// exact size.
		int count = countAll(factors, x.factors);
		int[] f = new int[count];
		int[] p = new int[count];
		int i = 0;
		int xi = 0;
		int ind = 0;
		// Merge step takes the smaller prime; when both lists hold it, both powers go into one
		// slot, so {2^1,3^1} times {3^2,5^1} gives {2^1,3^3,5^1}.
		while (i < factors.length && xi < x.factors.length) {
			int val = Math.min(factors[i], x.factors[xi]);
			f[ind] = val;
			if (factors[i] == val) {p[ind] += powers[i]; i++;}
			if (x.factors[xi] == val) {p[ind] += x.powers[xi]; xi++;}
			ind += 1;
		}
		while (i < factors.length) {
			f[ind] = factors[i];
			p[ind] = powers[i];
			ind++;
			i++;
		}
		while (xi < x.factors.length) {
			f[ind] = x.factors[xi];
			p[ind] = x.powers[xi];
			ind++;
			xi++;
		}
		return new PrimeProdInt(false, f, p);
	}
	
	public Pair<PrimeProdInt, PrimeProdInt> divide(PrimeProdInt x) {
		if (x.zero) {throw new IllegalArgumentException("division by 0");}
		// Zero divided by any nonzero value reduces to 0 over 1.
		if (zero) {return Pair.create(ZERO, ONE);}
		return divide(this.factors, this.powers, x.factors, x.powers);
	}
	
	/**
	 * Returns first what is left of f1 and second what is left of f2 after cancelling shared
	 * primes; 12={2^2,3^1} over 18={2^1,3^2} gives ({2^1},{3^1}), that is 2/3.
	 */
	private Pair<PrimeProdInt, PrimeProdInt> divide(int[] f1, int[] p1, int[] f2, int[] p2) {
		Pair<Integer, Integer> p = countForDivision(f1, p1, f2, p2);
		int i1 = 0;
		int i2 = 0;
		int ind1 = 0;
		int ind2 = 0;
		int[] r1f = new int[p.first];
		int[] r1p = new int[p.first];
		int[] r2f = new int[p.second];
		int[] r2p = new int[p.second];
		while(i1 < f1.length && i2 < f2.length) {
			int val = Math.min(f1[i1], f2[i2]);
			if (f1[i1] == f2[i2]) {
				int pdiff = p1[i1] - p2[i2];
				// Equal powers cancel fully, and the prime then appears in neither result.
				if (pdiff > 0) {
					r1f[ind1] = val;
					r1p[ind1] = pdiff;
					ind1++;
				} else if (pdiff < 0) {
					r2f[ind2] = val;
					r2p[ind2] = -pdiff;
					ind2++;
				}
				i1++;
				i2++;
				continue;
			}
			if (val == f1[i1]) {
				r1f[ind1] = f1[i1];
				r1p[ind1] = p1[i1];
				i1++;
				ind1++;
				continue;
			}
			r2f[ind2] = f2[i2];
			r2p[ind2] = p2[i2];
			i2++;
			ind2++;
		}
		while (i1 < f1.length) {
			r1f[ind1] = f1[i1];
			r1p[ind1] = p1[i1];
			i1++;
			ind1++;
		}
		while(i2 < f2.length) {
			r2f[ind2] = f2[i2];
			r2p[ind2] = p2[i2];
			i2++;
			ind2++;
		}
		PrimeProdInt r1 = new PrimeProdInt(false, r1f, r1p);
		PrimeProdInt r2 = new PrimeProdInt(false, r2f, r2p);
		return Pair.create(r1, r2);
	}
	

	
	public BigInteger toBigInt() {
		if (zero) {return BigInteger.ZERO;}
		List<BigInteger> values = new ArrayList<BigInteger>();
		// Products accumulate in a long until they reach Integer.MAX_VALUE; the buffer is below
		// that and each factor is an int, so one more multiplication cannot overflow a long.
		long buffer = 1;
		for (int i = 0; i < factors.length; i++) {
			for (int j = 0; j < powers[i]; j++) {
				buffer *= factors[i];
				if (buffer >= Integer.MAX_VALUE) {
					values.add(BigInteger.valueOf(buffer));
					buffer = 1;
				}
			}
		}
		if (buffer > 1) {values.add(BigInteger.valueOf(buffer));}
		if (values.size() == 0) {return BigInteger.ONE;}
		// Multiplies the chunks in pairs, halving the list each round so large products come from
		// balanced operands; an odd last chunk carries over to the next round.
		while(values.size() > 1) {
			List<BigInteger> temp = new ArrayList<BigInteger>(values.size()/2 + 1);
			for (int i = 1; i < values.size(); i += 2) {
				temp.add(values.get(i-1).multiply(values.get(i)));
			}
			if (values.size() % 2 == 1) {
				temp.add(values.get(values.size()-1));
			}
			values = temp;
		}
		return values.get(0);
	}
	
	/**
	 * Same walk as divide, but it only counts the entries each side will get, so divide can
	 * allocate exact arrays.
	 */
	private static Pair<Integer, Integer> countForDivision(int[] f1, int[] p1, int[] f2, int[] p2) {
		int count1 = 0;
		int count2 = 0;
		int i1 = 0;
		int i2 = 0;
		while(i1 < f1.length && i2 < f2.length) {
			int val = Math.min(f1[i1], f2[i2]);
			if (f1[i1] == f2[i2]) {
				int pdiff = p1[i1] - p2[i2];
				if (pdiff > 0) {
					count1++;
				} else if (pdiff < 0) {
					count2++;
				}
				i1++;
				i2++;
				continue;
			}
			if (val == f1[i1]) {
				i1++;
				count1++;
				continue;
			}
			i2++;
			count2++;
		}
		if (i1 < f1.length) {
			count1 += f1.length - i1;
		}
		if (i2 < f2.length) {
			count2 += f2.length - i2;
		}
		
		return Pair.create(count1, count2);
	}
	

	private int countAll(int[] f1, int[] f2) {
		int i1 = 0;
		int i2 = 0;
		int count = 0;
		while(i1 < f1.length && i2 < f2.length) {
			int val = Math.min(f1[i1], f2[i2]);
			if (val == f1[i1]) { i1++;}
			if (val == f2[i2]) { i2++;}
			count++;
		}
		if (i1 < f1.length) {
			count += f1.length - i1;
		}
		if (i2 < f2.length) {
			count += f2.length - i2;
		}
		return count;
	}
	
	
	/**
	 * Builds the factorizations of 0..N in order, each from entries already built; N must be at
	 * least 1, since index 1 is always written.
	 */
	public static PrimeProdInt[] zeroToN(int N) {
		PrimeProdInt[] result = new PrimeProdInt[N+1];
		result[0] = ZERO;
		result[1] = ONE;
		for (int i = 2; i <= N; i++) {
			result[i] = fromLookup(result, i);
		}
		return result;
	}
	
	private static PrimeProdInt fromLookup(PrimeProdInt[] lookup, int val) {
		// The first divisor found is the smallest, and both it and val/i are below val, so their
		// entries already exist; when no divisor is found, val is prime.
		for (int i = 2; i < val; i++) {
			if (val % i == 0) {
				return lookup[i].multiply(lookup[val/i]);
			}
		}
		return new PrimeProdInt(false, new int[]{val}, new int[] {1});
	}
}
