/*
 * Reads a tab-separated gene table, one transcript per row, into a transcript region list and a
 * map from gene to its transcripts. Each row goes through converter, which turns the columns into
 * a region, a strand character and an exon list, and drops rows whose chromosome is not in the
 * supplied name-to-index map. buildData then makes a GeneTranscriptRecord from each kept row and
 * adds it to both shared collections. read or readFile can be called repeatedly to add more rows,
 * since nothing is reset. getResult or getResultWithChroms then filter both collections by
 * chromosome name.
 */
package legacy.bd.nexus.data.organsim;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.TabbedStringArrayInputStream;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;
import legacy.bd.util.StringUtil;


public class GenesTxtReader {
    
    
    private static boolean DEBUG = false;
    private static final int CHROM_COL = 2;
    private static final int START_COL = 4;     // transcriptStart
    private static final int END_COL = 5;       // transcriptEnd
    private static final int GENE_NAME_COL = 0;
    private static final int TRANSCRIPT_COL = 1;
    private static final int DIRECTION_COL = 3;
    private static final int EXON_STARTS_COL = 9;
    private static final int EXON_ENDS_COL = 10;

    private static final Character PLUS_DIR = '+';
    private static final Character MINUS_DIR = '-';

    private HashSet<String> transcriptNames;
    private Map<String, Integer> nameToInd;
    /**
     * Maps each gene name to the first String instance seen with that text, so all records of a
     * gene share one name object, which also keys geneToTranscripts.
     */
    private HashMap<String, String> uniqueGeneStrings;       // canonical => String

    ValuedRegionListBuilder<GeneTranscriptRecord> transcriptListBuilder;
    private HashMap<String, List<GeneTranscriptRecord>> geneToTranscripts;
    OrganismInfo organismInfo;
    
    public GenesTxtReader(OrganismInfo organismInfo, Map<String, Integer> chromIndMap){
        this.organismInfo = organismInfo;
        nameToInd = chromIndMap;
        uniqueGeneStrings = new HashMap<String, String>();
        transcriptNames = new HashSet<String>();
        transcriptListBuilder = ValuedRegionLists.create(organismInfo, 40000);
        geneToTranscripts = new HashMap<String, List<GeneTranscriptRecord>>();        
    }

    private class GeneExonRowData {   // transcriptStart = region.start, transcriptEnd = region.end, chromosome = region.chromosome
        final String     gene;        // non-canonical
        final String     transcript;
        final Character  direction;
        final ChromosomeRegion region; 
        final ValuedRegionList<String> exons;
        
        GeneExonRowData(String gene, ChromosomeRegion region, String transcript, Character direction, ValuedRegionList<String> exonRegions){
            this.gene = gene;
            this.region = region;
            this.transcript = transcript;
            this.direction = direction;
            this.exons = exonRegions;
        }
    }
    
    private ValuedRegionList<GeneTranscriptRecord> extractTranscriptList(String[] chromNames){
        return transcriptListBuilder.extractChroms(chromNames);
    }
    
    /**
     * Sorts each gene's list in place using the record region order, so the reader's own lists end
     * up sorted. It then keeps only the records whose chromosome name is in chromNames and drops
     * genes with nothing left; e.g. a gene seen only on a chromosome absent from chromNames gets
     * no key in the result.
     */
    private Map<String, List<GeneTranscriptRecord>> extractGeneToTranscriptsMap(String[] chromNames){
        // sort all lists and filter by chromosome
        Map<String, List<GeneTranscriptRecord>>result =
                new HashMap<String, List<GeneTranscriptRecord>>();
        Set<String> chrSet = new HashSet<String>(Arrays.asList(chromNames));
        for (Map.Entry<String, List<GeneTranscriptRecord>> entry
                    : geneToTranscripts.entrySet()){
            List<GeneTranscriptRecord> list = entry.getValue();
            Collections.sort(list);
            List<GeneTranscriptRecord> filtered = 
                    new ArrayList<GeneTranscriptRecord>();
            for(GeneTranscriptRecord r : list){
                if (chrSet.contains(r.getRegion().chromName())) filtered.add(r);
            }
            if (!filtered.isEmpty()) result.put(entry.getKey(), filtered);
        }
        return result;
    }

    
   public GeneTranscriptData getResult(){
        // Uses every chromosome of the organism, whereas getResultWithChroms limits both results
        // to a subset chosen by the caller.
        return new GeneTranscriptData(organismInfo,
                extractTranscriptList(organismInfo.chromosomeNames()),                
                extractGeneToTranscriptsMap(organismInfo.chromosomeNames()));
    }

    public GeneTranscriptData getResultWithChroms(String[] chroms){
        return new GeneTranscriptData(organismInfo,
                extractTranscriptList(chroms),                
                extractGeneToTranscriptsMap(chroms));
    }

    
    private Fun<String[], GeneExonRowData> converter = new Fun<String[], GeneExonRowData>() {

        @Override
        public GeneExonRowData eval(String[] vals) {

            Integer intChr = nameToInd.get(vals[CHROM_COL]);
            // The null result is ignored by buildData, so unmapped chromosomes simply produce no
            // record.
            if (intChr == null) return null;    // skip the record if chromosome is not in chrom index map
                                                                            
            String geneName = vals[GENE_NAME_COL];                    
            
            // Transcript bounds come from columns 4 and 5 parsed as doubles; a non-numeric cell
            // throws NumberFormatException and stops the read.
            ChromosomeRegion region = new ChromosomeRegion(organismInfo, intChr, Double.parseDouble(vals[START_COL]), Double.parseDouble(vals[END_COL]));
        
            String[] exonStartVals = null;
            String[] exonEndVals = null;
            // The exon columns are optional; a shorter row yields a transcript with an empty exon
            // list.
            if (vals.length > EXON_STARTS_COL) {
                // Quotes are stripped before the comma split, e.g. a cell "100,200" gives starts
                // 100 and 200, paired by index with the ends.
                exonStartVals = StringUtil.split(StringUtil.stripQuotes(vals[EXON_STARTS_COL]),',');
                exonEndVals = StringUtil.split(StringUtil.stripQuotes(vals[EXON_ENDS_COL]),',');
            }
            
            String transcriptVal = vals[TRANSCRIPT_COL];
            String directionSign = vals[DIRECTION_COL];
            // An empty strand cell leaves the NUL character, which buildData turns into direction
            // 0.
            Character directionChar = '\0';
            if (directionSign.length() > 0) directionChar = directionSign.charAt(0);
                               
                
            ValuedRegionListBuilder<String> exonRegionsBuilder 
                        = ValuedRegionLists.create(organismInfo, 10);
            if (exonStartVals != null){
                for(int i = 0; i < exonStartVals.length; ++i){
                    // Null or empty start or end entries are skipped instead of being parsed.
                    if(exonStartVals[i] == null || "".equals(exonStartVals[i]) ||
                            exonEndVals[i] == null || "".equals(exonEndVals[i]))
                            continue;
                    Integer chromInd = nameToInd.get(vals[CHROM_COL]);
                    // Each exon is placed on the transcript's chromosome and given an empty string
                    // as its value.
                    exonRegionsBuilder.add(ValuedRegions.create (
                            organismInfo, chromInd, Double.parseDouble(exonStartVals[i]), Double.parseDouble(exonEndVals[i]),""));
                }                
            }
            
            
            
            return new GeneExonRowData(
                    geneName, region, transcriptVal, directionChar ,exonRegionsBuilder.extract());
        }
    
    };
    

    /**
     * Read the source file
     *
     * @param reader reader of the source.
     */
    public void read(Reader reader) {
       TabbedStringArrayInputStream stream = new TabbedStringArrayInputStream(reader, (int[])null);
       try {
           // The stream is closed in finally, so it is released even when parsing throws partway
           // through.
           buildData(stream, converter);
       } finally {
           stream.close();
       }
    }
    
    /**
     * Read the source file
     */
    public void readFile(File txtFile) {
       TabbedStringArrayInputStream stream = new TabbedStringArrayInputStream(txtFile, (int[])null);
       try {
           buildData(stream, converter);
       } finally {
           stream.close();
       }
    }

    private void buildData(Iterable<String[]> iter, Fun<String[],GeneExonRowData> rowConverter){
        // Rows are converted lazily, one at a time, as the loop pulls them through the mapping
        // iterable.
        MappingIterable<String[], GeneExonRowData> source =
                MappingIterable.create(iter, rowConverter);
        for(GeneExonRowData rowData : source){
            if(rowData != null){
                List<GeneTranscriptRecord> transcriptsForGene = null;
                String geneName = uniqueGeneStrings.get(rowData.gene);
                if(geneName == null){
                    geneName = rowData.gene;
                    uniqueGeneStrings.put(geneName, geneName);
                }


                // A gene's list is created the first time that gene is seen.
                transcriptsForGene = geneToTranscripts.get(geneName);
                if (transcriptsForGene == null){
                    transcriptsForGene = new ArrayList<GeneTranscriptRecord>();
                    geneToTranscripts.put(geneName, transcriptsForGene);                    
                }

                // should not have such situation when transcript names unique for each record
                if (transcriptNames.contains(rowData.transcript))
                    throw new IllegalStateException("Transcript - " + rowData.transcript);

                String transcriptName = rowData.transcript;
                byte direction = 0;
                // '+' becomes 1 and '-' becomes -1; any other first character, including NUL,
                // leaves 0.
                if (rowData.direction == PLUS_DIR) direction = 1;
                else if (rowData.direction == MINUS_DIR) direction = -1;    

                // add exon list as well
                GeneTranscriptRecord record = new GeneTranscriptRecord( organismInfo,
                        geneName, transcriptName,
                        direction, rowData.region, rowData.exons
                        );
                // Every accepted row goes into the region list, whatever its gene.
                transcriptListBuilder.add(record);
                // check transcripts in gene have parallel directions
                if (!transcriptsForGene.isEmpty()){
                    GeneTranscriptRecord firstRecord = transcriptsForGene.get(0);
                    // Diagnostic only: compares the new record with the gene's first transcript on
                    // the same chromosome and prints a message when DEBUG is set; the row is never
                    // rejected.
                    if(DEBUG && firstRecord.chromosome() == record.chromosome() && firstRecord.direction != record.direction)
                        System.out.println("DIFF DIRECTION " + firstRecord.geneName + " chr:" + firstRecord.chromosome());
                }

                // Appended after the check, so element 0 stays the first transcript read for the
                // gene.
                transcriptsForGene.add(record);
            }
        }
    }
            
    
                      
  
}
