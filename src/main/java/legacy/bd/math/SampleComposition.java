package legacy.bd.math;

import java.util.Arrays;
import java.util.Random;

/**
 * Random compositions: splits of a total into parts.
 */
public class SampleComposition {
	private static final Random random = new Random();

	/**
	 * Splits total into the given number of non-negative parts, uniformly over all such splits: the
	 * cut points are parts - 1 uniform positions in [0, total].
	 */
	public static double[] sampleContinuous(int parts, double total) {
		// cuts[0] stays 0 and cuts[parts] is total, so the parts always sum to total. E.g. 3 parts
		// of 10 with cuts 0, 2.5, 7, 10 give 2.5, 4.5 and 3.
		double[] cuts = new double[parts + 1];
		for (int i = 1; i < parts; i++)
			cuts[i] = random.nextDouble() * total;
		cuts[parts] = total;
		// Only the random cuts between the fixed ends are sorted. One part gives {total}.
		Arrays.sort(cuts, 1, parts);
		double[] result = new double[parts];
		for (int i = 0; i < parts; i++)
			result[i] = cuts[i + 1] - cuts[i];
		return result;
	}
}
