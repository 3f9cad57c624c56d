/*
 * Declares, as method signatures only, the queries made about an organism: chromosome lookup by
 * number, name and index, genome-wide positions and sizes, gene and transcript annotation,
 * pseudo-autosomal data through PARRegionData, and centromere and telomere overlap checks.
 * Behaviour comes entirely from implementing classes; the builder's deprecated constructors obtain
 * one from ChromosomeRegion.getStaticOrganism().
 */
package legacy.bd.cgh.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

/**
 * Description of an organism.
 */

public interface OrganismInfo {

    String[] chromosomeNames();

    String[] autosomeChromosomeNames();

    String getChromosomeByNumber(int number);

    /**
     * getChromosome is overloaded: this form takes a number, and a later form takes a chromosome
     * name.
     */
    ChromosomeInfo getChromosome(int number);

    /**
     * This declares IllegalArgumentException, so callers unsure of a name can test it with
     * isValidChromosomeName first.
     */
    int getChromosomeIndex(String name)
            throws IllegalArgumentException;

    boolean isValidChromosomeName(String name);

    ExplicitAnnotationMap<String> getExternalAnnotationMap();


    String name();
    String species();
    String build();

    double offset(String chromName);

    double[] boundaries();

    ChromosomeInfo getChromosome(String chrom);
    
    ChromosomeInfo[] chromosomes();

    double genomeSize();

    long autosomeSize();

    ChromosomeRegion pointToRegion(String chrom, double pos);

    double genomePosition(int chromIndex, double pos);

    ChromosomeInfo getChromosomeFromGenomePosition(double absoluteGenomicPosition);

    GeneTranscriptRecord getTranscriptRecordOrNull(String geneName, String transcriptName);

    String[] getGeneTranscriptNames(String geneName, ChromosomeRegion region);

    List<GeneTranscriptRecord> getGeneTranscriptRecords(String geneName, ChromosomeRegion region);

    Set<String> getGeneNames();

    /**
     * Exons come back as a ValuedRegionList with String values, the same list type the region
     * builder in this package produces.
     */
    ValuedRegionList<String> getTranscriptExons(String geneName, String transcriptName, ChromosomeRegion region);

    Map<String, Set<ChromosomeRegion>> geneRegionMap();

    ValuedGenome<String> genes();

    Map<String, String> getRegionBasesAsMap();
    Map<String, String> getGeneBasesAsMap();
    Map<String, String> getOncoGeneBasesAsMap();
    
    CanonicalGeneTranscriptData getGeneCanonicalTranscript();

    Collection<String> ensemblRefseqTranscriptMapping(String formEnsembl);

    String getDefaultGeneBase();
    String getDefaultOncoGeneBase();

    /**
     * Information about Pseudo Autosomal Regions.
     * @return an object holding PAR regions information
     */
    PARRegionData getPARRegionData();


    /**
     *
     * @return list of mito genes for this particular organism
     */
    List<String> mitoGenes();

    /**
     * Returns another OrganismInfo, so one organism description can refer to a second one.
     */
    OrganismInfo getBaseOrganism();

    boolean hasChrM();

    boolean hasExtraChromStructureData();

    boolean overlapsAvailableCentromeres(ChromosomeRegion r);

    boolean overlapsAvailableLeftTelomeres(ChromosomeRegion r);

    boolean overlapsAvailableRightTelomeres(ChromosomeRegion r);
}
