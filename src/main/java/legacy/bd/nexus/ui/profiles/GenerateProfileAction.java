/*
 * Action that builds a GISTIC window for the samples selected in the project table.
 * actionPerformed first warns if any filter is set, then showProfile runs a cancelable background
 * computation that loads the samples' data, runs Gistic and builds CGHResults, reporting progress
 * in three stages. finishUp then creates the results frame on the Swing event thread, shows it and
 * adds it to the frame list passed to the constructor.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.loader.SampleDataLoaderPanel;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.util.WorkerUtil;
import legacy.bd.util.Pair;

public class GenerateProfileAction extends AbstractAction {
    /**
     * Used only to read the visible factors when the results window is created.
     */
    private SampleDataLoaderPanel justForFactorVisibility;
    /**
     * Caller-owned list; each window this action opens is appended to it.
     */
    private List<Frame> openFrameList;
    
    public GenerateProfileAction(SampleDataLoaderPanel dlp, List<Frame> openFrameList) {
        super("GISTIC");
        this.justForFactorVisibility = dlp;
        this.openFrameList = openFrameList;
    }         

    public void actionPerformed(ActionEvent ae) {
        // give a warning when the user has selected a filter
        if (OptionsData.getInstance().getFilterOptions().isAnyFilterSelected()) {
            UIClient.getInstance().displayMessage("The filters you have set are not used in GISTIC processing as the filters affect calls\n and GISTIC works directly from the probe level data.", "Warning");
        }
        
        showProfile();
    }

    private void showProfile() {
        // Retrieve selected samples
        final List<Sample> samples = NexusCore.current().projectTableModel().getSelectedSamples();
        
        WorkerUtil.run(new WorkerUtil.Computation<Pair<Gistic, CGHResults>>() {
            public Pair<Gistic, CGHResults> run(ProgressDone progress) throws Exception {
                // Every early exit returns null, which makes finishUp do nothing, so no window
                // opens for an empty selection or a failed load.
                if (samples.isEmpty()) {
                    return null;
                }
                
                // Ensure that the data are loaded
                MapProgress mp = new MapProgress(progress, 0.0, 0.1);
                boolean succeeded = NexusCore.current().data().processAll(samples, mp);
                if (!succeeded) {
                    return null;
                }
                
                // Load gistic            
                mp = new MapProgress(progress, 0.1, 0.5);
                mp.setText("Finding significant regions");
                // Gistic runs over the samples with the fixed arguments -0.01 and 0.01, its
                // progress mapped to the 0.1..0.5 span.
                Gistic result = new Gistic(samples, -0.01, 0.01, mp);
                
                mp = new MapProgress(progress, 0.5, 0.5, "Loading results");
                CGHResults cghResults = new CGHResults(samples, null, mp);
                
                return Pair.create(result, cghResults);
            }
            
            public boolean isCancelable() {
                return true;
            }
            
            public void finishUp(final Pair<Gistic, CGHResults> result) {
                if (result == null) {
                    return;
                }
                // Create the GISTIC window
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Frame frame = ProfilesResultUI.create(result.first, result.second,
                                                              Organism.current(),
                                                              justForFactorVisibility.getVisibleFactors());
                        frame.setVisible(true);
                        openFrameList.add(frame);
                    }
                });
            }
            
            // Nothing has been opened before finishUp, so cancellation leaves nothing to undo
            // here.
            public void computationCanceled() {
            }
        });
    }
}
