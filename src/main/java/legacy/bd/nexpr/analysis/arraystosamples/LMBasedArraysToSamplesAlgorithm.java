/*
 * Plugs the penalized linear-model evaluator into the array-to-sample pipeline and hands it the
 * analysis settings given at construction, which decide its dye and factor correction terms.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import java.util.List;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;

public class LMBasedArraysToSamplesAlgorithm extends AbstractArraysToSamplesAlgorithm {

    ArrayAnalysisSettings settings;
    
    public LMBasedArraysToSamplesAlgorithm(ArrayAnalysisSettings analysisSettings) {
        settings = analysisSettings;
    }

    @Override
    protected AbstractArraysToSamplesEvaluator createEvaluator(List<ExpArray> arrays,
        List<Sample> samples, double overallMean) {
        
        return new PenalizedLMArraysToSamplesEvaluator(arrays, samples, overallMean, settings);
    }
    
}
