/*
 * Builds gene, strand-specific gene and exon genomes from transcript records. The constructor
 * stores the transcript list and the gene-to-transcript map. createGenomes then merges each gene's
 * transcript regions into gene regions: all of them, plus-strand and minus-strand. buildExons runs
 * next, since it reads genes: it files each record under its gene region and numbers the exons of
 * each region per strand. Region-based lookups by gene name go through a case-insensitive map,
 * while getTranscriptRecordOrNull uses the supplied map directly.
 */
package legacy.bd.nexus.data.organsim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * This class is mis-named in that it actually contains data related to exons as well.
 */
public class GeneTranscriptData {
    //raw list of individual records
    private ValuedRegionList<GeneTranscriptRecord> transcripts;
    /**
     * Supplied by the caller, keyed by gene symbol; createGenomes iterates its keys.
     */
    private Map<String, List<GeneTranscriptRecord>> geneToTranscriptMap;
    /**
     * Built in buildExons with case-insensitive keys, one entry per gene name in genes.
     */
    private Map<String, GeneRegionTranscriptRecordMap> geneRegionTranscriptRecordMap;

    private ValuedGenome<String> genes;
    private ValuedGenome<String> exons;
    private ValuedGenome<String> plusTranscriptedGenes, minusTranscriptedGenes;
    /**
     * Keys are upper-cased gene names.
     */
    private Map<String, Set<ChromosomeRegion>> geneRegionMap;

    public GeneTranscriptData(OrganismInfo organism, ValuedRegionList<GeneTranscriptRecord> transcripts, Map<String, List<GeneTranscriptRecord>> geneToTranscriptMap) {
        this.transcripts = transcripts;
        this.geneToTranscriptMap = geneToTranscriptMap;
        // createGenomes must run first, because buildExons reads genes.
        createGenomes(organism);
        buildExons(organism);

    }

    /**
     * Throws IllegalArgumentException carrying the transcript name when the gene or transcript is
     * not found.
     */
    public int getDirection(String geneName, String transcript) {
        GeneTranscriptRecord found = getTranscriptRecordOrNull(geneName, transcript);
        if (found != null) {
            return found.direction;
        } else {
            throw new IllegalArgumentException(transcript);
        }
    }

    /**
     * Bean implementation of getDirection.  Returns null on failure instead of throwing exception
     */
    public GeneTranscriptRecord getTranscriptRecordOrNull(String geneName, String transcript) {
        if (geneToTranscriptMap.containsKey(geneName)) {
            List<GeneTranscriptRecord> forGene = geneToTranscriptMap.get(geneName);
            GeneTranscriptRecord found = null;
            for (GeneTranscriptRecord record : forGene) {
                // Transcript names match case-sensitively here, unlike getTranscriptExons, which
                // ignores case.
                if (record.transcriptName.equals(transcript)) {
                    found = record;
                    break;
                }
            }
            return found;
        }
        return null;
    }

    /**
     * Returns an empty array for an unknown gene, but throws IllegalArgumentException when the
     * gene is known and none of its regions contains region.
     */
    public String[] getGeneTranscriptNames(final String geneName, final ChromosomeRegion region) {
        GeneRegionTranscriptRecordMap map = geneRegionTranscriptRecordMap.get(geneName);
        if (map == null) {
            return new String[0];
        }
        List<GeneTranscriptRecord> records = map.getTranscriptRecordsWithinRegion(region);
        String[] transcriptNames = new String[records.size()];
        int i = 0;
        for (GeneTranscriptRecord rec : records) {
            transcriptNames[i++] = rec.getValue().transcriptName;
        }
        return transcriptNames;

    }

    public List<GeneTranscriptRecord> getGeneTranscriptRecords(String geneName, ChromosomeRegion region) {
        GeneRegionTranscriptRecordMap map = geneRegionTranscriptRecordMap.get(geneName);
        if (map == null) {
            return Collections.emptyList();
        }
        return map.getTranscriptRecordsWithinRegion(region);
    }

    /**
     * A gene with several merged regions appears once, because the set collapses repeats.
     */
    public Set<String> getGeneNames() {
        Set<String> names = new HashSet<>();
        for (ValuedRegion<String> vr : genes.allRegions()) {
            names.add(vr.getValue());
        }
        return names;
    }

    public Set<ChromosomeRegion> getGeneRegions(String geneName) {
        GeneRegionTranscriptRecordMap map = geneRegionTranscriptRecordMap.get(geneName);
        if (map != null)
            return map.getRegions();
        else
            return Collections.emptySet();
    }

    /**
     * @return list of the exons for the specified transcript
     */
    public ValuedRegionList<String> getTranscriptExons(String geneName, String transcript, ChromosomeRegion region) {
        GeneRegionTranscriptRecordMap map = geneRegionTranscriptRecordMap.get(geneName);
        List<GeneTranscriptRecord> records = map.getTranscriptRecordsWithinRegion(region);
        for (GeneTranscriptRecord rec : records) {
            // Matches the transcript name ignoring case and returns the first match.
            if (transcript.equalsIgnoreCase(rec.transcriptName)) {
                return rec.exonList;
            }
        }

        throw new IllegalArgumentException("Unable to find exons for transcript " + transcript + " of gene " + geneName);
    }

    public Map<String, Set<ChromosomeRegion>> geneRegionMap() {
        return geneRegionMap;
    }

    public ValuedGenome<String> genes() {
        return genes;
    }

    public ValuedGenome<String> exons() {
        return exons;
    }

    public ValuedGenome<String> plusTranscriptedGenes() {
        return plusTranscriptedGenes;
    }

    public ValuedGenome<String> minusTranscriptedGenes() {
        return minusTranscriptedGenes;
    }

    /**
     * Returns a list of all genes that have a direction and are likely to be affected by methylation regions that
     * we know about.
     * <p>
     * Plus transcribed genes will have there end coordinates extended by upDown.
     * Minus transcribed genes will have there start coordinates extended by upDown
     *
     * @param upDown  number of base pairs to search upstream/downstream of methylation region.
     */
    public ValuedRegionList<String> getMethylAffectedGenes(ChromosomeRegion[] regions, double upDown) {
        ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(50);
        for (ChromosomeRegion reg : regions) {

            //construct extended region for plus transcript gene search
            double extEnd = Math.min(reg.end() + upDown, Organism.current().chromosomes()[reg.chromosome()].maxEnd);
            ChromosomeRegion extended = new ChromosomeRegion(reg.getOrganism(), reg.chromosome(), reg.start(), extEnd);
            // Plus-strand genes are searched in the region widened at its end.
            builder.addAll(plusTranscriptedGenes.getOverlapping(extended));

            //construct extended region for minus transcript gene search
            double extStart = Math.max(reg.start() - upDown, 0.0);
            extended = new ChromosomeRegion(reg.getOrganism(), reg.chromosome(), extStart, reg.end());
            // Minus-strand genes are searched in the region widened at its start.
            builder.addAll(minusTranscriptedGenes.getOverlapping(extended));
        }
        return builder.extract();
    }

    /**
     * Adds the new region to the exiting regions handling collapsing and extending into the existing regions as necessary
     */
    private void addRegion(ChromosomeRegion newRegion, List<ChromosomeRegion> regions) {
        // An empty list takes the region, and the contains check below then returns at once.
        if (regions.isEmpty()) {
            regions.add(newRegion);
        }

        if (regions.contains(newRegion)) {
            //region is identical to one of existing regions so adding it again would duplicate information
            return;
        }

        boolean appendNewRegion = true;
        for (int i = 0; i < regions.size(); i++) {
            ChromosomeRegion region = regions.get(i);
            if (region.chromosome() == newRegion.chromosome()) {
                // Start from the existing bounds, so only the sides that newRegion overlaps are
                // moved.
                double newStart = region.start();
                double newEnd = region.end();

                if (region.start() <= newRegion.start() && region.end() >= newRegion.end()) {
                    //newRegion is inside existing region so don't want to store it
                    appendNewRegion = false;
                    break;
                }

                if (region.start() > newRegion.start() && region.start() <= newRegion.end()) {
                    //collapse regions dragging start point of existing region to start of new region
                    newStart = newRegion.start();
                    appendNewRegion = false;
                }

                if (region.end() < newRegion.end() && region.end() >= newRegion.start()) {
                    //collapse regions dragging end point of existing region to end of new region
                    newEnd = newRegion.end();
                    appendNewRegion = false;
                }

                if (!appendNewRegion) {
                    //build a new region with the new start and end
                    regions.set(i, new ChromosomeRegion(region.getOrganism(), region.chromosome(), newStart, newEnd));
                    break;

                }

            }
        }

        if (appendNewRegion) {
            regions.add(newRegion);
        }
    }

    /**
     * Adds one valued region per merged region, each labeled with the gene symbol.
     */
    private void addValuedRegions(ValuedRegionListBuilder<String> builder, List<ChromosomeRegion> regions, String value) {
        if (!regions.isEmpty()) {
            for (ChromosomeRegion region : regions) {
                builder.add(ValuedRegions.create(region, value));
            }
        }
    }

    /**
     * For each gene, merges its transcripts' regions into three lists: all, plus and minus. Each
     * merged region becomes an entry labeled with the gene symbol in the matching genome. Builders
     * are sized by the gene count.
     */
    private void createGenomes(OrganismInfo organism) {
        ValuedRegionListBuilder<String> allGenesBuilder = ValuedRegionLists.create(organism, geneToTranscriptMap.keySet().size());
        ValuedRegionListBuilder<String> plusGenesBuilder = ValuedRegionLists.create(organism, geneToTranscriptMap.keySet().size());
        ValuedRegionListBuilder<String> minusGenesBuilder = ValuedRegionLists.create(organism, geneToTranscriptMap.keySet().size());

        for (String geneSymbol : geneToTranscriptMap.keySet()) {
            List<GeneTranscriptRecord> transcriptsForGene = geneToTranscriptMap.get(geneSymbol);
            List<ChromosomeRegion> all = new ArrayList<>(transcriptsForGene.size());
            List<ChromosomeRegion> pluses = new ArrayList<>(transcriptsForGene.size());
            List<ChromosomeRegion> minuses = new ArrayList<>(transcriptsForGene.size());
            for (GeneTranscriptRecord transcript : transcriptsForGene) {
                ChromosomeRegion region = transcript.getRegion();
                addRegion(transcript.getRegion(), all);
                // Direction 1 means plus and -1 means minus; any other value only feeds the
                // all-transcripts list.
                if (transcript.direction == 1) {
                    addRegion(region, pluses);
                } else if (transcript.direction == -1) {
                    addRegion(region, minuses);
                }
            }

            addValuedRegions(allGenesBuilder, all, geneSymbol);
            addValuedRegions(plusGenesBuilder, pluses, geneSymbol);
            addValuedRegions(minusGenesBuilder, minuses, geneSymbol);
        }


        genes = new ValuedGenome<>(organism, allGenesBuilder.extract());
        // Derived from genes, so it must follow the line above.
        geneRegionMap = createGeneRegionMap(genes);
        plusTranscriptedGenes = new ValuedGenome<>(organism, plusGenesBuilder.extract());
        minusTranscriptedGenes = new ValuedGenome<>(organism, minusGenesBuilder.extract());
    }


    /**
     * Upper-cases the gene names, so regions labeled "Abc" and "ABC" land in one set.
     */
    private Map<String, Set<ChromosomeRegion>> createGeneRegionMap(ValuedGenome<String> g) {
        HashMap<String, Set<ChromosomeRegion>> result = new HashMap<>(g.size());
        for (ValuedRegion<String> gene : g.allRegions()) {
            final String key = gene.getValue().toUpperCase();
            Set<ChromosomeRegion> val = result.get(key);
            if (val == null) {
                val = new HashSet<>();
                result.put(key, val);
            }
            val.add(gene.getRegion());
        }
        return result;
    }

    /**
     * Builder method to construct relationship of genes to regions
     */
    private Map<String, GeneRegionTranscriptRecordMap> createGeneRegionMap() {
        ValuedRegionList<String> regions = genes.allRegions();
        CaseInsensitiveMap<String, GeneRegionTranscriptRecordMap> map = new CaseInsensitiveMap<>();
        for (ValuedRegion<String> vr : regions) {
            String geneName = vr.getValue();
            GeneRegionTranscriptRecordMap record = map.get(geneName);
            if (record == null) {
                record = new GeneRegionTranscriptRecordMap();
                map.put(geneName, record);
            }
            record.addRegion(vr.getRegion());
        }
        return map;
    }

    /**
     * Constructs exon regions from transcript group data
     */
    private void buildExons(OrganismInfo organism) {
        // Regions must be registered before records are added, or addTranscriptRecord throws.
        this.geneRegionTranscriptRecordMap = createGeneRegionMap();

        //populate GeneRegionRecord data structure
        for (ValuedRegion<GeneTranscriptRecord> gtRecord : transcripts) {
            // Each record must lie inside one of its gene's regions, or addTranscriptRecord throws
            // IllegalArgumentException.
            geneRegionTranscriptRecordMap.get(gtRecord.getValue().geneName.toUpperCase()).addTranscriptRecord(gtRecord.getValue());
        }

        // Large initial capacity for exon entries from all genes.
        ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(organism, 100000);
        for (Map.Entry<String, GeneRegionTranscriptRecordMap> entry : geneRegionTranscriptRecordMap.entrySet()) {
            for (ChromosomeRegion chrRegion : entry.getValue().getRegions()) {
                List<GeneTranscriptRecord> transcriptRecords = entry.getValue().getTranscriptRecords(chrRegion);
                ValuedRegionListBuilder<String> plusesVRBuilder = ValuedRegionLists.create(organism); //not building list of pluses so can't set initial size
                ValuedRegionListBuilder<String> minusesVRBuilder = ValuedRegionLists.create(organism); //not building list of minuses so can't set initial size
                for (GeneTranscriptRecord transcript : transcriptRecords) {
                    if (transcript.direction == 1) {
                        plusesVRBuilder.addAll(transcript.exonList);
                    } else if (transcript.direction == -1) {
                        minusesVRBuilder.addAll(transcript.exonList);
                    }
                }// end of getting all transcripts records for plus|minus direction


                // Plus-strand exons are labeled counting up from 1 in list order. A region seen
                // before takes the label of the entry just before it, so regions A, A, B are
                // labeled 1, 1, 2.
                ArrayList<ChromosomeRegion> regions = new ArrayList<>();
                int count = 1;
                ValuedRegionList<String> plusesVRList = plusesVRBuilder.extract();
                int i = 0;
                for (ValuedRegion<String> vr : plusesVRList) {
                    if (regions.indexOf(vr.getRegion()) == -1) {
                        vr.setValue(String.valueOf(count++));
                        regions.add(vr.getRegion());
                    } else {
                        // i is at least 1 here, because the first entry is always new.
                        vr.setValue(plusesVRList.get(i - 1).getValue());
                    }
                    i++;
                }
                builder.addAll(plusesVRList);

                regions = new ArrayList<>();
                ValuedRegionList<String> minusesVRList = minusesVRBuilder.extract();
                // Minus-strand labels count down from the number of distinct adjacent regions, so
                // A, A, B, C start at 3 and get 3, 3, 2, 1.
                count = countUniqueRegions(minusesVRList);
                i = 0;
                for (ValuedRegion<String> vr : minusesVRList) {
                    if (regions.indexOf(vr.getRegion()) == -1) {
                        vr.setValue(String.valueOf(count--));
                        regions.add(vr.getRegion());
                    } else {
                        vr.setValue(minusesVRList.get(i - 1).getValue());
                    }
                    i++;
                }
                builder.addAll(minusesVRList);

            }// end of getting all transcripts records for specified region
        }

        // Dropping duplicates merges identical exon entries that several transcripts of a gene
        // share.
        this.exons = new ValuedGenome<>(organism, builder.extractRemovingDuplicates());
    }

    /**
     * Counts runs of equal adjacent regions: A, A, B, A gives 3, and an empty list gives 0.
     */
    private int countUniqueRegions(ValuedRegionList<String> vrList) {
        int count = vrList.isEmpty() ? 0 : 1;
        for (int i = 0; i < vrList.size() - 1; i++) {
            if (!vrList.get(i).getRegion().equals(vrList.get(i + 1).getRegion())) {
                count++;
            }
        }
        return count;
    }

}
