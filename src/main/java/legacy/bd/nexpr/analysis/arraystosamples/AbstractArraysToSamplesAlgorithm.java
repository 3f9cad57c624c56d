/*
 * Writes one row per probe to a data matrix file, with one value for each non-reference sample. It
 * gathers the distinct samples from both channels of the arrays and lets a subclass build an
 * evaluator from the arrays, those samples and the group's overall mean. It then walks the
 * ArrayGroupReader entry by entry, asks the evaluator for per-sample values, drops the reference
 * columns and writes the row. Cancellation is checked before each row, and the writer is closed in
 * finally even when an IOException is wrapped in CompletionException.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.io.DataMatrixOutputStream;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.analysis.ArrayGroupEntry;
import legacy.bd.nexpr.analysis.ArrayGroupReader;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;

public abstract class AbstractArraysToSamplesAlgorithm implements ArraysToSamplesAlgorithm {
    
    @Override
    public void process(Set<ExpArray> arraySet, File outputFile, Progress progress) throws CancelledException {
        // Copying into a list fixes one array order, and the evaluator finds each entry value by
        // its array's position in this list.
        List<ExpArray> arrays = new ArrayList<ExpArray>(arraySet);
        
        List<Sample> samples = getSamples(arrays);
        
        DataMatrixOutputStream writer = null;
        
        try {
            
            ArrayList<String> names = new ArrayList<String>();
            int notRefCnt = 0;
            
            // notRef[i] marks the samples that get an output column, so names and the per-row copy
            // follow the same order as samples.
            boolean [] notRef = new boolean [samples.size()];
            
            
            for (int i = 0; i < samples.size(); i++) {
                if (!samples.get(i).isReference()) {
                    names.add(samples.get(i).name());
                    notRef[i] = true;
                    notRefCnt++;
                }
            }
            
            // A single buffer sized to the non-reference count is refilled for every row.
            double [] toWrite = new double [notRefCnt];
            
            
            ArrayGroupReader reader = new ArrayGroupReader(arrays);
            double overallMean = reader.overallMeanValue();
            
            AbstractArraysToSamplesEvaluator ev = createEvaluator(arrays, samples, overallMean);
                

            writer = new DataMatrixOutputStream(outputFile, names);
            int refInd = 0;
            
            // The annotation key count of the first array's type is the expected row count, so the
            // array set must not be empty; stepProgr reports about every 1%, e.g. 250 keys give a
            // step of 2, and it is 1 below 100 keys so the modulo never divides by zero.
            int probesProgr = arrays.get(0).getArrayType().annotations().allKeys().size();
            int cnt = 0;
            int stepProgr = probesProgr < 100 ? 1 : probesProgr / 100; 
            
            for (ArrayGroupEntry e : reader) {
                
                if (e.probe().equals("A_52_P1004316"))
                {
                    System.err.println("here it is");
                }
                
                if (progress.isCancelled()) {
                    throw new CancelledException();
                }
                
                double [] forAll = ev.getSampleValues(e);
                // forAll holds one value per sample in samples order, and only the non-reference
                // ones are packed into toWrite.
                refInd = 0;
                
                for (int i = 0; i < forAll.length; i++)
                {                    
                    if (notRef[i])
                        toWrite[refInd++] = forAll[i];
                }
                
                writer.write(e.probe(), toWrite);
                
                cnt++;
                
                if (cnt % stepProgr == 0)
                {
                    double progr = (double)cnt / (double)probesProgr;
                    
                    // The check keeps the reported fraction at or below 1 if more entries arrive
                    // than annotation keys were counted.
                    if (progr <= 1)
                        progress.setProgress(progr);                    
                }
            }
        } catch (IOException e) {
            // Write failures are rethrown unchecked, while a cancellation leaves as
            // CancelledException.
            throw new CompletionException(e);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Collects each distinct channel-1 and channel-2 sample, and removing null drops the entry
     * added when a channel's sample is null; because a HashSet is used, the order of the list, and
     * so of the output columns, depends on hashing.
     */
    private List<Sample> getSamples(List<ExpArray> arrays) {
        Set<Sample> sampleSet = new HashSet<Sample>();
        
        for (ExpArray a : arrays) {
            sampleSet.add(a.getCh1Sample());
            sampleSet.add(a.getCh2Sample());
        }
        sampleSet.remove(null);
        
        return new ArrayList<Sample>(sampleSet);
    }
    
    /**
     * The evaluator must return one value per entry of samples, in that order, because process
     * indexes its result with notRef.
     */
    protected abstract AbstractArraysToSamplesEvaluator createEvaluator(
        List<ExpArray> arrays, List<Sample> samples, double overallMean);
    
}
