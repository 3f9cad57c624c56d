package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;

/** Executes a pass in the DNA processing pipeline.
 */
public interface DNAProcess {
    /**
     * Key names for the experiment and control channel entries.
     */
    public static final String EXP_CHANNEL = "File";
    public static final String CNT_CHANNEL = "Cnt Channel";
    /** Processes the sample.
     */
    public void run(Sample sample, Progress progress);
    /** list of warnings from the last time run was executed
     */
    public List<String> getWarnings();


}
