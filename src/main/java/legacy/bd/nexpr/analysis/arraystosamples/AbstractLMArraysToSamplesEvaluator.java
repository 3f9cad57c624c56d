/*
 * Estimates per-sample values for one probe by fitting a linear model over the channels of the
 * arrays that have a finite value for that probe. The set of missing array indices selects a
 * RegInfo, which the subclass builds and the cache keeps by that set, so probes with the same
 * missing pattern share one design. Each RegInfo lists the active channels as equations, maps them
 * to the samples they cover, and fills in those samples with estimate plus overallMean, leaving
 * the rest NaN. Helper methods build the design blocks: a constant column, sample indicators, spot
 * effects, dye weights and factors named in the settings.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.MemoryMonitor;
import legacy.bd.math.LinearAlgebra;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpChannel;
import legacy.bd.nexpr.analysis.ArrayGroupEntry;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.util.CostBasedCache;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;
import legacy.bd.util.Misc;

public abstract class AbstractLMArraysToSamplesEvaluator extends AbstractArraysToSamplesEvaluator {
    
    protected ArrayAnalysisSettings settings;
        
    protected double overallMean;
    
    /**
     * Keyed by the set of missing array indices, so a RegInfo is built through createRegInfo only
     * for a missing pattern the cache does not hold.
     */
    private CostBasedCache<Set<Integer>, RegInfo> cache = new CostBasedCache<Set<Integer>, RegInfo>(MemoryMonitor.instance(), 500) {
        @Override
        public RegInfo compute(Set<Integer> key) {
            return createRegInfo(key);
        }
    };
    
    
    public AbstractLMArraysToSamplesEvaluator(List<ExpArray> as, List<Sample> ss, double mean, ArrayAnalysisSettings analysisSettings) {
        super(as, ss);
        settings = analysisSettings;
        overallMean = mean;
    }

    @Override
    public double [] getSampleValues(ArrayGroupEntry e) {
        // An array counts as missing when its difference summary value is not finite; e.g. with
        // arrays 0 to 3 and array 2 NaN this gives {2}, shared by every probe with that pattern.
        Set<Integer> missing = missingArrays(e);
                
        RegInfo info = cache.get(missing);
        
        return info.eval(e); 
    }
    
    protected abstract RegInfo createRegInfo(Set<Integer> missing); 
    
    protected DoubleMatrix2D createCorrectionTermsMatrix(List<ExpChannel> channels) {
        List<DoubleMatrix2D> matrices = createCorrectionTermsList(channels);
        
        if (matrices.size() == 0)
            return new DenseDoubleMatrix2D(channels.size(), 0); 
        
        return LinearAlgebra.horizontalConcat(matrices);
    }
    
    /**
     * The spot-effect block always comes first, then a dye column when enabled, then one block per
     * correction factor in settings order.
     */
    protected List<DoubleMatrix2D> createCorrectionTermsList(List<ExpChannel> channels) {
        List<DoubleMatrix2D> matrices = new ArrayList<DoubleMatrix2D>();
        
        matrices.add(createSpotEffectMatrix(channels));
        
        if (settings.isDyeEffect())
            matrices.add(createDyeMatrix(channels));
        
        for (String factor : settings.getCorrectionFactors()) {
            matrices.add(createFactorMatrix(channels, factor));
        }
        
        return matrices;
    }
    
    /**
     * Levels are collected from all arrays, not only the given channels, so the column count stays
     * the same for every missing pattern; with 3 levels the rows read (1,0), (0,1) or (-1,-1), and
     * which level ends up last depends on HashSet order.
     */
    private DoubleMatrix2D createFactorMatrix(List<ExpChannel> channels, String factor) { 
        Set<String> factorValues = new HashSet<String>();

        for (ExpArray a : arrays)
            factorValues.add(a.factors().get(factor));
        
        Map<String, Integer> index = Maps.indexMap(new ArrayList<String>(factorValues)); 
                
        DoubleMatrix2D result = new DenseDoubleMatrix2D(channels.size(), index.size() - 1);
        
        // A single level yields an n-by-0 matrix, so that factor adds no columns.
        if (index.size() == 1) 
            return result;
        
        for (int i = 0; i < channels.size(); i++) {
            ExpChannel c = channels.get(i);
            int ind = index.get(c.array().factors().get(factor));
                       
            // the last factor level is coded as -1 in every column
            if (ind + 1 == index.size()) { 
                for (int k = 0; k < result.columns(); k++)
                    result.set(i, k, -1);
            } else
            {
                result.set(i, ind, 1);
            }
        }
        
        return result;
    }


    /**
     * Each row holds its channel's dye weight; if no channel is a channel 2, an n-by-0 block is
     * returned, so single-channel designs get no dye term.
     */
    private DoubleMatrix2D createDyeMatrix(List<ExpChannel> equations) {
        boolean hasChannel2 = false;
        
        DoubleMatrix2D result = new DenseDoubleMatrix2D(equations.size(), 1);
        for (int i = 0; i < equations.size(); i++) {
            result.set(i, 0, equations.get(i).dyeWeight());
            if (equations.get(i).isChannel2())
                hasChannel2 = true;
        }
        
        if (hasChannel2)
            return result;
        else
            return new DenseDoubleMatrix2D(equations.size(), 0);
    }


    /**
     * Adds one indicator column per distinct two-channel array, numbered in first-seen order, and
     * leaves rows of single-channel arrays all zero; e.g. channels from two-channel A, A and
     * one-channel B give a 3-by-1 matrix with rows 1, 1, 0.
     */
    private DoubleMatrix2D createSpotEffectMatrix(List<ExpChannel> channels) {
        Map<ExpArray, Integer> inds = new HashMap<ExpArray, Integer>();
        
        for (ExpChannel c : channels) {
            if (inds.get(c.array()) == null) {
                if (c.array().hasChannel2())
                    inds.put(c.array(), inds.size());
            }
        }
        
        DoubleMatrix2D result = new DenseDoubleMatrix2D(channels.size(), inds.size());
        for (int i = 0; i < channels.size(); i++) {
            Integer ind = inds.get(channels.get(i).array());
            if (ind != null)
                result.set(i, ind, 1);
        }
        
        return result;
    }


    /**
     * Row i has a 1 in the column of its channel's sample, and RegInfo.reduce later keeps only the
     * columns of samples that are present.
     */
    protected DoubleMatrix2D createSamplesMatrix(List<ExpChannel> equations) {
        DoubleMatrix2D result = new DenseDoubleMatrix2D(equations.size(), samples.size());
        for (int i = 0; i < equations.size(); i++) {
            ExpChannel ch = equations.get(i);
            // Every channel's sample must be in samples; otherwise get returns null and unboxing
            // it throws.
            int ind = sampleLocs.get(ch.sample());
            result.set(i, ind, 1.0);
        }
        
        return result;
    }


    protected DoubleMatrix2D createConstantTermMatrix(List<ExpChannel> channels) {
        DoubleMatrix2D result = new DenseDoubleMatrix2D(channels.size(), 1);
        for (int i = 0; i < channels.size(); i++) {
            result.set(i, 0, 1);
        }
        
        return result;
    }

    /**
     * Equations follow array order, with channel 1 before channel 2 and missing arrays skipped;
     * getVals reads y in this same order, which keeps the rows of y and of every design block
     * aligned.
     */
    private List<ExpChannel> getActiveChannels(Set<Integer> missing) {
        List<ExpChannel> equations = new ArrayList<ExpChannel>();
        
        for (int i = 0; i < arrays.size(); i++) {
            if (!missing.contains(i)) {
                ExpArray a = arrays.get(i);
                equations.add(a.channel1());
                if (a.hasChannel2())
                    equations.add(a.channel2());
            }
        }
        return equations;
    }

    private DoubleMatrix1D getVals(List<ExpChannel> channels, ArrayGroupEntry entry) {
        DoubleMatrix1D result = new DenseDoubleMatrix1D(channels.size());
        
        for (int i = 0; i < result.size(); i++) {
            result.set(i, getChannelValue(channels.get(i), entry));
        }
        
        return result;
    }

    /**
     * The entry value is found by the array's list position, then the channel takes its own
     * reading from it.
     */
    private double getChannelValue(ExpChannel ch, ArrayGroupEntry entry) {
        int arrayInd = arrayLocs.get(ch.array());
            
        return ch.probeValue(entry.value(arrayInd));
    }

    protected Set<Integer> missingArrays(ArrayGroupEntry e) {
        Set<Integer> missing = new HashSet<Integer>();
        
        for (int i = 0; i < arrays.size(); i++) {
            if (!Misc.isFinite(e.value(i).differenceSummaryValue())) {
                missing.add(i);
            }
        }
        return missing;
    }

    /**
     * Built once per missing-array set and reused for every probe with that pattern; equations and
     * mapping are fixed at construction, before the subclass builds its solver.
     */
    protected abstract class RegInfo {

        protected List<ExpChannel> equations;
        protected int [] mapping;
        
        RegInfo(Set<Integer> missing) {
            equations = getActiveChannels(missing);
            mapping = createMapping();
        }
        
        protected DoubleMatrix2D reducedSampleMatrix() {
            return reduce(createSamplesMatrix(equations));
        }
        
        /**
         * Column c of the result is column mapping[c] of mat, which drops the samples that have no
         * active channel.
         */
        private DoubleMatrix2D reduce(DoubleMatrix2D mat) {
            DoubleMatrix2D result = new DenseDoubleMatrix2D(mat.rows(), mapping.length);
            
            for (int c = 0; c < mapping.length; c++) {                
                for (int r = 0; r < mat.rows(); r++) {
                    result.set(r, c, mat.get(r, mapping[c]));
                }
            }
            
            return result;
        }
                
        /**
         * Indices come back in ascending samples order; e.g. samples [S0,S1,S2] with only S0 and
         * S2 on active channels give [0,2].
         */
        private int [] createMapping() {
            Set<Sample> present = new HashSet<Sample>();
            
            for (ExpChannel c : equations) {
                present.add(c.sample());
            }
            
            List<Integer> result = new ArrayList<Integer>(present.size());
            
            for (int i = 0; i < samples.size(); i++) {
                if (present.contains(samples.get(i))) {
                    result.add(i);
                }
            }
            
            return Lists.toInt(result);
        }
        
        /**
         * Samples without an active channel stay NaN, and so does every sample when the subclass
         * returns null; e.g. mapping [0,2], estimates [0.5,-0.2] and overallMean 8 give [8.5, NaN,
         * 7.8].
         */
        double [] eval(ArrayGroupEntry e) {
            double [] result = new double [samples.size()];
            Arrays.fill(result, Double.NaN);
            
            double [] reducedEstimates = reducedEstimates(getVals(equations, e));    
            
            if (reducedEstimates != null) {
                for (int i = 0; i < mapping.length; i++) {
                    result[mapping[i]] = reducedEstimates[i] + overallMean ;
                }
            }
            
            return result; 
        }
        
        protected abstract double [] reducedEstimates(DoubleMatrix1D y);
    }
}
