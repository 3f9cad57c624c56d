package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;

/**
 * An interface for DNA processes which process samples together, not
 * independently.
 */
public interface MultipleSampleDNAProcess extends DNAProcess {
  /**
   * Receives all samples at once so they can be processed together rather than one at a time.
   */
  void process(List<Sample> samples, Progress prog);
}
