package legacy.bd.math.regression;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import legacy.bd.math.LinearAlgebra;
import legacy.bd.util.Pair;

/**
 * Least squares fit of y = C b + Z u with a ridge penalty lambda * |u|^2 on the coefficients of Z
 * only; b is not penalised. The normal equations
 * <pre>
 *   [ C'C   C'Z            ] [b]   [C'y]
 *   [ Z'C   Z'Z + lambda I ] [u] = [Z'y]
 * </pre>
 * depend only on C, Z and lambda, so they are solved once and each estimate is a matrix product.
 */
public class PenalizedRegression {
	private final int unpenalized;
	private final DoubleMatrix2D solver;

	public PenalizedRegression(DoubleMatrix2D C, DoubleMatrix2D Z, double lambda) {
		unpenalized = C.columns();
		// The columns of C come first, so the first unpenalized coefficients are b.
		DoubleMatrix2D X = LinearAlgebra.horizontalConcat(C, Z);
		DoubleMatrix2D Xt = LinearAlgebra.transpose(X);
		DoubleMatrix2D normal = LinearAlgebra.mult(Xt, X).copy();
		// lambda goes only on the diagonal of the Z block, leaving b unpenalised.
		for (int i = unpenalized; i < normal.rows(); i++)
			normal.set(i, i, normal.get(i, i) + lambda);
		// solver = (X'X + lambda on Z)^-1 X', so each estimate is one product; y must have as many
		// entries as C and Z have rows.
		solver = LinearAlgebra.mult(LinearAlgebra.inverse(normal), Xt);
	}

	/**
	 * @return the unpenalised coefficients b and the penalised coefficients u
	 */
	public Pair<DoubleMatrix1D, DoubleMatrix1D> estimate(DoubleMatrix1D y) {
		DoubleMatrix1D coef = LinearAlgebra.mult(solver, y);
		// copy() gives vectors that do not share storage with coef.
		return Pair.create(coef.viewPart(0, unpenalized).copy(),
				coef.viewPart(unpenalized, coef.size() - unpenalized).copy());
	}
}
