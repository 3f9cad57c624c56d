/*
 * Summarizes the finite values of an array, a DataVector or a DataMatrix as a count, a mean and a
 * variance that divides by the count. Two summaries are compared with a pooled two-sample t-test.
 * The three fields are fixed at construction, and ss() recovers the sum of squared deviations that
 * the t statistic pools.
 */
package legacy.bd.math;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataMatrixUtil;
import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.util.Array;
import legacy.bd.util.Misc;

/**
 * Helper class for computing the mean and variance of a collection of values
 * and comparing it to another such collection.
 */
public class MeanVar{

    public final double mean;
    public final double var;
    public final int count;
	
    public MeanVar(double[] vals){
        mean = Array.finiteMean(vals);
        double total = 0;
        int c = 0;
        for(double v : vals){
            if(Misc.isFinite(v)){
                c++;
                double diff = v - mean;
                total += diff*diff;
            }
        }
        count = c;
        // Divides by count rather than count-1. With no finite values, the variance is NaN.
        var = count == 0 ? Double.NaN : total / count;
    }
    
    public MeanVar(DataVector v){this(v,false);}
    
    public MeanVar(DataVector v,boolean treatNonFiniteAsMean){
        mean = DataMatrixUtil.finiteMean(v);
        double total = 0;
        int c = 0;
        for (int i = 0 ; i < v.size(); i++){
            double val = v.value(i);
            if(Misc.isFinite(val)){
                c++;
                double diff = val-mean;
                total += diff*diff;
            }
        }
        // With treatNonFiniteAsMean, non-finite entries add no squared deviation but still count,
        // as if they equaled the mean. For example, 1, 3, NaN gives mean 2 and total 2, so var is
        // 2/3 instead of 1.
        count = treatNonFiniteAsMean ? v.size() : c;
        var = count == 0 ? Double.NaN : total / count;
    }
    
    public MeanVar(DataMatrix values){
        double total = 0;
        int c = 0;
        
        int rows = values.rows();
        int cols = values.cols();
        
        for (int i = 0 ; i < rows; i++){
            double sum = 0;
            for(int j = 0 ; j < cols; j++){
                double v = values.value(i,j);
                if(Misc.isFinite(v)){
                    sum += v;
                    c++;
                }
            }
            total += sum;
        }
        count = c;
        // With no finite entries this is 0/0, so both mean and var become NaN.
        mean = total/c;
        double mss = 0;
        for(int i=0;i<rows; i++){
            double sum = 0;
            for(int j=0; j<cols; j++){
                double v = values.value(i,j);
                if(Misc.isFinite(v)){
                    double diff = v - mean;
                    sum += diff*diff;
                }
            }
            mss += sum;
        }
        var = mss / count;
    }
    
    public double ss(){
        return var*count;
    }

    /**
     * Example: counts 3 and 3 with ss 2 and 4 give w=6, dof=4 and recip=2/3, so the pooled
     * variance is 1 and t equals the mean difference.
     */
    public double tstatistic(MeanVar p){
        double w = ss() + p.ss();  // pooled sum of squares
        double dof = count+p.count-2;
        double recip = 1.0/count+1.0/p.count;
        double var_comb = w*recip/dof;
        
        return (mean - p.mean)/Math.sqrt(var_comb);
    }
    
    public double twoTailedTtest(MeanVar p){
        // An empty sample or zero degrees of freedom returns a p-value of 1 without calling the
        // distribution.
        if(count == 0 || p.count == 0 || count + p.count == 2)
            return 1;
        try{
	    return Probability.twoTailedTtest(count+p.count-2,tstatistic(p));
        }catch(ArithmeticException e){
            System.err.println(tstatistic(p));
            throw new RuntimeException(e);
        }
    }
    
    public double stdev(){
    	return Math.sqrt(var);
    }

    /**
     * Uses the population standard deviation. A zero variance turns every entry into an infinity
     * or NaN by floating-point division.
     */
    public double[] zscore(double[] values){
        double[] result = new double[values.length];
        double stdev = Math.sqrt(var);
        for(int i=0; i<values.length; i++)
            result[i] = (values[i]-mean)/stdev;
        return result;
    }
    
    @Override
    public String toString(){
        return getClass().getSimpleName() + ";count=" +
                count + " mean=" + mean + " var=" + var;
    }
    
    public static double[] zScoreNormalize(double[] values){
        return new MeanVar(values).zscore(values);
    }
}
