/*
 * Turns a set of arrays into a per-sample matrix file, reporting progress and throwing
 * CancelledException when cancelled.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import java.io.File;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.ui.CancelledException;

public interface ArraysToSamplesAlgorithm {

    void process(Set<ExpArray> arraySet, File outputFile, Progress progress) throws CancelledException;
    
}
