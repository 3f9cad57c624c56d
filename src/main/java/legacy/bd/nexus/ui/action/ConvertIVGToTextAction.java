/*
 * Exports the stored data of each selected sample to text files under a user-chosen directory.
 * actionPerformed picks and checks the directory, creating it on request and refusing a project
 * directory. A BdSwingxWorker then writes one subfolder per sample holding probes.txt and
 * segments.txt, plus snps.txt and snpsegments.txt when those binary files exist. finishUp shows a
 * completion message only when bdGet() is true, which the loop returns only after every sample is
 * written.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.action.ProjectAbstractAction;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;

public class ConvertIVGToTextAction extends ProjectAbstractAction {
    public ConvertIVGToTextAction() {
        super("Convert .ivg to .txt");
    }
    
    public void actionPerformed(ActionEvent e) {
        final File outputDir = FileUtil.specifyDirectory(SwingxUIClient.getFrame(), "Specify output directory", null);
        
        if (outputDir == null) return;
        if (!outputDir.exists()) {
            boolean choice = UIClient.getInstance().displayYesNoChoice("Question", "Output directory does not exist.\nWould you like to create it?");
            
            if (!choice) {
                return;
            } else {
                // If the directory still cannot be made, the per-sample mkdir in doCompute fails
                // and throws a CompletionException.
                outputDir.mkdir();
            }
        } else if (Project.isProject(outputDir)) {
            UIClient.getInstance().displayErrorMessage("Project directory cannot be selected as the output directory.");
            return;
        }
        
        BdSwingxWorker<Boolean, Object> worker = new BdSwingxWorker<Boolean, Object>() {
            @Override
            protected Boolean compute(ProgressDone progress) {
                try {
                    return doCompute(progress);
                } catch (IOException ioe) {
                    // Write failures from doCompute are rethrown wrapped in CompletionException.
                    throw new CompletionException(ioe);
                }
            }
            
            private Boolean doCompute(ProgressDone progress) throws IOException {
                // The selection is read when the worker runs; count holds the number of finished
                // samples as a double so the progress division is not integer division.
                List<Sample> selSamples = NexusCore.current().projectTableModel().getSelectedSamples();
                double count = 0;
                
                for (Sample sample: selSamples) {
                    File sampleFolder = new File(outputDir, sample.name());
    
                    // An existing folder is reused; only a failed mkdir of a missing folder stops
                    // the export.
                    if (!sampleFolder.exists() && !sampleFolder.mkdir()) {
                        throw new CompletionException("Failed to create directory " + sampleFolder.getPath());
                    }
                    
                    progress.setText("Converting sample " + sample.name());
                    ValuedRegionList<ChannelVal> chValResult = sample.readMultiChannelGenomeValues("probes").allRegions();
                    ColumnTextIO.save(new File(sampleFolder, "probes.txt"), chValResult, ChannelVal.columnizer());
                    // Progress moves in quarter steps within each sample: with 4 samples, the
                    // second (count 1) reports 0.3125, 0.375 and 0.4375, then 0.5 once done, and a
                    // sample without snps skips the 0.375 step.
                    progress.setProgress((count + 0.25)/selSamples.size());
                    
                    if (sample.getBinaryFile("snps").exists()) {
                        chValResult = sample.readMultiChannelGenomeValues("snps").allRegions();
                        ColumnTextIO.save(new File(sampleFolder, "snps.txt"), chValResult, ChannelVal.columnizer());
                        progress.setProgress((count + 0.5)/selSamples.size());
                    }
                    
                    ValuedRegionList<Double> doubleVRList = sample.loadDoubleGenomeValues("segments").allRegions();
                    ColumnTextIO.save(new File(sampleFolder, "segments.txt"), doubleVRList, ValuedRegionIO.doubleColumnizer);
                    progress.setProgress((count + 0.75)/selSamples.size());
                    
                    if (sample.getBinaryFile("snpsegments").exists()) {
                        doubleVRList = sample.loadDoubleGenomeValues("snpsegments").allRegions();
                        ColumnTextIO.save(new File(sampleFolder, "snpsegments.txt"), doubleVRList, ValuedRegionIO.doubleColumnizer);
                    }
                    
                    // Cancellation is checked only after all files of a sample are written, and
                    // returning false suppresses the completion message.
                    if (progress.isCancelled()) {
                        return false;
                    }
                    // count is incremented inside the expression, so it already equals the
                    // finished-sample count for the next iteration.
                    progress.setProgress((count += 1)/selSamples.size());
                }
                return true;
            }
            
            @Override
            protected void finishUp(boolean cancelled) {
                // The message is posted through invokeLater.
                if (bdGet()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            UIClient.getInstance().displayMessage("Conversion complete.");
                        }
                    });
                }
            }
        };
        
        worker.start(true);
    }

    protected boolean enabledCondition() {
        return NexusCore.current().projectTableModel().selectedSamplesProcessed();
    }
}
