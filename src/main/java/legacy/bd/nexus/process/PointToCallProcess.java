package legacy.bd.nexus.process;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

/**
 * Interface allowing pluggable processing algorithms turning probe values into calls.
 */
public interface PointToCallProcess {
  /**
   * Process sample data with the specified set of processes.
   *
   * @param probes the set of probes to be processed
   * @param sample The makeup of the sample determines what kind of processing
   * can be done.  The sample will be tagged with processes used here.  Also
   * contains information about whether caller settings have changed from last process.
   *
   * @param previousCaller The previous caller used to call this sample
   *
   * @param prog The given progress object will be updated with the
   * processing progress
   *
   * @return true if updated
   */
  boolean process(ReplicateCombinedProbesSP probes, Sample sample, PointToCallProcess previousCaller, Progress prog)
      throws CancelledException;
}
