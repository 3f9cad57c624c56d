/*
 * Contract for loading all channel data of a Sample as a ChannelGroup, checking whether its input
 * sources exist, and comparing loaders for equivalence.
 */
package legacy.bd.nexus.io.probeloader;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.ChannelGroup;

public interface ProbeLoader {

    /**
     * loads the probes associated with this Sample.
     */
    ChannelGroup loadProbes(Sample sample, Progress progress);

    boolean equivalent(ProbeLoader loader);

    boolean sourcesExist(Sample sample);

    boolean reloadProbes(Sample sample);
}
