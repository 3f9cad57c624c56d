package legacy.bd.math;

import java.util.List;

/**
 * Convolution of sequences, directly or through the fast Fourier transform.
 */
public class Signal {

	/**
	 * Full linear convolution: result[k] = sum over i of a[i] * b[k - i], of length
	 * a.length + b.length - 1, computed by FFT.
	 */
	public static double[] fftConvolve(double[] a, double[] b) {
		int len = a.length + b.length - 1;
		// Zero-padding to a power of two at least len keeps the circular product free of
		// wrap-around; a of 3 and b of 4 give len 6 and n 8.
		int n = 1;
		while (n < len)
			n <<= 1;
		double[] re1 = new double[n], im1 = new double[n];
		double[] re2 = new double[n], im2 = new double[n];
		System.arraycopy(a, 0, re1, 0, a.length);
		System.arraycopy(b, 0, re2, 0, b.length);
		fft(re1, im1, false);
		fft(re2, im2, false);
		// Pointwise complex product of the two transforms.
		for (int i = 0; i < n; i++) {
			double r = re1[i] * re2[i] - im1[i] * im2[i];
			double im = re1[i] * im2[i] + im1[i] * re2[i];
			re1[i] = r;
			im1[i] = im;
		}
		fft(re1, im1, true);
		double[] result = new double[len];
		for (int i = 0; i < len; i++)
			result[i] = re1[i] / n;
		return result;
	}

	/**
	 * Full linear convolution computed term by term.
	 */
	private static double[] convolve(double[] a, double[] b) {
		double[] result = new double[a.length + b.length - 1];
		for (int i = 0; i < a.length; i++) {
			// A zero term adds nothing, so its inner loop is skipped.
			if (a[i] == 0)
				continue;
			for (int j = 0; j < b.length; j++)
				result[i + j] += a[i] * b[j];
		}
		return result;
	}

	/**
	 * Convolves all the sequences together, e.g. the distributions of independent counts into the
	 * distribution of their sum. With no sequences the result is the unit {1}.
	 * @param useFft whether each step uses fftConvolve rather than the direct sum
	 */
	public static double[] convolveAll(List<double[]> signals, boolean useFft) {
		// {1} is the identity of convolution, so the empty list gives {1} and one signal gives
		// itself.
		double[] result = new double[] { 1 };
		for (double[] s : signals)
			result = useFft ? fftConvolve(result, s) : convolve(result, s);
		return result;
	}

	/**
	 * In-place iterative radix-2 transform; the length must be a power of two. The inverse is not
	 * scaled by 1/n.
	 */
	private static void fft(double[] re, double[] im, boolean inverse) {
		int n = re.length;
		// Bit-reversal permutation, so the butterflies below can work in place.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			// The sign of the angle is the only difference between the forward and inverse
			// transforms.
			double ang = 2 * Math.PI / len * (inverse ? 1 : -1);
			double wRe = Math.cos(ang), wIm = Math.sin(ang);
			for (int i = 0; i < n; i += len) {
				double curRe = 1, curIm = 0;
				for (int k = 0; k < len / 2; k++) {
					int p = i + k, q = i + k + len / 2;
					double vRe = re[q] * curRe - im[q] * curIm;
					double vIm = re[q] * curIm + im[q] * curRe;
					re[q] = re[p] - vRe;
					im[q] = im[p] - vIm;
					re[p] += vRe;
					im[p] += vIm;
					double nRe = curRe * wRe - curIm * wIm;
					curIm = curRe * wIm + curIm * wRe;
					curRe = nRe;
				}
			}
		}
	}
}
