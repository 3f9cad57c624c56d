/*
 * Describes a probe mapping backed by a file: its path, size and presence, loading with progress,
 * an empty state, probe-to-region mapping, ordered regions, and optional color and group.
 */
package legacy.bd.nexus.data.organsim;

import java.awt.Color;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.framework.Progress;

public interface ProbeMapper {
    Map<String, ChromosomeRegion> getMapping();

    ValuedGenome<String> orderedRegionsToProbe();

    public String path();

    public long fileSize();

    boolean loadAndProcess(Progress progr);

    boolean isLoaded(boolean refresh);

    boolean fileExists();

    void setEmpty();

    boolean isEmpty();

    public void clear();

    public void reset();

    boolean hasColor();
    Color getColor(String mappingName);
    
    public String getGroup();
}
