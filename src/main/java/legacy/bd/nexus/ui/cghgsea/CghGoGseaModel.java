/*
 * Counts, for each gene, the samples in which it is gained and lost, then runs gene set enrichment
 * over those counts for each gene ontology and each external gene set collection. buildTableModels
 * fills the per-gene counts first, then builds one table model per ontology or collection, keeping
 * each one's terms and term-to-genes map under its tab name. For each of four rankings (gain,
 * loss, the larger of the two, and their sum) it orders the genes through a GSEA instance and
 * appends a score and a p-value column to every table. The first half of the progress covers
 * building tables and the second half covers the rankings.
 */
package legacy.bd.nexus.ui.cghgsea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.math.GSEA;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;

public class CghGoGseaModel
{
    public static final String GAIN = CallConstants.gainOrMeth();
    public static final String LOSS = CallConstants.lossOrUnmeth();
    public static final String MAX = "Max";
    public static final String SUM = "Sum";
    public static final String SCORE = "Score";
    public static final String PVALUE = "P-Value";

    public static final String[] ontologyNames =
        {"Biological Process", "Cellular Component", "Molecular Function"};
    /**
     * Labels and comparators are matched by index: entry c here names the columns produced by
     * comparators[c], so both arrays must keep the same order and length.
     */
    public static final String[] measurementName =
        {
            GAIN,
            LOSS,
            MAX,
            SUM
        };

    /**
     * Each comparator puts genes with the larger count of its kind first, so every GSEA ranking
     * starts with the most often affected genes.
     */
    private static final Comparator<ScoreValues>[] comparators =
        new Comparator[]
        {
            ScoreValues.gainComparator,
            ScoreValues.lossComparator,
            ScoreValues.maxComparator,
            ScoreValues.sumComparator
        };

    private final CGHResults results;
    /**
     * Gene name to its gain and loss sample counts; filled by createCumScores and read through the
     * ranking comparators in buildTableModels.
     */
    private HashMap<String, ScoreValues> cumScores;

    /**
     * Tab name to the term array that fixes that table's row order, so getScores fills its arrays
     * in the same order as the rows.
     */
    private final Map<String, String[]> annotValues = new HashMap<String, String[]>();
    /**
     * Tab name to the term-to-genes map for that tab, which getScores uses to find each term's
     * genes.
     */
    private final Map<String, Map<String, Set<String>>> termMappings = new HashMap<String, Map<String, Set<String>>>();
    private CghGoGseaTableModel[] tabModels;

    public CghGoGseaModel(CGHResults results)
    {
        this.results = results;
    }

    public CGHResults getCghResults()
    {
        return results;
    }

    /**
     * Must finish before getTableModels returns tables; CancelledException from the scoring steps
     * propagates out.
     */
    public void buildTableModels(Progress mainProgress) throws CancelledException
    {
        long start = System.currentTimeMillis();
        // Counts must exist first, because the comparator built below looks every gene up in
        // cumScores.
        createCumScores();

        ArrayList<CghGoGseaTableModel> gseaTableModels = new ArrayList<CghGoGseaTableModel>();

		final Map<String, Map<String, Set<String>>> extGeneSetMap = results.organism().getExternalGeneSets().getSetCollections();

        double initShare = 0.5;
        MapProgress initializationProgress = new MapProgress(mainProgress, 0, initShare);

        // Each ontology or collection gets an equal slice of the first half; with 3 ontologies and
        // 2 collections perEntry is 0.2, so the collections take 0.6 to 0.8 and 0.8 to 1.0.
        double perEntry = 1.0/(ontologyNames.length + extGeneSetMap.size());
        int ontIndex;
        for (ontIndex = 0; ontIndex < ontologyNames.length; ontIndex++)
        {
            gseaTableModels.add(getTableModelFor(ontologyNames[ontIndex],
                new MapProgress(initializationProgress, ontIndex*perEntry, perEntry)));
            initializationProgress.setProgress((ontIndex+1)*perEntry);
        }

        for (Map.Entry<String, Map<String, Set<String>>> entry : extGeneSetMap.entrySet())
        {
            // A collection's map goes through Maps.setInvert before serving as the term-to-genes
            // map, while ontology maps come from termToSymbol.
            gseaTableModels.add(getGSEATableModel(entry.getKey(), Maps.setInvert(entry.getValue()),
                new MapProgress(initializationProgress, ontIndex*perEntry, perEntry)));
            initializationProgress.setProgress((ontIndex+1)*perEntry);
			// ontIndex carries on from the ontology loop, so each collection takes the next
			// progress slice.
			ontIndex++;
        }

        tabModels = gseaTableModels.toArray(new CghGoGseaTableModel[0]);

        initShare = 0.5;
        MapProgress comparisonProgress = new MapProgress(mainProgress, initShare, 1.0-initShare);

        double perComparison = 1.0/comparators.length;
        for (int c = 0; c < comparators.length; c++)
        {
            final Comparator<ScoreValues> comparator = comparators[c];
            // A fresh GSEA per ranking, with genes ordered by the current comparator applied to
            // their counts.
            GSEA<String> gsea = new GSEA<String>(cumScores.keySet(), new Comparator<String>()
            {
                public int compare(String a1, String a2)
                {
                    return comparator.compare(cumScores.get(a1), cumScores.get(a2));
                }
            });

            perEntry = 1.0/tabModels.length;
            MapProgress ontProgr = new MapProgress(comparisonProgress,
                c*perComparison, perComparison);
            for (ontIndex = 0; ontIndex < tabModels.length; ontIndex++)
            {
                final double[][] values = getScores(gsea, tabModels[ontIndex].getTabname(),
                    new MapProgress(ontProgr, ontIndex*perEntry, perEntry));
                // Columns arrive in pairs, score then p-value, in comparator order, giving names
                // such as Max Score and Max P-Value that the options and viewer look up by name.
                tabModels[ontIndex].addColumn(measurementName[c] + " " + SCORE, values[0]);
                tabModels[ontIndex].addColumn(measurementName[c] + " " + PVALUE, values[1]);
                ontProgr.setProgress((ontIndex+1)*perEntry);
            }

            comparisonProgress.setProgress((c+1)*perComparison);
        }

        long end = System.currentTimeMillis();
        // Elapsed wall time in seconds goes to standard error.
        System.err.println("Time to run: " + (end - start)/1000.0);
    }

    public CghGoGseaTableModel[] getTableModels()
    {
        return tabModels;
    }

    /**
     * Every gene starts at zero gains and zero losses; each sample then adds at most one gain and
     * one loss to any gene.
     */
    private void createCumScores()
    {
        //<gene, ScoreValues>
        ValuedGenome<String> genes = results.organism().genes();
        boolean exclSexChrom = OptionsData.getInstance().getEnrichmentOptions().getIgnoreSexChromosomes();
        int totalGenes = genes.allRegions(exclSexChrom).size();
        // Twice the gene count as capacity keeps the map under HashMap's default load factor, so
        // it never rehashes while filling.
        cumScores = new HashMap<String, ScoreValues>(2*totalGenes);
        for (ValuedRegion<String> gene : genes.allRegions(exclSexChrom))
            cumScores.put(gene.getValue(), new ScoreValues());

        ArrayList<Sample> samples = results.getSamples();
        for (Sample sample : samples)
        {
            ValuedGenome<Integer> forSample = results.getValues(sample);

            ValuedRegionList<Integer> glRegions = forSample.allRegions(exclSexChrom);
            HashSet<String> lowGenes = new HashSet<String>();
            HashSet<String> highGenes = new HashSet<String>();

            for (ValuedRegion<Integer> glRegion : glRegions)
            {
                // Zero-valued regions are skipped; a positive value marks overlapping genes as
                // gained and a negative value as lost.
                if (glRegion.getValue() == 0)
                    continue;

                ChromosomeRegion region = glRegion.getRegion();
                ValuedRegionList<String> inside = genes.getOverlapping(region);
                // Sets mean a gene covered by several regions counts once per sample per
                // direction, but it can count as both gained and lost in the same sample.
                HashSet<String> currentGenes = (glRegion.getValue() > 0) ? highGenes : lowGenes;
                for (ValuedRegion<String> g : inside)
                {
                    currentGenes.add(g.getValue());
                }
            }

            for (String g : lowGenes)
                cumScores.get(g).incrementLoss();
            for (String g : highGenes)
                cumScores.get(g).incrementGain();
        }
    }

    /**
     * Builds an ontology tab from the names of all genes, leaving out sex chromosomes when that
     * option is set, and asks the organism's annotation map for that ontology's term-to-genes map
     * over them.
     */
    private CghGoGseaTableModel getTableModelFor(String ontologyName, Progress progress)
    {
        Organism organism = results.organism();
        ValuedGenome<String> genes = organism.genes();
        // allRegions() include values on each regions, which is not what we want, hence ".extractValues()"
        Set<String> allGenes = genes.allRegions(OptionsData.getInstance().getEnrichmentOptions().getIgnoreSexChromosomes())
            .extractValues();
        return getGSEATableModel(ontologyName,
            organism.getExternalAnnotationMap().termToSymbol(ontologyName, allGenes), progress);
    }

    /**
     * Takes terms in the map's iteration order with each term's gene set size, stores the term
     * array and the map under the tab name for getScores, and returns a table with only Term and
     * Size columns. It reports 0.2 progress and leaves the rest of its slice to the caller.
     */
    private CghGoGseaTableModel getGSEATableModel(String ontologyName, Map<String, Set<String>> termToGeneSet, Progress progress)
    {
        final String[] annVals = termToGeneSet.keySet().toArray(new String[0]);

        int[] sizes = new int[annVals.length];
        for (int i = 0; i < annVals.length; i++)
        {
            sizes[i] = termToGeneSet.get(annVals[i]).size();
        }
        progress.setProgress(0.2);
        CghGoGseaTableModel tabModel = new CghGoGseaTableModel(ontologyName, annVals, sizes, 3);
        annotValues.put(ontologyName, annVals);
        termMappings.put(ontologyName, termToGeneSet);
        return tabModel;
    }

    /**
     * Scores each term of the named tab against the given ranking in the stored term order and
     * returns two arrays, scores then p-values, each aligned with the table rows. The same
     * progress object goes to every score call and is also advanced one share per term.
     */
    private double[][] getScores(GSEA gsea, String ontologyName, Progress progress) throws CancelledException
    {
        String[] annVals = annotValues.get(ontologyName);
        Map<String, Set<String>> withAnnot = termMappings.get(ontologyName);
        double[] gseascores = new double[annVals.length];
        double[] pvalues = new double[annVals.length];

        double perItem = 1.0/annVals.length;
        for (int i = 0; i < annVals.length; i++)
        {
            Pair.Of<Double> res = gsea.score(withAnnot.get(annVals[i]), progress);
            gseascores[i] = res.first;
            pvalues[i] = res.second;
            progress.setProgress((i+1)*perItem);
        }

        return new double[][] {gseascores, pvalues};
    }

    /**
     * Per-gene tally of the samples in which the gene was gained and lost.
     */
    private static class ScoreValues
    {
        private static final int P = 32;

        private int gain;
        private int loss;

        private void incrementGain()
        {
            gain++;
        }

        private void incrementLoss()
        {
            loss++;
        }

        private int getMax()
        {
            return gain > loss ? gain : loss;
        }

        public String toString()
        {
            return "<gain=" + gain + " loss="+loss+">";
        }

        public boolean equals(Object otherObject)
        {
            ScoreValues other = (ScoreValues)otherObject;
            return gain == other.gain && loss == other.loss;
        }

        /**
         * Equal gain and loss give equal sums, so this matches equals; for example 10 gains and 7
         * losses hash to 17 >> 4 = 1.
         */
        public int hashCode()
        {
            return (gain+loss) >> 4;
        }

        /**
         * All four comparators subtract v1's count from v2's to sort descending: gain 5 against
         * gain 2 gives 2 - 5 = -3, so the gene with 5 comes first.
         */
        private static Comparator<ScoreValues> gainComparator =
            new Comparator<ScoreValues>()
            {
                public int compare(ScoreValues v1, ScoreValues v2)
                {
                    return v2.gain - v1.gain;
                }
            };

        private static Comparator<ScoreValues> lossComparator =
            new Comparator<ScoreValues>()
            {
                public int compare(ScoreValues v1, ScoreValues v2)
                {
                    return v2.loss - v1.loss;
                }
            };

        /**
         * Ranks by whichever count is larger, so 3 gains and 6 losses rank as 6.
         */
        private static Comparator<ScoreValues> maxComparator =
            new Comparator<ScoreValues>()
            {
                public int compare(ScoreValues v1, ScoreValues v2)
                {
                    return v2.getMax() - v1.getMax();
                }
            };

        private static Comparator<ScoreValues> sumComparator =
            new Comparator<ScoreValues>()
            {
                public int compare(ScoreValues v1, ScoreValues v2)
                {
                    return (v2.gain + v2.loss) - (v1.gain + v1.loss);
                }
            };
    }
}
