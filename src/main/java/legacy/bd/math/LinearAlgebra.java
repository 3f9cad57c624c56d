/*
 * Static helpers over Colt matrices and plain double arrays: arithmetic, inverses, concatenation,
 * summary statistics and least-squares fits. Wrappers for products, inverse, transpose,
 * determinant and rank pass through one shared Algebra instance. The pseudo-inverse is built from
 * a singular value decomposition whose factors are cleaned of near-zero entries. Linear
 * independence of rows is found by greedy elimination: rows are fed in order into a growing list
 * of pivot rows, and a row that reduces to zero is dependent on the ones before it. The
 * dependent-row queries stack one matrix above another and run that elimination over the stack.
 */
package legacy.bd.math;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.SingularValueDecomposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.util.Array;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;

public class LinearAlgebra {
    /**
     * The determinant, product, inverse, transpose and rank wrappers all share this one Colt
     * Algebra instance.
     */
    private final static Algebra alg = new Algebra();
    
    public static double det(DoubleMatrix2D A){return alg.det(A);}
    
    public static double logAbsDet(DoubleMatrix2D A){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Builds a fresh vector of the same storage kind. Zero entries are skipped, so they keep the
     * zero a new like() vector starts with, and a sparse input stays sparse.
     */
    public static DoubleMatrix1D mult(double d,DoubleMatrix1D m){
        DoubleMatrix1D result = m.like();
        for(int i=0; i<result.size(); i++)
            if(m.get(i) != 0)
                result.set(i,d*m.get(i));
        return result;
    }
 
    /**
     * Copies small into big with its top-left corner at (rbase, cbase). big must have room for
     * rbase+small.rows() rows and cbase+small.columns() columns, or the set calls go out of
     * bounds.
     */
    public static void setRegion(DoubleMatrix2D big,DoubleMatrix2D small,int rbase,int cbase){
        for(int r=0; r<small.rows(); r++)
            for(int c=0; c<small.columns(); c++)
                big.set(rbase+r,cbase+c,small.get(r,c));
    }
    
    private LinearAlgebra(){}
    
    /**
     * Unlike the vector overload and the scale methods, this writes every entry, zeros included.
     */
    public static DoubleMatrix2D mult(double d,DoubleMatrix2D A){
        DoubleMatrix2D result = A.like();
        for(int i=0; i<result.rows(); i++)
            for(int j=0; j<result.columns(); j++)
                result.set(i,j,d*A.get(i,j));
        return result;
    }

    public static DoubleMatrix2D mult(DoubleMatrix2D A,DoubleMatrix2D B){
    	return alg.mult(A,B);
    }
    
    /**
     * Writes the elementwise sum into a matrix shaped and stored like A. B is read at A's indices,
     * so it must be at least as large.
     */
    public static DoubleMatrix2D add(DoubleMatrix2D A,DoubleMatrix2D B){
        DoubleMatrix2D result = A.like();
        for(int i=0; i<result.rows(); i++)
            for(int j=0; j<result.columns(); j++)
                result.set(i,j,A.get(i,j)+B.get(i,j));
        return result;
    }    
    
    public static DoubleMatrix2D subtract(DoubleMatrix2D A,DoubleMatrix2D B){
        DoubleMatrix2D result = A.like();
        for(int i=0; i<result.rows(); i++)
            for(int j=0; j<result.columns(); j++)
                result.set(i,j,A.get(i,j)-B.get(i,j));
        return result;
    }    
  
    public static DoubleMatrix2D identity(int size){
        return scaleMatrix(size,1.0);
    }
    
    /**
     * Builds a sparse size-by-size matrix with scale on the diagonal and zeros elsewhere. identity
     * is the case scale = 1.
     */
    public static DoubleMatrix2D scaleMatrix(int size,double scale){
        Object d = new SparseDoubleMatrix2D(size,size);
        for(int i=0; i<size; i++)
            ((DoubleMatrix2D)d).set(i,i,scale);
        return (DoubleMatrix2D)d;
    }
    
    /**
     * Zero entries are skipped, so a sparse input yields a sparse result.
     */
    public static DoubleMatrix2D scale(DoubleMatrix2D vals,double scale){
        DoubleMatrix2D result = vals.like();
        for(int i = 0; i < vals.rows() ; i++)
        for(int j = 0; j < vals.columns() ; j++)
        if (vals.get(i,j) != 0.0)
            result.set(i,j,scale*vals.get(i,j));
        return result;
    }
    
    public static DoubleMatrix1D scale(DoubleMatrix1D vals,double scale){
        DoubleMatrix1D result = vals.like();
        for(int i = 0; i < vals.size() ; i++)
        	if (vals.get(i) != 0.0)
        		result.set(i,scale*vals.get(i));
        return result;
    }    
    
    public static DoubleMatrix1D mult(DoubleMatrix2D A,DoubleMatrix1D v){
    	return alg.mult(A,v);
    }
    
    public static DoubleMatrix2D inverse(DoubleMatrix2D A){
    	return alg.inverse(A);
    }
    
    public static DoubleMatrix2D transpose(DoubleMatrix2D A){
        return alg.transpose(A);
    }
    
    /**
     * Left inverse (W'W)^{-1}W' for a tall or square W. W'W must be nonsingular for inverse to
     * succeed, which requires full column rank.
     */
    public static DoubleMatrix2D mpLeftInverse(DoubleMatrix2D W){
        // W^+ = (W'W)^{-1}W'
        if (W.rows() < W.columns())
            throw new IllegalArgumentException(
                    "#rows must not be less than #cols, but #rows=" + W.rows()
                    + " and #cols=" + W.columns());

        DoubleMatrix2D W_t = alg.transpose(W);
        return mult(inverse(mult(W_t,W)),W_t);
    }
    
    /**
     * Right inverse W'(WW')^{-1} for a wide or square W. WW' must be nonsingular, which requires
     * full row rank.
     */
    public static DoubleMatrix2D mpRightInverse(DoubleMatrix2D W){
        // W^+ = W'(WW')^{-1}
        if (W.rows() > W.columns())
            throw new IllegalArgumentException(
                    "#rows must not be more than #cols, but #rows=" + W.rows()
                    + " and #cols=" + W.columns());

        DoubleMatrix2D W_t = transpose(W);
        return mult(W_t,inverse(mult(W,W_t)));
    }
    
   
    public static DoubleMatrix2D pseudoInverse(DoubleMatrix2D X){
        // Wide input goes through the identity pinv(X) = pinv(X')'. As a result, the decomposition
        // below only sees matrices with at least as many rows as columns.
        if(X.rows() < X.columns())
            return alg.transpose(pseudoInverse(alg.transpose(X)));

        try{
            SingularValueDecomposition svd = new SingularValueDecomposition(X);
            // Entries of U, S and V with magnitude at or below 1e-9 become zero before inversion.
            // Tiny singular values are therefore treated as zero instead of being inverted into
            // huge numbers.
            double epsilon = 1.0e-9;
            DoubleMatrix2D V = threshold(svd.getV(), epsilon);
            DoubleMatrix2D U = threshold(svd.getU(), epsilon);
            DoubleMatrix2D S = threshold(svd.getS(), epsilon);
            alg.mult(U,alg.mult(S,alg.transpose(V)));

            // Transposing S gives the shape needed for V*Si*U'. Each positive diagonal value is
            // replaced by its reciprocal, and zeroed ones stay zero; for example diag(4, 0)
            // becomes diag(0.25, 0).
            DoubleMatrix2D Si = transpose(S);
            int count = Math.min(Si.rows(),Si.columns());
            for(int i = 0; i < count; i++){
                double val = Si.get(i,i);
                if (val > 0)
                    Si.set(i,i,1./val);
            }
            // V*Si*U' is the pseudo-inverse. It is thresholded once more to clear rounding noise.
            DoubleMatrix2D base = alg.mult(V,alg.mult(Si,alg.transpose(U)));

            base = threshold(base,epsilon);
            return base;
        }catch(ArrayIndexOutOfBoundsException ae){
            System.out.println(X);
            throw new IllegalStateException(ae);
        }
    }
    
    /**
     * Copies only entries whose magnitude is strictly greater than thresh. All others keep the
     * zero of the fresh like() matrix.
     */
    private static DoubleMatrix2D threshold(DoubleMatrix2D mat,double thresh){
        DoubleMatrix2D result = mat.like();
        for(int i = 0; i < mat.rows(); i ++)
        for(int j = 0; j < mat.columns(); j++){
            double v = mat.get(i,j);
            if (Math.abs(v) > thresh)
                result.set(i,j,v);
        }
        return result;
    }
    
    /**
     * Colt's rank is always called on the tall or square orientation of A. Transposing leaves the
     * rank unchanged.
     */
    public static int rank(DoubleMatrix2D A){
        return (A.rows() >= A.columns()) ? 
                alg.rank(A) : 
                alg.rank(transpose(A));
    }
    
    /**
     * Builds a dense matrix whose i-th row is row rows[i] of A. Order follows the index array, and
     * a repeated index gives a repeated row.
     */
    public static DoubleMatrix2D selectRows(DoubleMatrix2D A,int[] rows){
        DoubleMatrix2D result = new DenseDoubleMatrix2D(rows.length,A.columns());
        for(int i=0; i<rows.length; i++)
            for(int j=0; j<A.columns(); j++)
                result.set(i,j,A.get(rows[i],j));
        return result;
    }
    
    /**
     * Returns a dense vector of a.size() entries, so b must have at least that many.
     */
    public static DoubleMatrix1D subtract(DoubleMatrix1D a,DoubleMatrix1D b){
        DoubleMatrix1D result = new DenseDoubleMatrix1D(a.size());
        for(int i=0; i<a.size();  i++)
            result.set(i,a.get(i)-b.get(i));
        return result;
    }
    
    public static DoubleMatrix1D add(DoubleMatrix1D a,DoubleMatrix1D b){
        DoubleMatrix1D result = new DenseDoubleMatrix1D(a.size());
        for(int i=0; i<a.size();  i++)
            result.set(i,a.get(i)+b.get(i));
        return result;
    }
    
    /**
     * Keeps, in their original order, the rows that are not linear combinations of rows kept
     * before them. Up to the 1e-9 elimination tolerance, the result has rank(A) rows.
     */
    public static DoubleMatrix2D maximalLinearIndependentRows(DoubleMatrix2D A){
        return selectRows(A,alternateMLIndices(A));
    }
    
    /**
     * Runs the row version on the transpose, so it keeps each column that is independent of the
     * earlier columns.
     */
    public static DoubleMatrix2D maximalLinearIndependentColumns(DoubleMatrix2D A){
        return transpose(maximalLinearIndependentRows(transpose(A)));
    }
    
    /**
     * Feeds rows one at a time into updatePartials, which carries the elimination state in
     * partials between calls. Row order decides which member of a dependent set is kept. For
     * example, rows [1,2], [2,4], [0,1] give indices 0 and 2.
     */
    private static int[] alternateMLIndices(DoubleMatrix2D A){
        ArrayList<Integer> result = new ArrayList<Integer>();
        
        ArrayList<Pair<Integer,double[]>> partials=
            new ArrayList<Pair<Integer,double[]>>();
        
        for(int i=0; i<A.rows(); i++)
            if(updatePartials(partials,A.viewRow(i)))
                result.add(i);
        
        return Lists.toInt(result);
    }
    
    /**
     * Each partial is a pivot column plus a row scaled to 1 at that column and zero at every
     * earlier partial's pivot. The new vector is reduced by each partial in list order,
     * subtracting its pivot entry times that row. If anything nonzero remains, the first nonzero
     * position becomes a new pivot: the row is scaled to 1 there, appended, and true is returned.
     * Otherwise the vector depended on earlier ones and false is returned.
     */
    private static boolean updatePartials(ArrayList<Pair<Integer,double[]>> partials,DoubleMatrix1D vec){
        double[] v = vec.toArray().clone();
        for(Pair<Integer,double[]> partial : partials){
            int dim = partial.first;
            if(v[dim] == 0)
                continue;
            double[] bv = partial.second;
            double w = v[dim];
            for(int j=0; j<v.length; j++){
                double orig = v[j];
                double sub = w*bv[j];
                v[j] -= w*bv[j];
                double absum = Math.abs(orig)+Math.abs(sub);
                // A result that is tiny relative to the two terms that produced it is snapped to
                // exactly zero. For example, orig 1.0 minus sub 1.0000000001 leaves about 1e-10
                // against a magnitude sum near 2, so the entry becomes 0.
                if(absum > 0 && Math.abs(v[j]/absum) < 1e-9)
                    v[j] = 0;
            }
        }
        // Every entry before the first nonzero is already zero, so scaling from currentDim onward
        // scales the whole row.
        int currentDim=0;
        while(currentDim<v.length){
            if(v[currentDim] != 0){
                double scale = v[currentDim];
                for(int j=currentDim; j<v.length; j++)
                    v[j] /= scale;
                partials.add(Pair.create(currentDim,v));
                return true;
            }else
                currentDim++;
        }
        return false;
    }
    
    private static boolean oldupdatePartials(ArrayList<Pair<Integer,double[]>> partials,DoubleMatrix1D vec){
        double[] v = vec.toArray().clone();
        
        int currentDim=0;
        
        for(int i=0; i<partials.size(); i++){
            
            int nextDim = partials.get(i).first;
            
            while(currentDim<nextDim){
                if(v[currentDim] != 0){
                    double scale = v[currentDim];
                    for(int j=currentDim; j<v.length; j++)
                        v[j] /= scale;
                    partials.add(i,Pair.create(currentDim,v));
                    return true;
                }
                currentDim++;
            }
            
            double[] bv = partials.get(i).second;
            double w = v[currentDim];
            v[currentDim] = 0;
            for(int j=currentDim+1; j<v.length; j++){
                double orig = v[j];
		double sub = w*bv[j];
                v[j] -= w*bv[j];
                double absum = Math.abs(orig)+Math.abs(sub);
                if(absum > 0 && Math.abs(v[j]/absum) < 1e-9)
                    v[j] = 0;
            }
        }
        
        while(currentDim<v.length){
            if(v[currentDim] != 0){
                double scale = v[currentDim];
                for(int j=currentDim; j<v.length; j++)
                    v[j] /= scale;
                partials.add(Pair.create(currentDim,v));
                return true;
            }else
                currentDim++;
        }
        return false;
    }
    
    // Greedily collects the indices of rows of A that are linearly independent
    // of the rows chosen before them.
    private static int[] mlIndices(DoubleMatrix2D A){
        int[] ans = new int[rank(A)];
        int ptr = 0;
        for(int i=0; i< A.rows(); i++){
            int[] tempIndices = new int[ptr+1];
            System.arraycopy(ans,0,tempIndices,0,ptr);
            tempIndices[ptr] = i;
            DoubleMatrix2D temp = selectRows(A,tempIndices);
            if(rowsAreLinearlyIndependent(temp)){
                if(ptr >= ans.length)
                    throw new IllegalArgumentException(
                            "Rank=" + ans.length +
                            " ptr=" +ptr + " i=" + i +
                            " rank(temp)=" + rank(temp));
                    
                ans[ptr++] = i;
            }
        }
        if(ptr != ans.length)
            throw new IllegalArgumentException(
                    "ans.length=" + ans.length +
                    " but ptr=" + ptr +
                    "i.e. rank=" + rank(A) +
                    " for matrix " + A);
        return ans;
    }
    
    /**
     * Returns the indices of B's rows that are linear combinations of A's rows and of earlier B
     * rows; rows of B holding NaN are never reported. A B row is dependent exactly when the greedy
     * selection over A stacked above B does not pick it. For example, A=[[1,0]] and
     * B=[[2,0],[0,1],[0,2]] give [0,2].
     */
    public static int[] linearlyDependentRowIndices(DoubleMatrix2D A,DoubleMatrix2D B){
        DoubleMatrix2D big = verticalConcat(A,B);
        // NaN rows are zeroed in the stacked copy so they can neither become pivots nor spread NaN
        // through the elimination. The final filter drops them from the result.
        for(int i=0; i<B.rows(); i++)
            if(hasNaN(B.viewRow(i)))
                big.viewRow(A.rows()+i).assign(0);
        
        int[] inds = alternateMLIndices(big);
      
        boolean[] independent = new boolean[B.rows()];
        // Picked indices at or beyond A.rows() belong to B and are shifted back to B's numbering.
        for(int i : inds){
            if(i >= A.rows()){
                independent[i-A.rows()] = true;
            }
        }
        
        ArrayList<Integer> result = new ArrayList<Integer>();
        for(int i=0; i<independent.length; i++)
            if(!independent[i] && !hasNaN(B.viewRow(i)))
                result.add(i);
        
           
        return Lists.toInt(result);
    }
    
    /**
     * Tests each non-NaN row of B against A alone, appending it as one extra row and comparing
     * ranks. Earlier B rows do not count here, and the last row of temp is overwritten on every
     * pass.
     */
    public static int[] originalLinearlyDependentRowIndices(DoubleMatrix2D A,DoubleMatrix2D B){
        DoubleMatrix2D temp = new DenseDoubleMatrix2D(A.rows()+1,A.columns());
        for(int i=0; i<A.rows(); i++)
            setRow(temp,i,A.viewRow(i));
        
        int[] inds = new int[B.rows()];
        int current =0;
        
        int r = rank(A);
        
        for(int i=0; i<B.rows(); i++){
            DoubleMatrix1D b_row_i = B.viewRow(i);
            if(hasNaN(b_row_i))
                continue;
            
            setRow(temp,A.rows(),b_row_i);
            // Unchanged rank means the appended row lies in A's row space, within Colt's rank
            // tolerance.
            if(rank(temp) == r){
                inds[current++] = i;
            }
        }
        return Array.subArray(inds,0,current);
    }
    
    private static boolean hasNaN(DoubleMatrix1D v){
        for(int i=0; i<v.size(); i++){
            if(Double.isNaN(v.get(i)))
                return true;
        }
        
        return false;
    }
    
    /**
     * Writes vals into the given row starting at column 0, touching only vals.size() columns.
     */
    public static void setRow(DoubleMatrix2D A,int row,DoubleMatrix1D vals){
        for(int i = 0; i < vals.size(); i ++)
            A.set(row,i,vals.get(i));
    }

    public static boolean rowsAreLinearlyIndependent(DoubleMatrix2D A){
        return rank(A) == A.rows();
    }
    
    /**
     * Scatters the i-th entry of from to position inds[i] of result.
     */
    public static void setAll(DoubleMatrix1D result,int[] inds,DoubleMatrix1D from){
    	for(int i = 0; i < inds.length; i++)
            result.set(inds[i],from.get(i));
    }
    
    /**
     * Takes the row count from the first matrix, so the list must be nonempty and the matrices are
     * expected to share that row count. Columns are copied one at a time, with offset advancing
     * across matrices.
     */
    public static DoubleMatrix2D horizontalConcat(List<DoubleMatrix2D> matrices){
        int rows = matrices.get(0).rows();
        int cols = 0;
        for(DoubleMatrix2D mat : matrices)
            cols += mat.columns();
        DoubleMatrix2D result = new DenseDoubleMatrix2D(rows,cols);
        int offset = 0;
        for(DoubleMatrix2D mat : matrices){
            for(int c = 0; c < mat.columns(); c++){
                for(int r = 0; r < mat.rows(); r++)
                    result.set(r,offset,mat.get(r,c));
                offset++;
            }
        }
        return result;
    }
    
    public static DoubleMatrix2D horizontalConcat(DoubleMatrix2D m1,DoubleMatrix2D m2){
        List<DoubleMatrix2D> entries = new ArrayList<DoubleMatrix2D>();
        entries.add(m1);
        entries.add(m2);
        return horizontalConcat(entries);
    }
    
    public static DoubleMatrix2D verticalConcat(DoubleMatrix2D m1,DoubleMatrix2D m2){
        // like(rows, cols) keeps m1's storage kind, sparse or dense. m2 is expected to have m1's
        // column count.
        DoubleMatrix2D big = m1.like(m1.rows() + m2.rows(),m1.columns());
        for(int i = 0; i < m1.rows(); i++)
            setRow(big,i,m1.viewRow(i));
        for(int i = 0 ; i < m2.rows(); i++)
            setRow(big,i+m1.rows(),m2.viewRow(i));
        return big;
    }    
    
    /**
     * Writes into a caller-supplied array at least as long as v. result may be v itself, because
     * each entry is read before it is written.
     */
    public static void multiply(double[] v,double c,double[] result){
        for(int i=0; i<v.length; i++)
            result[i] = v[i]*c;
    }
    
    public static void subtract(double[] v1,double[] v2,double[] result){
        for(int i=0; i<v1.length; i++)
            result[i] = v1[i]-v2[i];
    }
    
    public static double[] subtract(double[] v1,double[] v2){
        double[] result = new double[v1.length];
        subtract(v1,v2,result);
        return result;
    }    
    
    public static void subtract(double[] v1,double v,double[] result){
        for(int i=0; i<v1.length; i++)
            result[i] = v1[i]-v;
    }
    
    public static void add(double[] v1,double v,double[] result){
        for(int i=0; i<v1.length; i++)
            result[i] = v1[i]+v;
    }      
    
    /**
     * Loops over result.length, so v1 and v2 must be at least that long.
     */
    public static void affine(double alpha,double[] v1,double[] v2,double[] result){
        for(int i=0; i<result.length; i++)
            result[i] = alpha*v1[i]+v2[i];
    }
    
    // Return sum_i x_i^2
    public static double sumSquared(double[] vals){
        double total = 0;
        for(double v : vals)
            total += v*v;
        return total;
    }
    
    // Return (sum_i x_i) / n
    public static double mean(double[] vals){
        double total = 0;
        for(double v : vals)
            total += v;
        // For an empty array this divides zero by zero and yields NaN.
        return total / vals.length;
    }
    
    /**
     * Sorts vals in place, so the caller's array is reordered. Double.MAX_VALUE is both the result
     * for an empty array and a marker value in the input: for an even count, if either middle
     * value is MAX_VALUE, that is returned instead of an average. For example, [1, 2, MAX, MAX]
     * has middle values 2 and MAX, so MAX is returned.
     */
    public static double computeMedian(double[] vals){
    	Arrays.sort(vals);
    	int n = vals.length;
    	if(n <= 3){
    		switch(n){
    		case 0:
    			return Double.MAX_VALUE;
    		case 1:
    			return vals[0];
    		case 2:
    			return (vals[0] + vals[1])/2.0;
    		case 3:
    			return vals[1];
			default:
				break;
    		}
    	}
    	
    	if(n % 2 == 1)
    		return vals[n/2];
    	if(vals[n/2-1] == Double.MAX_VALUE)
    		return Double.MAX_VALUE;
    	if(vals[n/2] == Double.MAX_VALUE)
    		return Double.MAX_VALUE;

    	return (vals[n/2-1] + vals[n/2])/2.0;
    }
    
    /**
     * Sorts a in place and scans runs of equal values, keeping the value of the longest run. A run
     * must be strictly longer to replace the best, so ties go to the smallest value: [3,1,3,1]
     * sorts to [1,1,3,3] and returns 1. With all values distinct, the smallest is returned. At
     * least one element is required because a[0] is read.
     */
    public static double computeMode(double[] a) {
	int n = a.length;
	int maxcount = 1;
	int currcount = 1;
	Arrays.sort(a);
	
	double lastMode = a[0];
	double currMode = a[0];
	double maxMode = a[0];

	for(int i = 1; i < n; i++) {
	    currMode = a[i];
	    
	    // it's difficult to modify this code to deal with Double.NaN
	    if(currMode == lastMode) {
		currcount++;
	    } else {
		currcount = 1;
	    }

	    if(currcount > maxcount) {
		maxMode = currMode;
		maxcount = currcount;
	    }
	    lastMode = a[i];
	}
	return maxMode;
    }
    
    /**
     * Entry (i,j) is u[i]*v[j]; for example, u=[1,2] and v=[3,4] give [[3,4],[6,8]].
     */
    public static DoubleMatrix2D outerProduct(DoubleMatrix1D u,DoubleMatrix1D v){
        DoubleMatrix2D result = new DenseDoubleMatrix2D(u.size(),v.size());
        for(int i=0; i<u.size(); i++)
            for(int j=0; j<v.size(); j++)
                result.set(i,j,u.get(i)*v.get(j));
        return result;
    }
    
    /**
     * Flattens row by row, so [[a,b],[c,d]] becomes [a,b,c,d].
     */
    public static DoubleMatrix1D vec(DoubleMatrix2D m){
        DoubleMatrix1D result = new DenseDoubleMatrix1D(m.rows()*m.columns());
        int ind = 0;
        for(int i=0; i<m.rows(); i++)
            for(int j=0; j<m.columns(); j++)
                result.set(ind++,m.get(i,j));
        return result;
    }
    
    public static void increment(DoubleMatrix2D m,int r,int c, double v){
    	m.set(r,c,v+m.get(r,c));
    	
    }
    
    /**
     * Computes (X'ViX)^{-1}X'Vi y, reusing the product X'Vi for both factors. X'ViX must be
     * invertible.
     */
    public static DoubleMatrix1D generalizedLeastSquares(DoubleMatrix2D X,DoubleMatrix2D Vi,DoubleMatrix1D y){
        DoubleMatrix2D XpVi = mult(transpose(X),Vi);
        return mult(inverse(mult(XpVi,X)),mult(XpVi,y));
    }

    /**
     * Solves the normal equations (X'X)^{-1}X'y, which needs X to have full column rank.
     */
    public static DoubleMatrix1D ordinaryLeastSquares(DoubleMatrix2D X,DoubleMatrix1D y){
        DoubleMatrix2D Xp = transpose(X);
        return mult(inverse(mult(Xp,X)),mult(Xp,y));
    }
}
