/*
 * Runs a segmentation as a separate program. The sample's probes are written to its "probes"
 * results file, and the wrapper executable found under the segmentation's own directory is run
 * with the sample path as its argument. The "segments" results file is then loaded back and also
 * written as a binary genome. Equality and hash depend only on the segmentation name, and call
 * thresholds are not used.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ExternalProcess;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;

/** An external segmentation algorithm run as a separate process.
 * Its wrapper executable is looked up in a directory named after the segmentation
 * inside the ExternalOperations/Segmentation directory.
 */
public class ExternalSegmentationAlgorithm implements SegmentationAlgorithm {
    private final String segmentationName;

    public ExternalSegmentationAlgorithm(String execName){
        segmentationName = execName;
    }

    @Override
    public boolean equals(Object obj){
        return obj instanceof ExternalSegmentationAlgorithm
                   && segmentationName.equals(((ExternalSegmentationAlgorithm)obj).segmentationName);
    }

    @Override
    public int hashCode(){
        return segmentationName.hashCode();
    }

    @Override
    public ValuedRegionList<Double> segment(Sample sample, ValuedRegionList<Double> regions, Progress progress)
                                        throws CancelledException{
        // Checked before anything is written, so a cancelled run leaves no new probes file.
        if(progress.isCancelled()){
            throw new CancelledException();
        }
        try{
            progress.setText(segmentationName + ": Exporting probes.txt of " + sample.name());
            ColumnTextIO.save(sample.getResultsFile("probes"), regions,
                        ValuedRegionIO.doubleColumnizer);
            progress.setText(segmentationName + ": Segmenting " + sample.name());
            // The path is resolved relative to the working directory and made canonical, so its
            // parent is a concrete directory that the program then runs in.
            File exec = new File(getExecutable()).getCanonicalFile();
            System.out.println("execution dir:" + exec.getParentFile());
            // The program receives only the sample path; its results are taken from that sample's
            // "segments" results file afterwards.
            ExternalProcess.executeAndWait(new String[]{exec.getPath(), sample.path()},
                           null, exec.getParentFile(), progress);
            progress.setText(segmentationName + ": Loading segments of " + sample.name());
            ValuedRegionList<Double> result =  ColumnTextIO.loadFiltered(sample.getResultsFile("segments"),
                                          ValuedRegionIO.doubleDeColumnizer(true), null);
            // No segments file means no segments were written (loadFiltered gives an empty list
            // for it, not null); cancellation is reported ahead of failure.
            if(!sample.getResultsFile("segments").exists()){
                if(progress.isCancelled()){
                    throw new CancelledException();
                }else{
                    throw new CompletionException("External operation " + segmentationName
                            + " did not complete successfully.\nThe log file contains any output it produced");
                }
            }
            progress.setText(segmentationName + ": Wriing segments of " + sample.name());
            // The same segments are stored in binary form as well as returned.
            GenomeIO.writeDouble(sample.getBinaryFile("segments"), "segments", new ValuedGenome<>(result));
            return result;
        }catch(IOException ex){
            // Any I/O failure from exporting, resolving the executable or loading is reported with
            // the segmentation name.
            throw new CompletionException(ex, "Error in external segmentation " + segmentationName);
        }
    }


    /**
     * Fails with a CompletionException when the named directory is missing; otherwise the lookup
     * of "segment" in that directory is delegated to ExternalProcess.getExecutable.
     */
    private String getExecutable(){
        File dir = new File(segmentationDir() + File.separator + segmentationName);
        if(!dir.exists()){
            throw new CompletionException("No such external segmentation :" + segmentationName);
        }
        return ExternalProcess.getExecutable(dir, "segment");
    }

    public static String segmentationDir(){
        return "ExternalOperations" + File.separator + "Segmentation";
    }

    @Override
    public boolean usesCallThresholds(){
        return false;
    }

    @Override
    public void setCallThresholds(GenderSpecificCaller caller){
        // Since usesCallThresholds returns false, callers are expected to check it before calling
        // this.
        throw new UnsupportedOperationException();
    }

}
