/*
 * Static helpers over vectors and matrices: means and correlation that skip non-finite entries,
 * vector extraction, index lookup and distance tables. The pairwise methods fill a
 * lower-triangular array, check for cancellation before each pair and report progress as pairs
 * done over total pairs.
 */
package legacy.bd.math.datamatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.Metric;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.IntList;
import legacy.bd.util.Misc;

public class DataMatrixUtil {
	public static double finiteMean(DataVector v) {
		double total =0;
		int count = 0;
		for (int i = 0; i < v.size(); i++) {
			double val = v.value(i);
			if(Misc.isFinite(val)) {
				total +=val;
				count++;
			}
		}
		// Returns NaN explicitly when no entry is finite, instead of dividing by zero.
		if(count==0) { return Double.NaN;}
		return total/count;
	}

	/**
	 * Finds correlation between two vectors, ignoring non-finite values
	 */
	public static double finiteCorrelation(DataVector x, DataVector y) {
		// Pearson correlation over the positions where both values are finite; y is read only up
		// to x.size(). Example: x=[1,2,3] and y=[2,4,6] give means 2 and 4, xs2=2, ys2=8 and
		// xys=4, so (4/3)/(sqrt(2/3)*sqrt(8/3)) = 1.
		double xtotal=0;
		double ytotal=0;

		int count =0;
		boolean mismatch = false;
		for (int i = 0; i < x.size(); i++) {
			double xv = x.value(i);
			double yv = y.value(i);
			boolean xf = Misc.isFinite(xv);
			boolean yf = Misc.isFinite(yv);
			if(xf && yf) {
				xtotal+=xv;
				ytotal+=yv;
				count++;
			} else if(xf||yf) {
				//one's finite, one's not. Check to see if we find a match later.
				mismatch = true;
			}
		}
		if (count ==0) {
			if(mismatch) {
				return 0;// finite and non finite can't be the same
			}
			return 1; // everything matches. Also, we can't do any division below!
		}

		final double xm = xtotal/count;
		final double ym = ytotal/count;

		double xs2 = 0;
		double ys2 = 0;
		double xys = 0;

		for (int i = 0; i < x.size(); i++) {
			double xv = x.value(i);
			double yv = y.value(i);
			// Uses the same filter as the first loop, so the sums cover exactly the pairs behind
			// the means. The differences are mean minus value, and flipping both signs leaves the
			// products unchanged.
			if(Misc.isFinite(xv) && Misc.isFinite(yv)) {
			final double xdiff = xm-xv;
			xs2+=xdiff*xdiff;
			final double ydiff = ym-yv;
			ys2+=ydiff*ydiff;
			xys+=xdiff*ydiff;
			}
		}

		// If both are constant over the kept pairs they count as perfectly correlated. If only one
		// is constant they count as uncorrelated, which also prevents a division by zero below.
		if (xs2==0 && ys2 == 0) {
			return 1;
		}
		if (xs2==0 || ys2 == 0) {
			return 0;
		}

		final double o_x = Math.sqrt(xs2/count);
		final double o_y = Math.sqrt(ys2/count);
		final double cov = xys/count;
		return cov/(o_x*o_y);

	}

	public static double[] materialize(DataVector v) {
		final double[] result = new double[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = v.value(i);
		}
		return result;
	}

	public static <R, C> List<DataVector<C>> rowVectors(DataMatrix<R, C> mat) {
		List<DataVector<C>> result = new ArrayList<DataVector<C>>(mat.rows());
		for (int i = 0; i < mat.rows(); i++) {
			result.add(mat.row(i));
		}
		return result;
	}
	public static <R, C> List<DataVector<R>> columnVectors(DataMatrix<R, C> mat) {
		List<DataVector<R>> result = new ArrayList<DataVector<R>>(mat.cols());
		for (int i = 0; i < mat.cols(); i++) {
			result.add(mat.col(i));
		}
		return result;
	}

	/**
	 * Returns the positions in entries whose element is in includes, in ascending order; each
	 * repeated element adds its own position.
	 */
	public static <T> IntList inds(List<T> entries, Set<T> includes) {
		final IntList result = new IntList();
		for (int i = 0; i < entries.size(); i++) {
			if(includes.contains(entries.get(i))) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Distance over the positions where both values are finite, scaled by size/count, so skipped
	 * positions raise it. Example: size 4 with two usable differences of 3 and 0 gives 4*sqrt(9)/2
	 * = 6. With no usable pair the result is 0.0/0.0, which is NaN.
	 */
	public static double euclideanDistance(DataVector v1, DataVector v2) {
		final int size = v1.size();
		assert size == v2.size();
		double total = 0;
		double count = 0;
		for (int i = 0; i < size; i++) {
			final double val1 = v1.value(i);
			final double val2 = v2.value(i);
			if(Misc.isFinite(val1) && Misc.isFinite(val2)) {
				final double d = val1-val2;
				total += d*d;
				count++;
			}
		}

		return size*Math.sqrt(total)/count;
	}

	public static <T>double[][] allEuclideanDistances(List<DataVector<T>> vects, Progress progress) throws CancelledException {
		final int count = vects.size();
		final double[][] result = new double[count][];
		// Number of unordered pairs; for example, 4 vectors give 6. It is a double so that the
		// progress fraction is a floating-point division.
		final double distCount = count*(count-1)/2.0;
		int completed = 0;
		for (int i = 0; i < count; i++) {
			// Row i holds only the distances to vectors 0..i-1, so result[0] is empty and the
			// distance for j<i is at result[i][j].
			result[i] = new double[i];
			for (int j = 0; j < i; j++) {
				if(progress.isCancelled()) throw new CancelledException();
				result[i][j] = euclideanDistance(vects.get(i), vects.get(j));
				completed++;
				progress.setProgress(completed/distCount);
			}
		}
		return result;
	}
	public static <T>double[][] allPairsDistances(List<DataVector<T>> vects, Metric metric, Progress progress) throws CancelledException {
		final int count = vects.size();
		final double[][] result = new double[count][];
		final double distCount = count*(count-1)/2.0;
		int completed = 0;
		for (int i = 0; i < count; i++) {
			result[i] = new double[i];
			for (int j = 0; j < i; j++) {
				if(progress.isCancelled()) throw new CancelledException();
				result[i][j] = metric.distance(vects.get(i), vects.get(j));
				completed++;
				progress.setProgress(completed/distCount);
			}
		}
		return result;
	}



	/**
	 * One distance per list entry, in list order, from that entry to v.
	 */
	public static <T> double[] distances(List<DataVector<T>> vects, DataVector<T> v, Metric metric) {
		final int count = vects.size();
		double[] result = new double[count];
		for (int i = 0; i < result.length; i++) {
			result[i] = metric.distance(vects.get(i),v);
		}
		return result;
	}
}
