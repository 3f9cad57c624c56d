/*
 * Loads probe channels for a sample and reports whether a source exists and whether reloading is
 * needed.
 */
package legacy.bd.nexus.process;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;

public interface SingleChannelLoader {
    /**
     * Compares loaders so callers can tell whether earlier loaded probes are still valid.
     */
    boolean equivalent(SingleChannelLoader other);
    SingleChannel loadProbes(Sample sample, String tag, Progress progress);
    boolean sourceExists(Sample sample, String tag);
    boolean reloadProbes(Sample sample);
}
