/*
 * Groups one gene's transcript records under the chromosome regions of that gene. Regions must be
 * registered with addRegion first. addTranscriptRecord then files each record under a registered
 * region that contains it, and throws if none does. Lookups by a containing region return the
 * first match in HashMap iteration order, so with overlapping regions the chosen one is not fixed.
 */
package legacy.bd.nexus.data.organsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;

public class GeneRegionTranscriptRecordMap {

    private HashMap<ChromosomeRegion, List<GeneTranscriptRecord>> regionTranscriptRecordMap;

    public GeneRegionTranscriptRecordMap() {
        regionTranscriptRecordMap = new HashMap<>();
    }

    /**
     * Registering a region again keeps its existing record list.
     */
    public void addRegion(ChromosomeRegion region) {
        if (!regionTranscriptRecordMap.containsKey(region))
            regionTranscriptRecordMap.put(region, new ArrayList<>());


    }

    /**
     * Puts the record in exactly one list: that of the first containing region found.
     */
    public void addTranscriptRecord(GeneTranscriptRecord record) {
        ChromosomeRegion tRegion = record.getRegion();

        boolean flag = false;
        for (Map.Entry<ChromosomeRegion, List<GeneTranscriptRecord>> entry : regionTranscriptRecordMap.entrySet()) {
            if (entry.getKey().contains(tRegion)) {
                entry.getValue().add(record);
                flag = true;
                break;
            }
        }

        if (!flag)
            throw new IllegalArgumentException("Unable to find gene chromosome region for transcript " + record.transcriptName);
    }

    public Set<ChromosomeRegion> getRegions() {
        return regionTranscriptRecordMap.keySet();
    }

    /**
     * Returns null for a region that was never registered.
     */
    public List<GeneTranscriptRecord> getTranscriptRecords(ChromosomeRegion region) {
        return regionTranscriptRecordMap.get(region);
    }

    public List<GeneTranscriptRecord> getTranscriptRecordsWithinRegion(ChromosomeRegion chrRegion) {
        Set<ChromosomeRegion> regions = getRegions();
        for (ChromosomeRegion region : regions) {
            if (region.contains(chrRegion)) {
                return getTranscriptRecords(region);
            }
        }
        throw new IllegalArgumentException("Unable to find transcripts for chromosome region " + chrRegion.toString());
    }
}
