/*
 * Represents one gene transcript as a chromosome region whose value is the record itself, so it
 * can be kept in region lists and sorted by position. Position queries and comparisons are passed
 * to the wrapped ChromosomeRegion. Gene and transcript names, strand and exon regions are fixed
 * fields, set once by the constructor.
 */
package legacy.bd.nexus.data.organsim;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

public class GeneTranscriptRecord implements ValuedRegion<GeneTranscriptRecord>{
        public static final byte 
                PLUS  = 1,
                MINUS = -1,
                BOTH  = 0;
         public final String      geneName, transcriptName;
         public final byte        direction;            //  -1 for '-', 0 for  'both', 1 for '+'
         private ChromosomeRegion region;
         public final ValuedRegionList<String>   exonList;
         private OrganismInfo organism;

         @Override
         public OrganismInfo getOrganism(){
             return organism;
         }

        public GeneTranscriptRecord(OrganismInfo organism, String geneName, String transcript, int direction, ChromosomeRegion region, ValuedRegionList<String> exons){
                this.organism = organism;
                this.geneName = geneName;
                this.transcriptName = transcript;
                // The int strand is narrowed to a byte; GenesTxtReader passes only 1, -1 or 0,
                // which match PLUS, MINUS and BOTH.
                this.direction = (byte) direction;
                this.region = region;
                this.exonList = exons;               
        }
        
        @Override public ChromosomeRegion getRegion() {
            return region;
        }

        @Override
        public int chromosome() {
            return region.chromosome();
        }

        @Override
        public double start() {
            return region.start();
        }

        @Override
        public double end() {
            return region.end();
        }

        @Override
        public double length() {
            // Rounds the span to a whole number, e.g. start 100.2 and end 350.7 give 250.5, which
            // rounds to 251.
            return Math.round(region.end() - region.start());
        }
        
        @Override
        public double midpoint() {
            return region.midpoint();
        }
        
        @Override
        public GeneTranscriptRecord getValue() {
            // The record is its own value, so a region list of these records hands back the
            // records directly.
            return this;
        }
    
        @Override
        public void setValue(GeneTranscriptRecord v) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    
        @Override
        public int compareTo(ValuedRegion<GeneTranscriptRecord> o) {
            return region.compareTo(o.getRegion());
        }
    
        @Override
        public boolean sameRegion(ValuedRegion<?> other) {
            // Uses exact equality on the chromosome index and both double bounds, so bounds that
            // differ by any fraction count as different regions.
            return (chromosome() == other.chromosome()) 
                    && (start() == other.start())
                    && (end() == other.end());
        }

        @Override
        public int compareRegions(ValuedRegion<?> other) {
            return ChromosomeRegion.compareIntervals(this, other);
        }        
    }
