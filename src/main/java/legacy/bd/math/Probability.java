package legacy.bd.math;

import java.util.Arrays;

public class Probability {
	
	/**
	 * returns probability that you'd get such an extreme result by random in the same direction
	 */
	public static double fishersMethod(double...pvals) {
		int count = pvals.length;
		double total = 0;
		for (double p : pvals) {
			// A zero p makes the log negative infinity, so the result becomes zero.
			total += Math.log(p);
		}
		return cern.jet.stat.Probability.chiSquareComplemented(2*count, -2 * total);
	}
	
	/**
	 * Chi^2 test statistic for this contingency table:
	 * 
	 *   | c1a  c1b |
	 *   | c2a  c2b |
	 *   
	 * 2 x2 matrices have only single degrees of freedom, which makes them somewhat simpler.
	 */
	public static double chiSquaredScore(double c1a, double c1b, double c2a, double c2b) {
		double total = c1a + c1b + c2a + c2b;
		double total1 = c1a + c1b;
		double total2 = c2a + c2b;
		double totalA = c1a + c2a;
		double totalB = c1b + c2b;
		// A table with an empty row or column has zero expected counts, so 0 is returned rather
		// than dividing by zero.
		if (total1 == 0 || total2 == 0 || totalA == 0 || totalB ==0) {return 0;}
		double e1a = total1 * totalA / total;
		double e1b = total1 * totalB / total;
		double e2a = total2 * totalA / total;
		double e2b = total2 * totalB / total;
		double d1a = e1a-c1a;
		double d1b = e1b-c1b;
		double d2a = e2a-c2a;
		double d2b = e2b-c2b;
		return (d1a * d1a / e1a) + (d1b * d1b / e1b) + (d2a * d2a / e2a) + (d2b * d2b / e2b);
	}
	
	public static double chiSquaredScoreWithYatesCorrection(double c1a, double c1b, double c2a, double c2b) {
		double total = c1a + c1b + c2a + c2b;
		double total1 = c1a + c1b;
		double total2 = c2a + c2b;
		double totalA = c1a + c2a;
		double totalB = c1b + c2b;
		if (total1 == 0 || total2 == 0 || totalA == 0 || totalB ==0) {return 0;}
		double e1a = total1 * totalA / total;
		double e1b = total1 * totalB / total;
		double e2a = total2 * totalA / total;
		double e2b = total2 * totalB / total;
		// Yates subtracts 0.5 from each absolute deviation before squaring.
		double d1a = Math.abs(e1a-c1a) - 0.5;
		double d1b = Math.abs(e1b-c1b) - 0.5;
		double d2a = Math.abs(e2a-c2a) - 0.5;
		double d2b = Math.abs(e2b-c2b) - 0.5;
		return (d1a * d1a / e1a) + (d1b * d1b / e1b) + (d2a * d2a / e2a) + (d2b * d2b / e2b);
	}
	
	
	/**
	 * p-value of the chi squared test of independence of the two factors represented
	 * by the rows and columns.
	 */
	public static double chiSquaredIndependence(double c1a, double c1b, double c2a, double c2b) {
		double stat = chiSquaredScore(c1a, c1b, c2a, c2b);
		return cern.jet.stat.Probability.chiSquareComplemented(1, stat);
	}
	
	
	
		
	/**
	 * Probability of drawing exactly k of the B marked items when drawing n of N items
	 * without replacement.
	 */
	public static double hypergeometricPdf(int N, int n, int B, int k) {
		// Impossible draws give probability 0 before logChoose would be asked for a negative
		// factorial.
		if (k > B || n-k > N-B || n > N) {return 0;}
		return Math.exp(logChoose(B, k) + logChoose(N-B, n-k) - logChoose(N, n));
	}
	
	public static double[] hypergeometricPdf(int N, int n, int B) {
		double[] result = new double[n+1];
		for (int k = 0; k <= n; k++) {
			result[k] = hypergeometricPdf(N, n, B, k);
		}
		return result;
	}
	
	
	/**
	 * For each k, sums every pdf value no larger than pdf[k]. The forward pass covers the rising
	 * side of the unimodal pdf and the backward pass covers the rest, each reusing one cumulative
	 * sum over the sorted values.
	 */
	public static double[] twoTailedFischerExactTest(int N, int n, int B) {
		double[] pdf = hypergeometricPdf(N, n, B);
		double[] vals = pdf.clone();
		Arrays.sort(vals);
		double current = 0;
		int currentInd = 0;
		double[] result = new double[vals.length];
		int ind = 0;
		
		// ind==0 is tested first so that pdf[ind-1] is never read at index -1.
		while(ind == 0 || (ind < pdf.length && pdf[ind-1] <= pdf[ind])) {
			while(currentInd < vals.length && vals[currentInd] <= pdf[ind]) {
				current += vals[currentInd];
				currentInd++;
			}
			result[ind] = current;
			ind++;
		}
		
		int lastInd = ind;
		current = 0;
		currentInd = 0;
		ind = vals.length-1;
		
		while(ind >= lastInd) {
			while(currentInd < vals.length && vals[currentInd] <= pdf[ind]) {
				current += vals[currentInd];
				currentInd++;
			}
			result[ind] = current;
			ind--;
		}
		
		return result;
	}
	
	/**
	 * A cache of log factorials that regrows to 2n+1 when it is too small; it is replaced without
	 * synchronisation.
	 */
	private static double[] logFactLookup = new double[0];	
	
	
	public static double logFact(int n) {
		if (n < logFactLookup.length) {return logFactLookup[n];}
		logFactLookup = new double[2*n+1];
		logFactLookup[0] = 0;
		for (int i = 1; i < logFactLookup.length; i++) {
			logFactLookup[i] = logFactLookup[i-1] + Math.log(i);
		}
		return logFactLookup[n];
	}
	
	public static double logChoose(int n, int k) {
		return logFact(n) - logFact(k) - logFact(n-k);
	}
	
	public static double[] oneTailedFischerExactTest(int N, int n, int B) {

		double[] pdf = hypergeometricPdf(N, n, B);

		double[] result = new double[pdf.length];
		double total = 0;
		for (int i = result.length-1; i >= 0; i--) {
			total += pdf[i];
			result[i] = total;
		}
		return result;
	}
	
	
	/**
	 * Returns probability of drawing at least b of the B marked items when drawing n of N items.
	 */
	public static double oneTailedFischerExactTest(int N, int n, int B, int b) {
		double total = 0;
		// k above n has probability zero, so the sum starts at n.
		for (int k = n; k >= b; k--) {
			total += hypergeometricPdf(N, n, B, k);
		}
		return total;
	}
	
	
	
	/**
	 * Given a particular T statistic and degrees of freedom this will return
	 * a probability (between 0 and 1) that you would get this result by chance.
	 */
	public static double twoTailedTtest(double dof, double value) {
        if (Double.isNaN(value)) {return Double.NaN;}
        if (dof <= 0) {return 1;}
        // Doubles the lower tail at -|t| to give the two-sided p.
        return 2 * cern.jet.stat.Probability.studentT(dof, -Math.abs(value));
	}
	
	
	/**
	 * given the list of success probabilities for each independent event, returns the probability
	 * that exactly k of them succeed under Bernoulli trial.
	 * @return the probability that exactly k of the given events will be true.
	 */
	public static double[] repeatedBernoulli(double[] p) {
		double[] result = new double[p.length+1];
		result[0] = 1;
		for (int i = 0; i < p.length; i++) {
			double pi = p[i];
			double pc = 1-pi;
			// Going j downward updates in place without reading a value already changed in this
			// step.
			for (int j = i; j >= 0; j--) {
				result[j+1] += result[j] * pi;
				result[j] *= pc;
			}
		}
		return result;
	}
	
	/**
	 * The same recurrence as repeatedBernoulli in log space, which avoids underflow for long
	 * inputs; negative infinity stands for probability zero.
	 */
	public static double[] logRepeatedBernoulli(double[] p) {
		double[] result = new double[p.length+1];
		Arrays.fill(result, Double.NEGATIVE_INFINITY);
		result[0] = 0;
		for (int i = 0; i < p.length; i++) {
			double pi = Math.log(p[i]);
			double pc = Math.log(1-p[i]);
			for (int j = i; j >= 0; j--) {
				result[j+1] = addLogs(result[j+1], result[j] + pi);
				result[j] = result[j] + pc;
			}
		}
		return result;
	}
	
	/**
	 * log(e^l1 + e^l2), shifted by the mean of the two for stability; a negative infinite operand
	 * returns the other.
	 */
	public static double addLogs(double l1, double l2) {
		if (Double.isInfinite(l1) && l1 < 0) {return l2;}
		if (Double.isInfinite(l2) && l2 < 0) {return l1;}
		double mean = (l1+l2)/2;
		double r1 = Math.exp(l1-mean);
		double r2 = Math.exp(l2-mean);
		return mean + Math.log(r1+r2);
	}
	
	/**
	 * The natural log of Bennett's tail bound exp(-(n v / M^2) h(t M / (n v))) with t = n *
	 * meanDeviation.
	 */
	public static double logBennetBound(double meanDeviation, double variance, double samples, double singleSampleMaxMeanDeviation) {
		double v = variance;
		double n = samples;
		double M = singleSampleMaxMeanDeviation;
		double t = meanDeviation*n;
		double x = t * M / (n*v);
		double phi = (1+x)*Math.log(1+x)-x;
		return -(n*v) * phi / (M*M);
	}
	
	
	public static void main(String[] args) {
		double[] ps = new double[1000];
		for (int i = 0; i < ps.length; i++) {
			ps[i] = 1.0 / 3;
		}
		
		double[] r1 = repeatedBernoulli(ps);
		double[] r2 = logRepeatedBernoulli(ps);
		for (int i = 0; i < r1.length; i++) {
			System.out.println(i + "\t" + r1[i] + "\t" + Math.exp(r2[i]) + "\t" + r2[i]);
		}
	}

}
