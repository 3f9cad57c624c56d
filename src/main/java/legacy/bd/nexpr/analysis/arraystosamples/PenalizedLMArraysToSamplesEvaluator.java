/*
 * Builds a penalized regression for each missing-array pattern, with the constant column as the
 * first design block, and the reduced sample indicators followed by the correction terms as the
 * second, passing 0.1 as the third argument. An estimate adds the fitted constant to the first
 * mapping.length coefficients of the second block. These are the sample effects because the sample
 * columns come first.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import java.util.List;
import java.util.Set;

import legacy.bd.math.LinearAlgebra;
import legacy.bd.math.regression.PenalizedRegression;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.util.Pair;

public class PenalizedLMArraysToSamplesEvaluator extends AbstractLMArraysToSamplesEvaluator {
    
    public PenalizedLMArraysToSamplesEvaluator(List<ExpArray> as, List<Sample> ss, double overallMean,
        ArrayAnalysisSettings analysisSettings) {
        
        super(as, ss, overallMean, analysisSettings);
    }

    @Override
    protected RegInfo createRegInfo(Set<Integer> missing) {
        return new LocalRegInfo(missing);
    }
    
    protected class LocalRegInfo extends RegInfo {
        
        PenalizedRegression correction;        
        
        LocalRegInfo(Set<Integer> missing) {
            super(missing);            
            
            // With no active samples there is nothing to fit, so reducedEstimates returns null and
            // eval leaves every sample NaN.
            if (mapping.length == 0) {
                correction = null;
            } else
            {
                
                DoubleMatrix2D C = createConstantTermMatrix(equations);
                DoubleMatrix2D Z = createCorrectionTermsMatrix(equations);
                
                correction = new PenalizedRegression(C, 
                    LinearAlgebra.horizontalConcat(reducedSampleMatrix(), Z), 0.1);
            }
        }

        @Override
        protected double [] reducedEstimates(DoubleMatrix1D y) {
            if (correction == null) 
                return null;
            
            Pair<DoubleMatrix1D, DoubleMatrix1D> corr = correction.estimate(y);
            
            double c = corr.first.get(0);
                
            DoubleMatrix1D vals = corr.second;
            
            // E.g. constant 2.0 and sample coefficients [0.3,-0.1] give [2.3,1.9], and eval then
            // adds overallMean to each.
            double [] result = vals.viewPart(0, mapping.length).toArray();
            
            for (int i = 0; i < result.length; i++)
                result[i] += c;
            
            return result;
            
        }
    
    }
    
}
